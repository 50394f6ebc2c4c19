/*
 * Runs a five-round tilt level. Accelerometer readings move an egg bitmap around a custom view,
 * and a round is won once the egg has stayed wholly inside a centred rectangle for the round's
 * hold time, before a tick timer reaches its limit. onSensorChanged feeds updateBallPosition,
 * which integrates velocity, clamps the egg to the screen and starts or clears the hold clock.
 * EggView.onDraw redraws every frame, fills the rectangle in proportion to the hold time and calls
 * finishRound once it is full. startRound sets the round's sizes and leaves roundEnded true until
 * nextRound starts the timer, and the sensor callback, the timer task and the draw loop all share
 * roundEnded, roundStartTime and elapsedTicks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class AccelerometerEggFragment extends BaseLevelFragment implements SensorEventListener {

    /**
     * Moment in milliseconds when the egg last entered the target, or -1 while it is outside;
     * written by updateTimerStart and startNextRound, read by EggView.onDraw.
     */
    private long roundStartTime;

    private float ballX;
    private float ballY;
    /**
     * Egg edge in pixels, 11% of the screen width; for example, a 1080 px width gives 118 px,
     * since the cast truncates 118.8.
     */
    private int ballSize = (int) (AppPreferences.getScreenWidth() * 0.11);
    private Bitmap eggBitmap;
    private int strokeWidth = AppUtils.ViewUtils.dpToPx(4.0f);

    private SensorManager sensorManager;
    private float velocityX = 0;
    private float velocityY = 0;

    /**
     * Largest top-left coordinates that keep the whole egg on screen, set in setupViews.
     */
    private float maxX;
    private float maxY;

    /**
     * Latest accelerometer reading, with Y negated in onSensorChanged before use.
     */
    private float accelX;
    private float accelY;

    private Timer countdownTimer;
    private final int screenWidth = AppPreferences.getScreenWidth();
    private final int screenHeight = AppPreferences.getScreenHeight();
    /**
     * Target rectangle size for the current round, also used as the full width of the hold fill.
     */
    private int barWidth;
    private int barHeight;

    private Rect targetArea;
    /**
     * Hold time in milliseconds the egg must stay inside the target to win the round.
     */
    private int roundTimeLimit;

    private final Paint fillPaint;
    private final Paint outlinePaint;

    /**
     * Round limits in timer ticks: the number of tickInterval-millisecond ticks in 30 s for round
     * 1 and in 30.5 s for rounds 2 to 5, with integer division dropping any remainder. They are
     * also summed as the maximum score in calculateStars.
     */
    private final int round1Time = 30 * 1000 / tickInterval;
    private final int round2Time = 305 * 100 / tickInterval;
    private final int round3Time = 305 * 100 / tickInterval;
    private final int round4Time = 305 * 100 / tickInterval;
    private final int round5Time = 305 * 100 / tickInterval;

    /**
     * Once true, sensor events are ignored and nextRound shows the fallback message instead of
     * starting the timer.
     */
    private boolean sensorFallback;

    public AccelerometerEggFragment() {
        roundTimeLimit = 5 * 1000;
        outlinePaint = new Paint();
        fillPaint = new Paint();
    }

    private boolean hasAccelerometer() {
        PackageManager packageManager = getActivity().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    // Starts the hold timer when the egg enters the target area, resets it when it leaves
    private void updateTimerStart() {
        if (isBallInTarget()) {
            // Keeps the first entry time while the egg stays inside, so the hold is measured from
            // that moment rather than restarting on each reading.
            roundStartTime = roundStartTime == -1 ? System.currentTimeMillis() : roundStartTime;
        } else {
            roundStartTime = -1;
        }
    }

    private void setupViews() {
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(AppUtils.ColorUtils.black);
        outlinePaint.setStrokeWidth(strokeWidth);

        fillPaint.setColor(AppUtils.ColorUtils.black);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setStyle(Paint.Style.FILL);

        // maxY also subtracts the progress bar height, because the egg view is laid out below the
        // bar and is that much shorter than the screen.
        maxX = AppPreferences.getScreenWidth() - ballSize;
        maxY = AppPreferences.getScreenHeight() - ballSize - getResources().getDimensionPixelSize(R.dimen.progress_bar_height);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Starts sensor delivery at game rate; onResume registers again after onLevelStop
        // unregisters.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

        EggView view = new EggView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.timeProgressBar);

        ((RelativeLayout) rootView).addView(view, params);
    }

    /**
     * Advances currentRound and sets that round's hold time, tick limit and target size, then
     * fills the texts that startRound passes to the callback.
     */
    private void startNextRound() {
        currentRound++;
        roundStartTime = -1;
        // Each round starts with the egg one egg-size in from the top-left corner and the hold
        // clock cleared.
        ballX = ballSize;
        ballY = ballSize;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Time;

            roundTimeLimit = 5 * 1000;
            barWidth = (int) (screenWidth * 0.5);
            barHeight =  (int) (screenWidth * 0.5);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;

            roundTimeLimit = 6 * 1000;
            barWidth =  (int) (screenWidth * 0.5);
            barHeight = ballSize * 3;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;

            roundTimeLimit = 6 * 1000;
            barWidth = ballSize * 3;
            barHeight = (int) (screenWidth * 0.4);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;

            roundTimeLimit = 12 * 1000;
            barWidth = (int) (screenWidth * 0.3);
            barHeight = ballSize * 2;
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = round5Time;

            roundTimeLimit = 10 * 1000;
            barWidth = (int) (screenWidth * 0.5);
            barHeight = ballSize * 2;
        }

        // Centres the target on the full screen size; for example, a 1080×1920 screen in round 1
        // (540×540) gives left 270, top 690, right 810, bottom 1230.
        targetArea = new Rect((screenWidth - barWidth) / 2,
                (screenHeight - barHeight) / 2,
                (screenWidth - barWidth) / 2 + barWidth,
                (screenHeight - barHeight) / 2 + barHeight
        );

        roundText = getRoundText();
        ruleText = getString(R.string.level37_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        // Keeps sensor movement and drawing paused until nextRound calls startTimer, which sets
        // roundEnded back to false.
        roundEnded = true;
    }

    private void showTimeUpScreen() {
        try {
            // Marks the round ended before the isAdded check, so the timer and draw loop stop even
            // when the failure screen can't be shown.
            roundEnded = true;
            if (!isAdded()) {
                return;
            }

            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    private void showMessage(final String message) {
        // Awards 5 stars only when the stored star count for this level is 0, and 0 otherwise.
        int starsCount = StarsData.getLevelStars(levelNumber) == 0 ? 5 : 0;
        callback.showSuccessScreen(message, starsCount);
    }

    /**
     * Counts ticks from initTime on a background Timer at the tickInterval period, and reports
     * time-up when the count reaches maxTime.
     */
    private void startTimer(int initTime) {
        roundEnded = false;
        elapsedTicks = initTime;
        progressBar.setMax(maxTime);

        // Cancels any earlier timer so that two tasks never advance elapsedTicks at once.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // When the limit is reached, the task stops itself and posts the time-up
                    // screen to the UI thread.
                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (!roundEnded) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                this.cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread, because the egg may have
                                        // completed its hold between posting and running.
                                        if (!roundEnded) {
                                            showTimeUpScreen();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.reportException(t, "startTimer() Level37Fragment", true);
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Called from onDraw once the hold is complete; it records the ticks used, so a faster round
     * scores lower.
     */
    private void finishRound() {
        if (roundEnded) {
            return;
        }

        roundScores.put(currentRound, elapsedTicks);
        if (currentRound == totalRounds) {
            // On the last round, stars come from all five recorded tick counts; otherwise the next
            // round's intro is shown.
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            roundStartTime = -1;
            startRound();
        }
    }

    private void updateBallPosition() {
        // Each reading adds half the acceleration to the velocity, and the position moves back by
        // a quarter of the velocity; for example, accelX 2 from rest gives velocityX 1 and moves
        // ballX by -0.25.
        velocityX += accelX * 0.5f;
        velocityY += accelY * 0.5f;

        ballX -= (velocityX / 2) * 0.5f;
        ballY -= (velocityY / 2) * 0.5f;

        // Hitting an edge pins the egg there and zeroes that velocity, so it does not keep pushing
        // into the wall.
        if (ballX > maxX) {
            ballX = maxX;
            velocityX = 0;
        } else if (ballX < 0) {
            ballX = 0;
            velocityX = 0;
        }

        if (ballY > maxY) {
            ballY = maxY;
            velocityY = 0;
        } else if (ballY < 0) {
            ballY = 0;
            velocityY = 0;
        }

        updateTimerStart();
    }

    /**
     * Sets the flag even when detached, so later sensor events and nextRound still respect it.
     */
    private void enableSensorFallback() {
        sensorFallback = true;

        if (!isAdded() || getActivity() == null) {
            return;
        }

        final String message = getString(R.string.level37_accelerometer_proximity);
        showMessage(message);
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(
                getLevelTitle(),
                getString(R.string.failed_level_cannot_be_paused),
                null,
                getRoundText()
        );
    }

    /**
     * True only when the egg's whole square lies inside the target, using Rect.contains(left, top,
     * right, bottom); false before the first round sets targetArea.
     */
    public boolean isBallInTarget() {
        if (targetArea == null) {
            return false;
        }

        return targetArea.contains((int) ballX, (int) ballY, (int) ballX + ballSize, (int) ballY + ballSize);
    }

    @Override
    public void calculateStars() {
        // Scores are tick counts, so lower is better; the thresholds are 57%, 69%, 77% and 89% of
        // the summed round limits.
        int maxScore = round1Time + round2Time + round3Time + round4Time + round5Time;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        // Rounds passed through passRoundWithMaximum record 56% of their limit, which stays below
        // the 57% cut for 5 stars.
        if (score < maxScore * 0.57d) {
            starCount = 5;
        } else if (score < maxScore * 0.69d){
            starCount = 4;
        } else if (score < maxScore * 0.77d){
            starCount = 3;
        } else if (score < maxScore * 0.89d){
            starCount = 2;
        }

        String msg = "score: " + starCount + " " + maxScore + " " + score;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Stepping back one lets startNextRound's increment replay the same round;
                // resetting to 0 restarts from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // With the sensor unusable, the message screen replaces the timer, and the round never
        // starts.
        if (sensorFallback) {
            enableSensorFallback();
            return;
        }

        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Records 56% of the round's tick limit as its score.
                    roundScores.put(1, (int) (round1Time * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Time * 0.56));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Time * 0.56));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level37Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level37Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        // Stops both the sensor and the tick timer so that neither runs while the level is
        // stopped.
        sensorManager.unregisterListener(this);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach overloads keep a callback that is already set and only fill it in from a
        // host implementing GameCallback.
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
        // The view tree, sensor manager and scores are built only once; later calls reuse rootView
        // and only reset the progress bar.
        if (rootView == null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

            initScores();

            levelNumber = 250;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level145, container, false);

            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Without an accelerometer, the level goes straight to the message screen instead of
        // handling the arguments.
        if (hasAccelerometer()) {
            handleExtra(getArguments());
        } else {
            showMessage(getString(R.string.level37_no_accelerometer));
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isStopped || sensorFallback || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        // An unreliable reading switches to fallback, but the current event still moves the egg,
        // since the flag was checked above.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            sensorFallback = true;
            enableSensorFallback();
        }

        accelX = event.values[0];
        // Y is negated so that its sign matches how updateBallPosition subtracts velocity from
        // ballY.
        accelY = -event.values[1];
        // Readings are kept between rounds, but the egg only moves while a round is running.
        if (roundEnded) {
            return;
        }

        updateBallPosition();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Full-screen view below the progress bar that draws the target, the hold fill and the egg,
     * and keeps calling invalidate to run its own frame loop.
     */
    class EggView extends View {

        public EggView(Context context) {
            super(context);

            // Decodes the egg image and scales it to a ballSize square, storing it in the outer
            // field.
            eggBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.egg_black);
            eggBitmap = Bitmap.createScaledBitmap(eggBitmap, ballSize, ballSize, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isStopped || roundEnded) {
                // While a round is paused, nothing is drawn, but invalidation continues so drawing
                // resumes once roundEnded clears; once stopped, the loop ends.
                if (!isStopped) {
                    invalidate();
                }
                return;
            }

            canvas.drawRect(targetArea, outlinePaint);
            if (roundStartTime > -1) {
                long roundTime = System.currentTimeMillis() - roundStartTime;
                // Caps the fill at full width and completes the round; roundEnded is set
                // afterwards so that finishRound's own roundEnded check passes.
                if (roundTime >= roundTimeLimit) {
                    roundTime = roundTimeLimit;
                    finishRound();
                    roundEnded = true;
                }

                // Fill bar grows with the time the egg has stayed inside the target
                int displayTime = barWidth * (int) roundTime / roundTimeLimit;
                canvas.drawRect((screenWidth - displayTime) / 2, (screenHeight - barHeight) / 2, (screenWidth - displayTime) / 2 + displayTime, (screenHeight - barHeight) / 2 + barHeight, fillPaint);
            }

            canvas.drawBitmap(eggBitmap, ballX, ballY, null);
            // Requests the next frame, so the hold check runs on every frame even when the egg is
            // still.
            invalidate();
        }
    }
}
