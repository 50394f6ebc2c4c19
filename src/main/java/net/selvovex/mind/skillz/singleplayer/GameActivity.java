/*
 * Drives the single-player level-select screen on top of the shared base GameActivity. The header
 * shows total stars and brains, refreshed on create and on each onStart through updateLevelState.
 * start opens the level after the current page, unless it is still locked or is a bonus level
 * while colour-blind mode is on. On each resume the screen may offer the first available bonus
 * level in a dialog, and then falls back to the base cross-promo hook. Tapping the stars or brains
 * icon explains that currency in a dialog.
 */
package net.selvovex.mind.skillz.singleplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.singleplayer.activities.BonusLevelActivity;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.LevelActivities;
import net.selvovex.mind.skillz.utils.Logger;

public class GameActivity extends net.selvovex.mind.skillz.GameActivity implements View.OnClickListener {

	private TextView starsText;
	private TextView brainsText;
	private ImageView starsImage;
	private ImageView brainsImage;
	private boolean bonusChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		initViews();

		// These views are looked up before updateLevelState runs, since it writes to both text
		// views.
		starsText = (TextView) findViewById(R.id.text_view_stars_number);
		starsText.setTypeface(AppPreferences.font);
		starsText.setGravity(Gravity.CENTER);

		brainsText = (TextView) findViewById(R.id.text_view_brains_number);
		brainsText.setTypeface(AppPreferences.font);
		brainsText.setGravity(Gravity.CENTER);

		brainsImage = (ImageView) findViewById(R.id.brains_image);
		starsImage = (ImageView) findViewById(R.id.stars_image);

		TextView btnStart = (TextView) findViewById(R.id.btnStart);
		btnStart.setTypeface(AppPreferences.font);
		btnStart.setGravity(Gravity.CENTER);

		updateLevelState();

		// Both icons share this activity as listener; onClick tells them apart by id.
		findViewById(R.id.brains_image).setOnClickListener(this);
		findViewById(R.id.stars_image).setOnClickListener(this);

        maybeShowTutorial();
	}

    private void maybeShowTutorial() {
    }

    @Override
    public void start(View v) {
		// Pages are offset by one from level keys, so currentPage 0 starts level 1.
		final int defaultPage = currentPage + 1;

		// A level is open once the total stars reach its requirement, or once all levels were
		// bought. Otherwise the dialog shows the shortfall, for example 30 required and 22 earned
		// gives 8.
		if (StarsData.isUnlocked(defaultPage)) {
			// Colour-blind mode blocks bonus levels only; normal levels start as usual.
			if (AppPreferences.isColorBlind() && StarsData.isBonusLevel(defaultPage)) {
				Dialogs.showMessageDialog(this, getString(R.string.color_blind_activated), getString(R.string.color_blind_cannot_start_game));
			} else {
				Class clazz = LevelActivities.getSinglePlayerLevels().get(defaultPage);
				// A level with no registered activity class does nothing when tapped.
				if (clazz != null) {
					final Intent intent = new Intent(this, clazz);
					// Request code 5 is not checked here; results go straight to the base
					// onActivityResult.
					startActivityForResult(intent, 5);
				}
			}
		} else {
			Dialogs.showMessageDialog(this, getString(R.string.level_locked), String.format(getString(R.string.tutorial_level_unlocked_new),
					StarsData.getThreshold(defaultPage) - StarsData.getTotalStars()));
		}
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Any failure in the base result handling is logged, so a bad result does not crash
			// this screen.
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Throwable e) {
			Logger.logException(e, "Exception in onActivityResult in GameActivity: ");
		}
	}

	@Override
	public void releaseResources() {
		// updateLevelState dereferences these views, so it must not run after they are released.
		brainsText = null;
		starsText = null;
	}

	@Override
	public void updateLevelState() {
		// The escaped backslash makes the text read like "22\725" for 22 stars.
		starsText.setText(StarsData.getTotalStars() + "\\725");
		brainsText.setText("" + BrainsWallet.getBrains());
	}

	@Override
	public void onStart() {
		super.onStart();
		updateLevelState();
	}

    @Override
    protected void onResume() {
        super.onResume();
        refreshLevels();

        // A cross-promo that is shown takes precedence; otherwise onStartHook is consulted, and as
        // it returns false here, loadPromoImage runs, which also does nothing and returns false.
        if (!showCrossPromoIfReady()) {
        	if (onStartHook()) {

			} else {
				loadPromoImage();
			}
		}
    }

	private boolean onStartHook() {
		return false;
	}

	private boolean loadPromoImage() {
		return false;
	}

	private void refreshLevels() {
		try {
			// The flag keeps the question to one dialog at a time; answering resets it, so the
			// next resume checks again, while a stored don't-show-again leaves it set for the rest
			// of this activity's life.
			if (!bonusChecked) {
				bonusChecked = true;

				int bonusLevel = -1;

				// Only the first available level in ascending order is offered; if both 50 and 100
				// are available, 50 is asked about.
				if (AppPreferences.isBonusLevel25Available()) {
					bonusLevel = 25;
				} else if (AppPreferences.isBonusLevel50Available()) {
					bonusLevel = 50;
				} else if (AppPreferences.isBonusLevel75Available()) {
					bonusLevel = 75;
				} else if (AppPreferences.isBonusLevel100Available()) {
					bonusLevel = 100;
				} else if (AppPreferences.isBonusLevel125Available()) {
					bonusLevel = 125;
				}

				if (bonusLevel > 0) {
					//skip the question if the user asked not to be asked again
					boolean dontShowAgain = AppPreferences.getBooleanOrDefault("DONT_SHOW_AGAIN_BONUS_LEVEL", false);
					if (!dontShowAgain) {
						Dialogs.showYesNoDontShowAgainDialog(GameActivity.this, getString(R.string.bonus_level), String.format(getString(R.string.bonus_level_ask), bonusLevel), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									bonusChecked = false;
									if (v != null) {
										// The tag carries the state of the don't-show-again
										// option; a missing tag throws here and is caught and
										// logged below.
										boolean dontShow = (Boolean) v.getTag();
										AppPreferences.saveBooleanAsync("DONT_SHOW_AGAIN_BONUS_LEVEL", dontShow);

										// Any other button only records the don't-show-again
										// choice without starting anything.
										if (v.getId() == R.id.yes_card_view) {
											//starts the bonus level
											Intent intent = new Intent(GameActivity.this, BonusLevelActivity.class);
											startActivity(intent);
										}
									}

								} catch (Throwable e) {
									Logger.logException(e, "Exception starting Bonus Level Activity");
								}
							}
						});
					}
				}

			}

		} catch (Throwable e) {
			Logger.reportException(e, "checking for playing bonus level ", true);
		}
	}

	@Override
	public void onClick(View v) {
		// Brains get a plain message dialog, while stars use the dialog with a more-info option.
		if (v.getId() == R.id.brains_image) {
			Dialogs.showMessageDialog(this, getString(R.string.brains), getString(R.string.player_info_brains));
		} else if (v.getId() == R.id.stars_image) {
			Dialogs.showMoreInfoDialog(this, getString(R.string.stars), getString(R.string.player_info_stars));
		}
	}
}
