// Stand-in for Google Play services Tasks' Tasks: completed tasks for the other stand-ins.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(true, null);
    }
}
