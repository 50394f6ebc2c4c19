package net.selvovex.mind.skillz.multiplayer.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Helper class for showing alerts and other Google related utilities using Google's games related APIs.
 */
public class BaseGameUtils {
    /**
     * Last message shown by showAlert or by the fallback in showFailureDialog. It is cleared 500
     * ms later, so the same text arriving again within that window is dropped.
     */
    private static String lastErrorMessage = null;

    /**
     * Create a simple message dialog. The dialog has an OK button that simply dismisses the dialog.
     */
    public static Dialog createMessageDialog(Activity activity, String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Tries to resolve a failed connection. Returns true if a resolution was started and its result
     * will arrive in onActivityResult; otherwise an error dialog is shown and false is returned.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true; // the resolution will result in an onActivityResult
            } catch (IntentSender.SendIntentException e) {
                // If starting the resolution throws, client.connect() is called and false is returned,
                // so the caller does not wait for onActivityResult.
                client.connect();
                return false; // failed to recover.
            }
        } else {
            int errorCode = result.getErrorCode();
            Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
            // getErrorDialog returns null for codes it has no dialog for. In that case the
            // caller's fallback text is shown through showAlert, which applies the same 500 ms
            // duplicate filter.
            if (errorDialog != null)
                errorDialog.show();
            else
                showAlert(activity, fallbackErrorMessage);
            // Returns false whenever no resolution was started, even if a dialog was shown.
            return false;
        }
    }

    /**
     * Shows a dialog explaining why signing in failed for the given activity result code.
     */
    public static void showFailureDialog(Activity act, int requestCode, int activityResultErrorCode, int errorMessageResId) {
        // A null activity only logs; nothing is shown and nothing is recorded in lastErrorMessage.
        if (act == null) {
            Log.e("BaseGameUtils", "*** No Activity or is showing already a dialog. Can't show failure dialog!");
            return;
        }
        Dialog errorDialog = null;
        switch (activityResultErrorCode) {
            // These two codes leave errorDialog null, so no dialog is shown for them.
            case 10003:
            case 10004:
                break;
            case 10002:
                errorDialog = createMessageDialog(act, act.getString(R.string.sign_in_failed));
                break;
            default:
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                // The dialog is chosen from the current Play services availability status, not
                // from activityResultErrorCode.
                errorDialog = apiAvailability.getErrorDialog(act, apiAvailability.isGooglePlayServicesAvailable(act), requestCode, null);
                if (errorDialog == null) {
                    String errorString = act.getString(errorMessageResId);
                    Log.e("BaseGamesUtils", "No standard error dialog available. Making fallback dialog.");
                    // Returns before anything is shown, so a repeated text within 500 ms produces
                    // no dialog at all.
                    if (lastErrorMessage != null && lastErrorMessage.equals(errorString)) return;//do not show twice

                    lastErrorMessage = errorString;
                    // Clears the duplicate guard after 500 ms. Any message shown in between
                    // replaces the stored text, and the earliest pending clear still wipes it.
                    UiHandler.postDelayed(new Runnable() {
                        public void run() {
                            lastErrorMessage = null;
                        }
                    }, 500);
                    errorDialog = createMessageDialog(act, errorString);
                }
        }

        if (errorDialog != null) {
            errorDialog.show();
        }
    }

    /**
     * Show an alert dialog with a given text message.
     */
    public static void showAlert(Activity activity, String message) {
        // An identical message within 500 ms of the previous one is dropped silently.
        if (lastErrorMessage != null && lastErrorMessage.equals(message)) return;//do not show twice

        lastErrorMessage = message;
        UiHandler.postDelayed(new Runnable() {
            public void run() {
                lastErrorMessage = null;
            }
        }, 500);

        (new AlertDialog.Builder(activity)).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }

}
