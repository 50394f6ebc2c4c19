// Stand-in for Play Core's in-app review, which cannot be had here: the review flow completes at once; nothing is shown or sent.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
