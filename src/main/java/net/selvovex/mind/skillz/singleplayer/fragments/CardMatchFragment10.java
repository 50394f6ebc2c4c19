/*
 * Runs a four-round timed level in which the player must tap the one card on a 3x3 grid that has
 * no matching pair. startRound prepares a round's deck and time limit and shows the intro message,
 * and nextRound then builds the grid, deals the deck and starts a tick timer. A tap on the
 * unmatched card records the elapsed ticks as the round's score and either starts the next round
 * or, after the last one, computes stars from the summed times. A wrong tap or a timeout ends the
 * round through flashWrongCard, and a later tap shows the failure screen. roundEnded, currentRound
 * and elapsedTicks are shared between the timer thread, the UI thread and the click handler.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CardMatchFragment10 extends BaseLevelFragment implements View.OnClickListener {

  /**
   * Colour filters used by flashWrongCard: red for the tapped wrong card, green for the card that
   * should have been tapped.
   */
  private static final int wrongColor = Color.parseColor("#F44336");
  private static final int matchColor = Color.parseColor("#8BC34A");
  /**
   * Per-round limits counted in timer ticks, not milliseconds; they feed both progressBar.setMax
   * and the star thresholds.
   */
  private final int timeLimitRound1;
  private final int timeLimitRound2;
  private final int timeLimitRound3;
  private final int timeLimitRound4;
  /**
   * Holds the card image views in shuffled order after dealCards, not grid order; its index i
   * matches deckResIds index i.
   */
  private ArrayList<RImageView> cards;
  private int gridRows;
  private int gridCols;
  private Timer timer;
  /**
   * Pool of 12 card images; each round shuffles it and uses only the first 1 + cells/2 entries.
   */
  private List<Integer> cardImageResIds;
  private List<Integer> deckResIds;
  private int targetResId;
  private TextView hintView;
  private boolean canTapToContinue;
  private boolean timedOut;

  public CardMatchFragment10() {
    // Converts milliseconds to ticks by integer division, e.g. a 250 ms tick gives 15000 / 250 =
    // 60 ticks for round 1.
    timeLimitRound1 = 15000 / tickInterval;
    timeLimitRound2 = 22500 / tickInterval;
    timeLimitRound3 = 31500 / tickInterval;
    timeLimitRound4 = 41000 / tickInterval;
  }

  private void flashWrongCard(final int wrongRes) {
    try {
      if (!isAdded()) {
        return;
      }
      // Ending the round here makes the timer task cancel itself on its next tick and makes
      // onClick treat later taps as continue taps.
      roundEnded = true;
      for (RImageView card : cards) {
        if (card.getBackgroundImageRes() == targetResId) {
          card.setColorFilter(matchColor);
        } else if (card.getBackgroundImageRes() == wrongRes) {
          card.setColorFilter(wrongColor);
        }
      }
      wrongView.bringToFront();
      showWithBounce(null, new AnimationHelper.AnimationEndListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
          try {
            if (!isAdded()) {
              return;
            }
            hintView.setText(getString(R.string.level33_tap_to_continue));
            AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
            animationBuilder.duration(1500L);
            animationBuilder.playOn(hintView);
            if (getActivity() == null) {
              canTapToContinue = false;
            } else {
              // Continue taps are accepted only once the bounce and hint animations have started
              // and an activity is present, so an early tap cannot skip the feedback.
              canTapToContinue = true;
            }
          } catch (Throwable e) {
            Logger.logException(e, "Exception in onAnimationEnd");
          }
        }
      });
    } catch (Throwable t) {
      Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
    }
  }

  private void buildGrid() {
    // Rebuilds the whole grid each round: old rows and card views are dropped and a fresh list of
    // gridRows * gridCols views is made.
    LinearLayout rows = rootView.findViewById(R.id.linearLayout1);
    rows.setOrientation(LinearLayout.VERTICAL);
    rows.setClickable(false);
    rows.removeAllViews();
    if (cards != null) {
      cards.clear();
    }
    cards = new ArrayList<>(gridRows * gridCols);
    int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
    getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);
    Activity activity = getActivity();

    for (int r = 0; r < gridRows; r++) {
      LinearLayout row = new LinearLayout(activity);
      row.setOrientation(LinearLayout.HORIZONTAL);
      // Weight 1 on every row and every cell splits the space equally, so all cards get the same
      // size whatever the screen.
      LinearLayout.LayoutParams weighted = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      weighted.weight = 1f;
      row.setLayoutParams(weighted);

      for (int c = 0; c < gridCols; c++) {
        LinearLayout.LayoutParams wrapperParams;
        FrameLayout wrapper = new FrameLayout(activity);
        // The wrapper, not the image, takes the click; onClick reads the card back as the
        // wrapper's first child.
        wrapper.setClickable(true);

        RImageView cardView = new RImageView(activity);
        cardView.setClickable(false);
        cardView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        wrapperParams.weight = 1f;
        wrapperParams.setMargins(margin, margin, margin, margin);
        wrapperParams.gravity = Gravity.CENTER;
        wrapper.setLayoutParams(wrapperParams);

        wrapper.addView(cardView);
        wrapper.setOnClickListener(this);
        cards.add(cardView);
        row.addView(wrapper);
      }
      rows.addView(row);
    }
  }

  private void dealCards() {
    // Shuffling the view list rather than the deck puts the unmatched deck entry, index 0, in a
    // random grid cell.
    Collections.shuffle(cards);
    targetResId = deckResIds.get(0);
    for (int i = 0; i < cards.size(); i++) {
      RImageView card = cards.get(i);
      card.clearColorFilter();
      // Assumes the deck and the card list have the same size; for 3x3 both hold 9 entries.
      card.setImageResource(deckResIds.get(i));
    }
  }

  private void setupViews() {
    cardImageResIds = new ArrayList<>();
    cardImageResIds.add(R.drawable.ic_level280_card1);
    cardImageResIds.add(R.drawable.ic_level280_card3);
    cardImageResIds.add(R.drawable.ic_level280_card5);
    cardImageResIds.add(R.drawable.ic_level280_card7);
    cardImageResIds.add(R.drawable.ic_level280_card9);
    cardImageResIds.add(R.drawable.ic_level280_card20);
    cardImageResIds.add(R.drawable.ic_level280_card18);
    cardImageResIds.add(R.drawable.ic_level280_card16);
    cardImageResIds.add(R.drawable.ic_level280_card14);
    cardImageResIds.add(R.drawable.ic_level280_card12);
    cardImageResIds.add(R.drawable.ic_level280_card10);
    cardImageResIds.add(R.drawable.ic_level280_card17);

    wrongView = rootView.findViewById(R.id.viewWrong);
    hintView = rootView.findViewById(R.id.hint_textView);
    AppUtils.TextViewUtils.applyAppTypeface(hintView);
    deckResIds = new ArrayList<>();

    roundScores = new SparseArray<>(5);

    progressBar = rootView.findViewById(R.id.timeProgressBar);

    // Message delay passed to callback.showMessage at each round start.
    delay = 10000;
    random = new Random();

    // The background layout also sends taps here, so a tap anywhere can continue after a failed
    // round.
    rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
  }

  private void prepareRound() {
    // Incremented before use, so currentRound is 1 for the first round; restartRound lowers it
    // first to repeat or restart.
    currentRound++;
    ruleText = getString(R.string.level86_rule);
    tapToContinueText = getString(R.string.level33_tap_to_continue);
    deckResIds.clear();
    Collections.shuffle(cardImageResIds);

    // All four rounds use the same 3x3 grid and differ only in their time limit; a round number
    // above 4 keeps the previous values.
    if (currentRound == 1) {
      headerText = getLevelTitle();
      gridRows = 3;
      gridCols = 3;
      maxTime = timeLimitRound1;
    } else if (currentRound == 2) {
      headerText = getString(R.string.success_congrats);
      gridRows = 3;
      gridCols = 3;
      maxTime = timeLimitRound2;
    } else if (currentRound == 3) {
      headerText = getString(R.string.success_congrats);
      gridRows = 3;
      gridCols = 3;
      maxTime = timeLimitRound3;
    } else if (currentRound == 4) {
      headerText = getString(R.string.success_congrats);
      gridRows = 3;
      gridCols = 3;
      maxTime = timeLimitRound4;
    }
    // The first card is the single unmatched one; the rest are added in pairs
    deckResIds.add(cardImageResIds.get(0));
    // For 9 cells, 9 / 2 = 4 pairs are added after the single card, giving 1 + 8 = 9 entries drawn
    // from pool indices 0 to 4.
    for (int i = 0; i < (gridRows * gridCols) / 2; i++) {
      deckResIds.add(cardImageResIds.get(i + 1));
      deckResIds.add(cardImageResIds.get(i + 1));
    }

    roundText = getRoundText();
    hintView.setText(null);
    canTapToContinue = false;
  }

  private void showFailedScreen() {
    try {
      if (getActivity() == null || !isAdded()) {
        return;
      }
      headerText = getString(R.string.oops_try_again);
      // timedOut is cleared once read so a later wrong tap in a repeated round shows the
      // wrong-card text instead of the timeout text.
      if (timedOut) {
        ruleText = getString(R.string.time_is_up);
        timedOut = false;
      } else {
        ruleText = getString(R.string.level6_you_tapped_wrong_card);
      }
      tapToContinueText = null;
      roundText = getRoundText();
      callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
    } catch (Throwable t) {
      Logger.logException(t, "Level72Fragment setFailedScreen");
    }
  }

  private void startTimer(final int startTicks) {
    elapsedTicks = startTicks;
    progressBar.setMax(maxTime);
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    // The round number is captured so a timeout queued for an older round is ignored once
    // currentRound has moved on.
    final int round = currentRound;
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        // This runs on the Timer thread.
        if (roundEnded || isStopped) {
          cancel();
          return;
        }
        // Each tick advances both the progress bar and the score counter; with a 60-tick limit the
        // 60th tick reaches maxTime.
        progressBar.setProgress(++elapsedTicks);
        if (elapsedTicks >= maxTime) {
          cancel();
          if (!roundEnded) {
            Activity activity = getActivity();
            if (activity == null) {
              cancel();
            } else {
              // The timeout is handled on the UI thread, and roundEnded and the round are checked
              // again there because a tap may end the round before this runnable runs.
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (!roundEnded && round == currentRound) {
                    roundEnded = true;
                    timedOut = true;
                    // Uses -1 in place of a tapped card's resource, so only the green match tint
                    // is expected on a timeout.
                    flashWrongCard(-1);
                  }
                }
              });
            }
          }
        }
      }
    }, 0, tickInterval);
  }

  @Override
  public void onPauseBlocked() {
    super.onPauseBlocked();
    callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
  }

  @Override
  public void calculateStars() {
    // Thresholds are fractions of the summed limits; with a 100 ms tick that sum is 150 + 225 +
    // 315 + 410 = 1100 ticks, so 300 ticks spent is under 385 for 5 stars and 700 is under 825 for
    // 3 stars.
    int totalAllowedTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3 + timeLimitRound4;
    int totalSpentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

    // One star is the floor, kept when the spent time is at or above 92% of the allowed total.
    starCount = 1;
    if (totalSpentTime < totalAllowedTime * 0.35) {
      starCount = 5;
    } else if (totalSpentTime < totalAllowedTime * 0.45) {
      starCount = 4;
    } else if (totalSpentTime < totalAllowedTime * 0.75) {
      starCount = 3;
    } else if (totalSpentTime < totalAllowedTime * 0.92) {
      starCount = 2;
    }
  }

  @Override
  public String getExtraMessage() {
    if (starCount == 5) {
      return getString(R.string.you_have_good_eye);
    } else {
      return getBeFasterMessage();
    }
  }

  @Override
  public void restartRound(boolean tryAgain) {
    try {
      if (tryAgain) {
        // Lowering the round by one means prepareRound's increment lands on the same round again;
        // resetting to 0 restarts from round 1.
        currentRound -= 1;
      } else {
        currentRound = 0;
      }
      roundEnded = false;
      startRound();
    } catch (Throwable t) {
      Logger.logException(t, "Exception in initForTryAgain:");
    }
  }

  @Override
  public void startRound() {
    // Only the intro message is shown here; the grid, deal and timer start in nextRound.
    prepareRound();
    callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

  }

  @Override
  public void nextRound() {
    try {
      buildGrid();
      dealCards();
      startTimer(0);
    } catch (Throwable t) {
      Logger.reportException(t, "nextRound Level72Fragment", true);
    }
  }

  @Override
  public void passRoundWithMaximum() {
    try {
      if (roundScores != null) {
        if (currentRound == 1) {
          // Records 35% of the round limit, e.g. (int) (60 * 0.35) = 21 ticks for a 60-tick limit,
          // matching the 5-star fraction.
          roundScores.put(1, (int) (timeLimitRound1 * 0.35));
        } else if (currentRound == 2) {
          roundScores.put(2, (int) (timeLimitRound2 * 0.35));
        } else if (currentRound == 3) {
          roundScores.put(3, (int) (timeLimitRound3 * 0.35));
        } else if (currentRound == 4) {
          roundScores.put(4, (int) (timeLimitRound4 * 0.35));
        }
      }
    } catch (Throwable t) {
      Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
    }
  }

  @Override
  public void onRelease() {
    releaseViews();
    callback = null;
    // Marking the round ended makes a still-running timer task cancel itself on its next tick.
    roundEnded = true;
    if (cards != null) {
      cards.clear();
      cards = null;
    }
  }

  @Override
  public void onLevelStop() {
    super.onLevelStop();
    if (timer != null) {
      timer.cancel();
    }
  }

  @Override
  public void onClick(View v) {
    // After a round ends, taps are ignored until canTapToContinue is set, then any tap opens the
    // failure screen.
    if (roundEnded) {
      if (canTapToContinue) {
        showFailedScreen();
      }
    } else if (v instanceof FrameLayout) {
      FrameLayout container = (FrameLayout) v;
      RImageView card = (RImageView) container.getChildAt(0);
      int imageRes = card.getBackgroundImageRes();
      if (imageRes == targetResId) {
        timer.cancel();
        // The score is the ticks elapsed when the correct card is tapped, so lower is better in
        // calculateStars.
        roundScores.put(currentRound, elapsedTicks);
        if (currentRound == totalRounds) {
          calculateStars();
          callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
          startRound();
        }
      } else {
        flashWrongCard(imageRes);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated view is kept across calls, so scores, level data and view lookups are set up
    // only once while the progress bar is reset every time.
    if (rootView == null) {
      initScores();
      levelNumber = 287;
      totalRounds = 4;
      rootView = inflater.inflate(R.layout.fragment_level86, container, false);
      setupViews();
    }
    progressBar.setProgress(0);
    progressBar.setVisibility(View.VISIBLE);
    handleExtra(getArguments());
    return rootView;
  }
}
