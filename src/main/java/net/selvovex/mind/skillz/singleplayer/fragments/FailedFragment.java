/*
 * Shows the screen after a failed level. onCreateView inflates and wires the layout once through
 * setupViews, then fills four texts and the round number from the fragment arguments. Clicks go to
 * the host: retry restarts the level, back calls the host's back handling, the save-me card opens
 * a dialog to convert brains, and the retry-current-round card spends brains from BrainsWallet
 * before calling host.saveMe. Each view creation schedules at most one of three tutorials, checked
 * in a fixed order. Only when none is due does it try a cross-promotion and then an interstitial
 * ad. The brains counter is refreshed on creation, on resume and in onPauseBlocked.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.selvovex.mind.skillz.BaseActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.rcomponents.tutorial.TutorialOverlay;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.InterstitialHelper;
import net.selvovex.mind.skillz.utils.Logger;

public class FailedFragment extends LevelScreenFragment {

    private TextView textUp;
    private TextView textMiddle;
    private TextView textDown;
    private TextView viewRound;
    private TextView rewardText;
    private View rewardCard;
    /**
     * Kept across onCreateView calls so the layout is inflated and wired only once; onRelease
     * clears it, so the next onCreateView inflates and wires a fresh layout.
     */
    private View rootView;
    private FloatingActionButton retryButton;
    private TextView brainsNumberText;
    private TextView saveMeText;
    private FloatingActionButton backButton;
    private View earnBrainsText;
    /**
     * Read from the "round" argument on each onCreateView; the retry-current-round and save-me
     * tutorials are offered only when it is greater than 1.
     */
    private int roundNumber;

    /**
     * Looks up each view, applies AppPreferences.font and attaches the click listeners;
     * onCreateView calls it only right after inflating, so listeners are attached once per layout.
     */
    private void setupViews(View rootView) {
        TextView text = rootView.findViewById(R.id.reward_text_view);
        text.setVisibility(View.VISIBLE);
        text.setTypeface(AppPreferences.font);

        textMiddle = rootView.findViewById(R.id.textViewMiddle);
        textMiddle.setVisibility(View.VISIBLE);
        textMiddle.setTypeface(AppPreferences.font);

        textUp = rootView.findViewById(R.id.textViewUp);
        textUp.setVisibility(View.VISIBLE);
        textUp.setTypeface(AppPreferences.font);

        textDown = rootView.findViewById(R.id.textViewDown);
        textDown.setVisibility(View.VISIBLE);
        textDown.setTypeface(AppPreferences.font);

        viewRound = rootView.findViewById(R.id.viewRound);
        viewRound.setVisibility(View.VISIBLE);
        viewRound.setTypeface(AppPreferences.font);

        rewardText = rootView.findViewById(R.id.reward_text_view);
        rewardText.setVisibility(View.VISIBLE);
        rewardText.setTypeface(AppPreferences.font);

        saveMeText = rootView.findViewById(R.id.save_me_textView);
        saveMeText.setTypeface(AppPreferences.font);

        retryButton = rootView.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A Throwable from the retry path is caught and reported through Logger instead of
                // propagating out of the click handler.
                try {
                    retryGame();
                } catch (Throwable t) {
                    Logger.reportException(t, "Exception in btnRetry clicked in FailedFragment", true);
                }
            }
        });

        backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        rootView.findViewById(R.id.card_view_save_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    saveMe();
                } catch (Throwable t) {
                    Logger.reportException(t, "Exception in saveMe clicked in FailedFragment", true);
                }
            }
        });

        AppUtils.TextViewUtils.applyAppTypeface(rootView.findViewById(R.id.text_view_retry_current_round));
        AppUtils.TextViewUtils.applyAppTypeface(rootView.findViewById(R.id.retry_round_text_number));
        rootView.findViewById(R.id.card_view_retry_current_round).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // host is null after onRelease, and the click is then ignored.
                    if (host == null) return;
                    // trySpendSmall decides whether this retry is paid for; on success the card's
                    // tutorial is marked done and the host continues the level through saveMe.
                    if (BrainsWallet.trySpendSmall()) {
                        AppPreferences.markTutorialFailedRetryCurrentRound();
                        host.saveMe();
                        // The analytics event is sent on its own thread so the click handler does
                        // not wait for it; a failure there is only logged, not reported.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    //track
                                    Tracker mTracker = AppPreferences.getTracker();
                                    HitBuilders.EventBuilder e2 = new HitBuilders.EventBuilder();
                                    e2.setCategory("New Action");
                                    e2.setAction("Used retry at level from Failed16844032");
                                    mTracker.send(e2.build());
                                    //track
                                } catch (Throwable t1) {
                                    Logger.logException(t1, "Exception sending to Tracker");
                                }
                            }
                        }).start();
                    } else {
                        // Without a successful spend, the host shows the not-enough-brains dialog
                        // instead of continuing.
                        Dialogs.showNotEnoughBrainsDialog(host);
                    }

                } catch (Throwable t) {
                    Logger.reportException(t, "card_view_retry_current_round clicked", true);
                }
            }
        });

        rewardCard = rootView.findViewById(R.id.card_view_reward);
        rewardCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showEarnBrainsDialog(getActivity());
            }
        });

        earnBrainsText = rootView.findViewById(R.id.earn_brains_textView);


        // The header and brains counter are null-checked, unlike the views above, so setup still
        // completes if the layout lacks them.
        TextView headerText = rootView.findViewById(R.id.header_text_view);
        if (headerText != null) {
            headerText.setTypeface(AppPreferences.font);
        }
        brainsNumberText = rootView.findViewById(R.id.text_view_brains_number);
        if (brainsNumberText != null) {
            brainsNumberText.setTypeface(AppPreferences.font);
        }

    }

    /**
     * Does nothing once onRelease has cleared host.
     */
    private void goBack() {
        if(host!=null) host.onBackPressed();
    }

    /**
     * Returns true when this tutorial is due: more than 20 total stars, a round past the first and
     * its preference flag still set. Example: 21 stars, round 2, flag set gives true; 20 stars
     * gives false. The return value is decided now, but the overlay pointing at the
     * retry-current-round card is built 200 ms later.
     */
    private boolean showRetryCurrentRoundTutorial(){
        if (StarsData.getTotalStars() > 20 && roundNumber > 1 && AppPreferences.needsTutorialRetryCurrentRound()) {
            retryButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity is gone or is not a BaseActivity by the time the delayed
                    // task runs, the cast or call throws and the error is only logged.
                    try {
                        ((BaseActivity) getActivity()).createDefaultTutorial(getString(R.string.tutorial_retry_from_current_round), "", rootView.findViewById(R.id.card_view_retry_current_round), new TutorialOverlay.TutorialListener() {
                            @Override
                            public void onTutorialComplete() {
                                // The flag is marked only when the overlay reports completion.
                                AppPreferences.markTutorialFailedRetryCurrentRound();
                            }
                        }).show();
                    } catch (Throwable t) {
                        Logger.logException(t, "checkRetryR1Availability FailedFragment");
                    }
                }
            }, 200);
            return true;
        }
        return false;
    }

    /**
     * Checked first in onCreateView and depends only on its preference flag, with no stars or
     * round condition; the overlay points at the retry button itself.
     */
    private boolean showPlayAgainTutorial() {
        if (AppPreferences.needsTutorialRetryR1()) {
            retryButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((BaseActivity) getActivity()).createDefaultTutorial(getString(R.string.tutorial_play_again_first_round), "", retryButton, new TutorialOverlay.TutorialListener() {
                            @Override
                            public void onTutorialComplete() {
                                AppPreferences.markTutorialFailedRetryR1();
                            }
                        }).show();
                    } catch (Throwable t) {
                        Logger.logException(t, "checkRetryR1Availability FailedFragment");
                    }
                }
            }, 200);
            return true;
        }
        return false;
    }

    /**
     * Needs more than 30 total stars, a round past the first and its flag. It is checked last, so
     * with 25 stars only the retry-current-round tutorial (over 20) can qualify. The delay is
     * posted on saveMeText, but the overlay points at the save-me card.
     */
    private boolean showSaveMeTutorial() {
        if (StarsData.getTotalStars() > 30 && roundNumber > 1 && AppPreferences.needsTutorialUseYourBrains()) {
            saveMeText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((BaseActivity) getActivity()).createDefaultTutorial(getString(R.string.tutorial_use_your_brains), getString(R.string.tutorial_brains_helps_you), rootView.findViewById(R.id.card_view_save_me), new TutorialOverlay.TutorialListener() {
                            @Override
                            public void onTutorialComplete() {
                                AppPreferences.markTutorialFailedUseYourBrains();
                            }
                        }).show();
                    } catch (Throwable t) {
                        Logger.logException(t, "checkUseBrainsAvailability FailedFragment");
                    }
                }
            }, 200);
            return true;
        }
        return false;
    }

    /**
     * Returns without action unless ClickThrottle reports its interval elapsed, which gates
     * repeated taps; host may be null after onRelease.
     */
    private void retryGame() {
        if(!ClickThrottle.isIntervalElapsed()) return;
        if(host!=null) host.retryLevel();
    }

    private void saveMe() {
        if(!ClickThrottle.isIntervalElapsed()) return;
        // The use-your-brains tutorial is marked done as soon as the dialog opens, whatever the
        // user then chooses in it.
        AppPreferences.markTutorialFailedUseYourBrains();
        Dialogs.showConvertBrainsDialog(host);
    }

    private void setTexts(String textUpValue, String textMiddleValue, String textDownValue, String viewRoundValue) {
        textUp.setText(textUpValue);
        textMiddle.setText(textMiddleValue);
        textDown.setText(textDownValue);
        viewRound.setText(viewRoundValue);
    }

    /**
     * Re-reads the brains count from BrainsWallet; concatenating with the empty string turns the
     * int into text.
     */
    @Override
    public void onPauseBlocked() {

        brainsNumberText.setText(""+BrainsWallet.getBrains());

    }

    @Override
    public void onLevelStop() {

    }

    /**
     * Drops the host and view references held by this fragment; with rootView null, the next
     * onCreateView inflates and wires a new layout.
     */
    @Override
    public void onRelease() {
        host = null;
        rootView = null;
        textUp = null;
        textMiddle = null;
        textDown = null;
        viewRound = null;
        backButton = null;
        retryButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments must hold the textup, textmiddle, textdown and textround strings and the
        // round int; a null bundle throws at the first getString.
        Bundle args = getArguments();

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_failed, container, false);
            setupViews(rootView);
        }

        String textUpValue = args.getString("textup");
        String textMiddleValue = args.getString("textmiddle");
        String textDownValue = args.getString("textdown");
        String roundValue = args.getString("textround");

        // Must be set before the tutorial checks below, which compare it with 1.
        roundNumber = args.getInt("round");

        setTexts(textUpValue, textMiddleValue, textDownValue, roundValue);

        rewardText.setText(getString(R.string.earn_brains));

        // Order is play-again, retry-current-round, save-me; e.g. with the play-again flag set,
        // the other two are not checked on this creation.
        if(!showPlayAgainTutorial()) {
            if(!showRetryCurrentRoundTutorial()) {
                if (!showSaveMeTutorial()) {
                    // The cross-promo is tried only when the activity is attached and is a
                    // BaseActivity; if it cannot be tried or is not shown, the interstitial check
                    // runs instead.
                    if (getActivity() == null || !isAdded() || !(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).showCrossPromoIfReady()) {
                        //showing ad
                        if (InterstitialHelper.shouldShowAd()) {
                            InterstitialHelper.showInterstitial(getActivity(), null);
                        }
                    }
                }
            }
        }

        brainsNumberText.setText(""+BrainsWallet.getBrains());

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the counter each time the fragment resumes, not only when the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        brainsNumberText.setText(""+BrainsWallet.getBrains());
    }
}
