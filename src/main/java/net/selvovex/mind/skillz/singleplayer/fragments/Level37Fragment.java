/*
 * Runs a five-round tilt level: accelerometer readings move an egg bitmap, and the player must
 * keep the whole egg inside a centred target box for a set hold time before the round's tick limit
 * runs out. onSensorChanged feeds moveEgg, which builds up velocity, clamps the egg to the view
 * and updates holdStartTime. EggView redraws continuously, draws hold progress as a growing fill,
 * and calls checkResult once the hold lasts roundDuration; checkResult stores elapsedTicks as the
 * round score and starts the next round or awards stars. A Timer counts ticks and shows the
 * time-up failure at maxTime, and roundEnded stops the drawing loop, the timer and checkResult
 * once a round is decided.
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

public class Level37Fragment extends BaseLevelFragment implements SensorEventListener {

    private SensorManager sensorManager;
    /**
     * Velocity persists between sensor events and is zeroed only when the egg reaches an edge.
     */
    private float accelX, accelY, velocityX = 0, velocityY = 0;

    private Bitmap eggBitmap;
    /**
     * Egg side in pixels, 11% of the screen width; a 1080 px wide screen gives 118.
     */
    private int eggSize = (int) (AppPreferences.getScreenWidth() * 0.11);
    private float ballX;
    private float ballY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Time in ms at which the egg last entered the target, or -1 while it is outside.
     */
    private long holdStartTime;
    /**
     * Largest top-left egg coordinates that keep the bitmap inside the view; set in setupViews.
     */
    private float maxX;
    private float maxY;
    /**
     * Tick limits per round, unlike the hold time in ms; with a 100 ms tick, 30500 / 100 gives
     * 305.
     */
    private final int timeRound1 = (30000 / tickInterval);
    private final int timeRound2 = (30500 / tickInterval);
    private final int timeRound3 = (30500 / tickInterval);
    private final int timeRound4 = (30500 / tickInterval);
    private final int timeRound5 = (30500 / tickInterval);
    private Timer timer;
    private boolean accelerometerFailed;
    private int strokeWidth = AppUtils.ViewUtils.dpToPx(4.0F);
    private Rect targetRect;
    private final int screenWidth = AppPreferences.getScreenWidth();
    private final int screenHeight = AppPreferences.getScreenHeight();
    /**
     * Milliseconds the egg must stay inside the target; prepareRound sets it per round.
     */
    private int roundDuration = 5000;
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();

    public Level37Fragment() {
    }

    /**
     * Checks only the declared device feature; a sensor that reports unreliable accuracy is
     * handled later in onSensorChanged.
     */
    private boolean hasAccelerometer() {
        PackageManager manager = getActivity().getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    /**
     * Starts the hold clock only on entry and keeps it while the egg stays inside; any exit resets
     * it to -1, so the hold must be continuous.
     */
    private void updateHoldTimer() {
        if (isEggInsideTarget()) {
            if (holdStartTime == -1) {
                holdStartTime = System.currentTimeMillis();
            }
        } else {
            holdStartTime = -1;
        }
    }

    /**
     * The constructor decodes and scales the bitmap into the fragment's eggBitmap field, so each
     * new EggView replaces it.
     */
    class EggView extends View {
        public EggView(Context context) {
            super(context);
            eggBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.egg_black);
            eggBitmap = Bitmap.createScaledBitmap(eggBitmap, eggSize, eggSize, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isStopped || roundEnded) return;
            canvas.drawRect(targetRect, borderPaint);

            if (holdStartTime > -1) {
                long progress = System.currentTimeMillis() - holdStartTime;

                // checkResult must run before roundEnded is set, since it returns early when
                // roundEnded is true. When it has started the next round, setting roundEnded here
                // also stops the old timer and drawing until startTimer clears it.
                if (progress >= roundDuration) {
                    progress = roundDuration;
                    checkResult();
                    roundEnded = true;
                }

                // The fill grows outward from the box centre: with boxWidth 540 and 2500 of 5000
                // ms held, fillWidth is 270, drawn from x = (screenWidth - 270) / 2.
                int fillWidth = boxWidth * (int) progress / roundDuration;
                canvas.drawRect(
                        (screenWidth - fillWidth) / 2,
                        (screenHeight - boxHeight) / 2,
                        (screenWidth - fillWidth) / 2 + fillWidth,
                        (screenHeight - boxHeight) / 2 + boxHeight,
                        fillPaint);
            }

            canvas.drawBitmap(eggBitmap, ballX, ballY, null);
            // Requesting another frame on every draw keeps the egg animating; the early return at
            // the top is what ends this loop.
            invalidate();
        }

    }

    private void setupViews() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(AppUtils.ColorUtils.redBg);
        borderPaint.setStrokeWidth(strokeWidth);


        fillPaint.setColor(AppUtils.ColorUtils.redBg);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setStyle(Paint.Style.FILL);


        // maxY also subtracts the progress bar height because the egg view is laid out below the
        // bar.
        maxX = AppPreferences.getScreenWidth() - eggSize;
        maxY = AppPreferences.getScreenHeight() - eggSize - getResources().getDimensionPixelSize(R.dimen.progress_bar_height);

        progressBar = ((ProgressBar) rootView.findViewById(R.id.timeProgressBar));

        // The listener is registered here and again in onResume; onLevelStop unregisters it.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        EggView eggView = new EggView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.timeProgressBar);
        ((RelativeLayout) rootView).addView(eggView, params);
    }

    /**
     * Increments currentRound, so restartRound leaves it one below the round to play. Each round
     * puts the egg back at (eggSize, eggSize), clears the hold, and sets the tick limit, hold time
     * and box size; round 4, for example, needs 12 seconds in a box 30% of the screen wide and two
     * eggs tall. Any round above 4 uses the fifth setup.
     */
    private void prepareRound() {
        currentRound++;
        holdStartTime = -1;
        ballX = eggSize;
        ballY = eggSize;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = timeRound1;
            roundDuration = 5000;
            boxWidth = (int) (screenWidth * 0.5);
            boxHeight = (int) (screenWidth * 0.5);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeRound2;
            roundDuration = 6000;
            boxWidth = (int) (screenWidth * 0.5);
            boxHeight = eggSize * 3;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeRound3;
            roundDuration = 6000;
            boxWidth = eggSize * 3;
            boxHeight = (int) (screenWidth * 0.4);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeRound4;
            roundDuration = 12000;
            boxWidth = (int) (screenWidth * 0.3);
            boxHeight = eggSize * 2;
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = timeRound5;
            roundDuration = 10000;
            boxWidth = (int) (screenWidth * 0.5);
            boxHeight = eggSize * 2;
        }

        // target box centered on the screen
        targetRect = new Rect(
                (screenWidth - boxWidth) / 2,
                (screenHeight - boxHeight) / 2,
                (screenWidth - boxWidth) / 2 + boxWidth,
                (screenHeight - boxHeight) / 2 + boxHeight);
        roundText = getRoundText();
        ruleText = getString(R.string.level37_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundEnded = false;
    }

    /**
     * With both onAttach overloads present, the null check keeps the first assignment if both run.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            // Locks portrait so the screen axes that moveEgg reads stay fixed during play.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

            initScores();

            levelNumber = 211;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level145, container, false);

            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Without an accelerometer no round starts; showMessage goes straight to the success
        // screen.
        if (hasAccelerometer()) {
            handleExtra(getArguments());
        } else {
            showMessage(getString(R.string.level37_no_accelerometer));
        }

        return rootView;
    }

    /**
     * Re-registers the listener that onLevelStop removed.
     */
    @Override
    public void onResume() {
        super.onResume();

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * With Y negated and moveEgg subtracting velocity from position, an accelX of 2 adds 1 to
     * velocityX and moves the egg 0.25 px left. The event that reports unreliable accuracy still
     * moves the egg; later events stop at the guard.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isStopped || accelerometerFailed) return;

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                accelerometerFailed = true;
                onNoAccelerometer();
            }
            accelX = event.values[0];
            accelY = -event.values[1];

            moveEgg();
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
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Reached only through the timer's post to the UI thread; the isAdded check skips getString
     * and the callback once detached.
     */
    private void showTimeUpScreen() {
        try {
            if (!isAdded()) return;
            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment setFailedScreen");
        }
    }

    /**
     * Awards 5 stars when StarsData reports 0 for this level, otherwise 0.
     */
    private void showMessage(String text) {
        int givenStars = StarsData.getLevelStars(levelNumber) == 0 ? 5 : 0;
        callback.showSuccessScreen(text, givenStars);
    }

    /**
     * Clears roundEnded, cancels any previous timer and ticks from elapsedAlready with no initial
     * delay. On reaching maxTime it posts the time-up screen to the UI thread, which checks
     * roundEnded again because the egg may finish between the tick and the post running.
     */
    private void startTimer(int elapsedAlready) {
        roundEnded = false;
        elapsedTicks = elapsedAlready;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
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

                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {

                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!roundEnded) {
                                            showTimeUpScreen();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.reportException(e, "startTimer() Level37Fragment", true);
                }
            }
        }, 0L, tickInterval);
    }


    /**
     * The tick count at completion becomes the round score, so finishing sooner earns more stars;
     * the roundEnded guard keeps a round from being counted twice.
     */
    private void checkResult() {
        if (roundEnded) return;

        roundScores.put(currentRound, elapsedTicks);

        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            holdStartTime = -1;
            startRound();
        }
    }

    /**
     * Each event adds half the acceleration to velocity and moves the egg by a quarter of the
     * velocity in the opposite direction, so velocityX 4 moves ballX by -1. Zeroing velocity at an
     * edge lets the egg move off as soon as the tilt reverses instead of first losing stored
     * speed.
     */
    private void moveEgg() {
        float ax = 0.5f;
        float ay = 0.5f;
        float k = 2.0f;

        float kx = 0.5f;
        float ky = 0.5f;

        velocityX += accelX * ax;
        velocityY += accelY * ay;

        ballX -= (velocityX / k) * kx;
        ballY -= (velocityY / k) * ky;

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

        updateHoldTimer();
    }

    /**
     * Sets the flag that makes onSensorChanged and nextRound stop, then ends the level through the
     * success screen while attached.
     */
    private void onNoAccelerometer() {
        accelerometerFailed = true;

        if (isAdded() && getActivity() != null)
            showMessage(getString(R.string.level37_accelerometer_proximity));
    }

    /**
     * Pausing fails the round here instead of resuming the timer.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }

    /**
     * The four-value contains is true only if the egg's whole square lies within the target, edges
     * included.
     */
    public boolean isEggInsideTarget() {
        if (targetRect == null) return false;
        return targetRect.contains((int) ballX, (int) ballY, (int) ballX + eggSize, (int) ballY + eggSize);
    }

    /**
     * With a 100 ms tick the total is 300 + 4 × 305 = 1520 ticks; spent time under 866.4 gives 5
     * stars, under 1048.8 gives 4, under 1170.4 gives 3, under 1352.8 gives 2, otherwise 1.
     */
    @Override
    public void calculateStars() {
        int totalTime = timeRound1 + timeRound2 + timeRound3 + timeRound4 + timeRound5;
        int spentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (spentTime < totalTime * 0.57) {
            starCount = 5;
        } else if (spentTime < totalTime * 0.69) {
            starCount = 4;
        } else if (spentTime < totalTime * 0.77) {
            starCount = 3;
        } else if (spentTime < totalTime * 0.89) {
            starCount = 2;
        }
        String score = "score: " + starCount + " " + totalTime + " " + spentTime;
    }


    /**
     * tryAgain steps currentRound back so prepareRound's increment replays the same round;
     * otherwise play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {

            if (tryAgain) {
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

    /**
     * Only shows the intro screen; the tick timer starts later in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * A failed sensor ends the level instead of starting the timer.
     */
    @Override
    public void nextRound() {
        if (accelerometerFailed) {
            onNoAccelerometer();
            return;
        }

        startTimer(0);
    }


    /**
     * Records 56% of the round's tick limit, just under the 0.57 five-star line; a currentRound
     * outside 1..5 writes nothing.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeRound1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeRound2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeRound3 * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (timeRound4 * 0.56));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (timeRound5 * 0.56));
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
        // With roundEnded set, the egg view stops drawing.
        callback = null;
        roundEnded = true;
        if (timer != null) timer.cancel();
    }

    /**
     * Stops sensor delivery and the timer; onResume registers the listener again.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        sensorManager.unregisterListener(this);
        if (timer != null) timer.cancel();
    }

}
