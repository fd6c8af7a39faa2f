/*
 * Robolectric tests that drive MainActivity through its real lifecycle and pin down its rules.
 * They cover which URLs stay in the WebView, which open outside and which are blocked, plus the
 * error and notification dialogs, pull-to-refresh, fullscreen video, the back key, and the push
 * opt-in with its topic subscription. They also cover the page scripts that copy favourites and a
 * link token into the push preferences. Each test starts the activity through start or started,
 * calls the WebView's clients directly, then reads the outcome back through the RecordingWebView
 * shadow, the push preferences and FirebaseMessaging's topic set.
 */
package app.bridavia.com;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /** ShadowWebView keeps only the last script's callback and does not count stopLoading. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Keeps one callback per evaluateJavascript call, in call order, so a test can answer any
         * script later. Scripts are never run, so a callback fires only when a test calls
         * onReceiveValue on it.
         */
        final List<ValueCallback<String>> scripts=new ArrayList<>();
        /**
         * Counts stopLoading calls since this WebView was created.
         */
        int stops;
        @Implementation protected void evaluateJavascript(String script,ValueCallback<String> callback){scripts.add(callback);}
        @Implementation protected void stopLoading(){stops++;}
    }

    /**
     * LINK is 64 lowercase hex characters, the token shape the link tests accept. POST is the
     * runtime notification permission.
     */
    static final String HOME="https://scores.example/",POST="android.permission.POST_NOTIFICATIONS",LINK="0123456789abcdef".repeat(4);
    ActivityController<MainActivity> c;
    MainActivity a;
    WebView web;
    RecordingWebView shadow;

    /**
     * Walks from the content root to its first child (whose background the launch test checks) and
     * then to that child's first child. That is the column, whose child 0 is the button and child
     * 1 the SwipeRefreshLayout, and any change to MainActivity's view tree breaks these casts.
     */
    static ViewGroup column(MainActivity a){return (ViewGroup)((ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);}
    /**
     * The WebView is expected at index 1 inside the SwipeRefreshLayout.
     */
    static WebView web(MainActivity a){return (WebView)((ViewGroup)column(a).getChildAt(1)).getChildAt(1);}
    static SharedPreferences push(){return RuntimeEnvironment.getApplication().getSharedPreferences("push",Context.MODE_PRIVATE);}
    static NotificationManager notifications(){return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);}
    static boolean subscribed(){return FirebaseMessaging.getInstance().topics().contains("lsk_v26_android");}
    /** The dialog's buttons hand their clicks to the main looper. */
    static void click(int button){ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();ShadowLooper.idleMainLooper();}
    /** What evaluateJavascript hands back for a page script that returns JSON.stringify(ids). */
    static String ids(String... ids){return JSONObject.quote(new JSONArray(List.of(ids)).toString());}
    /**
     * A minimal request for the client callbacks. Only the URL, main-frame flag and user-gesture
     * flag vary; it is never a redirect and is always a GET with no headers.
     */
    static WebResourceRequest request(String url,boolean mainFrame,boolean gesture){
        return new WebResourceRequest(){
            public Uri getUrl(){return Uri.parse(url);}
            public boolean isForMainFrame(){return mainFrame;}
            public boolean isRedirect(){return false;}
            public boolean hasGesture(){return gesture;}
            public String getMethod(){return "GET";}
            public Map<String,String> getRequestHeaders(){return Map.of();}
        };
    }

    void start(Intent launch){
        // setup() runs create, start, postCreate, resume and visible. So the first page load, the
        // first script pair and any prompt dialog already exist when start returns.
        c=Robolectric.buildActivity(MainActivity.class,launch).setup();
        a=c.get();
        web=web(a);
        shadow=(RecordingWebView)shadowOf(web);
    }
    /** A user who has turned notifications on. */
    void started(){
        // apply() updates the in-memory preferences at once, so MainActivity already reads
        // enabled26 as true during setup and shows no prompt.
        push().edit().putBoolean("enabled26",true).apply();
        start(null);
    }
    String opened(){
        // Takes the next activity started from the activity under test, so each call consumes one.
        // null means nothing was opened outside since the last check.
        Intent i=shadowOf(a).getNextStartedActivity();
        return i==null?null:i.getAction()+" "+i.getDataString();
    }

    /**
     * Only the user agent's suffix is checked, together with JavaScript and DOM storage on and
     * file and content access off.
     */
    @Test public void launchShowsButtonAboveRefreshableWebViewAndLoadsHome(){
        start(null);
        assertEquals(0xff101923,((ColorDrawable)((View)column(a).getParent()).getBackground()).getColor());
        assertEquals("NOTIFIKASI",((Button)column(a).getChildAt(0)).getText().toString());
        assertTrue(web.getParent() instanceof SwipeRefreshLayout);
        assertEquals(HOME,shadow.getLastLoadedUrl());
        WebSettings s=web.getSettings();
        assertTrue(s.getUserAgentString().endsWith(" LSKAndroid26")&&s.getJavaScriptEnabled()&&s.getDomStorageEnabled());
        assertFalse(s.getAllowFileAccess()||s.getAllowContentAccess());
    }

    /**
     * Covers four cases. A subdomain of the home host stays inside, and a subframe of another host
     * passes through. A main-frame load of another host is blocked and opened outside only when
     * the user tapped. The last case is in the comment below.
     */
    @Test public void siteNavigationRules(){
        started();
        WebViewClient client=shadow.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web,request("https://www.scores.example/match/7",true,false)));
        assertFalse(client.shouldOverrideUrlLoading(web,request("https://ads.example/",false,false)));
        assertTrue(client.shouldOverrideUrlLoading(web,request("https://ads.example/",true,false)));
        assertNull(opened());
        assertTrue(client.shouldOverrideUrlLoading(web,request("https://news.example/",true,true)));
        assertEquals(Intent.ACTION_VIEW+" https://news.example/",opened());
        client.onPageStarted(web,HOME,null);
        client.onPageStarted(web,"https://ads.example/",null);
        // Of the two pages that started, only the foreign one is stopped, so stops ends at 1.
        assertEquals(1,shadow.stops);
    }

    /**
     * Scheme and host compare without regard to case, and an explicit 443 counts as the default
     * port. A host that merely begins with the home host (scores.example.evil) is foreign, and
     * because this request carries a gesture it opens outside.
     */
    @Test public void trustedAndExternalRules(){
        started();
        WebViewClient client=shadow.getWebViewClient();
        for(String url:new String[]{"https://scores.example:443/live","HTTPS://Scores.Example/"})
            assertFalse(url,client.shouldOverrideUrlLoading(web,request(url,true,true)));
        // http, another port, user info and an empty URL stay neither in the app nor open outside.
        for(String url:new String[]{"http://scores.example/","https://scores.example:8080/","https://me@scores.example/",""}){
            assertTrue(url,client.shouldOverrideUrlLoading(web,request(url,true,true)));
            assertNull(url,opened());
        }
        client.shouldOverrideUrlLoading(web,request("https://scores.example.evil:443/",true,true));
        assertEquals(Intent.ACTION_VIEW+" https://scores.example.evil:443/",opened());
    }

    /**
     * Only the https download leaves the app; the http one is dropped without starting anything. A
     * site's camera and microphone request is denied even from the home origin, and grant must
     * never be reached.
     */
    @Test public void downloadsOpenOutsideAndSitePermissionsAreDenied(){
        started();
        shadow.getDownloadListener().onDownloadStart("http://files.example/a.pdf","","","application/pdf",1);
        assertNull(opened());
        shadow.getDownloadListener().onDownloadStart("https://files.example/a.pdf","","","application/pdf",1);
        assertEquals(Intent.ACTION_VIEW+" https://files.example/a.pdf",opened());
        boolean[] denied={false};
        shadow.getWebChromeClient().onPermissionRequest(new PermissionRequest(){
            public Uri getOrigin(){return Uri.parse(HOME);}
            public String[] getResources(){return new String[]{RESOURCE_VIDEO_CAPTURE,RESOURCE_AUDIO_CAPTURE};}
            public void grant(String[] resources){fail();}
            public void deny(){denied[0]=true;}
        });
        assertTrue(denied[0]);
    }

    /**
     * A failed subresource shows nothing. The first main-frame failure shows Koneksi bermasalah,
     * and a repeat within the same load keeps that dialog. Its positive button reloads once.
     */
    @Test public void connectionErrorsShowOneDialogPerLoad(){
        started();
        WebViewClient client=shadow.getWebViewClient();
        client.onReceivedError(web,request("https://cdn.example/x.js",false,false),null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(web,request(HOME,true,false),null);
        AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
        client.onReceivedError(web,request(HOME,true,false),null);
        assertSame(d,ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Koneksi bermasalah",shadowOf(d).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1,shadow.getReloadInvocations());
        // onPageStarted for a new URL begins a new load, which lets its failure show a fresh
        // dialog. That dialog's negative button loads the home page.
        web.loadUrl(HOME+"match/7");
        client.onPageStarted(web,HOME+"match/7",null);
        client.onReceivedError(web,request(HOME+"match/7",true,false),null);
        assertNotSame(d,ShadowAlertDialog.getLatestAlertDialog());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(HOME,shadow.getLastLoadedUrl());
        boolean[] cancelled={false};
        // An SSL error is answered by cancel.
        client.onReceivedSslError(web,new SslErrorHandler(){@Override public void cancel(){cancelled[0]=true;}},null);
        assertTrue(cancelled[0]);
    }

    @Test public void pullToRefreshReloadsAndTheSpinnerStops() throws Exception{
        started();
        SwipeRefreshLayout swipe=(SwipeRefreshLayout)web.getParent();
        Field listener=SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The listener MainActivity installed is private to SwipeRefreshLayout, so it is read by
        // reflection from mListener.
        SwipeRefreshLayout.OnRefreshListener pull=(SwipeRefreshLayout.OnRefreshListener)listener.get(swipe);
        swipe.setRefreshing(true);
        pull.onRefresh();
        assertEquals(1,shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageFinished(web,HOME);
        assertFalse(swipe.isRefreshing());
        swipe.setRefreshing(true);
        shadow.getWebViewClient().onReceivedError(web,request(HOME,true,false),null);
        assertFalse(swipe.isRefreshing());
        swipe.setRefreshing(true);
        // With neither a finish nor an error, the spinner still runs at 14 s and is stopped by 15
        // s. So a timeout of more than 14 and at most 15 seconds is expected.
        ShadowLooper.idleMainLooper(14,TimeUnit.SECONDS);
        assertTrue(swipe.isRefreshing());
        ShadowLooper.idleMainLooper(1,TimeUnit.SECONDS);
        assertFalse(swipe.isRefreshing());
    }

    /**
     * A second custom view offered while one is showing is refused at once: its hide callback
     * fires and it is never attached. The first view takes the column's place under the same
     * parent, and the column is set to GONE.
     */
    @Test public void fullscreenVideo(){
        started();
        WebChromeClient chrome=shadow.getWebChromeClient();
        View video=new View(a),second=new View(a);
        int[] hidden={0,0};
        chrome.onShowCustomView(video,()->hidden[0]++);
        chrome.onShowCustomView(second,()->hidden[1]++);
        assertEquals(1,hidden[1]);
        assertNull(second.getParent());
        assertSame(column(a).getParent(),video.getParent());
        assertEquals(View.GONE,column(a).getVisibility());
        // systemBars bits missing from the requested visible types means both bars were asked to
        // hide.
        assertEquals(0,a.getWindow().getInsetsController().getRequestedVisibleTypes()&WindowInsets.Type.systemBars());
        chrome.onHideCustomView();
        chrome.onHideCustomView();
        // The second onHideCustomView finds nothing showing, so the first view's callback still
        // counts 1, and the bars and column come back.
        assertEquals(1,hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE,column(a).getVisibility());
        assertEquals(WindowInsets.Type.systemBars(),a.getWindow().getInsetsController().getRequestedVisibleTypes()&WindowInsets.Type.systemBars());
    }

    /**
     * Back first leaves fullscreen without touching history, then goes back while the WebView can,
     * and finishes the activity once it cannot.
     */
    @Test public void backLeavesFullscreenThenWalksHistoryThenCloses(){
        started();
        View video=new View(a);
        shadow.getWebChromeClient().onShowCustomView(video,()->{});
        shadow.setCanGoBack(true);
        a.onBackPressed();
        assertNull(video.getParent());
        assertEquals(0,shadow.getGoBackInvocations());
        a.onBackPressed();
        assertEquals(1,shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * With enabled26 unset, the prompt shows on start, and tapping the button while it shows keeps
     * the same dialog. The negative button stores false and leaves the topic unsubscribed. The
     * positive button stores true and requests POST with code 25, and subscription only follows
     * the result 0 (PERMISSION_GRANTED).
     */
    @Test public void notificationPrompt(){
        start(null);
        AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        column(a).getChildAt(0).performClick();
        assertSame(d,ShadowAlertDialog.getLatestAlertDialog());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(push().getBoolean("enabled26",true)||subscribed());
        column(a).getChildAt(0).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(push().getBoolean("enabled26",false));
        assertEquals(25,shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(POST,shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(25,new String[]{POST},new int[]{0});
        assertTrue(subscribed());
    }

    /**
     * With the permission already held, the prompt's positive button opens the app's notification
     * settings while the system switch is off. Once the switch is on, the same button subscribes
     * directly and starts no activity.
     */
    @Test public void promptBranchesOncePostingIsPermitted(){
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        shadowOf(notifications()).setNotificationsEnabled(false);
        // On, but the system forbids notifications: the prompt opens, and AKTIFKAN opens the settings.
        started();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings=shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS",settings.getAction());
        // The settings intent carries the app's own package name in the standard package extra.
        assertEquals("app.bridavia.com",settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        shadowOf(notifications()).setNotificationsEnabled(true);
        column(a).getChildAt(0).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(opened());
        assertTrue(subscribed());
    }

    /**
     * A pause and resume re-read the system switch. When the switch is off, the topic is dropped
     * and auto-init is turned off, although enabled26 stays true.
     */
    @Test public void pushTopicFollowsTheSystemAndTheChoice(){
        started();
        assertTrue(subscribed()&&FirebaseMessaging.getInstance().isAutoInitEnabled());
        shadowOf(notifications()).setNotificationsEnabled(false);
        c.pause().resume();
        assertFalse(subscribed()||FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test public void firstRunTakesEnabledFromTheOlderFlags(){
        // clear() makes every round a first run with enabled26 absent. A true sports, news or test
        // flag then turns enabled26 on, while a false older flag leaves it false.
        for(String flag:new String[]{"sports","news","test"}){
            push().edit().clear().putBoolean(flag,true).apply();
            start(null);
            assertTrue(flag,push().getBoolean("enabled26",false));
        }
        push().edit().clear().putBoolean("sports",false).apply();
        start(null);
        assertFalse(push().getBoolean("enabled26",true));
    }

    /**
     * Script 0's result fills favorites26 and script 1's fills link27, and a JSON null from the
     * link script removes the stored token. One second of main-looper time issues one more pair,
     * giving 4 callbacks. After pause no further pairs are issued.
     */
    @Test public void favouritesAndLinkTokenAreCopiedEverySecondWhileInFront(){
        start(null);
        shadow.scripts.get(0).onReceiveValue(ids("7","12"));
        shadow.scripts.get(1).onReceiveValue(JSONObject.quote(LINK));
        assertEquals(Set.of("7","12"),push().getStringSet("favorites26",null));
        assertEquals(LINK,push().getString("link27",null));
        shadow.scripts.get(1).onReceiveValue("null");
        assertFalse(push().contains("link27"));
        ShadowLooper.idleMainLooper(1,TimeUnit.SECONDS);
        assertEquals(4,shadow.scripts.size());
        c.pause();
        ShadowLooper.idleMainLooper(3,TimeUnit.SECONDS);
        assertEquals(4,shadow.scripts.size());
    }

    @Test public void favouritesAndLinkTokenRules(){
        started();
        ValueCallback<String> favourites=shadow.scripts.get(0),link=shadow.scripts.get(1);
        // The test expects only digit strings of 1 to 16 characters, with duplicates collapsing in
        // the set. From 7, x1, an empty id, a 17-digit id, a 16-digit id and 7 again, only 7 and
        // the 16-digit id remain.
        favourites.onReceiveValue(ids("7","x1","","12345678901234567","1234567890123456","7"));
        assertEquals(Set.of("7","1234567890123456"),push().getStringSet("favorites26",null));
        // A JSON null leaves the stored set as it is, while an empty array below clears it.
        favourites.onReceiveValue("null");
        assertEquals(Set.of("7","1234567890123456"),push().getStringSet("favorites26",null));
        favourites.onReceiveValue(ids());
        assertEquals(Set.of(),push().getStringSet("favorites26",null));
        for(String bad:new String[]{LINK.toUpperCase(),LINK.substring(1),LINK+"0"}){
            // A good token is stored first so that each bad value is shown to remove it, not
            // merely to be left unsaved. The bad values are upper case, 63 characters and 65
            // characters.
            link.onReceiveValue(JSONObject.quote(LINK));
            link.onReceiveValue(JSONObject.quote(bad));
            assertFalse(bad,push().contains("link27"));
        }
    }

    /**
     * An lsk_url from a launch or a new intent is loaded only when its host is the home host or a
     * subdomain of it. evil.example leaves the current page in place.
     */
    @Test public void pushedLinksOpenOnlyOnTrustedHosts(){
        start(new Intent(Intent.ACTION_MAIN).putExtra("lsk_url",HOME+"match/7"));
        assertEquals(HOME+"match/7",shadow.getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("lsk_url","https://www.scores.example/match/8"));
        assertEquals("https://www.scores.example/match/8",shadow.getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("lsk_url","https://evil.example/"));
        assertEquals("https://www.scores.example/match/8",shadow.getLastLoadedUrl());
    }

    @Test public void pageIsKeptWhenRecreated(){
        start(null);
        AlertDialog prompt=ShadowAlertDialog.getLatestAlertDialog();
        shadow.getWebViewClient().onReceivedError(web,request(HOME,true,false),null);
        AlertDialog error=ShadowAlertDialog.getLatestAlertDialog();
        // Makes match/9 the WebView's current entry before recreation.
        shadow.pushEntryToHistory(HOME+"match/9");
        c.recreate();
        // Recreation leaves neither the prompt nor the error dialog showing, and the new WebView
        // loads match/9 rather than the home page.
        assertFalse(prompt.isShowing()||error.isShowing());
        assertEquals(HOME+"match/9",shadowOf(web(c.get())).getLastLoadedUrl());
    }
}
