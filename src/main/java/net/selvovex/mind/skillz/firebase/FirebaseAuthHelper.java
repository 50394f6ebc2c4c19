/*
 * Makes sure a Firebase user exists before the caller goes on. It either reuses the signed-in user
 * or signs in anonymously, then reports the outcome through a ConnectionListener callback. The
 * stars variant also starts the StarsSyncManager comparison once a user is available, and shows a
 * toast when sign-in fails.
 */
package net.selvovex.mind.skillz.firebase;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import net.selvovex.mind.skillz.utils.Logger;

public class FirebaseAuthHelper {

	/**
	 * Returns null instead of throwing when no one is signed in: getCurrentUser then gives null,
	 * getUid throws, and the catch logs it.
	 */
	public static String getCurrentUid() {
		try {
			return FirebaseAuth.getInstance().getCurrentUser().getUid();
		} catch (Throwable e) {
			Logger.logException(e, "getUid FirebaseActiveUsers");
		}
		return null;
	}

	public static void initConnection(final ConnectionListener listener) {
		Logger.logTrace("initConnection FirebaseConnection");
		if (FirebaseAuth.getInstance().getCurrentUser() != null) {
			// The reload runs in the background and is not awaited, so the listener hears true at
			// once with the cached user.
			FirebaseAuth.getInstance().getCurrentUser().reload();
			listener.onConnectionResult(true);
		} else {
			FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(Task<AuthResult> task) {
					Logger.logDebug("FirebaseAuth", "signInAnonymously:onComplete:" + task.isSuccessful());
					if (task.isSuccessful()) {
						listener.onConnectionResult(true);
					} else {
						listener.onConnectionResult(false);
					}
				}
			});
		}
	}

	public static void initConnectionWithStars(final Activity activity, final ConnectionListener listener) {
		Logger.logTrace("initConnection FirebaseConnection");
		if (FirebaseAuth.getInstance().getCurrentUser() != null) {
			FirebaseAuth.getInstance().getCurrentUser().reload();
			listener.onConnectionResult(true);
			StarsSyncManager.getInstance().checkForStars(activity);
		} else {
			// Passing the activity scopes the completion callback to it, so Play services drops
			// the callback if the activity stops before sign-in completes.
			FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(Task<AuthResult> task) {
					Logger.logDebug("FirebaseAuth", "signInAnonymously:onComplete:" + task.isSuccessful());

					if (task.isSuccessful()) {
						listener.onConnectionResult(true);
						StarsSyncManager.getInstance().checkForStars(activity);
					} else {
						Logger.logException(task.getException(), "signInAnonymously");
						Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
						listener.onConnectionResult(false);
					}
				}
			});
		}
	}

	public interface ConnectionListener {

		void onConnectionResult(boolean connected);

	}

}
