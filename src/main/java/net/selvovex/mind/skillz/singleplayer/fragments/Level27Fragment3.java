/*
 * A three-round touch level builds a grid of plain views, turns them into ClickableCell hit areas
 * once layout has run, and drives a Timer-based progress bar for each round. startRound only sets
 * texts and shows a message through the callback; nextRound assigns each cell's status by index
 * and starts the timer. While the timer runs, the player must keep exactly one finger down and
 * sweep over cells; lifting the finger, adding a second finger, a call to onCellTapped or running
 * out of ticks fails the round. When no cell is clickable any more, onStatusChanged stores the
 * elapsed ticks and advances; after the last round the summed ticks set the star count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level27Fragment3 extends BaseLevelFragment implements ClickableCell.StatusListener, View.OnTouchListener {

   /**
    * Holds the views in the order setupViews creates them, and cells are built in the same order,
    * so a cell's index here is the index nextRound tests.
    */
   private ArrayList<View> cellViews;
   /**
    * The stroke dimension divided by screen density, used only to widen each cell's hit rectangle.
    */
   private int strokePx;
   private ArrayList<ClickableCell> cells;
   private Timer timer;
   /**
    * True from startTimer until a fail or a finished round; onTouch ignores events while it is
    * false, and onPauseBlocked restarts the timer only when it is true.
    */
   private boolean timerRunning;
   private boolean timeExpired;
   /**
    * Set to false when nextRound runs before the cells exist, so the layout listener knows it must
    * call nextRound itself.
    */
   private boolean cellsPrepared;

   /**
    * Round limits in ticks, using integer division; for example a tickInterval of 100 gives 440,
    * 470 and 570 ticks.
    */
   private final int roundOneLimit = 44000 / tickInterval;
   private final int roundTwoLimit = 47000 / tickInterval;
   private final int roundThreeLimit = 57000 / tickInterval;

   private void setupViews() {

      progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

      final RelativeLayout backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.background_layout);
      backgroundLayout.setOnTouchListener(this);

      final ViewGroup layout1 = (ViewGroup) rootView.findViewById(R.id.layout1);
      final ViewGroup layout2 = (ViewGroup) rootView.findViewById(R.id.layout2);
      final ViewGroup layout3 = (ViewGroup) rootView.findViewById(R.id.layout3);
      final ViewGroup layout4 = (ViewGroup) rootView.findViewById(R.id.layout4);
      final ViewGroup layout5 = (ViewGroup) rootView.findViewById(R.id.layout5);
      final ViewGroup layout6 = (ViewGroup) rootView.findViewById(R.id.layout6);
      final ViewGroup layout7 = (ViewGroup) rootView.findViewById(R.id.layout7);
      final ViewGroup layout8 = (ViewGroup) rootView.findViewById(R.id.layout8);
      final ViewGroup layout9 = (ViewGroup) rootView.findViewById(R.id.layout9);

      cellViews = new ArrayList<>();

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.weight = 1.f;
      params.topMargin = AppUtils.ViewUtils.dpToPx(1.f);
      params.bottomMargin = AppUtils.ViewUtils.dpToPx(1.f);

      // Rows per column: each of the nine layouts gets count views, and layouts 3, 1 and 7 get
      // three more, so the grid holds 99 or 126 cells.
      int count = 10;
      if (!AppPreferences.isSwDefault()) {
         count = 13;
      }

      // The order of addition fixes each cell's index in cellViews, and nextRound chooses status
      // 2 by index modulo. Reordering these blocks changes which cells get status 2.
      for (int i = 0; i < count; i++) {
         View view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout3.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout1.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout2.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout4.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout6.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout7.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout5.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout8.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout9.addView(view, params);
         cellViews.add(view);
      }

      for (int i = 0; i < 3; i++) {
         View view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout3.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout1.addView(view, params);
         cellViews.add(view);

         view = new View(getActivity());
         view.setBackgroundColor(Color.BLUE);
         layout7.addView(view, params);
         cellViews.add(view);
      }

      Resources r = getResources();
      float density = getResources().getDisplayMetrics().density;
      float pxWidth = r.getDimension(R.dimen.level27_stroke_width);

      // Half of this value is added on each side of every hit rectangle, so neighbouring
      // rectangles can overlap.
      strokePx = (int) (pxWidth / density);

      // getGlobalVisibleRect needs measured and placed views, so the cells are built only after
      // the first global layout pass.
      backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            cells = new ArrayList<>(cellViews.size());

            ViewTreeObserver vto = backgroundLayout.getViewTreeObserver();
            // The listener removes itself so the cells list is built once and not replaced on
            // later layout passes.
            vto.removeOnGlobalLayoutListener(this);

            Rect rect;
            ClickableCell cell;

            for (View v : cellViews) {
               rect = new Rect();
               v.getGlobalVisibleRect(rect);
               // widen the hit area by half the stroke width on every side
               rect.right += strokePx / 2;
               rect.left -= strokePx / 2;
               rect.bottom += strokePx / 2;
               rect.top -= strokePx / 2;

               cell = new ClickableCell(v, rect, Level27Fragment3.this);
               cells.add(cell);
            }

            // If nextRound ran before layout, it found cells null and returned early. This starts
            // the first round once the cells exist.
            if (!cellsPrepared) {
               nextRound();
            }
         }
      });
   }

   /**
    * Increments currentRound and resets elapsedTicks, then picks texts and the tick limit; a round
    * number outside 1 to 3 keeps the previous texts and maxTime.
    */
   private void setupRound() {
      currentRound++;

      elapsedTicks = 0;

      if (currentRound == 1) {
         headerText = getLevelTitle();
         ruleText = getString(R.string.level27_rule);
         tapToContinueText = getString(R.string.level33_tap_to_continue);
         maxTime = roundOneLimit;
      } else if (currentRound == 2) {
         headerText = getString(R.string.success_congrats);
         ruleText = getString(R.string.level27_rule);
         tapToContinueText = getString(R.string.level33_tap_to_continue);
         maxTime = roundTwoLimit;
      } else if (currentRound == 3) {
         headerText = getString(R.string.success_congrats);
         ruleText = getString(R.string.level27_rule);
         tapToContinueText = getString(R.string.last_round_to_pass_the_level);
         maxTime = roundThreeLimit;
      }

      roundText = getRoundText();

   }

   /**
    * Stops the timer and reports a failure with the current ruleText; it does nothing when the
    * fragment is not added, and any exception is logged rather than thrown.
    */
   private void showFailedScreen() {
      try {
         if (!isAdded()) {
            return;
         }

         timerRunning = false;

         timer.cancel();

         headerText = getString(R.string.you_failed_upper);

         callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());
      } catch (Throwable t) {
         Logger.logException(t, "Level27Fragment setFailedScreen");
      }
   }

   /**
    * Creates a new Timer that begins counting at start and ticks every tickInterval on the Timer
    * thread. The task cancels itself once the round has ended or the level is stopped.
    */
   private void startTimer(final int start) {

      timerRunning = true;

      elapsedTicks = start;

      progressBar.setMax(maxTime);

      timer = new Timer();
      timer.scheduleAtFixedRate(new TimerTask() {
         @Override
         public void run() {
            try {
               if (roundEnded || isStopped) {
                  cancel();
                  return;
               }

               elapsedTicks++;

               progressBar.setProgress(elapsedTicks);

               // When the count reaches maxTime, the bar is reset to empty and the failure is
               // posted to the UI thread.
               if (elapsedTicks >= maxTime) {
                  cancel();

                  if (!roundEnded) {
                     progressBar.setMax(1);
                     progressBar.setProgress(1);
                     progressBar.setProgress(0);

                     Activity activity = getActivity();
                     if (activity == null) {
                        cancel();
                        return;
                     }
                     activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           try {
                              // roundEnded is checked again because the player may finish the
                              // round between the tick and this UI-thread run.
                              if (roundEnded) {
                                 return;
                              }
                              timeExpired = true;
                              ruleText = getString(R.string.time_is_up);
                              tapToContinueText = "";
                              showFailedScreen();
                           } catch (Throwable t) {
                              Logger.reportException(t, "runOnUiThread Level27Fragment", true);
                           }
                        }
                     });

                  }
               }
            } catch (Throwable t) {
               Logger.logException(t, "startTimer Level27Fragment");
            }
         }
      }, 0, tickInterval);
   }

   @Override
   public void onPauseBlocked() {
      super.onPauseBlocked();

      // Resumes a round that was still running, continuing from the saved tick count so the
      // progress bar does not restart at zero.
      if (timer != null && timerRunning) {
         startTimer(elapsedTicks);
      }
   }

   @Override
   public void onStatusChanged() {
      // The round is complete only when every cell reports itself not clickable; the first
      // clickable cell found returns early.
      for (ClickableCell cell : cells) {
         if (cell.isClickable()) {
            return;
         }
      }

      // The round's score is the number of ticks used, so lower is better.
      roundScores.put(currentRound, elapsedTicks);

      roundEnded = true;
      timerRunning = false;
      timer.cancel();

      // After the last round the stars are computed; otherwise the next round's message is shown
      // through startRound.
      if (currentRound == totalRounds) {
         calculateStars();
         callback.showSuccessScreen(getBeFasterMessage(), starCount);
      } else {
         startRound();
      }
   }

   @Override
   public void calculateStars() {
      // Compares total ticks with the sum of the limits. With a tickInterval of 100, neededTime is
      // 1480: totals below 1139.6 give 5 stars, below 1272.8 give 4, below 1346.8 give 3, below
      // 1406 give 2, and anything else gives 1.
      int neededTime = roundOneLimit + roundTwoLimit + roundThreeLimit;
      int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

      starCount = 1;
      if (currentTime < neededTime * 0.77) {
         starCount = 5;
      } else if (currentTime < neededTime * 0.86) {
         starCount = 4;
      } else if (currentTime < neededTime * 0.91) {
         starCount = 3;
      } else if (currentTime < neededTime * 0.95) {
         starCount = 2;
      }
   }

   @Override
   public void restartRound(boolean tryAgain) {
      try {
         // setupRound increments currentRound, so decrementing here repeats the same round, and 0
         // restarts at round 1.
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

   /**
    * Only sets texts and shows the dialog. Cell statuses and the timer start in nextRound.
    */
   @Override
   public void startRound() {
      setupRound();

      callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
   }

   @Override
   public void nextRound() {

      // Cells are built only after layout; if they are missing, the call is deferred to the layout
      // listener.
      if (cells == null) {
         cellsPrepared = false;
         return;
      }

      int length;
      // Round 1 gives status 2 to every index divisible by 7 (15 cells out of 99), round 2 to
      // indices divisible by 10 or 17, and round 3 to indices divisible by 7 or 9; all other cells
      // get status 1.
      if (currentRound == 1) {
         cellsPrepared = true;

         length = cells.size();
         for (int i = 0; i < length; i++) {
            if (i % 7 == 0) {
               cells.get(i).applyStatus(2, false);
            } else {
               cells.get(i).applyStatus(1, false);
            }
         }
      } else if (currentRound == 2) {
         length = cells.size();
         for (int i = 0; i < length; i++) {
            if (i % 10 != 0 && i % 17 != 0) {
               cells.get(i).applyStatus(1, false);
            } else {
               cells.get(i).applyStatus(2, false);
            }
         }
      } else {
         length = cells.size();
         for (int i = 0; i < length; i++) {
            if (i % 7 != 0 && i % 9 != 0) {
               cells.get(i).applyStatus(1, false);
            } else {
               cells.get(i).applyStatus(2, false);
            }
         }
      }

      // This must be cleared before startTimer, because the timer task cancels itself at once
      // while roundEnded is true.
      roundEnded = false;
      startTimer(0);
   }

   @Override
   public void passRoundWithMaximum() {
      try {
         if (roundScores != null) {
            if (currentRound == 1) {
               roundScores.put(1, (int) (roundOneLimit * 0.79));
            } else if (currentRound == 2) {
               roundScores.put(2, (int) (roundTwoLimit * 0.79));
            } else if (currentRound == 3) {
               roundScores.put(3, (int) (roundThreeLimit * 0.79));
            }
         }
      } catch (Throwable t) {
         Logger.logException(t, "Exception in passRoundWithMaximum in Level27Fragment");
      }

   }

   /**
    * Setting roundEnded makes any running timer task cancel itself on its next tick, and
    * exceptions during cleanup are ignored.
    */
   @Override
   public void onRelease() {
      releaseViews();

      callback = null;

      roundEnded = true;

      try {
         if (timer != null) {
            timer.cancel();
         }
         timer = null;
      } catch (Throwable t) {
      }
   }

   @Override
   public void onLevelStop() {
      super.onLevelStop();

      // Cancels the timer but leaves timerRunning as it was, which lets onPauseBlocked tell
      // whether to restart it.
      if (timer != null) {
         timer.cancel();
      }
   }

   /**
    * Reports a failure with the rule text for a forbidden cell.
    */
   @Override
   public void onCellTapped() {
      timerRunning = false;
      ruleText = getString(R.string.level27_failed_pressed_red);
      tapToContinueText = "";
      showFailedScreen();
   }

   @Override
   public void onAttach(final Context context) {
      super.onAttach(context);

      // Either onAttach overload can supply the callback, and a callback that is already set is
      // never replaced.
      if (callback == null && context instanceof GameCallback) {
         callback = (GameCallback) context;
      }
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      if (callback == null && activity instanceof GameCallback) {
         callback = (GameCallback) activity;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The views and scores are built only on the first call; later calls reuse rootView and only
      // reset the progress bar and reapply the arguments.
      if (rootView == null) {
         initScores();
         levelNumber = 309;
         totalRounds = 3;
         rootView = inflater.inflate(R.layout.fragment_level309, container, false);
         setupViews();
      }

      progressBar.setProgress(0);
      progressBar.setVisibility(View.VISIBLE);

      handleExtra(getArguments());

      return rootView;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {

      // Returning true while the timer is stopped keeps this view receiving the gesture without
      // acting on it.
      if (!timerRunning || isStopped) {
         return true;
      }

      int length = cells.size();

      switch (event.getAction()) {
         // A finger lifted during a running round fails it.
         case MotionEvent.ACTION_UP:
            ruleText = getString(R.string.level27_failed_lift_up_finger);
            tapToContinueText = "";
            showFailedScreen();
            return false;

         default:
            // Any move or down event with more than one pointer fails the round.
            if (event.getPointerCount() > 1) {
               ruleText = getString(R.string.level27_failed_pressed_two_fingers);
               tapToContinueText = "";
               showFailedScreen();
               return false;
            }

            // The touch point is offset by the view's window position so it can be compared with
            // the cell rectangles taken from getGlobalVisibleRect.
            int[] location = new int[2];
            v.getLocationInWindow(location);
            int x = (int) event.getX() + location[0];
            int y = (int) event.getY() + location[1];
            // Every cell containing the point is tapped, so a point in the overlap of two widened
            // rectangles hits both cells.
            for (int i = 0; i < length; i++) {
               ClickableCell cell = cells.get(i);
               if (cell.containsPoint(x, y)) {
                  cell.handleTap();
               }
            }
            break;
      }

      return true;
   }
}
