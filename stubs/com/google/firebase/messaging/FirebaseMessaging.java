// Stand-in for Firebase Messaging: no push server can be reached here, so the auto-init choice,
// the token and the subscribed topics are kept in memory.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE=new FirebaseMessaging();
    private final Set<String> topics=new ConcurrentSkipListSet<>();
    private volatile boolean autoInit=true;
    private String token;

    public static FirebaseMessaging getInstance(){return INSTANCE;}

    public void setAutoInitEnabled(boolean enabled){autoInit=enabled;}

    public boolean isAutoInitEnabled(){return autoInit;}

    public synchronized Task<String> getToken(){
        if(token==null)token=UUID.randomUUID().toString();
        return new Task<>(token);
    }

    public Task<Void> subscribeToTopic(String topic){
        topics.add(topic);
        return new Task<>(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic){
        topics.remove(topic);
        return new Task<>(null);
    }

    /** What is subscribed now, so that a run can see it. */
    public Set<String> topics(){return Set.copyOf(topics);}
}
