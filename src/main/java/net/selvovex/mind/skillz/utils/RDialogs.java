/*
 * Builds and shows the app's modal dialogs through static helpers. Each helper creates a fresh
 * Dialog or AlertDialog, inflates a layout, applies AppPreferences.font to the text views it
 * finds, wires click and cancel listeners, and calls show(). Results go back through
 * View.OnClickListener or DialogInterface.OnClickListener callbacks: buttons are told apart by
 * view id, and in the custom yes/no dialogs a null view means the dialog was cancelled. Several
 * dialogs lead into one another. The save-me dialog opens the not-enough-brains prompt, which
 * opens the earn-brains prompt and then RewardedActivity; the save-me dialog can also open the
 * BillingManager-backed shopping dialog. The class keeps no state between calls, and every
 * listener captures only the dialog and arguments of its own call.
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
import net.selvovex.mind.skillz.singleplayer.AbstractLevelActivity;

/**
 * Has no fields, so every method is self-contained. Because each one creates and shows views, all
 * of them must be called on the main thread.
 */
public class RDialogs {


    /**
     * Shows the in-level pause menu. Each way out leads to one level action: a cancel or the
     * resume card calls resumeLevel, the exit card finishes the activity, and the restart card
     * calls restartLevel. The three cards are used without null checks, so pause_dialog must
     * contain all of them or a NullPointerException is thrown before show().
     */
    public static void showPauseDialog(final AbstractLevelActivity levelActivity) {
        final Dialog dialog = new Dialog(levelActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pause_dialog);
        // A cancel counts as resume, so leaving the dialog with the back key or an outside tap
        // doesn't leave the level paused.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                levelActivity.resumeLevel();
                dialogInterface.dismiss();
            }
        });

        CardView resumeCardView = dialog.findViewById(R.id.card_view_resume);
        resumeCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                levelActivity.resumeLevel();
                dialog.dismiss();
            }
        });
        CardView cardViewExitCardView = dialog.findViewById(R.id.card_view_exit);
        cardViewExitCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing the activity ends the level screen, and the dismiss that follows
                // closes the dialog that was built on that activity.
                levelActivity.finish();
                dialog.dismiss();
            }
        });
        CardView restartCardView = dialog.findViewById(R.id.card_view_restart);
        restartCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                levelActivity.restartLevel();
                dialog.dismiss();
            }
        });

        // The text views are optional in the layout: each one gets the shared font only if it is
        // found, unlike the cards above, which are required.
        TextView textView = dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        TextView resumeTextView = dialog.findViewById(R.id.text_view_resume);
        if (resumeTextView != null) {
            resumeTextView.setTypeface(AppPreferences.font);
        }
        TextView restartTextView = dialog.findViewById(R.id.text_view_restart);
        if (restartTextView != null) {
            restartTextView.setTypeface(AppPreferences.font);
        }
        TextView exitTextView = dialog.findViewById(R.id.text_view_exit);
        if (exitTextView != null) {
            exitTextView.setTypeface(AppPreferences.font);
        }
        dialog.show();
    }




    /**
     * Forwards to the full overload with isOnCancelEnabled set to false.
     */
    public static void showDialog(Activity activity, String title, String content, String okText, View.OnClickListener onOkClicked, String cancelText, View.OnClickListener onCancelClicked) {
        RDialogs.showDialog(activity, title, content, okText, onOkClicked, cancelText, onCancelClicked, false);
    }
    /**
     * Single-button form. With a null cancelText the code never makes the cancel card visible, and
     * with a null cancel listener a click on that card only dismisses.
     */
    public static void showDialog(Activity activity, String title, String content, String okText, View.OnClickListener onOkClicked) {
        RDialogs.showDialog(activity, title, content, okText, onOkClicked, null, null);
    }

    /**
     * Builds the generic title, content, OK and cancel dialog from R.layout.dialog. One shared
     * listener serves both cards and routes by view id, so the caller's matching listener is
     * called with the clicked card after the dialog is already dismissed. A back press or outside
     * tap only dismisses and calls neither listener.
     */
    public static void showDialog(final Activity activity, String title, String content, String okText, final View.OnClickListener onOkClicked, String cancelText, final View.OnClickListener onCancelClicked, boolean isOnCancelEnabled) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        // Dismissing before the callback means a callback that opens another dialog won't leave
        // this one underneath. Any view other than card_view_ok counts as cancel, so the routing
        // relies on these two cards being the only views with this listener.
        View.OnClickListener okCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (view.getId() == R.id.card_view_ok) {
                    if (onOkClicked != null) {
                        onOkClicked.onClick(view);
                    }
                } else {
                    if (onCancelClicked != null) {
                        onCancelClicked.onClick(view);
                    }
                }
            }
        };

        // Both cards are required by the layout, since the findViewById results are used directly.
        dialog.findViewById(R.id.card_view_ok).setOnClickListener(okCancelListener);
        dialog.findViewById(R.id.card_view_cancel).setOnClickListener(okCancelListener);

        // The cancel card is made visible only when cancel text is given; with null text its
        // visibility stays as the layout defines it.
        if (cancelText != null) {
            dialog.findViewById(R.id.card_view_cancel).setVisibility(View.VISIBLE);
        }

        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(title);
        }

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textViewContent != null) {
            textViewContent.setTypeface(AppPreferences.font);
            textViewContent.setText(content);
        }

        TextView okTextView = (TextView) dialog.findViewById(R.id.text_view_ok);
        if (okTextView != null) {
            okTextView.setTypeface(AppPreferences.font);
            okTextView.setText(okText);
        }
        TextView cancelTextView = (TextView) dialog.findViewById(R.id.text_view_cancel);
        if (cancelTextView != null) {
            cancelTextView.setTypeface(AppPreferences.font);
            // TextView.setText(null) shows empty text, so a missing cancel label just blanks this
            // view.
            cancelTextView.setText(cancelText);
        }

        dialog.show();
    }

    /**
     * Uses the seven-argument showYesNo, which inflates dialog_not_enough_brains, with custom
     * button labels and cancel enabled. A cancel calls the listener with a null view, so the null
     * check guards the id lookup. Only the yes card leads on to the earn-brains prompt; the close
     * card and a cancel end the flow.
     */
    public static void showNotEnoughBrains(final Activity activity) {
        showYesNo(activity, null, activity.getString(R.string.not_enough_brains), activity.getString(R.string.earn_brains), activity.getString(R.string.close), true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null && view.getId() == R.id.yes_card_view) {
                    showEarnBrainsDialog(activity);
                }
            }
        });
    }

    /**
     * Starts RewardedActivity on yes. The four-argument showYesNo passes cancelEnabled false, so
     * back presses and outside taps don't cancel, and the listener is reached through the card
     * clicks. That is why view.getId() is called here without a null check.
     */
    public static void showEarnBrainsDialog(final Activity activity) {
        showYesNo(activity, activity.getString(R.string.earn_brains), activity.getString(R.string.watch_video_ads_to_receive_brains), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.yes_card_view) {
                    // The catch-all reports a failure to launch through Logger instead of letting
                    // it escape the click callback, and the user stays on the current screen.
                    try {
                        activity.startActivity(new Intent(activity, RewardedActivity.class));
                    } catch (Throwable e) {
                        Logger.reportException(e, "FailedFragment click yes rewarded", true);
                    }
                }
            }
        });
    }

    /**
     * Forwards with no listener, giving a plain info dialog that only dismisses.
     */
    public static void showInfoDialog(final android.content.Context context, String title, String content) {
        showInfoDialog(context, title, content, null);
    }

    /**
     * Single-OK info dialog on R.layout.dialog with scrollable content. The listener is called
     * with the OK card on a click and with null on a cancel, so a caller gets one call however the
     * dialog closes. A null listener makes it a plain notice.
     */
    public static void showInfoDialog(final android.content.Context context, String title, String content, final View.OnClickListener onClickListener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A Dialog holds one OnCancelListener, so this one is replaced by the listener set further
        // down before show(). Cancelling still closes the dialog, because cancel also dismisses
        // it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        dialog.setContentView(R.layout.dialog);

        CardView cardView = (CardView) dialog.findViewById(R.id.card_view_ok);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss here, unlike in showDialog, so a callback that
                // shows another dialog does so while this one is still on screen.
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
                dialog.dismiss();
            }
        });

        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(title);
        }

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textViewContent != null) {
            textViewContent.setTypeface(AppPreferences.font);
            textViewContent.setText(content);
            // ScrollingMovementMethod lets the content scroll when the text is taller than the
            // view instead of being cut off.
            textViewContent.setMovementMethod(new ScrollingMovementMethod());
        }

        TextView okTextView = (TextView) dialog.findViewById(R.id.text_view_ok);
        if (okTextView != null) {
            okTextView.setTypeface(AppPreferences.font);
        }
        // The cancel card is neither wired nor made visible here, so its label only receives the
        // font.
        TextView cancelTextView = (TextView) dialog.findViewById(R.id.text_view_cancel);
        if (cancelTextView != null) {
            cancelTextView.setTypeface(AppPreferences.font);
        }

        // Cancelling is enabled so back presses and outside taps reach the listener below, which
        // reports them as onClick(null).
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (onClickListener != null) {
                    onClickListener.onClick(null);
                }
            }
        });

        dialog.show();
    }

    /**
     * Same shape as the info dialog but on dialog_more_info, whose OK label id is ok_text_view
     * rather than text_view_ok. The OK click and a cancel both just dismiss, and no result is
     * reported to the caller.
     */
    public static void showMoreInfoDialog(final android.content.Context context, String title, String content) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        dialog.setContentView(R.layout.dialog_more_info);

        CardView cardView = (CardView) dialog.findViewById(R.id.card_view_ok);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(title);
        }

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textViewContent != null) {
            textViewContent.setTypeface(AppPreferences.font);
            textViewContent.setText(content);
            textViewContent.setMovementMethod(new ScrollingMovementMethod());
        }

        TextView okTextView = (TextView) dialog.findViewById(R.id.ok_text_view);
        if (okTextView != null) {
            okTextView.setTypeface(AppPreferences.font);
        }

        dialog.show();
    }

    /**
     * Shows brain info with a no card that closes it and a yes card that opens the earn-brains
     * prompt. The yes click doesn't dismiss this dialog, so the earn-brains dialog opens on top
     * and this one is still there once that closes. The yes handler needs an Activity, which is
     * why this method takes one rather than a Context.
     */
    public static void showBrainInfoDialog(final Activity activity, String title, String content) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        dialog.setContentView(R.layout.dialog_brain_info);

        CardView cardView = (CardView) dialog.findViewById(R.id.no_card_view);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The cardView variable is reused for the second card. Each listener is attached before
        // the variable is reassigned, so both cards keep their own handlers.
        cardView = (CardView) dialog.findViewById(R.id.yes_card_view);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RDialogs.showEarnBrainsDialog(activity);
            }
        });

        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(title);
        }

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textViewContent != null) {
            textViewContent.setTypeface(AppPreferences.font);
            textViewContent.setText(content);
            textViewContent.setMovementMethod(new ScrollingMovementMethod());
        }

        TextView textViewOK = (TextView) dialog.findViewById(R.id.yes_text_view);
        if (textViewOK != null) {
            textViewOK.setTypeface(AppPreferences.font);
        }
        TextView textViewNo = (TextView) dialog.findViewById(R.id.no_text_view);
        if (textViewNo != null) {
            textViewNo.setTypeface(AppPreferences.font);
        }

        dialog.show();
    }

    /**
     * Non-cancelable default: forwards with cancelEnabled false.
     */
    public static void showYesNo(final Context activity, String title, String content, View.OnClickListener onClickListener) {
        showYesNo(activity, title, content, false, onClickListener);
    }

    /**
     * Yes/no dialog on dialog_yes_no. Both cards dismiss and then pass the clicked view to the
     * same listener, so callers compare view.getId() with R.id.yes_card_view or R.id.no_card_view.
     * When cancelEnabled is true, a cancel calls the listener with null, so callers must
     * null-check the view. The listener itself is called without a null check, so it must be
     * non-null.
     */
    public static void showYesNo(final android.content.Context activity, final String title, final String content, final boolean cancelEnabled, final View.OnClickListener onClickListener) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With false, back presses and outside taps don't cancel, so the null-view path below only
        // runs for dialogs built with cancelEnabled true.
        dialog.setCancelable(cancelEnabled);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                onClickListener.onClick(null);
            }
        });

        dialog.findViewById(R.id.yes_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onClickListener.onClick(view);
            }
        });
        dialog.findViewById(R.id.no_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onClickListener.onClick(view);
            }
        });


        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(title);
        }

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textViewContent != null) {
            textViewContent.setTypeface(AppPreferences.font);
            textViewContent.setText(content);
            textViewContent.setMovementMethod(new ScrollingMovementMethod());
        }

        TextView textViewOK = (TextView) dialog.findViewById(R.id.yes_text_view);
        if (textViewOK != null) {
            textViewOK.setTypeface(AppPreferences.font);
        }
        TextView textViewNo = (TextView) dialog.findViewById(R.id.no_text_view);
        if (textViewNo != null) {
            textViewNo.setTypeface(AppPreferences.font);
        }

        dialog.show();
    }

    /**
     * Shows the fixed promo layout dialog_promo_1 with yes and no cards. Its text comes from the
     * layout, and only fonts are applied. If a listener is given, it receives the clicked card
     * after dismissal. Building and showing sit in one catch-all, so a failure there is reported
     * via Logger and no dialog appears; exceptions thrown later inside the click callbacks fall
     * outside this try.
     */
    public static void showPromoDialog(final Activity activity, final View.OnClickListener onClickListener) {

        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int layout = R.layout.dialog_promo_1;
            // Non-cancelable, so the user has to pick yes or no. The cancel listener's null call
            // only runs if the dialog is cancelled from code.
            dialog.setCancelable(false);
            dialog.setContentView(layout);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    if (onClickListener != null)
                        onClickListener.onClick(null);
                }
            });

            dialog.findViewById(R.id.yes_card_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (onClickListener != null)
                        onClickListener.onClick(view);
                }
            });
            dialog.findViewById(R.id.no_card_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (onClickListener != null)
                        onClickListener.onClick(view);
                }
            });


            TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
            if (textView != null) {
                textView.setTypeface(AppPreferences.font);
            }

            TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
            if (textViewContent != null) {
                textViewContent.setTypeface(AppPreferences.font);
                textViewContent.setMovementMethod(new ScrollingMovementMethod());
            }

            TextView textViewOK = (TextView) dialog.findViewById(R.id.yes_text_view);
            if (textViewOK != null) {
                textViewOK.setTypeface(AppPreferences.font);
            }
            TextView textViewNo = (TextView) dialog.findViewById(R.id.no_text_view);
            if (textViewNo != null) {
                textViewNo.setTypeface(AppPreferences.font);
            }

            dialog.show();
        } catch (Throwable e) {
            Logger.reportException(e, "showPromoDialog1 RDialogs", true);
        }
    }

    /**
     * Yes/no dialog with a don't-show-again checkbox. Before the callback, the clicked card's tag
     * is set to the checkbox state as a Boolean. The caller learns the answer from the view id and
     * whether to suppress future prompts from (Boolean) view.getTag(). Example: the user ticks the
     * box and taps no, and the callback gets no_card_view with tag Boolean.TRUE.
     */
    public static void showYesNoDontShowAgain(final android.content.Context activity, final String title, final String content,
                                              final View.OnClickListener onClickListener) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layout = R.layout.dialog_yes_no_dont_show_again;
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                onClickListener.onClick(null);
            }
        });

        // The checkbox is required by the layout. Both card listeners capture it and read it at
        // click time, not at build time.
        final AppCompatCheckBox checkBox = (AppCompatCheckBox) dialog.findViewById(R.id.dont_show_again_checkbox);
        checkBox.setTypeface(AppPreferences.font);

        dialog.findViewById(R.id.yes_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The tag is stored on the card view itself; each click overwrites it with the
                // checkbox state at that moment.
                view.setTag(checkBox.isChecked());
                onClickListener.onClick(view);
            }
        });
        dialog.findViewById(R.id.no_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                view.setTag(checkBox.isChecked());
                onClickListener.onClick(view);
            }
        });


        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(title);
        }

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textViewContent != null) {
            textViewContent.setTypeface(AppPreferences.font);
            textViewContent.setText(content);
            textViewContent.setMovementMethod(new ScrollingMovementMethod());
        }

        TextView textViewOK = (TextView) dialog.findViewById(R.id.yes_text_view);
        if (textViewOK != null) {
            textViewOK.setTypeface(AppPreferences.font);
        }
        TextView textViewNo = (TextView) dialog.findViewById(R.id.no_text_view);
        if (textViewNo != null) {
            textViewNo.setTypeface(AppPreferences.font);
        }

        dialog.show();
    }

    public static void dismissDialog() {
    }

    /**
     * Offers three paid ways out of a level plus a shop. Each paid card dismisses first, then asks
     * BrainsWallet for a fixed tier (small, medium or large). On success the level activity acts;
     * otherwise the not-enough-brains prompt opens, which can lead on to earning brains. A cancel
     * resumes the level. The id of each card decides its handler.
     */
    public static void showSaveMeDialog(final AbstractLevelActivity levelActivity) {
        final Dialog dialog = new Dialog(levelActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.convert_brains_dialog);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // The catch-all stops an exception from resumeLevel escaping the cancel callback and
            // reports it through Logger. The dismiss in the same try is then skipped, but
            // cancelling has already closed the dialog.
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    levelActivity.resumeLevel();
                    dialogInterface.dismiss();
                } catch (Throwable e) {
                    Logger.reportException(e, "showSaveMeDialog onCancelListener RDialogs", true);
                }
            }
        });

        CardView resumeCardView = dialog.findViewById(R.id.card_view_resume);
        resumeCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the spend, so on failure only the
                // not-enough-brains prompt is left on screen.
                dialog.dismiss();
                // Only a true result from trySpendSmall leads to saveMe; false opens the shortfall
                // prompt instead.
                if (BrainsWallet.trySpendSmall())
                    levelActivity.saveMe();
                else
                    showNotEnoughBrains(levelActivity);
            }
        });
        // The card_view_restart card buys the medium tier and moves on to the pass-round screen.
        CardView cardViewExitCardView = dialog.findViewById(R.id.card_view_restart);
        cardViewExitCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (BrainsWallet.trySpendMedium()) {
                    levelActivity.showPassRoundScreen();
                    dialog.dismiss();
                }
                else
                    showNotEnoughBrains(levelActivity);
            }
        });
        // The card_view_exit card buys the large tier and moves on to the pass-level screen.
        CardView restartCardView = dialog.findViewById(R.id.card_view_exit);
        restartCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (BrainsWallet.trySpendLarge()) {
                    levelActivity.showPassLevelScreen();
                    dialog.dismiss();
                }
                else
                    showNotEnoughBrains(levelActivity);
            }
        });
        // Opens the shop directly. This dialog is closed first, and the level is not resumed here.
        CardView buyCardView = dialog.findViewById(R.id.card_view_buy);
        buyCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showShoppingDialog(levelActivity);
            }
        });

        TextView saveMeTextView = dialog.findViewById(R.id.save_me_text);
        if (saveMeTextView != null) {
            saveMeTextView.setTypeface(AppPreferences.font);
        }
        TextView textViewNo = (TextView) dialog.findViewById(R.id.save_me_number);
        if (textViewNo != null) {
            textViewNo.setTypeface(AppPreferences.font);
        }
        TextView passLevelTextView = dialog.findViewById(R.id.pass_level_text);
        if (passLevelTextView != null) {
            passLevelTextView.setTypeface(AppPreferences.font);
        }
        TextView passLevelTextViewNumber = (TextView) dialog.findViewById(R.id.pass_level_number);
        if (passLevelTextViewNumber != null) {
            passLevelTextViewNumber.setTypeface(AppPreferences.font);
        }
        TextView restartTextView = dialog.findViewById(R.id.pass_round_text);
        if (restartTextView != null) {
            restartTextView.setTypeface(AppPreferences.font);
        }
        TextView restartTextViewNumber = (TextView) dialog.findViewById(R.id.pass_round_number);
        if (restartTextViewNumber != null) {
            restartTextViewNumber.setTypeface(AppPreferences.font);
        }
        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        // The balance is read once, when the dialog is built. Concatenating with an empty string
        // passes text: an int given straight to setText would be treated as a string resource id.
        TextView brainsNumber = (TextView) dialog.findViewById(R.id.text_view_brains_number);
        if(brainsNumber!=null){
            brainsNumber.setTypeface(AppPreferences.font);
            brainsNumber.setText(BrainsWallet.getBrains()+"");
        }
        TextView buyTextView = dialog.findViewById(R.id.buy_text);
        if (buyTextView != null) {
            buyTextView.setTypeface(AppPreferences.font);
        }
        dialog.show();
    }

    /**
     * Builds the about screen. The contact and rate rows call AppUtils, and each of the three
     * social rows opens an external page and then sends an analytics event. The remaining views
     * get the shared font plus credit and version text.
     */
    public static void showAboutDialog(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.AboutDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);

        dialog.findViewById(R.id.contactDeveloper_linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.contactDeveloper(context);
            }
        });
        dialog.findViewById(R.id.rateUs_linearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.rateApp(context);
            }
        });
        dialog.findViewById(R.id.instagram_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation comes before tracking, so an analytics failure, caught and logged
                // below, can't stop the page from opening.
                AppUtils.navigateTo(context, "https://www.instagram.com/example_studio");
                try {
                    Tracker defaultTracker = AppPreferences.getTracker();
                    defaultTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Navigate to Instagram Clicked16844032")
                            .build());
                } catch (Throwable e) {
                    Logger.logException(e, "Exception sending to Tracker");
                }
            }
        });
        dialog.findViewById(R.id.facebook_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.navigateTo(context, "https://www.facebook.com/example_studio");
                try {
                    Tracker defaultTracker = AppPreferences.getTracker();
                    defaultTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Navigate to Facebook Clicked16844032")
                            .build());
                } catch (Throwable e) {
                    Logger.logException(e, "Exception sending to Tracker");
                }
            }
        });
        dialog.findViewById(R.id.twitter_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.navigateTo(context, "https://twitter.com/example_studio");
                try {
                    Tracker defaultTracker = AppPreferences.getTracker();
                    defaultTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Navigate to Twitter Clicked16844032")
                            .build());
                } catch (Throwable e) {
                    Logger.logException(e, "Exception sending to Tracker");
                }
            }
        });

        // credits_textView and credits_2_textView are used without null checks, so dialog_about
        // must contain both; the later text views are optional. The first one gets HTML with links
        // through AppUtils.TextViewUtils.setHtmlText.
        TextView textView = (TextView) dialog.findViewById(R.id.credits_textView);
        textView.setTypeface(AppPreferences.font);
        AppUtils.TextViewUtils.setHtmlText(textView, "Icons made by <a href=\"http://www.freepik.com\" title=\"Freepik\">Freepik</a> from <a href=\"http://www.flaticon.com\" title=\"Flaticon\">www.flaticon.com</a><br>Is licensed by <a href=\"http://creativecommons.org/licenses/by/3.0/\" title=\"Creative Commons BY 3.0\">CC BY 3.0</a>");
        textView = (TextView) dialog.findViewById(R.id.credits_2_textView);
        textView.setTypeface(AppPreferences.font);
        textView.setText(context.getString(net.selvovex.mind.skillz.R.string.levels_credits));
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView = (TextView) dialog.findViewById(R.id.textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        textView = (TextView) dialog.findViewById(R.id.version_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            // The version shown is a fixed string placed into the version_format resource with
            // String.format, not read from the package at runtime.
            textView.setText(String.format(context.getString(R.string.version_format), "5.3.22"));
        }
        textView = (TextView) dialog.findViewById(R.id.textView3);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        textView = (TextView) dialog.findViewById(R.id.textView4);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        textView = (TextView) dialog.findViewById(R.id.textView5);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        textView = (TextView) dialog.findViewById(R.id.rowText);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        textView = (TextView) dialog.findViewById(R.id.credits_title);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        // Tapping the website value sends an analytics event from this handler; a tracker failure
        // is only logged.
        textView = (TextView) dialog.findViewById(R.id.website_value_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Tracker defaultTracker = AppPreferences.getTracker();
                        defaultTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Action")
                                .setAction("Navigate to Example Website Clicked")
                                .build());
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception sending to Tracker");
                    }
                }
            });
        }
        textView = (TextView) dialog.findViewById(R.id.website_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        dialog.show();
    }

    /**
     * Single-choice list on an AlertDialog styled AlertDialogCustom. checkedItem is the
     * preselected index, and -1 checks nothing. The listener gets the tapped index as its int
     * argument and has to dismiss the dialog itself, because tapping a single-choice item doesn't
     * close the dialog.
     */
    public static void showRadioItemsDialog(Context activity, String title, String[] items, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(title);
        dialogBuilder.setSingleChoiceItems(items, checkedItem, onClickListener);
        // No reference to the built dialog is kept, so only the user or the listener, through its
        // DialogInterface, can close it.
        dialogBuilder.create().show();
    }

    /**
     * Platform-style yes/no alert that can't be cancelled. The same listener is set on both
     * buttons, so it tells them apart by its which argument: DialogInterface.BUTTON_POSITIVE for
     * yes and BUTTON_NEGATIVE for no.
     */
    public static void showYesNoDialog(Context activity, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.WhiteTextDialog);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.yes), onClickListener);
        builder.setNegativeButton(activity.getString(R.string.no), onClickListener);
        builder.create().show();
    }

    /**
     * Shop screen for brain packs and ad removal. Billing is started with this dialog before
     * prices are read, and cancelling the dialog tears billing down. All buy cards share one
     * listener that purchases by tag. Prices come from BillingManager.getSkuPrices, a map from
     * product id to a pair of display text and a numeric price, read once at build time.
     */
    public static void showShoppingDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.AboutDialog);
        dialog.setCancelable(true);
        // Only a cancel, from the back key or an outside tap, calls destroyBilling. This is not a
        // dismiss listener, so a close from any other path doesn't reach it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                BillingManager.destroyBilling();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_shopping);

        // The dialog is passed to initBilling, so BillingManager can keep referring to it after
        // this method returns. The price map is read right afterwards and holds only what is
        // available at that moment.
        BillingManager.initBilling(activity, dialog);
        HashMap<String, Pair<String, Long>> priceMap = BillingManager.getSkuPrices();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // What is bought is decided by the tag of the clicked card, so every buy card in
                // the layout must carry a tag that BillingManager.purchase accepts.
                BillingManager.purchase(activity, view.getTag());
            }
        };

        // The header is required here, with no null check, and so are all six buy cards below.
        TextView headerTextView = dialog.findViewById(R.id.header_text_view);
        headerTextView.setTypeface(AppPreferences.font);

        CardView buy10CardView = dialog.findViewById(R.id.buy10_cardView);
        buy10CardView.setOnClickListener(onClickListener);
        CardView buy50CardView = dialog.findViewById(R.id.buy50_cardView);
        buy50CardView.setOnClickListener(onClickListener);
        CardView buy100CardView = dialog.findViewById(R.id.buy100_cardView);
        buy100CardView.setOnClickListener(onClickListener);
        CardView buy500CardView = dialog.findViewById(R.id.buy500_cardView);
        buy500CardView.setOnClickListener(onClickListener);
        CardView buy1000CardView = dialog.findViewById(R.id.buy1000_cardView);
        buy1000CardView.setOnClickListener(onClickListener);
        CardView buyNoAdsCardView = dialog.findViewById(R.id.buyNoAds_cardView);
        buyNoAdsCardView.setOnClickListener(onClickListener);

        // With a null map, every price view keeps its layout text. With a map, a missing product
        // id leaves just that one price empty.
        if (priceMap != null) {
            ((TextView) dialog.findViewById(R.id.buy10price_textView)).setText(priceMap.get("buy_10_brainz") != null ? priceMap.get("buy_10_brainz").first : "");
            ((TextView) dialog.findViewById(R.id.buy50price_textView)).setText(priceMap.get("buy_50_brainz") != null ? priceMap.get("buy_50_brainz").first : "");
            ((TextView) dialog.findViewById(R.id.buy100price_textView)).setText(priceMap.get("buy_100_brainz") != null ? priceMap.get("buy_100_brainz").first : "");
            ((TextView) dialog.findViewById(R.id.buy500price_textView)).setText(priceMap.get("buy_500_brainz") != null ? priceMap.get("buy_500_brainz").first : "");
            ((TextView) dialog.findViewById(R.id.buy1000price_textView)).setText(priceMap.get("buy_1000_brainz") != null ? priceMap.get("buy_1000_brainz").first : "");
            ((TextView) dialog.findViewById(R.id.buyNoAdsPrice_textView)).setText(priceMap.get("buy_no_ads") != null ? priceMap.get("buy_no_ads").first : "");

            // A promo applies when the regular entry's number is below the promo entry's; the
            // promo entry's text is then shown struck through next to the price. Example:
            // buy_500_brainz at 1990000 and promo_buy_500_brainz at 2990000 gives true, so the
            // second price appears crossed out.
            if (checkIfIsPromo(priceMap.get("buy_500_brainz"), priceMap.get("promo_buy_500_brainz"))) {
                TextView textView = (TextView) dialog.findViewById(R.id.buy500priceEx_textView);
                textView.setVisibility(View.VISIBLE);
                textView.setText(priceMap.get("promo_buy_500_brainz").first);
                // OR-ing in STRIKE_THRU_TEXT_FLAG adds the line-through and keeps the view's other
                // paint flags.
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if (checkIfIsPromo(priceMap.get("buy_1000_brainz"), priceMap.get("promo_buy_1000_brainz"))) {
                TextView textView = (TextView) dialog.findViewById(R.id.buy1000priceEx_textView);
                textView.setVisibility(View.VISIBLE);
                textView.setText(priceMap.get("promo_buy_1000_brainz").first);
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if (checkIfIsPromo(priceMap.get("buy_no_ads"), priceMap.get("promo_buy_no_ads"))) {
                TextView textView = (TextView) dialog.findViewById(R.id.buyNoAdsEx_textView);
                textView.setVisibility(View.VISIBLE);
                textView.setText(priceMap.get("promo_buy_no_ads").first);
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        dialog.show();
    }

    /**
     * Returns true only when both pairs exist and the first pair's second value is strictly below
     * the second pair's, so equal prices are not a promo. A null Long in either pair throws when
     * unboxed, and the catch turns that into false, so incomplete price data never marks a promo.
     */
    private static boolean checkIfIsPromo(Pair<String, Long> priceExtend, Pair<String, Long> pricePromo) {
        if (priceExtend != null && pricePromo != null) {
            try {
                long micros = priceExtend.second;

                long promoMicros = pricePromo.second;

                if (micros < promoMicros) {
                    return true;
                }
            } catch (Throwable e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Settings screen with language, color-blind and score-reset rows. The language and
     * color-blind rows open a radio list through showRadioItemsDialog and close settings at once;
     * the row texts are filled only at build time, so a new value is seen only when settings are
     * opened again. The reset row confirms through the cancelable showYesNo and closes settings
     * only after a yes.
     */
    public static void showSettingsDialog(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.AboutDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);

        View view = dialog.findViewById(R.id.language_layout);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String[] languageShortArray = context.getResources().getStringArray(R.array.languages_short);
                            // The language change is applied first, then the configuration flag is
                            // set, and only a MainActivity host is told directly through
                            // onLanguageChanged.
                            AppPreferences.changeLanguage(context, new Locale(languageShortArray[i]), null, true);
                            AppPreferences.languageDirty = true;
                            if (context instanceof MainActivity)
                            {
                                ((MainActivity) context).onLanguageChanged();
                            }
                            dialogInterface.dismiss();
                        }
                    };

                    // selected stays -1 when the current language code isn't in languages_short,
                    // and then no radio item is checked.
                    int selected = -1;

                    // languages_short and languages_full must list the same languages in the same
                    // order, because indexes are shared across both arrays. Example: if the
                    // current code sits at index 2, the third full name shows as checked, and
                    // tapping item 0 applies languages_short[0].
                    String[] languageShortArray = context.getResources().getStringArray(R.array.languages_short);
                    for (int i = 0; i < languageShortArray.length; i++) {
                        if (languageShortArray[i].equals(AppPreferences.getLanguageCode())) {
                            selected = i;
                            break;
                        }
                    }

                    showRadioItemsDialog(context, context.getString(R.string.select_language), context.getResources().getStringArray(R.array.languages_full), selected, onClickListener);
                    // Settings is dismissed right after the picker is shown, so the picker is left
                    // alone on screen.
                    dialog.dismiss();
                }
            });
        }
        view = dialog.findViewById(R.id.color_blind_layout);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Item 0 means yes and item 1 means no, matching the array built
                            // below. The preference is written only when the choice differs from
                            // the stored value.
                            if (i == 0 && !AppPreferences.isColorBlind()) {
                                AppPreferences.setColorBlind(true);
                            } else if (i == 1 && AppPreferences.isColorBlind()) {
                                AppPreferences.setColorBlind(false);
                            }
                            dialogInterface.dismiss();
                        }
                    };
                    int selected;
                    // Preselects yes when color-blind mode is already on.
                    selected = AppPreferences.isColorBlind() ? 0 : 1;
                    String[] languageShortArray = new String[]{context.getString(R.string.yes), context.getString(R.string.no)};

                    showRadioItemsDialog(context, context.getString(R.string.color_blind_ask), languageShortArray, selected, onClickListener);
                    dialog.dismiss();
                }
            });
        }
        TextView colorBlindTextView = (TextView) dialog.findViewById(R.id.color_blind_textView);
        if (colorBlindTextView != null) {
            colorBlindTextView.setTypeface(AppPreferences.font);
            // The row shows the stored color-blind value as yes or no at the moment the dialog
            // opens.
            colorBlindTextView.setText(AppPreferences.isColorBlind() ? context.getString(R.string.yes) : context.getString(R.string.no));
        }
        TextView colorBlindHeaderView;
        colorBlindHeaderView = (TextView) dialog.findViewById(R.id.color_blind_header);
        if (colorBlindHeaderView != null) {
            colorBlindHeaderView.setTypeface(AppPreferences.font);
        }
        TextView textView = dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        textView = (TextView) dialog.findViewById(R.id.language_header);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        textView = (TextView) dialog.findViewById(R.id.language_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(AppPreferences.getLanguageFullName());
        }
        textView = (TextView) dialog.findViewById(R.id.resetScore_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        // resetScore_layout is used without a null check, unlike the other rows, so the layout
        // must contain it.
        dialog.findViewById(R.id.resetScore_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation has cancel enabled, so a back press calls the listener with
                // null; the null check makes that a no-op and leaves settings open.
                showYesNo(context, "", context.getString(R.string.dialog_confirm_clear_score_data), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a yes resets the game state and closes settings; a no just closes
                        // the confirmation.
                        if (view != null && view.getId() == R.id.yes_card_view) {
                            AppPreferences.resetGameState();
                            RDialogs.dismissDialog();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Rate prompt with three buttons. Rate and no-thanks both store APP_RATER_DONT_SHOW_AGAIN as
     * true, while remind-later only dismisses and leaves the flag as it was. A failure while
     * building or showing is reported through Logger, and nothing is shown.
     */
    public static void showRateDialog(final Context context) {
        try {
            final Dialog dialog = new Dialog(context, R.style.AboutDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_rate_us);

            TextView textView = (TextView) dialog.findViewById(R.id.text_textView);
            if (textView != null) {
                textView.setTypeface(AppPreferences.font);
            }

            dialog.findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is saved before AppUtils.rateApp is called and before the dialog is
                    // dismissed.
                    AppPreferences.saveBooleanAsync("APP_RATER_DONT_SHOW_AGAIN", true);
                    AppUtils.rateApp(context);
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.remindLater_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.noThanks_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppPreferences.saveBooleanAsync("APP_RATER_DONT_SHOW_AGAIN", true);
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Throwable e) {
            Logger.reportException(e, "showRateDialog RDialogs", true);
        }
    }

    /**
     * Single-OK dialog on R.layout.dialog that back presses and outside taps can't cancel. Both
     * the OK click and a cancel call the listener with null, so the callback only learns that the
     * dialog closed, and the listener must be non-null. The try covers building and showing only,
     * not the later click callback.
     */
    public static void showDialogOnCancelCallListener(Activity activity, String title, String content, String okText, final View.OnClickListener onClickListener) {
        try {

            final Dialog dialog = new Dialog(activity);
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                    onClickListener.onClick(null);
                }
            });
            dialog.setContentView(R.layout.dialog);

            CardView cardView = (CardView) dialog.findViewById(R.id.card_view_ok);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onClickListener.onClick(null);
                }
            });

            TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
            if (textView != null) {
                textView.setTypeface(AppPreferences.font);
                textView.setText(title);
            }

            TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
            if (textViewContent != null) {
                textViewContent.setTypeface(AppPreferences.font);
                textViewContent.setText(content);
            }

            TextView okTextView = (TextView) dialog.findViewById(R.id.text_view_ok);
            if (okTextView != null) {
                okTextView.setTypeface(AppPreferences.font);
                okTextView.setText(okText);
            }

            dialog.show();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in showDialogOnCancelCallListener");
        }
    }

    /**
     * Shows the what's-new text once. The boolean stored under WAS_WHATS_NEW_4_0.0 is checked
     * first, and when it is true the method returns at once; the OK click or a cancel sets it.
     * Example: the first call reads false and shows the dialog, the user presses back and the flag
     * is saved, and the next call returns immediately.
     */
    public static void showWhatsNewIfNeeded(final Context context) {
        boolean wasShown = AppPreferences.getBooleanOrDefault("WAS_WHATS_NEW_4_0.0", false);
        if (wasShown) {
            return;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaced by the cancel listener set just before show(), which saves the flag; cancelling
        // still closes the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        dialog.setContentView(R.layout.dialog_more_info);

        CardView cardView = (CardView) dialog.findViewById(R.id.card_view_ok);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences.saveBooleanAsync("WAS_WHATS_NEW_4_0.0", true);
                dialog.dismiss();
            }
        });

        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(context.getString(R.string.dialog_whats_new_title));
        }

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textViewContent != null) {
            textViewContent.setTypeface(AppPreferences.font);
            textViewContent.setText(context.getString(R.string.dialog_whats_new_content));
            textViewContent.setMovementMethod(new ScrollingMovementMethod());
        }

        TextView okTextView = (TextView) dialog.findViewById(R.id.ok_text_view);
        if (okTextView != null) {
            okTextView.setTypeface(AppPreferences.font);
        }

        // A dismissal that is neither a cancel nor the OK click saves nothing, so the dialog can
        // appear again on a later call.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppPreferences.saveBooleanAsync("WAS_WHATS_NEW_4_0.0", true);
            }
        });

        dialog.show();
    }

    /**
     * Same yes/no flow as the five-argument overload, but on dialog_not_enough_brains and with
     * caller-supplied labels for both cards. The card ids are the same, so callers check
     * yes_card_view and no_card_view as before. With cancelEnabled true, a cancel reaches the
     * listener as onClick(null).
     */
    public static void showYesNo(final android.content.Context activity, final String title, final String content, String yesString, String noString, final boolean cancelEnabled, final View.OnClickListener onClickListener) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelEnabled);
        dialog.setContentView(R.layout.dialog_not_enough_brains);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                onClickListener.onClick(null);
            }
        });

        dialog.findViewById(R.id.yes_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onClickListener.onClick(view);
            }
        });
        dialog.findViewById(R.id.no_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onClickListener.onClick(view);
            }
        });


        TextView textView = (TextView) dialog.findViewById(R.id.header_text_view);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
            textView.setText(title);
        }

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_view_content);
        if (textViewContent != null) {
            textViewContent.setTypeface(AppPreferences.font);
            textViewContent.setText(content);
            textViewContent.setMovementMethod(new ScrollingMovementMethod());
        }

        TextView textViewOK = (TextView) dialog.findViewById(R.id.yes_text_view);
        if (textViewOK != null) {
            // The labels come from the arguments, and a null string leaves the view empty.
            textViewOK.setText(yesString);
            textViewOK.setTypeface(AppPreferences.font);
        }
        TextView textViewNo = (TextView) dialog.findViewById(R.id.no_text_view);
        if (textViewNo != null) {
            textViewNo.setText(noString);
            textViewNo.setTypeface(AppPreferences.font);
        }

        dialog.show();
    }


}
