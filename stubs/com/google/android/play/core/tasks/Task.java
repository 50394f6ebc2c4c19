// Stand-in for Play Core's in-app review, which cannot be had here: the review flow completes at once; nothing is shown or sent.
package com.google.android.play.core.tasks;

/** A task that is already complete: listeners added to it are called at once. */
public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }

    /** The stand-in's tasks never fail, so the listener is never called. */
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
