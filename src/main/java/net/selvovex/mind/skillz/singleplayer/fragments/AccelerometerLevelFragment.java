/*
 * Runs a five-round tilt level. Accelerometer readings move an egg bitmap around a full-screen
 * view. The player must hold the egg inside a red circle for a set time each round while keeping
 * it off a black square near the centre. onSensorChanged feeds moveEgg, which keeps the egg on
 * screen and calls updateDwellTimer to fail the round or to start and reset the dwell. EggView
 * redraws on the UI thread and calls finishRound once the dwell is long enough, while a Timer
 * started by nextRound counts ticks on a background thread and shows the time-up screen at
 * maxTime. The shared roundEnded flag freezes movement, drawing and ticking between rounds, and
 * each round's tick count becomes its score, with fewer ticks earning more stars.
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

public class AccelerometerLevelFragment extends BaseLevelFragment implements SensorEventListener {

    /**
     * Milliseconds the egg must stay inside the circle to clear a round; startNextRound sets it
     * per round and onDraw divides by it, so it must stay above zero.
     */
    private int roundTimeLimit = 5000;
    /**
     * Velocity built up from readings in moveEgg; an axis is zeroed whenever the egg hits that
     * edge.
     */
    private float velocityX = 0, velocityY = 0;
    /**
     * Top-left corner of the egg bitmap in EggView coordinates; its centre is this plus eggSize /
     * 2.
     */
    private float eggX, eggY;
    private float accelX, accelY;
    /**
     * Egg side in pixels, 9% of screen width, e.g. 97 on a 1080-pixel-wide screen.
     */
    private int eggSize = (int)(AppPreferences.getScreenWidth() * 0.09);
    private Bitmap eggBitmap;
    /**
     * Largest eggX and eggY, set in initViews so the whole bitmap stays on screen.
     */
    private float maxX, maxY;
    private int strokeWidth = AppUtils.ViewUtils.dpToPx(3.0F);
    private final int screenWidth = AppPreferences.getScreenWidth();
    private final int screenHeight = AppPreferences.getScreenHeight();
    private SensorManager sensorManager;

    /**
     * Latched once a reading reports zero accuracy; nothing here clears it, so the egg stops
     * responding and nextRound shows the warning instead of starting.
     */
    private boolean sensorUnreliable;


    /**
     * Time the egg entered the circle, or -1 while it is outside; onDraw compares it with
     * roundTimeLimit.
     */
    private long roundStartTime;

    /**
     * Round limits in ticks of tickInterval milliseconds: 30 s for round 1 and 30.5 s for the
     * rest; their sum is the maximum in calculateStars.
     */
    private final int round1Duration = 30000 / tickInterval;
    private final int round2Duration = 30500 / tickInterval;
    private final int round3Duration = 30500 / tickInterval;
    private final int round4Duration = 30500 / tickInterval;
    private final int round5Duration = 30500 / tickInterval;


    /**
     * Counts ticks for the current round; replaced in startRoundTimer and cancelled in
     * onLevelStop.
     */
    private Timer roundTimer;

    private int targetRadius; // round-dependent, set in startNextRound()

    private Rect targetRect;

    /**
     * Checks the platform feature flag, so onCreateView can warn before any round begins.
     */
    private boolean hasAccelerometer() {
        PackageManager pm = getActivity().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    /**
     * The warning is shown only while attached, since getString needs an attached fragment.
     */
    private void onSensorUnreliable() {
        sensorUnreliable = true;
        if (isAdded() && getActivity() != null) {
            showMessage(getString(R.string.level37_accelerometer_proximity));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isStopped) return;
        if (sensorUnreliable) return;
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        // An accuracy of 0 is SensorManager.SENSOR_STATUS_UNRELIABLE; this reading is still
        // applied, but the check above drops every later one.
        if (event.accuracy == 0) {
            sensorUnreliable = true;
            onSensorUnreliable();
        }
        accelX = event.values[0];
        accelY = -event.values[1];
        // Readings are stored between rounds too, but the egg only moves while a round runs.
        if (roundEnded) return;
        moveEgg();
    }

    private void moveEgg() {
        // Each reading adds half its value to the velocity, and the position moves a quarter of
        // the velocity the opposite way; from rest, accelX 2 gives velocityX 1 and moves the egg
        // 0.25 pixels left.
        velocityX += accelX * 0.5f;
        velocityY += accelY * 0.5f;
        eggX -= velocityX / 2 * 0.5f;
        eggY -= velocityY / 2 * 0.5f;
        // Zeroing velocity at a bound stops the egg pressing into the edge or rebounding.
        if (eggX > maxX) { eggX = maxX; velocityX = 0; }
        else if (eggX < 0) { eggX = 0; velocityX = 0; }
        if (eggY > maxY) { eggY = maxY; velocityY = 0; }
        else if (eggY < 0) { eggY = 0; velocityY = 0; }
        updateDwellTimer();
    }


    /**
     * Touching the square fails the round at once, even inside the circle; entering the circle
     * stamps roundStartTime only once, and leaving resets it to -1, losing all dwell progress.
     */
    private void updateDwellTimer() {
        if (isEggInTarget()) {
            showFailedScreen();
        } else if (isWithinRadius()) {
            if (roundStartTime == -1) roundStartTime = System.currentTimeMillis();
        } else {
            roundStartTime = -1;
        }
    }

    /**
     * On each axis the centres must be no farther apart than the two half-sizes combined, so edge
     * contact counts as touching; eggSize / 2 is integer division.
     */
    public boolean isEggInTarget() {
        float eggCenterX = eggX + eggSize / 2;
        float eggCenterY = eggY + eggSize / 2;
        float targetCenterX = targetRect.centerX();
        float targetCenterY = targetRect.centerY();
        return Math.abs(eggCenterX - targetCenterX) <= targetRect.width() / 2 + eggSize / 2
                && Math.abs(eggCenterY - targetCenterY) <= targetRect.height() / 2 + eggSize / 2;
    }

    /**
     * The check reduces to distance + eggSize / 2 <= targetRadius, so the egg's inscribed circle
     * must lie wholly inside the red one; with radius 432 and a 97-pixel egg, the centre may be at
     * most 384 pixels from the screen centre.
     */
    public boolean isWithinRadius() {
        float eggCenterX = eggX + eggSize / 2;
        float eggCenterY = eggY + eggSize / 2;
        float distance = (float) Math.sqrt(Math.pow(eggCenterX - screenWidth / 2, 2) + Math.pow(eggCenterY - screenHeight / 2, 2));
        return distance + eggSize / 2 + targetRadius <= targetRadius * 2;
    }

    /**
     * Starting from one star, a total below 57% of the summed limits gives five, below 69% four,
     * below 77% three and below 89% two; with a maximum of 1000 ticks, 700 earns three. All five
     * rounds must have scores.
     */
    @Override
    public void calculateStars() {
        int maxScore = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        int myScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (myScore < maxScore * 0.57) starCount = 5;
        else if (myScore < maxScore * 0.69) starCount = 4;
        else if (myScore < maxScore * 0.77) starCount = 3;
        else if (myScore < maxScore * 0.89) starCount = 2;
        String sc = "score: " + starCount + " " + maxScore + " " + myScore;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // startNextRound increments currentRound, so tryAgain steps back one round to
            // replay it, and a full restart uses 0 to begin at round 1.
            currentRound = tryAgain ? currentRound - 1 : 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // startNextRound leaves roundEnded true, so the egg stays frozen while the round message
        // shows until nextRound starts the timer.
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Puts the egg one egg-size in from the top-left corner and sets header, tick limit, dwell
     * time and circle radius; rounds past 4 use the round-5 settings.
     */
    private void startNextRound() {
        currentRound++;
        roundStartTime = -1;

        eggX = eggSize;
        eggY = eggSize;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Duration;
            roundTimeLimit = 5000;
            targetRadius = (int) (screenWidth * 0.4);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Duration;
            roundTimeLimit = 6000;
            targetRadius = (int) (screenWidth * 0.25);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Duration;
            roundTimeLimit = 3000;
            targetRadius = (int) (screenWidth * 0.12);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Duration;
            roundTimeLimit = 12000;
            targetRadius = (int) (screenWidth * 0.18);
        } else{
            headerText = getString(R.string.success_congrats);
            maxTime = round5Duration;
            roundTimeLimit = 8500;
            targetRadius = (int) (screenWidth * 0.11);
        }
        // The square is 20% of screen width, centred horizontally, with its top at (screenHeight -
        // rectSize) / 2.5, above the middle; 1080x1920 gives 216 pixels from (432, 681) to (648,
        // 897).
        int rectSize = (int)(screenWidth * 0.2);
        roundText = getRoundText();
        ruleText = getString(R.string.level37_rule)+"\n"+getString(R.string.level331_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        targetRect = new Rect(
                (screenWidth - rectSize) / 2,
                (int) ((screenHeight - rectSize) / 2.5),
                (screenWidth - rectSize) / 2 + rectSize,
                (int) ((screenHeight - rectSize) / 2.5) + rectSize);

        roundEnded = true;
    }

    @Override
    public void nextRound() {
        // An unreliable sensor blocks every further round and repeats the warning.
        if (sensorUnreliable) { onSensorUnreliable(); return; }
        startRoundTimer(0);
    }

    /**
     * Records 56% of the round's tick limit, just under the 57% five-star bound, so a level passed
     * this way in every round earns five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) roundScores.put(1, (int) (round1Duration * 0.56));
                else if (currentRound == 2) roundScores.put(2, (int) (round2Duration * 0.56));
                else if (currentRound == 3) roundScores.put(3, (int) (round3Duration * 0.56));
                else if (currentRound == 4) roundScores.put(4, (int) (round4Duration * 0.56));
                else if (currentRound == 5) roundScores.put(5, (int) (round5Duration * 0.56));
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level37Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level37Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // With roundEnded set, the timer task cancels itself on its next tick and EggView stops
        // drawing.
        callback = null;

        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // onResume registers the listener again.
        sensorManager.unregisterListener(this);
        if (roundTimer != null) roundTimer.cancel();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level counts as failing it.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }

    private void showTimeUpScreen() {
        try {
            // roundEnded is set before the attachment check so the round stops even when no screen
            // can be shown.
            roundEnded = true;
            if (!isAdded()) return;
            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) { Logger.logException(t, "LevelFragment setFailedScreen"); }
    }

    private void showFailedScreen() {
        try {
            roundEnded = true;
            if (!isAdded()) return;
            headerText = getString(R.string.failed);
            ruleText = getString(R.string.level331_failed);
            tapToContinueText = "";
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) { Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    private void showMessage(String msg) {
        // Dialog type is 5 for a level with no stars yet and 0 otherwise.
        int dialogType = StarsData.getLevelStars(levelNumber) == 0 ? 5 : 0;
        callback.showSuccessScreen(msg, dialogType);
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // State and views are built once; later calls reuse rootView and only reset the progress
        // bar and repeat the accelerometer check.
        if (rootView == null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            initScores();
            levelNumber = 331;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level37, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        if (hasAccelerometer()) {
            handleExtra(getArguments());
        } else {
            showMessage(getString(R.string.level37_no_accelerometer));
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads keep an existing callback and take the host only if it implements
        // GameCallback.
        if (this.callback == null && activity instanceof GameCallback) {
            this.callback = (GameCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.callback == null && context instanceof GameCallback) {
            this.callback = (GameCallback) context;
        }
    }

    private void initViews() {
        maxX = screenWidth - eggSize;
        // The progress bar height is subtracted because EggView sits below the bar.
        maxY = screenHeight - eggSize - getResources().getDimensionPixelSize(R.dimen.progress_bar_height);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        EggView eggView = new EggView(getActivity());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.timeProgressBar);
        ((RelativeLayout) rootView).addView(eggView, lp);
    }

    /**
     * Called from onDraw once the dwell reaches roundTimeLimit; the early return keeps a round
     * from being scored twice. The last round computes stars, others go straight to the next
     * round's message.
     */
    private void finishRound() {
        if (roundEnded) return;
        roundScores.put(currentRound, elapsedTicks);
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else { roundStartTime = -1; startRound(); }
    }

    /**
     * Ticks every tickInterval milliseconds starting from time; calling it again replaces any
     * earlier timer.
     */
    private void startRoundTimer(int time) {
        roundEnded = false;
        elapsedTicks = time;
        progressBar.setMax(maxTime);
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // This cancel() stops only this task, once the round ends or the level stops.
                    if (roundEnded || isStopped) { cancel(); return; }
                    progressBar.setProgress(++elapsedTicks);
                    // The time-up screen runs on the UI thread, and roundEnded is checked again
                    // there since EggView may have finished the round meanwhile.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) { cancel(); }
                            else { activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!roundEnded) showTimeUpScreen();
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e) { Logger.reportException(e, "startTimer() Level37Fragment", true); }
            }
        }, 0, tickInterval);
    }

    /**
     * Each frame draws the circle outline, a fill that grows with dwell time, the black square,
     * then the egg on top.
     */
    class EggView extends View {

        public EggView(Context context) {
            super(context);
            // The bitmap is scaled once and stored in the fragment's eggBitmap field.
            eggBitmap = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.egg_black),
                    eggSize, eggSize, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isStopped) return;
            // Between rounds nothing is drawn, but invalidate keeps frames coming so drawing
            // resumes when the round starts.
            if (roundEnded) { invalidate(); return; }

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(AppUtils.ColorUtils.redBg);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(screenWidth / 2, screenHeight / 2, targetRadius, paint);

            if (roundStartTime > -1) {
                long timeElapsed = System.currentTimeMillis() - roundStartTime;
                // Clamping draws a full circle on the finishing frame; setting roundEnded after
                // finishRound keeps later frames from finishing again.
                if (timeElapsed >= roundTimeLimit) {
                    timeElapsed = roundTimeLimit;
                    finishRound(); roundEnded = true;
                }
                paint.setStyle(Paint.Style.FILL);
                // Radius 432 with 2500 of 5000 ms dwell gives a 216-pixel fill.
                int radiusPart = targetRadius * ((int) timeElapsed) / roundTimeLimit;
                canvas.drawCircle(screenWidth / 2, screenHeight / 2, radiusPart, paint);
            }

            paint.setColor(AppUtils.ColorUtils.black);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(targetRect, paint);

            canvas.drawBitmap(eggBitmap, eggX, eggY, null);

            // Requests the next frame at once, keeping both movement and dwell checks continuous
            // until the level stops.
            invalidate();
        }
    }
}
