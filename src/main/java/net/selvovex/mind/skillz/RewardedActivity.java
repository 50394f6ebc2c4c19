/*
 * Screen that loads a rewarded video ad, shows it as soon as it is ready, then offers a dialog to
 * collect the reward and either watch another or leave. loadRewardedAd resets the state and starts
 * both the ad load and a polling loop through showRewardedAd. The loop retries every 5 seconds
 * until an ad is loaded, the activity is resumed and no reward dialog is up. Either dialog button
 * credits the brains through trackRewardEvent, then loads the next ad or finishes. When
 * preferences report the activity as unsupported, the limit dialog appears instead and closes the
 * screen.
 */
package net.selvovex.mind.skillz;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.Logger;

public class RewardedActivity extends BaseActivity{

    /**
     * Set by onPause and cleared by onResume. While it is set, showRewardedAd does not show and
     * loadRewardedAd does not start.
     */
    private boolean paused;
    /**
     * True while the reward dialog is up. It blocks showRewardedAd and the re-show in onResume
     * until a dialog button clears it.
     */
    private boolean rewardGiven;
    private boolean rewardPending;
    private TextView messageView;
    private int retryCount = 0;
    /**
     * Brains credited per reward; each load resets it to 5.
     */
    private int rewardAmount = 5;
    /**
     * One shared instance, so UiHandler.cancel can remove a pending recheck.
     */
    private final Runnable recheck = new Runnable() {
        @Override
        public void run() {
            showRewardedAd();
        }
    };

    private RewardedAd rewardedAd;
    /**
     * Boxed and null until loadRewardedAd first sets it to false; only the load callback sets it
     * to true.
     */
    private Boolean adLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewarded);

        messageView = (TextView) findViewById(R.id.message_text_view);
        messageView.setTypeface(AppPreferences.font);

        // In the unsupported state nothing is loaded, and the limit dialog's button finishes the
        // activity.
        if(AppPreferences.isSupported()){
            loadRewardedAd();
        }else{
            showRewardLimitDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        if(rewardPending && !rewardGiven){
            showRewardEarnedDialog();
        }
        Logger.logTrace("onResume() RewardedActivity: " + rewardPending + " " + rewardGiven);
    }

    private void trackRewardEvent(){
        try {
            // Brains are added on the calling thread before anything else. The event and
            // recordRewarded run on a new thread that drops every Throwable; recordRewarded runs
            // first so a failing event does not skip it.
            BrainsWallet.addBrains(rewardAmount);
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    try{
                        AppPreferences.recordRewarded();
                        Tracker tracker = AppPreferences.getTracker();
                        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                        builder.setCategory("Action");
                        builder.setAction("Rewarded because of Ads Video");
                        tracker.send(builder.build());
                    }catch (Throwable t){
                        //do nothing
                    }
                }
            });
            thread.start();
        }catch (Throwable e){
            Logger.logException(e, "Share clicked error MultiplayerExampleTestActivity " + e);
        }
    }

    private void showRewardedAd(){

        if(rewardedAd == null || !adLoaded || paused || rewardGiven) {
            retryCount++;
            // The fifth blocked call gives up. That is the first check plus four rechecks, so the
            // message appears about 20 seconds after the first check. loadRewardedAd resets
            // retryCount.
            if (retryCount > 4) {
                Logger.logTrace("Error loading Rewarded: ");
                messageView.setText("The Ad Video could not be loaded.\nTry again later.");
                return;
            }else {
                UiHandler.postDelayedSeconds(recheck,5);
                return;
            }
        }

        // The reward callback only opens the dialog. Brains are credited later, when a dialog
        // button runs trackRewardEvent.
        OnUserEarnedRewardListener onUserEarnedRewardListener = new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                showRewardEarnedDialog();
            }
        };

        // The pending recheck is cancelled, and the field and flag are cleared before show. A
        // later call then finds no ad, so this instance is shown only once.
        UiHandler.cancel(recheck);
        RewardedAd ad = rewardedAd;
        rewardedAd = null;
        adLoaded = false;
        ad.show(RewardedActivity.this, onUserEarnedRewardListener);
    }

    private void loadRewardedAd() {
        try{
            // While paused, nothing is reset or requested.
            if(paused){
                return;
            }

            // Flags and the retry count start fresh for each ad, so every round gets the full set
            // of rechecks.
            rewardGiven = false;
            rewardPending = false;
            adLoaded = false;
            retryCount = 0;
            UiHandler.cancel(recheck);
            rewardAmount = 5;
            messageView.setText(getString(R.string.please_wait_while_ad));

            RewardedAdLoadCallback callback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    super.onAdLoaded(ad);
                    rewardedAd = ad;
                    adLoaded = true;
                    showRewardedAd();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // A failed load only clears the flag. The recheck loop started below ends with
                    // the error message after its last attempt.
                    adLoaded = false;
                }
            };

            try{
                // With ads off, no request is made and the loop below ends with the error message.
                if(BillingManager.shouldShowAds()){
                    RewardedAd.load(this,"ca-app-pub-0000000000000000/0000000000",
                            new AdRequest.Builder().build(),callback);
                }
            }catch (Throwable t){
                Logger.logException(t, "Exception trying to initialize Appodeal");
            }
            // Starts polling at once. onAdLoaded also calls showRewardedAd, so the first call
            // after the ad is ready shows it.
            showRewardedAd();
        }catch (Throwable e){
            Logger.logException(e, "Preload");
        }
    }

    /**
     * Clears both reward flags, then shows a dialog with 50 formatted into its text; its button
     * finishes the activity.
     */
    private void showRewardLimitDialog(){
        rewardGiven = false;
        rewardPending = false;

        Dialogs.showDialogOnCancelCallback(this,
                getString(R.string.rewarded_too_much_title),
                String.format(getString(R.string.rewarded_too_much_content), 50),
                getString(R.string.close), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    public void showRewardEarnedDialog(){
        try{
            // Raised before the dialog, so polling and onResume show no other ad or dialog while
            // it is up.
            rewardGiven = true;

            // The language is checked before the strings below are read.
            AppPreferences.checkLanguageChanged(RewardedActivity.this);
            Dialogs.showConfirmDialog(this,
                    String.format(getString(R.string.you_earned_brains_format), rewardAmount),
                    getString(R.string.continue_watching_ads), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Either button credits the reward. The yes button checks support
                            // again before loading the next ad; any other button finishes.
                            rewardGiven = false;
                            rewardPending = false;
                            trackRewardEvent();
                            if(v.getId() == R.id.yes_card_view){
                                if(!AppPreferences.isSupported()){
                                    showRewardLimitDialog();
                                }else{
                                    loadRewardedAd();
                                }
                            }else{
                                finish();
                            }
                        }
                    });
        }catch (Throwable e){
            Logger.logException(e, "createAndShowDialog RewardedActivity");
        }
    }
}
