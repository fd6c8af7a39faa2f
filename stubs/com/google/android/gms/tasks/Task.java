// Stand-in for Google Play services' Task: a task that has already ended, with its result or its failure.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception failure;

    public Task(T result, Exception failure){this.result=result;this.failure=failure;}

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l){
        if(failure==null)l.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l){
        if(failure!=null)l.onFailure(failure);
        return this;
    }
}
