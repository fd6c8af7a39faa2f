// Stand-in for Firebase's FirebaseMessagingService: a started intent's string extras arrive as a
// data message, as Google Play services delivers one.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        Map<String,String> data=new HashMap<>();
        Bundle extras=intent==null?null:intent.getExtras();
        if(extras!=null)for(String key:extras.keySet())if(extras.get(key) instanceof String)data.put(key,(String)extras.get(key));
        onMessageReceived(new RemoteMessage(data));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message){}

    @Override public IBinder onBind(Intent intent){return null;}
}
