/*
 * Base activity for the app's screens. It applies the saved language to the base context, asks for
 * a full-screen window with no title, builds a standard tutorial overlay around a target view, and
 * controls when the cross-promotion may run. onCreate calls requestPromoImage, which prefetches
 * the promo image with Picasso and sets the static promoImageLoaded flag once the fetch ends.
 * showCrossPromoIfReady reads that flag before asking the promo manager to go ahead. Most methods
 * catch Throwable and log it, so a failure comes back as false, null or no action instead of a
 * crash.
 */
package net.selvovex.mind.skillz;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import net.selvovex.mind.skillz.crosspromo.CrossPromoManager;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.rcomponents.tutorial.TutorialOverlay;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation.ButtonEnterAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation.ButtonExitAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation.TargetEnterAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.animation.TargetExitAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.button.TutorialButton;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.overlay.TutorialEnterAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.overlay.TutorialExitAnimation;
import net.selvovex.mind.skillz.rcomponents.tutorial.parts.text.TutorialTextView;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.LevelEvents;
import net.selvovex.mind.skillz.utils.LocaleContextWrapper;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so every activity in the process shares it. The Picasso callback in
     * requestPromoImage sets it to true on success and on error alike. showCrossPromoIfReady and
     * GameActivity's result handling read it to tell whether the image request has finished.
     */
    public static boolean promoImageLoaded;

    /**
     * Returns true only when the image request has finished and the promo manager reports
     * level-three eligibility, after passing this activity to prefetchImage. Any exception is
     * logged and gives false.
     */
    public boolean showCrossPromoIfReady(){
        try{
            if(promoImageLoaded && CrossPromoManager.getInstance().isEligibleLevelThree()) {
                CrossPromoManager.getInstance().prefetchImage(this);
                return true;
            }
        }catch(Throwable t){
            Logger.logException(t, "checkCrossPromo");
        }
        return false;
    }

    /**
     * One-shot read of the PROMO_RECEIVED preference. When the network is up and the flag is set,
     * the flag is written back as false and true is returned, so the caller acts on it once. With
     * no network the flag stays set for a later call.
     */
    public boolean consumePromoReceived(){
        try{
            if(AppUtils.NetworkUtils.isNetworkAvailable() && AppPreferences.getBooleanOrDefault("PROMO_RECEIVED", false)){
                AppPreferences.saveBooleanAsync("PROMO_RECEIVED",false);
                return true;
            }
        }catch(Throwable t){
            Logger.logException(t, "checkPromo");
        }
        return false;
    }

    /**
     * Calls createTutorial with below set to true, so the text keeps normal top padding and the
     * button sits at the bottom right. Like createTutorial, it can return null.
     */
    public TutorialOverlay createDefaultTutorial(String title, String subtitle, View targetView, TutorialOverlay.TutorialListener listener) {
        return createTutorial(title, subtitle, targetView, true, listener);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Starts from the unwrapped base, so super still gets a usable context when reading the
        // language or wrapping fails.
        Context wrapped = base;
        try{
            String lang = AppPreferences.getLanguageCode();
            wrapped = LocaleContextWrapper.wrapWithLocale(base, lang);
        }catch (Throwable t){
            Logger.logException(t, "attachBaseContext BaseActivity");
        }
        super.attachBaseContext(wrapped);
    }

    public TutorialOverlay createTutorial(String title, String subtitle, View targetView, boolean below, TutorialOverlay.TutorialListener listener) {
        try{
            // 10 dp in pixels, used on every side of the text. When below is false the top padding
            // is four times that, 40 dp, which moves the text down.
            int padding = AppUtils.ViewUtils.dpToPx(10.0F);

            TutorialTextView.TutorialTextBuilder titleBuilder = new TutorialTextView.TutorialTextBuilder(targetView.getContext());
            titleBuilder.setTitle(title);
            titleBuilder.setDescription(subtitle);
            titleBuilder.setTitleStyle(R.style.TutorialTitleStyle);
            titleBuilder.setDescriptionStyle(R.style.TutorialDescriptionStyle);
            titleBuilder.setGravity(Gravity.TOP);
            titleBuilder.setPadding(padding,below ? padding : padding * 4,padding,padding);
            TutorialTextView titleView = titleBuilder.build();

            TutorialButton.TutorialButtonBuilder okButtonBuilder = new TutorialButton.TutorialButtonBuilder(targetView.getContext());
            okButtonBuilder.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
            okButtonBuilder.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The button aligns to the parent's right edge, and to the bottom when below is true
            // or to the top otherwise.
            okButtonBuilder.addRules(below ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
            okButtonBuilder.setText(getString(R.string.tutorial_got_it));
            okButtonBuilder.setCloseOnClick(true);
            okButtonBuilder.setStyle(R.style.TutorialOkButton);
            TutorialButton okButton = okButtonBuilder.build();

            // The overlay is built on the target's root view so it can cover the window. It is not
            // cancelable, which leaves the got-it button, set to close on click, to dismiss it.
            TutorialOverlay tutorialView = new TutorialOverlay(targetView.getRootView());
            tutorialView.setTarget(targetView,false);
            tutorialView.setCancelable(false);
            tutorialView.setOverlayColor(Color.parseColor("#E1160326"));
            tutorialView.setOverlayAnimations(new TutorialEnterAnimation(),new TutorialExitAnimation());
            tutorialView.setTextView(titleView,
                    new TargetEnterAnimation(),
                    new TargetExitAnimation());
            tutorialView.setButton(okButton,
                    new ButtonEnterAnimation(),
                    new ButtonExitAnimation());

            tutorialView.setListener(listener);

            // Returned without being shown; the caller calls show(). On any exception null is
            // returned instead, so callers need to guard the result.
            return tutorialView;
        }catch(Throwable t){
            Logger.logException(t, "createTutorial");
        }
        return null;
    }

    public void runStartupChecks() {
        try{
            MainApplication.initialize(this);
            if(StarsData.getCurrentLevel() > 1 && !AppPreferences.getBoolean("FIREBASE_LEVEL_EVENT_SENT")){
                LevelEvents.logLevelUnlocked(StarsData.getCurrentLevel());
            }

            AnimationFactory.init();
            AnimationFactory.preload();

            // A player with more than 5 stars who still has both the first- and second-level
            // tutorials pending is treated as past them, so all six tutorial flags are marked done
            // together.
            if(StarsData.getTotalStars() > 5 && AppPreferences.needsTutorialFirstLevel()  && AppPreferences.needsTutorialSecondLevel()) {
                AppPreferences.markTutorialFirstLevelDone();
                AppPreferences.markTutorialSecondLevelDone();
                AppPreferences.markTutorialFailedRetryR1();
                AppPreferences.markTutorialTimer();
                AppPreferences.markTutorialStarsSuccess();
                AppPreferences.markTutorialStarsDone();
            }
            // Each unlock event is sent once. Its preference is checked first and set only after
            // the event is logged, so a throw before the write leaves the flag unset for a later
            // call.
            if(StarsData.isUnlocked(230) && !AppPreferences.getBoolean("new_level_230_unlocked")){
                LevelEvents.logLevelUnlocked(230);
                AppPreferences.saveBooleanAsync("new_level_230_unlocked",true);
            }
            if(StarsData.isUnlocked(255) && !AppPreferences.getBoolean("new_level_255_unlocked")){
                LevelEvents.logLevelUnlocked(255);
                AppPreferences.saveBooleanAsync("new_level_255_unlocked",true);
            }
            if(StarsData.isUnlocked(305) && !AppPreferences.getBoolean("new_level_305_unlocked")){
                LevelEvents.logLevelUnlocked(305);
                AppPreferences.saveBooleanAsync("new_level_305_unlocked",true);
            }
        }catch(Throwable t){
            Logger.logException(t, "runStartupChecks");
        }
    }

    /**
     * Fetches the current promo item's image into Picasso's cache without a target view. It
     * returns early unless the application is initialized, level-two eligibility holds and the
     * network is up, and it starts no fetch once the flag is true. Because success and error both
     * set the flag, a failed fetch still lets showCrossPromoIfReady go ahead.
     */
    public void requestPromoImage(){
        try{
            if(!MainApplication.initialized || !CrossPromoManager.getInstance().isEligibleLevelTwo()
                    || !AppUtils.NetworkUtils.isNetworkAvailable()){
                return;
            }
            if(!promoImageLoaded){
                Picasso.with(this).load(CrossPromoManager.getInstance()
                        .getCurrentItem().imageUrl)
                        .fetch(new Callback() {
                            @Override
                            public void onSuccess() {
                                promoImageLoaded = true;
                            }

                            @Override
                            public void onError() {
                                promoImageLoaded = true;
                            }
                        });
            }
        }catch(Throwable t){
            Logger.logException(t, "requestPromoImageIfNeeded");
        }
    }

    /**
     * Unlike showCrossPromoIfReady, this checks neither the image flag nor eligibility before
     * calling prefetchImage.
     */
    public void showCrossPromo(){
        try{
            CrossPromoManager.getInstance().prefetchImage(this);
        }catch(Throwable t){
            Logger.logException(t, "checkCrossPromo");
        }
    }

    /**
     * Empty hook; GameActivity overrides it to refresh its level pager.
     */
    public void onContentRefresh(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // requestWindowFeature has to be called before content is added, so subclasses call
            // setContentView after super.onCreate, as RewardedActivity does.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(AppPreferences.languageDirty){
                Logger.logTrace("configuration was changed");
                AppPreferences.checkLanguageChanged(this);
            }
        }catch (Throwable t){
            Logger.logException(t, "Exception in BaseActivity while requesting full screen");
        }

        // Sits outside the try, so the promo image is still requested when the window setup fails.
        // requestPromoImage catches its own errors.
        requestPromoImage();
    }
}
