// Stand-in for Google Play services' Task: a task that has already ended with its result; nothing here fails.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result){this.result=result;}

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l){
        l.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l){return this;}
}
