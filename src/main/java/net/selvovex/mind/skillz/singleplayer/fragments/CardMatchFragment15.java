/*
 * Runs a four-round timed level in which each card shows two images and the player taps one of two
 * answer views to say whether the images are the same. prepareRound fills roundCards with five
 * cards drawn from shuffled stacks and sets the round's tick limit. startRound hands the rule text
 * to the callback, and nextRound starts the timer and shows card 1. onClick checks each answer
 * against Card.isMatch and moves on through animateToNextCard; a correct answer on the fifth card
 * stores the round's elapsed ticks, while a wrong answer or an expired timer goes through
 * showWrongFeedback, after which a tap on the root view reports failure. answerLocked, roundEnded
 * and waitingForTap are shared by the click handler, the animation listeners and the timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CardMatchFragment15 extends BaseLevelFragment
    implements View.OnClickListener {

  private TextView progressView;
  private View cardLayout;
  /**
   * Cards of the current round keyed 1 to cardsPerRound, matching the values roundIndex takes once
   * showNextCard has run.
   */
  private SparseArray<Card> roundCards;
  private ImageView rightCardImage;
  /**
   * Set while an answer is being handled or a card is sliding, so taps during that time are
   * ignored; cleared when the next card's prompt slide-in ends or when a round or timer starts.
   */
  private boolean answerLocked;
  private ImageView leftCardImage;
  private TextView promptTextView;
  private int cardsPerRound;
  /**
   * Number of the card on screen; it is 0 after prepareRound until showNextCard moves it to 1.
   */
  private int roundIndex;
  private List<CardStack> stageOneStacks;
  private List<CardStack> stageTwoStacks;
  private List<CardStack> stageThreeStacks;
  /**
   * Limits are in timer ticks: milliseconds divided by tickInterval, which is the timer period in
   * milliseconds. Field initializers run after the superclass constructor, so tickInterval must
   * hold its value by then. With a 100 ms tick, stage one allows 210 ticks.
   */
  private final int stageOneTimeLimit = 21000 / tickInterval;
  private final int stageTwoTimeLimit = 18000 / tickInterval;
  private final int stageThreeTimeLimit = 23000 / tickInterval;
  private final int stageFourTimeLimit = 25000 / tickInterval;
  private Timer timer;
  /**
   * Set only when the timer, not a wrong answer, ended the round; showFailScreen reads it to
   * choose the message and then clears it.
   */
  private boolean timedOut;

  private TextView tapToContinueView;

  /**
   * True once the wrong-answer animation has finished, so the next tap on the root view opens the
   * fail screen.
   */
  private boolean waitingForTap;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view and its card stacks are built only on the first call; later calls reuse them and
    // only reset the progress bar and reread the arguments.
    if (rootView == null) {
      initScores();
      levelNumber = 271;
      totalRounds = 4;
      rootView = inflater.inflate(R.layout.fragment_level102, container, false);
      // Clicks on the background reach onClick too; they act as the tap that continues after a
      // failure and are otherwise ignored.
      rootView.setOnClickListener(this);

      initViews();
    }

    progressBar.setProgress(0);
    progressBar.setVisibility(View.VISIBLE);
    handleExtra(getArguments());

    return rootView;
  }

  @Override
  public void onPauseBlocked() {
    // Pausing is not allowed in this level, so a blocked pause is reported as a failed level.
    super.onPauseBlocked();
    callback.showFailed(getString(R.string.you_failed_upper),
        getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
  }

  @Override
  public void calculateStars() {
    // Compares the ticks used in all four rounds with the sum of the four limits. With a 100 ms
    // tick the limits add to 210 + 180 + 230 + 250 = 870 ticks, so 600 ticks used is under 0.7 ×
    // 870 = 609 and gives five stars. 800 ticks is only under 0.95 × 870 = 826.5 and gives two
    // stars, and 827 or more keeps one star.
    int total = stageOneTimeLimit + stageTwoTimeLimit + stageThreeTimeLimit + stageFourTimeLimit;
    int userTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
    starCount = 1;

    if (userTime < 0.7 * total) {
      starCount = 5;
    } else if (userTime < 0.75 * total) {
      starCount = 4;
    } else if (userTime < 0.85 * total) {
      starCount = 3;
    } else if (userTime < 0.95 * total) {
      starCount = 2;
    }
  }

  @Override
  public String getExtraMessage() {
    // Only a five-star result has no extra message.
    if (starCount < 5)
      return getBeFasterMessage();
    return null;
  }

  @Override
  public void restartRound(boolean tryAgain) {
    try {
      // prepareRound increments currentRound, so stepping back one replays the same round and
      // resetting to 0 restarts from round 1.
      if (tryAgain) {
        currentRound--;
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
    prepareRound();

    callback.showMessage(headerText, ruleText, tapToContinueText,
        roundText, delay);
  }

  @Override
  public void nextRound() {
    try {
      // Ticks start from zero; the timer's first run happens immediately and counts tick 1.
      startTimer(0);

      // Moves roundIndex from 0 to 1 and shows the first card.
      showNextCard();

      waitingForTap = false;

      cardLayout.startAnimation(createSlideInAnimation());
      promptTextView.startAnimation(createSlideInAnimation());
      leftCardImage.startAnimation(createSlideInAnimation());
      rightCardImage.startAnimation(createSlideInAnimation());

      answerLocked = false;
    } catch (Throwable t) {
      Logger.reportException(t, "Exception in nextRound in Level40Fragment", true);
    }
  }

  @Override
  public void passRoundWithMaximum() {
    try {
      if (roundScores == null) {
        return;
      }

      // Records 65% of the round's limit, which is below the 70% five-star threshold. Any round
      // number other than 1 to 3 is stored under round 4. With a 100 ms tick, round 2 gets
      // (int)(180 × 0.65) = 117 ticks.
      if (currentRound == 1) {
        roundScores.put(1, (int) (stageOneTimeLimit * 0.65));
      } else if (currentRound == 2) {
        roundScores.put(2, (int) (stageTwoTimeLimit * 0.65));
      } else if (currentRound == 3) {
        roundScores.put(3, (int) (stageThreeTimeLimit * 0.65));
      } else {
        roundScores.put(4, (int) (stageFourTimeLimit * 0.65));
      }
    } catch (Throwable t) {
      Logger.logException(t, "Exception in passRoundWithMaximum in Level4Fragment");
    }
  }

  @Override
  public void onRelease() {
    releaseViews();

    callback = null;
    // Setting roundEnded also makes a still-running timer task cancel itself on its next run.
    roundEnded = true;

    try {
      if (timer != null) {
        timer.cancel();
      }
      timer = null;
    } catch (Throwable t) {
      //ignore
    }
  }

  @Override
  public void onLevelStop() {
    super.onLevelStop();
  }

  @Override
  public void onClick(View v) {
    try {
      if (!isAdded()) {
        return;
      }

      // After a round ends, clicks do nothing until the wrong-answer animation has set
      // waitingForTap.
      if (roundEnded) {
        if (waitingForTap) {
          showFailScreen();
        }
        return;
      }

      if (answerLocked) {
        return;
      }

      // Locked before judging so a second tap cannot be scored while this one is handled; the
      // branch for other views unlocks again because no answer was given.
      answerLocked = true;

      boolean isCorrect = false;
      // The true view is correct for a matching pair and the false view for a differing pair.
      if (v.getId() == R.id.true_card_view) {
        Card currentCard = roundCards.get(roundIndex);
        isCorrect = currentCard.isMatch;
      } else if (v.getId() == R.id.false_card_view) {
        Card currentCard = roundCards.get(roundIndex);
        isCorrect = !currentCard.isMatch;
      } else {
        answerLocked = false;
        return;
      }

      if (isCorrect) {
        // roundIndex equals cardsPerRound only on the last card, so answering card 5 of 5
        // correctly ends the round and saves its elapsed ticks as the round score. Answers stay
        // locked until prepareRound clears the lock for the next round.
        if (roundIndex == cardsPerRound) {
          roundEnded = true;
          timer.cancel();
          roundScores.put(currentRound, elapsedTicks);

          if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
          } else {
            startRound();
          }
        } else {
          animateToNextCard();
        }
      } else {
        // Stopping the timer first keeps it from also reporting a timeout for this failure.
        timer.cancel();
        showWrongFeedback();
      }
    } catch (Throwable t) {
      Logger.logException(t, "onClick Level4Fragment");
    }
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Keeps a callback that is already set and only takes the host when it implements
    // GameCallback; both onAttach overloads share this check, so whichever runs first wins.
    if (callback == null && activity instanceof GameCallback) {
      callback = (GameCallback) activity;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (callback == null && context instanceof GameCallback) {
      callback = (GameCallback) context;
    }
  }

  private void onSetupComplete() {

  }

  private void initViews() {
    // wrongView, random and progressBar are assigned here but declared in the base class.
    wrongView = rootView.findViewById(R.id.viewWrong);
    progressView = rootView.findViewById(R.id.currentItem_textView);
    TextViewUtils.applyAppTypeface(progressView);

    cardLayout = rootView.findViewById(R.id.linearLayout1);
    roundCards = new SparseArray<>();
    random = new Random();

    progressBar = rootView.findViewById(R.id.timeProgressBar);

    promptTextView = rootView.findViewById(R.id.text_textView);
    if (promptTextView != null) promptTextView.setTypeface(AppPreferences.font);


    leftCardImage = rootView.findViewById(R.id.imageView1);
    rightCardImage = rootView.findViewById(R.id.imageView2);

    tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
    if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);

    // The two answer views report to onClick, which tells them apart by id.
    rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
    rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

    // Each stage list holds eight one-card stacks: five pair an image with itself and three pair
    // two different images. A round drawing five distinct stacks of one stage therefore contains
    // at least two matching cards.
    stageOneStacks = new ArrayList<>();

    CardStack stageOneCardStack = new CardStack();
    stageOneCardStack.addCard(new Card(R.drawable.ic_level278_r1_i1_1, R.drawable.ic_level278_r1_i1_1));
    stageOneStacks.add(stageOneCardStack);

    stageOneCardStack = new CardStack();
    stageOneCardStack.addCard(new Card(R.drawable.ic_level278_r1_i1_3, R.drawable.ic_level278_r1_i1_3));
    stageOneStacks.add(stageOneCardStack);

    stageOneCardStack = new CardStack();
    stageOneCardStack.addCard(new Card(R.drawable.ic_level278_r1_i1_4, R.drawable.ic_level278_r1_i1_4));
    stageOneStacks.add(stageOneCardStack);

    stageOneCardStack = new CardStack();
    stageOneCardStack.addCard(new Card(R.drawable.ic_level278_r1_i1_2, R.drawable.ic_level278_r1_i1_2));
    stageOneStacks.add(stageOneCardStack);

    stageOneCardStack = new CardStack();
    stageOneCardStack.addCard(new Card(R.drawable.ic_level278_r1_i1_1, R.drawable.ic_level278_r1_i1_2));
    stageOneStacks.add(stageOneCardStack);

    stageOneCardStack = new CardStack();
    stageOneCardStack.addCard(new Card(R.drawable.ic_level278_r1_i1_2, R.drawable.ic_level278_r1_i1_3));
    stageOneStacks.add(stageOneCardStack);

    stageOneCardStack = new CardStack();
    stageOneCardStack.addCard(new Card(R.drawable.ic_level278_r1_i1_3, R.drawable.ic_level278_r1_i1_3));
    stageOneStacks.add(stageOneCardStack);

    stageOneCardStack = new CardStack();
    stageOneCardStack.addCard(new Card(R.drawable.ic_level278_r1_i1_4, R.drawable.ic_level278_r1_i1_2));
    stageOneStacks.add(stageOneCardStack);

    stageTwoStacks = new ArrayList<>();

    CardStack stageTwoCardStack = new CardStack();
    stageTwoCardStack.addCard(new Card(R.drawable.ic_level278_r2_i1_1, R.drawable.ic_level278_r2_i1_1));
    stageTwoStacks.add(stageTwoCardStack);

    stageTwoCardStack = new CardStack();
    stageTwoCardStack.addCard(new Card(R.drawable.ic_level278_r2_i1_3, R.drawable.ic_level278_r2_i1_3));
    stageTwoStacks.add(stageTwoCardStack);

    stageTwoCardStack = new CardStack();
    stageTwoCardStack.addCard(new Card(R.drawable.ic_level278_r2_i1_4, R.drawable.ic_level278_r2_i1_4));
    stageTwoStacks.add(stageTwoCardStack);

    stageTwoCardStack = new CardStack();
    stageTwoCardStack.addCard(new Card(R.drawable.ic_level278_r2_i1_2, R.drawable.ic_level278_r2_i1_2));
    stageTwoStacks.add(stageTwoCardStack);

    stageTwoCardStack = new CardStack();
    stageTwoCardStack.addCard(new Card(R.drawable.ic_level278_r2_i1_1, R.drawable.ic_level278_r2_i1_2));
    stageTwoStacks.add(stageTwoCardStack);

    stageTwoCardStack = new CardStack();
    stageTwoCardStack.addCard(new Card(R.drawable.ic_level278_r2_i1_2, R.drawable.ic_level278_r2_i1_3));
    stageTwoStacks.add(stageTwoCardStack);

    stageTwoCardStack = new CardStack();
    stageTwoCardStack.addCard(new Card(R.drawable.ic_level278_r2_i1_3, R.drawable.ic_level278_r2_i1_3));
    stageTwoStacks.add(stageTwoCardStack);

    stageTwoCardStack = new CardStack();
    stageTwoCardStack.addCard(new Card(R.drawable.ic_level278_r2_i1_4, R.drawable.ic_level278_r2_i1_2));
    stageTwoStacks.add(stageTwoCardStack);

    stageThreeStacks = new ArrayList<>();

    CardStack stageThreeCardStack = new CardStack();
    stageThreeCardStack.addCard(new Card(R.drawable.ic_level278_r3_i1_1, R.drawable.ic_level278_r3_i1_1));
    stageThreeStacks.add(stageThreeCardStack);

    stageThreeCardStack = new CardStack();
    stageThreeCardStack.addCard(new Card(R.drawable.ic_level278_r3_i1_3, R.drawable.ic_level278_r3_i1_3));
    stageThreeStacks.add(stageThreeCardStack);

    stageThreeCardStack = new CardStack();
    stageThreeCardStack.addCard(new Card(R.drawable.ic_level278_r3_i1_4, R.drawable.ic_level278_r3_i1_4));
    stageThreeStacks.add(stageThreeCardStack);

    stageThreeCardStack = new CardStack();
    stageThreeCardStack.addCard(new Card(R.drawable.ic_level278_r3_i1_2, R.drawable.ic_level278_r3_i1_2));
    stageThreeStacks.add(stageThreeCardStack);

    stageThreeCardStack = new CardStack();
    stageThreeCardStack.addCard(new Card(R.drawable.ic_level278_r3_i1_1, R.drawable.ic_level278_r3_i1_2));
    stageThreeStacks.add(stageThreeCardStack);

    stageThreeCardStack = new CardStack();
    stageThreeCardStack.addCard(new Card(R.drawable.ic_level278_r3_i1_2, R.drawable.ic_level278_r3_i1_3));
    stageThreeStacks.add(stageThreeCardStack);

    stageThreeCardStack = new CardStack();
    stageThreeCardStack.addCard(new Card(R.drawable.ic_level278_r3_i1_3, R.drawable.ic_level278_r3_i1_3));
    stageThreeStacks.add(stageThreeCardStack);

    stageThreeCardStack = new CardStack();
    stageThreeCardStack.addCard(new Card(R.drawable.ic_level278_r3_i1_4, R.drawable.ic_level278_r3_i1_2));
    stageThreeStacks.add(stageThreeCardStack);

    onSetupComplete();
  }

  private void prepareRound() {
    // Incremented here, so restartRound adjusts currentRound before calling in.
    currentRound++;

    roundIndex = 0;

    roundCards.clear();

    tapToContinueView.setText("");

    // Must stay at most eight, the number of stacks per stage, because card i comes from stack
    // index i - 1.
    cardsPerRound = 5;

    if (currentRound == 1) {
      // Shuffling the stack order and then taking indices 0 to 4 picks five different stacks of
      // this stage in random order.
      Collections.shuffle(stageOneStacks);
      headerText = getLevelTitle();
      tapToContinueText = getString(R.string.level33_tap_to_continue);
      maxTime = stageOneTimeLimit;

      for (int i = 1; i < cardsPerRound + 1; i++) {
        roundCards.put(i, drawStageOneCard(i - 1));
      }
    } else if (currentRound == 2) {
      Collections.shuffle(stageTwoStacks);
      headerText = getString(R.string.success_congrats);
      tapToContinueText = getString(R.string.level33_tap_to_continue);
      maxTime = stageTwoTimeLimit;

      for (int i = 1; i < cardsPerRound + 1; i++) {
        roundCards.put(i, drawStageTwoCard(i - 1));
      }
    } else if (currentRound == 3) {
      Collections.shuffle(stageThreeStacks);
      headerText = getString(R.string.success_congrats);
      tapToContinueText = getString(R.string.level33_tap_to_continue);
      maxTime = stageThreeTimeLimit;

      for (int i = 1; i < cardsPerRound + 1; i++) {
        roundCards.put(i, drawStageThreeCard(i - 1));
      }
    } else {
      // Any round past 3 mixes the stages. Each slot picks a stage at random but still uses index
      // i - 1 of that stage's freshly shuffled list, so no stack is used twice in one round.
      Collections.shuffle(stageOneStacks);
      Collections.shuffle(stageTwoStacks);
      Collections.shuffle(stageThreeStacks);
      headerText = getString(R.string.success_congrats);
      tapToContinueText = getString(R.string.level33_tap_to_continue);
      maxTime = stageFourTimeLimit;

      for (int i = 1; i < cardsPerRound + 1; i++) {
        int stage = random.nextInt(3);

        if (stage == 0) {
          roundCards.put(i, drawStageThreeCard(i - 1));
        } else if (stage == 1) {
          roundCards.put(i, drawStageOneCard(i - 1));
        } else if (stage == 2) {
          roundCards.put(i, drawStageTwoCard(i - 1));
        } else {
          roundCards.put(i, drawStageThreeCard(i - 1));
        }
      }
    }

    ruleText = getString(R.string.level102_rule);
    roundText = getRoundText();
    answerLocked = false;

    // Hides the wrong marker left from a failed attempt before the round is shown again.
    wrongView.setVisibility(View.INVISIBLE);

    waitingForTap = false;
  }

  private Card drawStageOneCard(int count) {
    // Reshuffles the stack and takes its top card; with the one-card stacks built in initViews,
    // the result is always that card.
    stageOneStacks.get(count).shuffleCards();

    return stageOneStacks.get(count).getFirstCard();
  }

  private Card drawStageTwoCard(int count) {
    stageTwoStacks.get(count).shuffleCards();

    return stageTwoStacks.get(count).getFirstCard();
  }

  private Card drawStageThreeCard(int count) {
    stageThreeStacks.get(count).shuffleCards();

    return stageThreeStacks.get(count).getFirstCard();
  }

  public Animation createSlideInAnimation() {
    // Moves the view from one parent width to the right back to its laid-out position over 250 ms,
    // slowing at the end; fillAfter keeps the end state.
    Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f);
    animation.setDuration(250);
    animation.setInterpolator(new DecelerateInterpolator());
    animation.setFillAfter(true);
    return animation;
  }

  private Animation createSlideOutAnimation() {
    // Moves the view one parent width to the left over 200 ms; fillAfter leaves it off-screen
    // until the next slide-in replaces the animation.
    Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f);
    animation.setRepeatCount(0);
    animation.setDuration(200);
    animation.setFillAfter(true);
    animation.setInterpolator(new AccelerateInterpolator());
    return animation;
  }

  private void showFailScreen() {
    try {
      if (!isAdded()) {
        return;
      }

      // timedOut is only set by the timer's expiry path, so a wrong answer gets the other message.
      if (timedOut) {
        callback.showFailed(getString(R.string.you_failed_upper),
            getString(R.string.time_is_up), "", getRoundText());
      } else {
        callback.showFailed(getString(R.string.you_failed_upper),
            getString(R.string.level17_failed), "", getRoundText());
      }

      // Cleared so a later wrong-answer failure doesn't reuse the time-up text.
      timedOut = false;
    } catch (Throwable t) {
      Logger.logException(t, "Level4Fragment setFailedScreen");
    }
  }

  private void animateToNextCard() {
    cardLayout.startAnimation(createSlideOutAnimation());
    leftCardImage.startAnimation(createSlideOutAnimation());
    rightCardImage.startAnimation(createSlideOutAnimation());
    // Only the prompt's slide-out gets a listener. Its end drives the card swap and the slide-in
    // for all views, and the prompt's slide-in end releases answerLocked, so taps stay blocked for
    // about 450 ms.
    Animation animation = createSlideOutAnimation();
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        showNextCard();
        cardLayout.startAnimation(createSlideInAnimation());
        leftCardImage.startAnimation(createSlideInAnimation());
        rightCardImage.startAnimation(createSlideInAnimation());
        Animation slideIn = createSlideInAnimation();
        slideIn.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            answerLocked = false;
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });
        promptTextView.startAnimation(slideIn);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    promptTextView.startAnimation(animation);
  }

  private void showNextCard() {
    // Increments before reading, so the first call after prepareRound shows card 1; a call past
    // cardsPerRound would find no entry in roundCards.
    roundIndex++;
    Card currentCard = roundCards.get(roundIndex);
    leftCardImage.setImageResource(currentCard.frontResId);
    rightCardImage.setImageResource(currentCard.backResId);
    // Shows progress such as "2 \ 5"; the Java escape yields a single backslash.
    progressView.setText(roundIndex + " \\ " + cardsPerRound);
  }

  /**
   * Replaces any earlier timer so only one ticks at a time; the task runs on the Timer's own
   * thread every tickInterval ms, starting with no delay.
   */
  private void startTimer(int startingTime) {
    answerLocked = false;
    roundEnded = false;
    elapsedTicks = startingTime;
    progressBar.setMax(maxTime);

    if (timer != null) timer.cancel();
    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        try {
          // roundEnded and the base class's isStopped let other code stop the ticking without
          // holding the timer.
          if (roundEnded || isStopped) {
            cancel();
            return;
          }

          elapsedTicks++;
          progressBar.setProgress(elapsedTicks);
          // On reaching the limit the timer stops and the failure is handed to the UI thread,
          // which rechecks roundEnded in case a last-moment answer already ended the round.
          if (elapsedTicks >= maxTime) {
            cancel();

            if (!roundEnded) {
              progressBar.setMax(1);
              progressBar.setProgress(1);
              progressBar.setProgress(0);

              Activity activity = getActivity();
              if (activity == null) {
                cancel();
              } else {
                activity.runOnUiThread(new Runnable() {
                  public void run() {
                    if (!roundEnded) {
                      showWrongFeedback();
                      // Set after showWrongFeedback has already set roundEnded; the tap that reads
                      // it can only come after waitingForTap is set at the end of the bounce
                      // animation.
                      timedOut = true;
                    }
                  }
                });
              }
            }
          }
        } catch (Throwable t) {
          Logger.logException(t, "Exception in startTimer");
        }
      }
    }, 0, tickInterval);
  }

  private void showWrongFeedback() {
    try {
      if (!isAdded()) {
        return;
      }

      // Ends the round before the animation so the timer task stops and further answers are
      // ignored.
      roundEnded = true;

      wrongView.bringToFront();

      // showWithBounce is a base-class method; its end callback shows the tap-to-continue text and
      // only then allows the tap that opens the fail screen.
      showWithBounce(null, new AnimationHelper.AnimationEndListener() {
        @Override
        public void onAnimationEnd(Animator anim) {
          try {
            if (!isAdded()) {
              return;
            }

            tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
            builder.duration(1500);
            builder.playOn(tapToContinueView);

            // Without an activity, waitingForTap stays false and taps keep being ignored.
            if (getActivity() == null) {
              waitingForTap = false;
              return;
            }

            waitingForTap = true;
          } catch (Throwable t) {
            Logger.logException(t, "Exception in onAnimationEnd");
          }
        }
      });
    } catch (Throwable t) {
      Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
    }
  }

  /**
   * Holds the cards for one question slot; getFirstCard throws on an empty stack.
   */
  private class CardStack {
    private final List<Card> cards;

    public CardStack() {
      cards = new ArrayList<>();
    }

    public void addCard(Card card) {
      cards.add(card);
    }

    public Card getFirstCard() {
      return cards.get(0);
    }

    public void shuffleCards() {
      Collections.shuffle(cards);
    }
  }


  /**
   * One question: the left and right image resources, and whether they are the same resource,
   * decided once in the constructor.
   */
  private class Card {
    private int frontResId;
    private int backResId;
    private boolean isMatch;

    public Card(int front, int back) {
      frontResId = front;
      backResId = back;

      // Only identical resource ids count as a match.
      isMatch = frontResId == backResId;
    }
  }
}
