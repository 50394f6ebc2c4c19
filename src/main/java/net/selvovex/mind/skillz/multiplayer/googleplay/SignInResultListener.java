/*
 * Callback for reporting the outcome of a sign-in attempt.
 */
package net.selvovex.mind.skillz.multiplayer.googleplay;

public interface SignInResultListener {
    public void onSignInResult(int requestCode, int activityResultErrorCode, int signInResultCode, boolean success);
}
