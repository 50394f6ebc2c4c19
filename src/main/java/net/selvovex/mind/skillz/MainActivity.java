package net.selvovex.mind.skillz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.selvovex.mind.skillz.multiplayer.MultiPlayerGameActivity;
import net.selvovex.mind.skillz.services.ShowNotificationService;
import net.selvovex.mind.skillz.singleplayer.GameActivity;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.RDialogs;

/**
 * The home screen: the launcher, and what the reminder notification opens. It starts the parts
 * that nothing else starts.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MainApplication.initialized) {
            runStartupChecks();
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_play).setOnClickListener(this);
        findViewById(R.id.main_multiplayer).setOnClickListener(this);
        findViewById(R.id.main_shop).setOnClickListener(this);
        findViewById(R.id.main_settings).setOnClickListener(this);
        findViewById(R.id.main_about).setOnClickListener(this);
        ShowNotificationService.scheduleNotificationAlarm(this);
        RDialogs.showWhatsNewIfNeeded(this);
        if (consumePromoReceived()) {
            RDialogs.showPromoDialog(this, this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.main_play) {
            startActivity(new Intent(this, GameActivity.class));
        } else if (id == R.id.main_multiplayer) {
            startActivity(new Intent(this, MultiPlayerGameActivity.class));
        } else if (id == R.id.main_shop || id == R.id.yes_card_view) {
            // The promo dialog's Yes: the promotion is the shop's promo prices.
            Dialogs.showShoppingDialog(this);
        } else if (id == R.id.main_settings) {
            Dialogs.showSettingsDialog(this);
        } else if (id == R.id.main_about) {
            Dialogs.showAboutDialog(this);
        }
    }

    /** Called by the settings dialog after a language pick: shows the screen in the new language. */
    public void onLanguageChanged() {
        recreate();
    }
}
