/*
 * Builds and shows the app's modal dialogs from static methods. Most create an untitled Dialog,
 * inflate a layout, attach click handlers to its card views and apply the shared
 * AppPreferences.font to each text view found. Callers get results through View.OnClickListener
 * callbacks. The clicked card view is passed in, so the caller can switch on its id, and several
 * dialogs pass null when cancelled. Some dialogs chain into others: brain info and
 * not-enough-brains lead to earn brains, and brain conversion leads to the shop, which drives
 * BillingManager. No fields are kept between calls; each dialog's state lives in its own
 * listeners.
 */
package net.selvovex.mind.skillz.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;

import net.selvovex.mind.skillz.MainActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.RewardedActivity;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.multiplayer.MultiPlayerGameActivity;
import net.selvovex.mind.skillz.multiplayer.adapters.BorderedSpinnerAdapter;
import net.selvovex.mind.skillz.multiplayer.model.PlayerScore;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.multiplayer.googleplay.SignInResultListener;
import net.selvovex.mind.skillz.singleplayer.AbstractLevelActivity;

/**
 * Has only static members and no fields. Every piece of dialog state is captured by the anonymous
 * listeners created inside each method.
 */
public class Dialogs {
    /**
     * Shows a two-button dialog whose yes and no cards both report to the same listener with the
     * clicked card view, so the caller tells them apart by comparing getId() with
     * R.id.yes_card_view or R.id.no_card_view. A cancel, reachable by the back key only when
     * cancelable is true, reports a null view instead. Listeners must therefore check for null
     * before reading the id.
     */
    public static void showYesNoDialog(final Context context, String header, String message, boolean cancelable, final View.OnClickListener listener) {
        final Dialog alertDialog = new Dialog(context);
        // The title feature must be requested before setContentView below, because window features
        // cannot be changed once the content is set.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(cancelable);
        alertDialog.setContentView(R.layout.dialog_yes_no);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                listener.onClick(null);
            }
        });

        // The dialog is dismissed before the listener runs, so it closes even if the listener
        // throws or opens another dialog.
        alertDialog.findViewById(R.id.yes_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onClick(v);
            }
        });

        alertDialog.findViewById(R.id.no_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onClick(v);
            }
        });

        // Each text view is looked up and null-checked, so a layout lacking one of these ids still
        // shows. The card views above are used without such a check and must exist in the layout.
        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(header);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_content);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(message);
            // ScrollingMovementMethod lets a long message scroll inside the text view instead of
            // being cut off at its height.
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        textView = (TextView) alertDialog.findViewById(R.id.yes_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.no_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        // show() comes last, after all listeners and texts are in place, so the user never sees a
        // half-filled dialog.
        alertDialog.show();
    }

    /**
     * Variant of the yes/no dialog with a don't-show-again checkbox. It is not cancellable by the
     * back key, so the listener is normally reached only through the two cards. Before the
     * listener runs, the clicked card's tag is set to the checkbox state as a Boolean. The caller
     * reads (Boolean) v.getTag() to learn the choice alongside which card was pressed.
     */
    public static void showYesNoDontShowAgainDialog(final Context context, String header, String message, final View.OnClickListener listener) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setContentView(R.layout.dialog_yes_no_dont_show_again);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                listener.onClick(null);
            }
        });

        // The checkbox is used without a null check, so the layout must contain it. Both card
        // listeners capture this reference and read its state at click time, not at creation time.
        final AppCompatCheckBox dontShowAgain = (AppCompatCheckBox) alertDialog.findViewById(R.id.dont_show_again_checkbox);
        dontShowAgain.setTypeface(AppPreferences.font);

        alertDialog.findViewById(R.id.yes_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Setting the tag replaces any tag the card view already carried. It is done
                // before the callback so the listener sees the checkbox value.
                v.setTag(dontShowAgain.isChecked());
                listener.onClick(v);
            }
        });

        alertDialog.findViewById(R.id.no_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                v.setTag(dontShowAgain.isChecked());
                listener.onClick(v);
            }
        });

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(header);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_content);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(message);
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        textView = (TextView) alertDialog.findViewById(R.id.yes_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.no_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Returns true only when both pairs exist and the first pair's Long is strictly smaller than
     * the second's. For example, seconds 3 and 5 give true, while 5 and 5 give false. A null
     * second in either pair makes the unboxing comparison throw, and the catch turns that into
     * false. Any missing data therefore yields false.
     */
    private static boolean isEarlier(Pair<String, Long> pair1, Pair<String, Long> pair2) {
        try {
            if (pair1 == null || pair2 == null) {
                return false;
            } else {
                return pair1.second < pair2.second;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shows the about screen in the AboutDialog style. Rows open the privacy policy page, the
     * developer contact action and the app rating action through AppUtils. Three social rows open
     * a profile page and then log an analytics event. Text views show credits and the version
     * string. No cancel listener is set, so the default cancel just closes it.
     */
    public static void showAboutDialog(final Context context) {

        final Dialog alertDialog = new Dialog(context, R.style.AboutDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_about);

        alertDialog.findViewById(R.id.prv_linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the page is delegated to AppUtils.navigateTo with a fixed address; the
                // dialog stays open afterwards.
                AppUtils.navigateTo(context, "https://policy.example/privacypolicy.html");
            }
        });

        alertDialog.findViewById(R.id.contactDeveloper_linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.contactDeveloper(context);
            }
        });

        alertDialog.findViewById(R.id.rateUs_linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.rateApp(context);
            }
        });

        alertDialog.findViewById(R.id.instagram_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation runs before the analytics send, and the send sits in a catch-all. A
                // missing or failing tracker is only logged and does not undo the page that was
                // already opened.
                AppUtils.navigateTo(context, "https://www.instagram.com/examplegame");
                try {
                    Tracker tracker = AppPreferences.getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Navigate to Instagram Clicked16844032")
                            .build());
                } catch (Throwable e) {
                    Logger.logException(e, "Exception sending to Tracker");
                }
            }
        });

        alertDialog.findViewById(R.id.facebook_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the row above: open the page first, then send an Action event
                // whose failure is only logged.
                AppUtils.navigateTo(context, "https://www.facebook.com/examplegame");
                try {
                    Tracker tracker = AppPreferences.getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Navigate to Facebook Clicked16844032")
                            .build());
                } catch (Throwable e) {
                    Logger.logException(e, "Exception sending to Tracker");
                }
            }
        });

        alertDialog.findViewById(R.id.twitter_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern again for the third social row, with its own event action text.
                AppUtils.navigateTo(context, "https://twitter.com/examplegame");
                try {
                    Tracker tracker = AppPreferences.getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Navigate to Twitter Clicked16844032")
                            .build());
                } catch (Throwable e) {
                    Logger.logException(e, "Exception sending to Tracker");
                }
            }
        });

        TextView creditsTextView = (TextView) alertDialog.findViewById(R.id.credits_textView);
        // Both credits text views are used without null checks, unlike the rows further down, so
        // the layout must contain both ids.
        creditsTextView.setTypeface(AppPreferences.font);

        // The credits string contains HTML anchors and a line break. It goes through
        // AppUtils.TextViewUtils.setHtmlText rather than plain setText.
        AppUtils.TextViewUtils.setHtmlText(creditsTextView, "Icons made by <a href=\"http://www.freepik.com\" title=\"Freepik\">Freepik</a> from <a href=\"http://www.flaticon.com\" title=\"Flaticon\">www.flaticon.com</a><br>Is licensed by <a href=\"http://creativecommons.org/licenses/by/3.0/\" title=\"Creative Commons BY 3.0\">CC BY 3.0</a>");

        creditsTextView = (TextView) alertDialog.findViewById(R.id.credits_2_textView);
        creditsTextView.setTypeface(AppPreferences.font);
        creditsTextView.setText(context.getString(R.string.levels_credits));
        // The second credits block comes from a string resource and can scroll, since it may
        // exceed the view's height.
        creditsTextView.setMovementMethod(new ScrollingMovementMethod());

        TextView textView = (TextView) alertDialog.findViewById(R.id.textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.version_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            // The version text is a fixed string inserted into the version_format resource through
            // String.format.
            textView.setText(String.format(context.getString(R.string.version_format), "5.2.9"));
        }

        textView = (TextView) alertDialog.findViewById(R.id.textView3);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.textView4);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.textView5);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.rowText);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.credits_title);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.website_value_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            // This listener only records an analytics event and performs no navigation itself.
            // Tracker failures are logged, not thrown.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Tracker tracker = AppPreferences.getTracker();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Navigate to Examplesoft Website Clicked")
                                .build());
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception sending to Tracker");
                    }
                }
            });
        }

        textView = (TextView) alertDialog.findViewById(R.id.website_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Asks whether to leave a multiplayer game; the activity serves only as the dialog's context.
     * Both cards share one listener that dismisses and forwards the clicked view, so the caller
     * distinguishes yes from no by id. The dialog is not cancellable, so a choice must be made
     * through one of the cards.
     */
    public static void showAskExitMultiplayerDialog(final AbstractLevelActivity abstractLevelActivity, final View.OnClickListener listener) {

        final Dialog alertDialog = new Dialog(abstractLevelActivity, R.style.AboutDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_ask_exit_multiplayer);
        alertDialog.setCancelable(false);

        // A single shared listener is enough because the caller receives the view and decides by
        // its id.
        View.OnClickListener dismissClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onClick(v);
            }
        };

        alertDialog.findViewById(R.id.yes_card_view).setOnClickListener(dismissClickListener);
        alertDialog.findViewById(R.id.no_card_view).setOnClickListener(dismissClickListener);

        TextView tv = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (tv != null) {
            tv.setTypeface(AppPreferences.font);
        }

        tv = (TextView) alertDialog.findViewById(R.id.content_text_view);
        if (tv != null) {
            tv.setTypeface(AppPreferences.font);
        }

        tv = (TextView) alertDialog.findViewById(R.id.yes_text_view);
        if (tv != null) {
            tv.setTypeface(AppPreferences.font);
        }

        tv = (TextView) alertDialog.findViewById(R.id.no_text_view);
        if (tv != null) {
            tv.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Shows an information dialog about brains with a close card and an earn card. Close only
     * dismisses. Earn opens the earn-brains confirmation without dismissing this dialog, so this
     * one stays open beneath the new one. A back-key cancel simply dismisses and reports nothing
     * to the caller.
     */
    public static void showBrainInfoDialog(final Activity activity, String header, String content) {
        final Dialog alertDialog = new Dialog(activity);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.setContentView(R.layout.dialog_brain_info);

        ((CardView) alertDialog.findViewById(R.id.no_card_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        ((CardView) alertDialog.findViewById(R.id.yes_card_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity captured here is passed on so the rewarded screen can be launched
                // from the follow-up dialog.
                Dialogs.showEarnBrainsDialog(activity);
            }
        });

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(header);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_content);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(content);
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        textView = (TextView) alertDialog.findViewById(R.id.yes_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.no_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Shortcut with only an OK action. Passing null cancel text skips the step that makes the
     * cancel card visible, leaving it as the layout defines it.
     */
    public static void showOkCancelDialog(Activity activity, String header, String description, final String ok, final View.OnClickListener okListener) {
        showOkCancelDialogWithOption(activity, header, description, ok, okListener, null, null);
    }

    /**
     * Forwards to showCustomDialog with the drawable flag set to false.
     */
    public static void showOkCancelDialogWithOption(Activity activity, String header, String description, final String ok, final View.OnClickListener okListener, final String cancel, final View.OnClickListener cancelListener) {
        showCustomDialog(activity, header, description, ok, okListener, cancel, cancelListener, false);
    }

    /**
     * Builds the generic layout with an OK card and a cancel card. One shared listener dismisses
     * first, then checks the clicked id: card_view_ok goes to okListener and any other id to
     * cancelListener, each called only if non-null. A back-key cancel only dismisses and calls
     * neither listener.
     */
    public static void showCustomDialog(Activity activity, String header, String description, String ok, final View.OnClickListener okListener, String cancel, final View.OnClickListener cancelListener, boolean drawable) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Any throw from dismiss is swallowed here rather than propagated out of the
                // cancel callback.
                try {
                    dialogInterface.dismiss();
                } catch (Throwable ignored) {
                }
            }
        });
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Only the OK card is tested explicitly. The cancel card, the only other view
                // given this listener, falls into the else branch.
                if (v.getId() == R.id.card_view_ok) {
                    if (okListener != null) {
                        okListener.onClick(v);
                    }

                } else {
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                }

            }
        };

        dialog.findViewById(R.id.card_view_ok).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.card_view_cancel).setOnClickListener(onClickListener);

        // The cancel card is made visible only when a cancel label is given. Its text view below
        // still receives that label, and a null label gives empty text.
        if (cancel != null) {
            dialog.findViewById(R.id.card_view_cancel).setVisibility(View.VISIBLE);
        }

        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(header);
        }

        textView = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(description);
        }

        textView = (TextView) dialog.findViewById(R.id.text_view_ok);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(ok);
        }

        textView = (TextView) dialog.findViewById(R.id.text_view_cancel);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(cancel);
        }

        dialog.show();
    }

    /**
     * Shows a single-button message that the back key cannot cancel. The listener is called with a
     * null view both from the button and from a direct cancel() call, so it receives no way to
     * tell them apart. All construction is wrapped in a catch that logs, so a failure while
     * building or showing returns without a dialog.
     */
    public static void showDialogOnCancelCallback(Activity activity, String header, String content, final String buttonText, final View.OnClickListener listener) {
        try {
            final Dialog alertDialog = new Dialog(activity);
            alertDialog.setCancelable(false);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    listener.onClick(null);
                }
            });
            // The content view must be set before the findViewById calls below, which find nothing
            // until it is.
            alertDialog.setContentView(R.layout.dialog);

            ((CardView) alertDialog.findViewById(R.id.card_view_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Unlike the other dialogs, the OK card passes null rather than its own view,
                    // matching the cancel path.
                    listener.onClick(null);
                }
            });

            TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
            if (textView != null) {
                textView.setTypeface(AppPreferences.font);
                textView.setText(header);
            }

            textView = (TextView) alertDialog.findViewById(R.id.text_view_content);
            if (textView != null) {
                textView.setTypeface(AppPreferences.font);
                textView.setText(content);
            }

            textView = (TextView) alertDialog.findViewById(R.id.text_view_ok);
            if (textView != null) {
                textView.setTypeface(AppPreferences.font);
                textView.setText(buttonText);
            }

            alertDialog.show();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in showDialogOnCancelCallListener");
        }
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void doNothing() {

    }

    /**
     * Uses the non-cancellable confirm dialog to offer watching video ads. Only the yes card acts,
     * starting RewardedActivity. A failure to start it is reported through Logger rather than
     * thrown. The no card matches no case in the switch and does nothing.
     */
    public static void showEarnBrainsDialog(final Activity activity) {
        showConfirmDialog(activity, activity.getString(R.string.earn_brains), activity.getString(R.string.watch_video_ads_to_receive_brains), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.yes_card_view:
                        try {
                            activity.startActivity(new Intent(activity, RewardedActivity.class));
                        } catch (Throwable e) {
                            Logger.reportException(e, "FailedFragment click yes rewarded", true);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Message with no follow-up action. The null listener is checked on every path in
     * showMessageDialogWithCallback.
     */
    public static void showMessageDialog(final Context context, String header, String content) {
        showMessageDialogWithCallback(context, header, content, null);
    }

    /**
     * Shows a cancellable message with one OK card. OK calls the listener with the card view
     * before dismissing, while a cancel calls it with null. This lets a listener tell an
     * acknowledgement from a back-out.
     */
    public static void showMessageDialogWithCallback(final Context context, String header, String content, final View.OnClickListener listener) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.setContentView(R.layout.dialog);

        ((CardView) alertDialog.findViewById(R.id.card_view_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss here, the reverse of the yes/no dialogs, so it
                // runs while this dialog is still showing.
                if (listener != null) {
                    listener.onClick(view);
                }
                alertDialog.dismiss();
            }
        });

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(header);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_content);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(content);
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_ok);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_cancel);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.setCancelable(true);
        // A Dialog keeps one cancel listener, so this call replaces the dismiss-only one set
        // earlier. Cancelling still closes the dialog because cancel() dismisses it; this listener
        // only adds the null-view callback.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onClick(null);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Offers three leaderboards. The shared listener dismisses, then opens the brains board for
     * the brains card, the wins board for the wins card, and the stars board for every other id.
     * Only three cards receive this listener, so that last branch is reached only by the stars
     * card.
     */
    public static void showLeaderboardChooser(final Activity activity) {
        final Dialog alertDialog = new Dialog(activity, R.style.AboutDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_leaderboard_choose);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (v.getId() == R.id.top_brains_card_view) {
                    GoogleApiManager.showBrainsLeaderboard(activity);
                } else if (v.getId() == R.id.top_wins_card_view) {
                    GoogleApiManager.showWinsLeaderboard(activity);
                } else {
                    GoogleApiManager.showStarsLeaderboard(activity);
                }
            }
        };

        alertDialog.findViewById(R.id.top_brains_card_view).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.top_wins_card_view).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.stars_card_view).setOnClickListener(onClickListener);

        TextView textView = (TextView) alertDialog.findViewById(R.id.top_brains_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.top_wins_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.stars_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Same button handling as showCustomDialog, but on the level-locked layout. A shared listener
     * dismisses, routes card_view_ok to okListener and every other id to cancelListener, and skips
     * null listeners. The cancel card is set visible only when cancel text is given, and a
     * back-key cancel only dismisses.
     */
    public static void showLevelLockedDialog(final Activity activity, String header, String content, final String ok, final View.OnClickListener okListener, String cancel, final View.OnClickListener cancelListener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_level_locked);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    dialogInterface.dismiss();
                } catch (Throwable ignored) {
                }
            }
        });
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (v.getId() == R.id.card_view_ok) {
                    if (okListener != null) {
                        okListener.onClick(v);
                    }

                } else {
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                }

            }
        };

        dialog.findViewById(R.id.card_view_ok).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.card_view_cancel).setOnClickListener(onClickListener);

        // Visibility is only ever raised here, never lowered, so with null cancel text the card
        // keeps the layout's own visibility.
        if (cancel != null) {
            dialog.findViewById(R.id.card_view_cancel).setVisibility(View.VISIBLE);
        }

        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(header);
        }

        textView = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(content);
        }

        textView = (TextView) dialog.findViewById(R.id.text_view_ok);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(ok);
        }

        textView = (TextView) dialog.findViewById(R.id.text_view_cancel);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(cancel);
        }

        dialog.show();
    }

    /**
     * Shows a scrollable information text with one OK card that only dismisses. It returns nothing
     * to the caller. The player info dialog uses it for its four info icons.
     */
    public static void showMoreInfoDialog(final Context context, String header, String content) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.setContentView(R.layout.dialog_more_info);

        ((CardView) alertDialog.findViewById(R.id.card_view_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(header);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_content);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(content);
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        textView = (TextView) alertDialog.findViewById(R.id.ok_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Shows the not-enough-brains dialog with no header, cancellable, offering earn brains or
     * close. The listener is also called with null on cancel, hence the null check. Only the yes
     * card leads on to the earn-brains dialog.
     */
    public static void showNotEnoughBrainsDialog(final Activity activity) {
        showNotEnoughBrainsDialogWithOptions(activity, null, activity.getString(R.string.not_enough_brains), activity.getString(R.string.earn_brains), activity.getString(R.string.close), true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    switch (view.getId()) {
                        case R.id.yes_card_view:
                            showEarnBrainsDialog(activity);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Pause menu for a level. Resume and a back-key cancel both call resumeLevel before
     * dismissing. Exit finishes the activity and restart calls restartLevel, each also before the
     * dialog is dismissed.
     */
    public static void showPauseDialog(final AbstractLevelActivity activity) {
        final Dialog alertDialog = new Dialog(activity);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.pause_dialog);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.resumeLevel();
                dialogInterface.dismiss();
            }
        });

        ((CardView) alertDialog.findViewById(R.id.card_view_resume)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.resumeLevel();
                alertDialog.dismiss();
            }
        });
        ((CardView) alertDialog.findViewById(R.id.card_view_exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity before dismissing still works, since dismiss is a
                // separate call on the dialog that runs right after.
                activity.finish();
                alertDialog.dismiss();
            }
        });

        ((CardView) alertDialog.findViewById(R.id.card_view_restart)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.restartLevel();
                alertDialog.dismiss();
            }
        });

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_resume);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_restart);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_exit);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Player info without the disconnect or login card, since showDisconnect is false.
     */
    public static void showPlayerInfoDialog(final Activity activity, PlayerScore playerScore) {
        showPlayerInfoDialogWithDisconnect(activity, playerScore, false);
    }

    /**
     * Shows a player's profile card. Stat lines come from PlayerScore getters as written: brains
     * from getTime, wins from getScore and stars from getSteps. A zero value or a null player
     * shows a placeholder instead; for example, getScore() of 7 shows 7 while 0 shows the
     * placeholder. When the user is not signed in, the stats block is hidden and the disconnect
     * card is relabelled to login.
     */
    public static void showPlayerInfoDialogWithDisconnect(final Activity activity, final PlayerScore playerScore, boolean showDisconnect) {

        final Dialog alertDialog = new Dialog(activity, R.style.AboutDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_player_info);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close and disconnect cards share this listener, and only
                // card_view_disconnect acts after dismissing. When signed in, it signs out. When
                // signed out, it opens the account picker, which requires a
                // MultiPlayerGameActivity, so from any other activity the click only closes the
                // dialog. Errors are logged, not thrown.
                try {
                    alertDialog.dismiss();
                    if (v.getId() == R.id.card_view_disconnect) {
                        if (GoogleApiManager.isSignedIn()) {
                            GoogleApiManager.signOut();
                        } else {
                            if (activity instanceof MultiPlayerGameActivity) {
                                GoogleApiManager.showAccountPicker((MultiPlayerGameActivity) activity);
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in showPlayerInfo");
                }
            }
        };

        // Each info icon opens a separate more-info dialog on top of this one, picked by the
        // icon's id. This dialog stays open.
        View.OnClickListener infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.ranking_info) {
                    // The ranking text resource receives 50 and 200 as its two format arguments.
                    Dialogs.showMoreInfoDialog(activity, activity.getString(R.string.ranking), String.format(activity.getString(R.string.player_info_ranking), 50, 200));
                } else if (v.getId() == R.id.wins_info) {
                    Dialogs.showMoreInfoDialog(activity, activity.getString(R.string.wins), activity.getString(R.string.player_info_wins));
                } else if (v.getId() == R.id.brains_info) {
                    Dialogs.showMoreInfoDialog(activity, activity.getString(R.string.brains), activity.getString(R.string.player_info_brains));
                } else if (v.getId() == R.id.stars_info) {
                    Dialogs.showMoreInfoDialog(activity, activity.getString(R.string.stars), activity.getString(R.string.player_info_stars));
                }
            }
        };

        alertDialog.findViewById(R.id.ranking_info).setOnClickListener(infoClickListener);
        alertDialog.findViewById(R.id.brains_info).setOnClickListener(infoClickListener);
        alertDialog.findViewById(R.id.wins_info).setOnClickListener(infoClickListener);
        alertDialog.findViewById(R.id.stars_info).setOnClickListener(infoClickListener);

        alertDialog.findViewById(R.id.card_view_close).setOnClickListener(onClickListener);
        alertDialog.findViewById(R.id.card_view_disconnect).setOnClickListener(onClickListener);

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            // Without a player or a name, the header keeps whatever text the layout gives it.
            if (playerScore != null) {
                if (playerScore.getName() != null) {
                    textView.setText(playerScore.getName());
                }
            }
        }

        textView = (TextView) alertDialog.findViewById(R.id.ranking_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);

            // With no player an empty label is formatted in, so the template still shows with
            // nothing filled in.
            textView.setText(String.format(activity.getString(R.string.ranking_format), playerScore != null ? playerScore.getDifficultyLabel() : ""));
        }

        textView = (TextView) alertDialog.findViewById(R.id.brains_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);

            String brainsText = "N\\A";

            if (playerScore != null) {
                // A zero is treated the same as missing data and keeps the placeholder text.
                if (playerScore.getTime() != 0) {
                    brainsText = String.valueOf(playerScore.getTime());
                }
            }

            textView.setText(String.format(activity.getString(R.string.brains_format), brainsText));
        }

        textView = (TextView) alertDialog.findViewById(R.id.wins_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);

            String winsText = "N\\A";

            if (playerScore != null) {
                if (playerScore.getScore() != 0) {
                    winsText = String.valueOf(playerScore.getScore());
                }
            }

            textView.setText(String.format(activity.getString(R.string.wins_format), winsText));
        }

        textView = (TextView) alertDialog.findViewById(R.id.stars_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);

            String starsText = "N\\A";

            if (playerScore != null) {
                if (playerScore.getSteps() != 0) {
                    starsText = String.valueOf(playerScore.getSteps());
                }
            }

            textView.setText(String.format(activity.getString(R.string.stars_str_format), starsText));
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_close);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_disconnect);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        // The disconnect text view is used here without a null check, so the layout must contain
        // it when the user is signed out.
        if (!GoogleApiManager.isSignedIn()) {
            alertDialog.findViewById(R.id.text_views_layout).setVisibility(View.GONE);
            textView = (TextView) alertDialog.findViewById(R.id.text_view_disconnect);
            textView.setText(activity.getString(R.string.login));
        }

        // This is applied after the login relabelling, so with showDisconnect false the card stays
        // hidden whatever the sign-in state.
        if (!showDisconnect) {
            alertDialog.findViewById(R.id.card_view_disconnect).setVisibility(View.GONE);
        }

        alertDialog.show();
    }

    /**
     * Wraps AlertDialog.Builder's single-choice list: checked is the pre-selected index, and -1
     * selects nothing. Choosing an item calls the listener with its index but does not close the
     * dialog, so the listener must dismiss it if needed.
     */
    public static void showSingleChoiceDialog(final Context context, String header, String[] list, int checked, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);

        builder.setTitle(header);

        builder.setSingleChoiceItems(list, checked, listener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Collects multiplayer room options from a player-count spinner and a random-or-friends
     * spinner. OK passes signInType and the player-count spinner position plus one for both count
     * arguments. It also passes true when the first game type, random, is selected, then
     * dismisses. Nothing is reported if the dialog is cancelled.
     */
    public static void showRoomOptionsDialog(final Context context, final SignInResultListener listener, final int signInType) {

        final Dialog alertDialog = new Dialog(context, R.style.AboutDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_room_options);

        // The selection is read by position, not by label text, so these labels never reach the
        // listener.
        BorderedSpinnerAdapter dataAdapter = new BorderedSpinnerAdapter(new String[]{"2 ", "3 ", "4 "}, context);
        final Spinner max_players_spinner = (Spinner) alertDialog.findViewById(R.id.max_players_spinner);
        max_players_spinner.setAdapter(dataAdapter);

        dataAdapter = new BorderedSpinnerAdapter(new String[]{context.getString(R.string.random), context.getString(R.string.challenge_friends)}, context);
        final Spinner game_type_spinner = (Spinner) alertDialog.findViewById(R.id.game_type_spinner);
        game_type_spinner.setAdapter(dataAdapter);

        alertDialog.findViewById(R.id.card_view_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both spinners are read only at OK time, so changes made before pressing OK are
                // all taken into account.
                listener.onSignInResult(signInType, max_players_spinner.getSelectedItemPosition() + 1, max_players_spinner.getSelectedItemPosition() + 1, game_type_spinner.getSelectedItemPosition() == 0);
                alertDialog.dismiss();
            }
        });

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.max_players_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.game_type_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_ok);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Offers to spend brains inside a level. Each spend card dismisses first, then tries the
     * matching BrainsWallet spend. Small calls saveMe, medium shows the pass-round screen and
     * large shows the pass-level screen. A failed spend opens the not-enough-brains dialog
     * instead. The buy card opens the shop, and a back-key cancel resumes the level.
     */
    public static void showConvertBrainsDialog(final AbstractLevelActivity activity) {

        final Dialog alertDialog = new Dialog(activity);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.convert_brains_dialog);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    activity.resumeLevel();
                    dialogInterface.dismiss();
                } catch (Throwable e) {
                    // Errors while resuming or dismissing are reported through Logger and not
                    // rethrown out of the cancel callback.
                    Logger.reportException(e, "showSaveMeDialog onCancelListener RDialogs", true);
                }
            }
        });

        ((CardView) alertDialog.findViewById(R.id.card_view_resume)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The spend is attempted and checked in one call, so saveMe runs only when
                // trySpendSmall returns true.
                if (BrainsWallet.trySpendSmall()) {
                    activity.saveMe();
                } else {
                    Dialogs.showNotEnoughBrainsDialog(activity);
                }
            }
        });

        ((CardView) alertDialog.findViewById(R.id.card_view_restart)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The card with id card_view_restart is the pass-round option, charged through
                // trySpendMedium.
                if (BrainsWallet.trySpendMedium()) {
                    activity.showPassRoundScreen();
                    alertDialog.dismiss();
                } else {
                    Dialogs.showNotEnoughBrainsDialog(activity);
                }
            }
        });

        ((CardView) alertDialog.findViewById(R.id.card_view_exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The card with id card_view_exit is the pass-level option, charged through
                // trySpendLarge.
                if (BrainsWallet.trySpendLarge()) {
                    activity.showPassLevelScreen();
                    alertDialog.dismiss();
                } else {
                    Dialogs.showNotEnoughBrainsDialog(activity);
                }
            }
        });

        ((CardView) alertDialog.findViewById(R.id.card_view_buy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Moving to the shop closes this dialog first, so the level is not resumed by this
                // path.
                showShoppingDialog(activity);
            }
        });

        TextView textView = (TextView) alertDialog.findViewById(R.id.save_me_text);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.save_me_number);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.pass_level_text);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.pass_level_number);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.pass_round_text);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.pass_round_number);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_brains_number);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            // The balance is read once when the dialog opens and is not refreshed while it stays
            // up.
            textView.setText(BrainsWallet.getBrains() + "");
        }

        textView = (TextView) alertDialog.findViewById(R.id.buy_text);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }

    /**
     * Settings screen with three actions: a language list, a colour-blind yes/no list, and a score
     * reset behind a confirmation. The two list actions close the settings dialog as soon as their
     * list opens, so their new values show only when settings are opened again. The reset closes
     * settings only after yes.
     */
    public static void showSettingsDialog(final Context context) {
        final Dialog alertDialog = new Dialog(context, R.style.AboutDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_settings);

        View clickableView = alertDialog.findViewById(R.id.language_layout);
        if (clickableView != null) {
            clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen index is mapped into languages_short, so that array must
                            // list codes in the same order as the languages_full names shown. For
                            // example, picking the third name applies the third code.
                            String[] languages = context.getResources().getStringArray(R.array.languages_short);
                            AppPreferences.changeLanguage(context, new Locale(languages[which]), null, true);
                            // A MainActivity context is told about the change directly; for any
                            // other context only the flag is set.
                            AppPreferences.languageDirty = true;
                            if (context instanceof MainActivity) {
                                ((MainActivity) context).onLanguageChanged();
                            }
                            dialog.dismiss();
                        }
                    };
                    String[] languageCodes = context.getResources().getStringArray(R.array.languages_short);
                    // checked stays -1 when the current code is not in the array, so the list
                    // opens with nothing selected.
                    int checked = -1;
                    for (int i = 0; i < languageCodes.length; i++) {
                        String code = languageCodes[i];
                        if (code.equals(AppPreferences.getLanguageCode())) {
                            checked = i;
                            break;
                        }
                    }
                    // The settings dialog is dismissed right after the language list is shown,
                    // leaving the list alone on screen.
                    Dialogs.showSingleChoiceDialog(context, context.getString(R.string.select_language), context.getResources().getStringArray(R.array.languages_full), checked, listener);
                    alertDialog.dismiss();
                }
            });
        }

        View colorBlindLayout = alertDialog.findViewById(R.id.color_blind_layout);
        if (colorBlindLayout != null) {
            colorBlindLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is yes and 1 is no, matching the choices array below. The
                            // setter is called only when the value changes; for example, choosing
                            // yes while already colour-blind does nothing.
                            if (which == 0 && !AppPreferences.isColorBlind()) {
                                AppPreferences.setColorBlind(true);
                            } else if (which == 1 && AppPreferences.isColorBlind()) {
                                AppPreferences.setColorBlind(false);
                            }
                        }
                    };
                    // Pre-selects yes (0) when colour-blind mode is on, otherwise no (1).
                    int checked = AppPreferences.isColorBlind() ? 0 : 1;
                    String[] choices = new String[]{context.getString(R.string.yes), context.getString(R.string.no)};
                    Dialogs.showSingleChoiceDialog(context, context.getString(R.string.color_blind_ask), choices, checked, listener);
                    alertDialog.dismiss();
                }
            });
        }

        TextView textView = (TextView) alertDialog.findViewById(R.id.color_blind_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            // The current state is shown as the localized yes or no string, read once when the
            // dialog opens.
            textView.setText(AppPreferences.isColorBlind() ? context.getString(R.string.yes) : context.getString(R.string.no));
        }

        textView = (TextView) alertDialog.findViewById(R.id.color_blind_header);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.language_header);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        textView = (TextView) alertDialog.findViewById(R.id.language_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            // The language row shows the full name of the current language, read once when
            // settings open.
            textView.setText(AppPreferences.getLanguageFullName());
        }

        textView = (TextView) alertDialog.findViewById(R.id.resetScore_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.findViewById(R.id.resetScore_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation listener gets null on cancel, hence the null check. Only yes
                // resets the game state and closes settings, while no leaves settings open.
                Dialogs.showYesNoDialog(context, "", context.getString(R.string.dialog_confirm_clear_score_data), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            switch (view.getId()) {
                                case R.id.yes_card_view:
                                    AppPreferences.resetGameState();
                                    Dialogs.doNothing();

                                    alertDialog.dismiss();
                                    break;
                            }
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Shop for brains packs, ad removal and unlocking all levels. Billing is initialised with this
     * dialog when it opens and torn down by the cancel listener. Dismissing through a buy card
     * does not run that listener, because dismiss alone is not a cancel. Each buy card passes its
     * own view tag to BillingManager.purchase, so the product is whatever that card's tag holds.
     */
    public static void showShoppingDialog(final Activity activity) {
        final Dialog alertDialog = new Dialog(activity, R.style.AboutDialog);
        alertDialog.setCancelable(true);

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface paramDialogInterface) {
                BillingManager.destroyBilling();
            }
        });

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_shopping);

        // initBilling receives the dialog itself, and the prices are read only after it returns.
        BillingManager.initBilling(activity, alertDialog);

        // Prices are read once here. If the map is null no price is filled in, and a key missing
        // from it leaves that price empty.
        final HashMap<String, Pair<String, Long>> skuPrices = BillingManager.getSkuPrices();

        View.OnClickListener buyListener = new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // The purchase starts before dismiss, with the clicked card's tag as the product
                // argument.
                BillingManager.purchase(activity, paramView.getTag());
                alertDialog.dismiss();
            }
        };

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        // The header is used without a null check, so the layout must contain it.
        textView.setTypeface(AppPreferences.font);

        ((CardView) alertDialog.findViewById(R.id.buy10_cardView)).setOnClickListener(buyListener);
        ((CardView) alertDialog.findViewById(R.id.buy50_cardView)).setOnClickListener(buyListener);
        ((CardView) alertDialog.findViewById(R.id.buy100_cardView)).setOnClickListener(buyListener);
        ((CardView) alertDialog.findViewById(R.id.buy500_cardView)).setOnClickListener(buyListener);
        ((CardView) alertDialog.findViewById(R.id.buy1000_cardView)).setOnClickListener(buyListener);
        ((CardView) alertDialog.findViewById(R.id.buyNoAds_cardView)).setOnClickListener(buyListener);
        ((CardView) alertDialog.findViewById(R.id.buyUnlockAllLevels_cardView)).setOnClickListener(buyListener);

        if (skuPrices != null) {
            ((TextView) alertDialog.findViewById(R.id.buy10price_textView)).setText(skuPrices.get("buy_10_brainz") != null ? skuPrices.get("buy_10_brainz").first : "");
            ((TextView) alertDialog.findViewById(R.id.buy50price_textView)).setText(skuPrices.get("buy_50_brainz") != null ? skuPrices.get("buy_50_brainz").first : "");
            ((TextView) alertDialog.findViewById(R.id.buy100price_textView)).setText(skuPrices.get("buy_100_brainz") != null ? skuPrices.get("buy_100_brainz").first : "");
            ((TextView) alertDialog.findViewById(R.id.buy500price_textView)).setText(skuPrices.get("buy_500_brainz") != null ? skuPrices.get("buy_500_brainz").first : "");
            ((TextView) alertDialog.findViewById(R.id.buy1000price_textView)).setText(skuPrices.get("buy_1000_brainz") != null ? skuPrices.get("buy_1000_brainz").first : "");
            ((TextView) alertDialog.findViewById(R.id.buyNoAdsPrice_textView)).setText(skuPrices.get("buy_no_ads") != null ? skuPrices.get("buy_no_ads").first : "");
            ((TextView) alertDialog.findViewById(R.id.buyUnlockAllLevelsPrice_textView)).setText(skuPrices.get("buy_unlock_all_levels") != null ? skuPrices.get("buy_unlock_all_levels").first : "");

            // A struck-through second price appears when the regular entry's Long is smaller than
            // the matching promo entry's, for example 2 against 5. The promo entry's text fills
            // that view. isEarlier returns false when either entry is missing, which protects the
            // .first read below.
            if (isEarlier(skuPrices.get("buy_500_brainz"), skuPrices.get("promo_buy_500_brainz"))) {
                TextView tv = (TextView) alertDialog.findViewById(R.id.buy500priceEx_textView);
                tv.setVisibility(View.VISIBLE);
                tv.setText(skuPrices.get("promo_buy_500_brainz").first);
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (isEarlier(skuPrices.get("buy_1000_brainz"), skuPrices.get("promo_buy_1000_brainz"))) {
                TextView tv = (TextView) alertDialog.findViewById(R.id.buy1000priceEx_textView);
                tv.setVisibility(View.VISIBLE);
                tv.setText(skuPrices.get("promo_buy_1000_brainz").first);
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (isEarlier(skuPrices.get("buy_no_ads"), skuPrices.get("promo_buy_no_ads"))) {
                TextView tv = (TextView) alertDialog.findViewById(R.id.buyNoAdsEx_textView);
                tv.setVisibility(View.VISIBLE);
                tv.setText(skuPrices.get("promo_buy_no_ads").first);
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        alertDialog.show();
    }

    /**
     * Non-cancellable yes/no dialog, so the listener receives a real view unless cancel() is
     * called directly.
     */
    public static void showConfirmDialog(Context context, String header, String message, final View.OnClickListener listener) {
        showYesNoDialog(context, header, message, false, listener);
    }

    /**
     * Same wiring as showYesNoDialog on the not-enough-brains layout, but the caller supplies both
     * button labels and the cancelable flag. Both cards go to one listener with their view, and a
     * cancel goes to it with null.
     */
    public static void showNotEnoughBrainsDialogWithOptions(Context context, String header, String message, String ok, String cancel, boolean cancelable, final View.OnClickListener listener) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(cancelable);
        alertDialog.setContentView(R.layout.dialog_not_enough_brains);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                listener.onClick(null);
            }
        });

        alertDialog.findViewById(R.id.yes_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onClick(v);
            }
        });

        alertDialog.findViewById(R.id.no_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onClick(v);
            }
        });

        TextView textView = (TextView) alertDialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(header);
        }

        textView = (TextView) alertDialog.findViewById(R.id.text_view_content);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(message);
            textView.setMovementMethod(new ScrollingMovementMethod());
        }

        textView = (TextView) alertDialog.findViewById(R.id.yes_text_view);
        if (textView != null) {
            // The labels come from the arguments, and a null label gives an empty button text.
            textView.setText(ok);
            textView.setTypeface(AppPreferences.font);
        }


        textView = (TextView) alertDialog.findViewById(R.id.no_text_view);
        if (textView != null) {
            textView.setText(cancel);
            textView.setTypeface(AppPreferences.font);
        }

        alertDialog.show();
    }
}
