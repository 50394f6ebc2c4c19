/*
 * A card that shows one level in a level list: a thumbnail, a star rating, and a lock or
 * unavailable icon with the stars needed. buildLayout must run once on the inflated card to find
 * and style the children. After that, bind stores the 1-based level and the challenge flag and
 * calls refresh. refresh decides the lock state from StarsData, AppPreferences and
 * LevelActivities, then updates the stars and loads the thumbnail. The work methods catch and log
 * any Throwable, so a failure leaves the card partly updated instead of throwing.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.LevelActivities;
import net.selvovex.mind.skillz.utils.LevelScreenCache;
import net.selvovex.mind.skillz.utils.Logger;

public class RecycledLevelPage extends CardView {

    /**
     * Shared pixel height given to every card's stars row in buildLayout. It has to be set before
     * cards are built.
     */
    public static int starsLayoutHeight;
    private int level;
    private RelativeLayout bgLayout;
    private LinearLayout starsNeededLayout;
    private ImageView lockImage;
    private boolean isChallenge;
    private StarsLayout starsLayout;
    private TextView starsNeededText;
    private boolean locked = false;
    /**
     * Drawable id that applyBackground picked for the current level and mode.
     */
    private int backgroundRes;
    private ImageView thumbImage;

    public RecycledLevelPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Challenge pages take the image from the random level screen list and normal pages from the
     * level screen list, both indexed by the 1-based level. The id goes to the overridden
     * setBackgroundResource, which loads it into the thumbnail.
     */
    private void applyBackground() {
        backgroundRes = isChallenge ? LevelScreenCache.getRandomLevelScreens().get(level) : LevelScreenCache.getLevelScreens().get(level);
        setBackgroundResource(backgroundRes);
    }

    public void buildLayout() {
        try {
            setClickable(false);

            bgLayout = (RelativeLayout) findViewById(R.id.bg_layout);
            lockImage = (ImageView) bgLayout.findViewById(R.id.lock_view);
            thumbImage = (ImageView) bgLayout.findViewById(R.id.level_thumbs);

            starsNeededLayout = (LinearLayout) bgLayout.findViewById(R.id.stars_needed_layout);
            starsNeededText = (TextView) starsNeededLayout.findViewById(R.id.text_view_stars_needed_text);
            starsLayout = (StarsLayout) bgLayout.findViewById(R.id.stars_layout);
            starsLayout.init();

            starsLayout.setSmallIcons(true);
            starsLayout.setBackgroundColor(AppUtils.ColorUtils.greyBgStars);

            // The height comes from the shared static value, so cards built after it is set share
            // one stars row height.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) starsLayout.getLayoutParams();
            params.height = starsLayoutHeight;
            starsLayout.setLayoutParams(params);
            starsNeededText.setShadowLayer(1f, 1f, 1f, getResources().getColor(R.color.bright_shadow));
            starsNeededText.setTypeface(AppPreferences.font);
            starsNeededLayout.bringToFront();


            // Elevation, outline and corner radius are set through the platform calls only above
            // API 21. The card elevation and colour below are set on every version.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                setElevation(getResources().getDimensionPixelSize(R.dimen.default_cardview_elevation));
                setOutlineProvider(ViewOutlineProvider.BOUNDS);

                setRadius(getResources().getDimensionPixelSize(R.dimen.default_cardview_round_corners));
            }

            setCardElevation(getResources().getDimensionPixelSize(R.dimen.default_cardview_elevation));
            setCardBackgroundColor(getResources().getColor(R.color.level_page_bg));
        } catch (Throwable t) {
            Logger.reportException(t, "build LevelPage", true);
        }
    }

    /**
     * Challenge pages hide the stars. They get the unavailable icon when the previous multiplayer
     * level entry is missing, or in colour-blind mode while level - 1 is locked, and otherwise a
     * plain lock until level - 1 is unlocked. Normal pages get the unavailable icon and five stars
     * for a bonus level in colour-blind mode, and otherwise a lock until their own level is
     * unlocked.
     */
    public void refresh() {
        try {
            locked = false;
            if (isChallenge) {
                starsLayout.setVisibility(GONE);
                starsNeededText.setVisibility(GONE);
                starsNeededLayout.setVisibility(GONE);
                // The multiplayer check applies only from level 2 on.
                if (level > 1 && LevelActivities.getMultiPlayerLevels().get(level - 1) == null) {
                    locked = true;
                }
                if (locked || (AppPreferences.isColorBlind() && !StarsData.isUnlocked(level - 1))) {
                    setLock(true, true);
                } else {
                    if (!StarsData.isUnlocked(level - 1)) {
                        setLock(true, false);
                    } else {
                        setLock(false, false);
                    }
                }
            } else {
                starsLayout.setVisibility(VISIBLE);
                starsNeededText.setVisibility(VISIBLE);
                starsNeededLayout.setVisibility(VISIBLE);
                if (AppPreferences.isColorBlind() && StarsData.isBonusLevel(level)) {
                    setLock(true, true);
                    starsLayout.setStars(5);
                } else if (!StarsData.isUnlocked(level)) {
                    setLock(true, false);
                } else {
                    setLock(false, false);
                }
            }
            updateStars();
            applyBackground();
        } catch (Throwable t) {
            Logger.logException(t, "refresh() in LevelPage");
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * The position passed in is 0-based and the page keeps level + 1, so position 0 shows level 1.
     */
    public void bind(boolean isChallenge, int level) {
        try {
            this.isChallenge = isChallenge;
            this.level = level + 1;
            refresh();
        } catch (Throwable e) {
            Logger.logException(e, "refresh RecyclerdLevelPage");
        }
    }

    /**
     * Normal pages show five stars for a colour-blind bonus level and the stored count otherwise.
     * Challenge pages keep the stars hidden.
     */
    public void updateStars() {
        try {
            if (!isChallenge) {
                if (AppPreferences.isColorBlind() && StarsData.isBonusLevel(level)) {
                    starsLayout.setStars(5);
                } else {
                    starsLayout.setStars(StarsData.getLevelStars(level));
                }
            } else {
                starsLayout.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setOnCenter in LevelPage");
        }
    }

    /**
     * clearGame chooses the unavailable icon over the lock icon. It is applied even when
     * unlocking, but the icon is then hidden. Locking a normal page also shows its level's star
     * threshold in place of the rating.
     */
    public void setLock(boolean lock, boolean clearGame) {
        try {
            if (clearGame) {
                lockImage.setImageResource(R.drawable.not_available);
            } else {
                lockImage.setImageResource(R.drawable.lock);
            }
            if (lock) {
                starsLayout.setVisibility(View.GONE);
                lockImage.setVisibility(View.VISIBLE);
                lockImage.bringToFront();
                bgLayout.bringToFront();
                if (!isChallenge) {
                    bgLayout.setVisibility(View.VISIBLE);
                    starsNeededLayout.bringToFront();
                    starsNeededLayout.setVisibility(View.VISIBLE);
                    starsNeededText.setText(StarsData.getThreshold(level) + "");
                }
            } else {
                if (isChallenge) {
                    starsLayout.setVisibility(View.GONE);
                } else {
                    starsLayout.setVisibility(View.VISIBLE);
                    starsLayout.bringToFront();
                }
                starsNeededLayout.setVisibility(View.GONE);
                lockImage.setVisibility(View.GONE);
            }

        } catch (Throwable e) {
            Logger.logException(e, "setLock");
        }
    }

    /**
     * Any background resource set on the card is loaded by Picasso into the thumbnail image
     * instead of the card's own background. This depends on buildLayout having found thumbImage.
     */
    @Override
    public void setBackgroundResource(int id) {
        try {
            Picasso.with(AppPreferences.appContext).load(id).into(thumbImage);
        } catch (Throwable t) {
            Logger.logException(t, "setBackgroundResource LevelPage");
        }
    }
}
