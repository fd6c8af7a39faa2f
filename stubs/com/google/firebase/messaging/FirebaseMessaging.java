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
        return new Task<>(token,null);
    }

    public Task<Void> subscribeToTopic(String topic){
        if(!valid(topic))return new Task<>(null,new IllegalArgumentException("Invalid topic name: "+topic));
        topics.add(topic);
        return new Task<>(null,null);
    }

    public Task<Void> unsubscribeFromTopic(String topic){
        if(!valid(topic))return new Task<>(null,new IllegalArgumentException("Invalid topic name: "+topic));
        topics.remove(topic);
        return new Task<>(null,null);
    }

    /** What is subscribed now, so that a run can see it. */
    public Set<String> topics(){return Set.copyOf(topics);}

    private static boolean valid(String topic){return topic!=null&&topic.matches("[a-zA-Z0-9_.~%-]{1,900}");}
}
