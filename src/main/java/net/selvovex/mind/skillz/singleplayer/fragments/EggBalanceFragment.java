/*
 * Runs a five-round tilt game in which accelerometer readings move an egg bitmap around the
 * screen, and the player must hold the egg inside a centred target circle. onSensorChanged feeds
 * acceleration into updateEggPosition, which steps velocity and position, clamps the egg to the
 * screen and, through updateRoundStartTime, starts or clears the hold clock as the egg enters or
 * leaves the target. EggView redraws itself while the round is live, grows a filled circle in
 * proportion to the hold time, and calls finishRound once the round's hold limit is reached. A
 * Timer counts ticks toward maxTime and shows the failure screen when they run out. The tick count
 * at the moment a hold completes becomes the round score that calculateStars sums.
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

/**
 * Tilt level: the player keeps the egg inside the target circle until the circle fills up.
 */
public class EggBalanceFragment extends BaseLevelFragment implements SensorEventListener {

    /**
     * Largest top-left coordinates that keep the whole egg on screen; set in setupViews.
     */
    private float maxX, maxY;
    /**
     * Egg edge length is 11% of screen width; for example, 1080 px gives 118 px. It sizes the
     * bitmap and is used for clamping and the inside-target test.
     */
    private int eggSize = (int) (AppPreferences.getScreenWidth()*0.11);
    private int strokeWidth = AppUtils.ViewUtils.dpToPx(4f);

    private int targetRadius;

    /**
     * Top-left corner of the egg bitmap in pixels, not its centre; isEggInsideTarget adds half the
     * egg size to get the centre.
     */
    private float x, y; // position
    private float vx = 0, vy = 0; // velocity
    private float ax, ay; //acceleration

    private SensorManager sensorManager;
    private Bitmap eggBitmap;

    /**
     * -1 while the egg is outside the target, otherwise the wall-clock millisecond at which it
     * last entered; a hold lasting roundTimeLimit ms ends the round.
     */
    private long roundStartTime;
    private int roundTimeLimit = 5000;

    /**
     * Once set, sensor readings are ignored and nextRound shows the warning again instead of
     * starting the timer.
     */
    private boolean tiltWarningShown;

    private Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and egg are built only on the first call; later calls just reset the progress
        // bar and handle the arguments again.
        if (rootView == null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            initScores();
            levelNumber = 145;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level145, container, false);
            setupViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // Without an accelerometer the level cannot be played, so a message is shown instead of
        // handling the arguments.
        if (hasAccelerometer()) {
            handleExtra(getArguments());
        } else {
            showMessage(getString(R.string.level37_no_accelerometer));
        }

        return rootView;
    }

    /**
     * Checks only the package manager's feature flag, not whether a sensor is actually returned by
     * getDefaultSensor.
     */
    private boolean hasAccelerometer() {
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers after onLevelStop has unregistered the listener; on first creation
        // setupViews also registers it.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dropping readings here freezes the egg after the level stops or after an unreliable
        // reading has raised the warning.
        if (isStopped || tiltWarningShown) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The warning is raised on the first unreliable reading, but that reading still moves
            // the egg below.
            if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                tiltWarningShown = true;
                showTiltWarning();
            }

            // X is used as read and Y is negated; together with the subtraction in
            // updateEggPosition, this fixes which tilt direction moves the egg which way on
            // screen.
            ax = event.values[0];
            ay = -event.values[1];

            updateEggPosition();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Keeps the first entry time while the egg stays inside, so the hold must be continuous; any
     * exit resets the clock and hides the fill circle.
     */
    private void updateRoundStartTime() {
        if (isEggInsideTarget()) {
            if (roundStartTime == -1) {
                roundStartTime = System.currentTimeMillis();
            }
        } else {
            roundStartTime = -1;
        }
    }

    private void setupViews() {
        //create egg
        maxX = AppPreferences.getScreenWidth() - eggSize;
        // The progress bar height is subtracted because EggView is laid out below the progress
        // bar.
        maxY = AppPreferences.getScreenHeight() - eggSize - getResources().getDimensionPixelSize(R.dimen.progress_bar_height);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

        EggView ev = new EggView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Places the drawing view under the progress bar so the bar stays visible.
        params.addRule(RelativeLayout.BELOW, R.id.timeProgressBar);
        ((RelativeLayout)rootView).addView(ev, params);
    }

    /**
     * currentRound is incremented first, so it is 1-based here; restartRound decrements it
     * beforehand to replay the same round.
     */
    private void prepareRound() {
        currentRound++;

        roundStartTime = -1;
        // Each round restarts the egg one egg-size away from the top-left corner, outside the
        // centred target.
        x = y = eggSize;

        // Per-round settings: round 4 has the smallest target, 20% of width (216 px on a 1080 px
        // screen), and the longest hold, 12 s. The final else branch covers round 5 and anything
        // above it.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Time;
            roundTimeLimit = 5000;
            targetRadius = (int)(screenWidth * 0.4);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            roundTimeLimit = 6000;
            targetRadius = (int)(screenWidth * 0.25);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            roundTimeLimit = 6000;
            targetRadius = (int)(screenWidth * 0.32);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
            roundTimeLimit = 12000;
            targetRadius = (int)(screenWidth * 0.2);
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = round5Time;
            roundTimeLimit = 10000;
            targetRadius = (int)(screenWidth * 0.42);
        }

        roundText = getRoundText();
        ruleText = getString(R.string.level37_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        roundEnded = false;
    }

    /**
     * Cancels any earlier Timer so that only one ever ticks. It then advances elapsedTicks every
     * tickInterval ms on the timer thread and mirrors the count on the progress bar.
     */
    private void startTimer(int startTicks) {
        roundEnded = false;
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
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
                    // Once maxTime ticks pass, the failure screen is posted to the UI thread.
                    // roundEnded is checked again there because a hold can complete between
                    // posting and running.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = EggBalanceFragment.this.getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        showFailedScreen();
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    // An exception escaping run would end the Timer's thread, so it is caught and
                    // reported instead.
                    Logger.reportException(e, "startTimer() Level37Fragment", true);
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Called from EggView.onDraw; the roundEnded guard stops a round from being scored twice. The
     * score is the number of ticks elapsed when the hold completed, so lower is better.
     */
    private void finishRound() {
        if (roundEnded) return;

        roundScores.put(currentRound, elapsedTicks);

        // After the last round the stars are computed and the success screen is shown; otherwise
        // the next round is prepared and its message shown at once.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            roundStartTime = -1;
            startRound();
        }
    }

    /**
     * A simple per-reading step: velocity gains half the acceleration and position moves by
     * velocity times 0.25. For example, from rest with ax=2, vx becomes 1 and x decreases by 0.25
     * px. At an edge, the position is clamped and that velocity component zeroed so speed does not
     * build up against the wall.
     */
    private void updateEggPosition() {
        vx += ax*0.5f;
        vy += ay*0.5f;

        float dt = 0.5f;

        x -= vx / 2 * dt;
        y -= vy / 2 * dt;

        if (x > maxX) {
            x = maxX;
            vx = 0;
        } else if (x < 0) {
            x = 0;
            vx = 0;
        }

        if (y > maxY) {
            y = maxY;
            vy = 0;
        } else if (y < 0) {
            y = 0;
            vy = 0;
        }

        // Every move re-evaluates whether the hold clock should run.
        updateRoundStartTime();
    }

    /**
     * Runs from a posted Runnable, so it returns early if the fragment is no longer added.
     */
    private void showFailedScreen(){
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

    private void showTiltWarning() {
        tiltWarningShown = true;
        if (isAdded() && getActivity() != null) {
            showMessage(getString(R.string.level37_accelerometer_proximity));
        }
    }

    /**
     * Shows the text through the success screen, passing 5 when the level has no stars yet and 0
     * otherwise.
     */
    private void showMessage(String message) {
        int messageTime = 0;
        if (StarsData.getLevelStars(levelNumber) == 0) {
            messageTime = 5;
        }
        callback.showSuccessScreen(message, messageTime);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as failing the level.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }

    /**
     * Draws the target ring, the growing fill and the egg. invalidate at the end schedules the
     * next frame, so this loop both animates the round and detects its completion.
     */
    class EggView extends View {

        public EggView(Context context) {
            super(context);
            // Scales the egg drawable to an eggSize square once and stores it in the outer field
            // for onDraw.
            eggBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.egg_black), eggSize, eggSize, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isStopped || roundEnded) return;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(AppUtils.ColorUtils.black);
            paint.setStrokeWidth(strokeWidth);

            canvas.drawCircle(screenWidth / 2, screenHeight / 2, targetRadius, paint);

            if (roundStartTime > -1) {
                //show progress circle
                long diff = System.currentTimeMillis() - roundStartTime;
                // The clamp makes the fill exactly match the ring. finishRound must run before
                // roundEnded is set, because it returns early when the flag is already true;
                // setting the flag afterwards stops drawing and the timer until startTimer clears
                // it.
                if (diff >= roundTimeLimit) {
                    diff = roundTimeLimit;
                    finishRound();
                    roundEnded = true;
                }
                paint.setStyle(Paint.Style.FILL);
                // The fill radius grows linearly with hold time; for example, 2500 ms of a 5000 ms
                // limit with a 432 px target gives 216 px.
                int radius = (int)diff*targetRadius/roundTimeLimit;
                canvas.drawCircle(screenWidth / 2, screenHeight / 2, radius, paint);
            }

            canvas.drawBitmap(eggBitmap, x, y, null);

            invalidate();
        }
    }

    /**
     * Adds half the egg size to the centre distance and compares distance+r against 2r, which
     * amounts to requiring that the egg's whole width lie within the radius. For example, with
     * r=432 and eggSize=118, the egg centre must be within 373 px of the screen centre.
     */
    public boolean isEggInsideTarget() {
        double centreX = x + eggSize / 2;
        double centreY = y + eggSize / 2;
        float distance = (float) Math.sqrt(Math.pow((centreX - screenWidth / 2), 2) + Math.pow((centreY - screenHeight / 2), 2));
        distance += eggSize / 2;
        if (distance + targetRadius <= targetRadius*2) return true;
        else {
            return false;
        }
    }

    private final int screenWidth = AppPreferences.getScreenWidth();
    private final int screenHeight = AppPreferences.getScreenHeight();
    /**
     * Round limits expressed in timer ticks rather than milliseconds.
     */
    private final int round1Time = 30000/tickInterval;
    private final int round2Time = 30500/tickInterval;
    private final int round3Time = 30500/tickInterval;
    private final int round4Time = 30500/tickInterval;
    private final int round5Time = 30500/tickInterval;

    /**
     * Compares ticks used across all five rounds with the sum of their limits: below 57% gives 5
     * stars, below 69% gives 4, below 77% gives 3, below 89% gives 2, else 1. For example, using
     * 60% of the total gives 4.
     */
    @Override
    public void calculateStars() {
        int totalNecessary = round1Time + round2Time + round3Time + round4Time + round5Time;
        int totalUsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (totalUsed < totalNecessary*0.57) starCount = 5;
        else if (totalUsed < totalNecessary*0.69) starCount = 4;
        else if (totalUsed < totalNecessary*0.77) starCount = 3;
        else if (totalUsed < totalNecessary*0.89) starCount = 2;

        String score = "score: " + starCount + " " + totalNecessary + " " + totalUsed;
    }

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

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts a fresh tick count unless the tilt warning was raised, in which case the warning is
     * shown again.
     */
    @Override
    public void nextRound() {
        if (tiltWarningShown) {
            showTiltWarning();
        } else {
            startTimer(0);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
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
            } catch (Throwable ex) {
                Logger.logException(ex, "Exception in passRoundWithMaximum in Level37Fragment");
            }
        }
    }

    /**
     * Setting roundEnded makes the running timer task cancel itself and stops EggView drawing.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    /**
     * Stops sensor input and the tick timer; onResume registers the listener again.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        sensorManager.unregisterListener(this);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads adopt the host as the callback only if none is set and the host
        // implements GameCallback.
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
}
