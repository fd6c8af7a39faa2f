/*
 * Robolectric tests for PushService. Each test starts the service with an intent whose string
 * extras become the message data. The user has notifications on, favours team 7 and holds the
 * token "ab" repeated 32 times. One test posts a notification and feeds its tap intent into a
 * fresh MainActivity to check the page that loads; the other checks that filtered messages post
 * nothing.
 */
package app.bridavia.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private Context c;
    private NotificationManager nm;

    @Before public void linkedFan(){
        c=RuntimeEnvironment.getApplication();
        nm=c.getSystemService(NotificationManager.class);
        // Runs MainActivity once before the preferences are written; the first test then expects
        // exactly one notification channel to exist.
        Robolectric.setupActivity(MainActivity.class).finish();
        c.getSharedPreferences("push",Context.MODE_PRIVATE).edit().putBoolean("enabled26",true)
                .putStringSet("favorites26",Set.of("7")).putString("link27","ab".repeat(32)).apply();
    }

    /**
     * Extras come as key and value pairs after the fixed url and title, so their count must be
     * even.
     */
    private void push(String... extras){
        Intent i=new Intent(c,PushService.class).putExtra("url","https://scores.example/match/7").putExtra("title","Gol!");
        for(int k=0;k<extras.length;k+=2)i.putExtra(extras[k],extras[k+1]);
        // startCommand hands the extras to onMessageReceived at once, so any notification is
        // posted before push returns.
        Robolectric.buildService(PushService.class,i).create().startCommand(0,1);
    }

    @Test public void favouriteTeamsMessageOpensItsLink(){
        assertEquals(1,nm.getNotificationChannels().size());
        push("team","7","link","ab".repeat(32));
        Notification n=shadowOf(nm).getAllNotifications().get(0);
        Intent open=shadowOf(n.contentIntent).getSavedIntent();
        MainActivity a=Robolectric.buildActivity(MainActivity.class,open).setup().get();
        assertEquals("https://scores.example/match/7",shadowOf(MainActivityTest.web(a)).getLastLoadedUrl());
    }

    /**
     * Team 8 is not a favourite, and the token "cd" repeated 32 times differs from the stored one,
     * so neither message posts. With the system switch off, even a favourite team's message is
     * dropped, and allowed reports false.
     */
    @Test public void messagesHeldBack(){
        push("team","8");
        push("link","cd".repeat(32));
        shadowOf(nm).setNotificationsEnabled(false);
        push("team","7");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(PushService.allowed(c));
    }
}
