/*
 * Stand-in for com.google.android.gms.tasks.Task of Google Play services (not served here), with
 * only the members the project and its tests use. The Firestore stand-in completes every task at
 * once, so there are no listeners.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();
}
