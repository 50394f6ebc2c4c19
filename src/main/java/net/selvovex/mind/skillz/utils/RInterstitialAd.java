/*
 * Full-screen activity for an in-house promotion: it inflates its layout, finds its views, loads
 * the background and close images with Picasso and sets up click handling. A tap on the close area
 * records an analytics event and finishes the activity. A tap on the background records another
 * event and opens a store listing.
 */
package net.selvovex.mind.skillz.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import net.selvovex.mind.skillz.BaseActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;

public class RInterstitialAd extends BaseActivity implements View.OnClickListener {

    private View closeLayout;
    private FrameLayout backgroundLayout;
    private ImageView backgroundImage;
    private ImageView closeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rinterstitial_ad);
        setup();
    }

    /**
     * findViews must run first, because image loading and listener setup use the fields it sets.
     */
    private void setup() {
        findViews();
        loadImages();
        setListeners();
    }

    private void setListeners() {
        backgroundLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
    }

    private void findViews() {
        closeLayout = findViewById(R.id.close_layout);
        backgroundLayout = (FrameLayout) findViewById(R.id.background_layout);
        backgroundImage = (ImageView) findViewById(R.id.background_imageView);
        closeImage = (ImageView) findViewById(R.id.close_imageView);
    }

    private void loadImages() {
        Picasso.with(this).load(R.drawable.back_wood_1).into(backgroundImage);
        Picasso.with(this).load(R.drawable.ic_close_red).into(closeImage);
    }

    @Override
    public void onClick(View view) {
        // Only the two views registered in setListeners reach here, so any id other than
        // close_layout means the background.
        int id = view.getId();
        if (id == R.id.close_layout) {
            sendCloseEvent();
            finish();
        } else {
            sendClickEvent();
            // The market id has a URL-encoded referrer appended after the package name.
            AppUtils.openMarket(this, "net.selvovex.screenpranks&referrer=utm_source%3Dskillz%26utm_medium%3Drecommended");
        }
    }

    /**
     * Analytics failures are logged and never stop the click from opening the store.
     */
    private void sendClickEvent() {
        try {
            AppPreferences.getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Screen Pranks clicked interstitial").build());
        } catch (Throwable e) {
            Logger.logException(e, "sendToAnalyticsClicked RInterstitialAd " + e);
        }
    }

    /**
     * Sent before finish() in onClick; a failure is only logged.
     */
    private void sendCloseEvent() {
        try {
            AppPreferences.getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Screen Pranks closed interstitial").build());
        } catch (Throwable e) {
            Logger.logException(e, "sendToAnalyticsClicked RInterstitialAd " + e);
        }
    }
}
