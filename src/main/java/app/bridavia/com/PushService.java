/*
 * Turns incoming data messages into notifications that open a page when tapped, but only when the
 * system, the user's stored choice and the message's team or link filter all allow it. channel
 * registers the notification channel that onMessageReceived posts to on API 26 and later. allowed
 * checks both the app-wide switch and that channel's importance. The rest is decided by the "push"
 * preferences: the enabled26 flag, the favorites26 set and the link27 token. Tapping the
 * notification opens MainActivity with the message's url as the lsk_url extra.
 */
package app.bridavia.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

public class PushService extends FirebaseMessagingService {
    /**
     * One id is shared by channel, allowed and the API 26+ builder, so all three must keep using
     * this constant.
     */
    private static final String CHANNEL = "lsk_scores";

    /**
     * Registering a channel that already exists does not create a second one, so this can run on
     * every start. Below API 26 it does nothing.
     */
    public static void channel(Context c){
        if(Build.VERSION.SDK_INT>=26)c.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"Skor & Kabar",NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static boolean allowed(Context c){
        NotificationManager m=c.getSystemService(NotificationManager.class);
        if(!m.areNotificationsEnabled())return false;
        // A channel that the user blocked counts as not allowed.
        NotificationChannel ch=Build.VERSION.SDK_INT>=26?m.getNotificationChannel(CHANNEL):null;
        // ch is null below API 26, and also before channel has run, so in those cases only the
        // app-wide switch decides.
        return ch==null||ch.getImportance()!=NotificationManager.IMPORTANCE_NONE;
    }

    @Override public void onMessageReceived(RemoteMessage message){
        Map<String,String> d=message.getData();
        // Any of these may be null. A missing team or link means the message is not filtered on
        // it, but a missing url drops the message below.
        String url=d.get("url"),team=d.get("team"),link=d.get("link");
        SharedPreferences p=getSharedPreferences("push",MODE_PRIVATE);
        // As in syncPush, both the system and the stored choice must allow it.
        if(url==null||!allowed(this)||!p.getBoolean("enabled26",false))return;
        // Team news is only for the user's favourite teams, account news only for the linked account.
        if(team!=null&&!p.getStringSet("favorites26",Collections.emptySet()).contains(team))return;
        // A link message is dropped unless its value equals the stored token, so it is also
        // dropped when no link27 token is stored.
        if(link!=null&&!link.equals(p.getString("link27",null)))return;
        // MainActivity's openPush decides whether the link is loaded.
        Intent open=new Intent(this,MainActivity.class).putExtra("lsk_url",url);
        // url.hashCode() serves as both the request code and the notification id. A second message
        // with the same url therefore replaces the earlier notification, and FLAG_UPDATE_CURRENT
        // puts the newer extra into the shared pending intent.
        PendingIntent tap=PendingIntent.getActivity(this,url.hashCode(),open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Below API 26 the builder takes no channel.
        Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,CHANNEL):new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(d.get("title")).setContentText(d.get("body")).setContentIntent(tap).setAutoCancel(true);
        getSystemService(NotificationManager.class).notify(url.hashCode(),b.build());
    }
}
