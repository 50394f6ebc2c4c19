/*
 * Runs a five-round tilt level in which accelerometer readings roll an egg bitmap toward a circle
 * at the screen centre, and the egg must stay fully inside for the round's hold time.
 * onSensorChanged feeds updatePhysics, which moves and clamps the egg and keeps startTime, the
 * moment it entered the target. EggView redraws continuously and fills the circle in proportion to
 * hold time; when the hold completes, it calls recordRoundResult. Meanwhile a Timer counts ticks
 * toward maxTime, and reaching it fails the round. The ticks each round used become its score, and
 * calculateStars turns the total into stars. The call order is startRound (setup and intro
 * message), then nextRound (timer start).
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

public class TiltEggFragment extends BaseLevelFragment implements SensorEventListener {

    /**
     * Velocities accumulate per sensor event and are zeroed when the egg hits an edge.
     */
    private float velocityX = 0.0f;
    private float velocityY = 0.0f;

    /**
     * The egg is a square 9% of the screen width; for example, 1080 px gives 97 px.
     */
    private int eggSize = (int) (AppPreferences.getScreenWidth() * 0.09);
    /**
     * These are the largest top-left coordinates that keep the whole egg on screen.
     */
    private float maxX , maxY;
    private float accelX , accelY ;
    private float ballX , ballY ;
    private int strokeWidth = AppUtils.ViewUtils.dpToPx(3.0f);
    private int targetRadius;
    /**
     * Wall-clock milliseconds at which the egg last entered the target, or -1 while it is outside.
     */
    private long startTime;
    private final int screenWidth = AppPreferences.getScreenWidth(), screenHeight = AppPreferences.getScreenHeight();

    private Timer timer;
    private SensorManager sensorManager;
    private Bitmap eggBitmap;
    private boolean proximityWarningShown;

    /**
     * Round limits are stored in ticks. For example, with a tickInterval of 100 ms, round 1 allows
     * 30000/100 = 300 ticks and rounds 2 to 5 allow 305 each.
     */
    public TiltEggFragment(){
        final int firstRoundMillis = 30000;
        final int laterRoundMillis = 30500;
        round1Max = firstRoundMillis / tickInterval;
        round2Max = laterRoundMillis / tickInterval;
        round3Max = laterRoundMillis / tickInterval;
        round4Max = laterRoundMillis / tickInterval;
        round5Max = laterRoundMillis / tickInterval;

        // setupRound overwrites this for every round.
        roundTimeLimit = 5000;
    }

    private final int round1Max, round2Max, round3Max, round4Max, round5Max;
    private int roundTimeLimit;



    /**
     * onCreateView uses this to choose between starting the level and showing the no-accelerometer
     * message.
     */
    private boolean hasAccelerometer() {
        if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * A time is stored only while startTime is -1, so staying inside keeps the original entry
     * time. Leaving resets it to -1, so the hold restarts from zero on the next entry.
     */
    private void updateStartTime() {
        if(isEggInTarget()){
            startTime = startTime==-1? System.currentTimeMillis() : startTime;
        }else{
            startTime = -1;
        }
    }

    private void setupViews(){
        maxX = AppPreferences.getScreenWidth() - eggSize;
        // The progress bar height is subtracted because EggView sits below the bar.
        maxY = AppPreferences.getScreenHeight() - eggSize - getResources().getDimensionPixelSize(R.dimen.progress_bar_height);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Listening starts here as well as in onResume.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

        //add egg view
        EggView eggView = new EggView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // EggView fills the space under the progress bar.
        params.addRule(RelativeLayout.BELOW, R.id.timeProgressBar);
        ((RelativeLayout)rootView).addView(eggView, params);
    }

    /**
     * currentRound is incremented before the settings are chosen, so a value of 0 leads to round
     * 1, and any value above 4 takes the last branch. The egg restarts near the top-left corner,
     * away from the centred target.
     */
    private void setupRound(){
        currentRound++;
        startTime = -1;
        // Both coordinates are set to eggSize, one egg length in from the corner.
        ballX = eggSize;
        ballY = eggSize;
        if(currentRound==1){
            headerText = getLevelTitle();
            maxTime=round1Max;
            roundTimeLimit =5000;
            targetRadius =(int)(screenWidth * 0.4);
        }else if(currentRound==2){
            headerText = getString(R.string.success_congrats);
            maxTime=round2Max;
            roundTimeLimit =6000;
            targetRadius =(int)(screenWidth * 0.25);
        }else if(currentRound==3){
            headerText = getString(R.string.success_congrats);
            maxTime=round3Max;
            roundTimeLimit =3000;
            targetRadius =(int)(screenWidth * 0.12);
        }else if(currentRound==4){
            headerText = getString(R.string.success_congrats);
            maxTime=round4Max;
            roundTimeLimit =12000;
            targetRadius =(int)(screenWidth * 0.18);
        }else {
            headerText = getString(R.string.success_congrats);
            maxTime=round5Max;
            roundTimeLimit =8500;
            targetRadius =(int)(screenWidth * 0.11);
        }

        roundText = getRoundText();

        ruleText = getString(R.string.level37_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        roundEnded = false;
    }

    private void showFailedScreen(){
        try {
            // getString needs the fragment to be attached, so this returns early once it is
            // detached.
            if(!isAdded()){
                return;
            }
            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        }catch (Throwable t){
            Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    private void showMessage(String message){
        int stars = StarsData.getLevelStars(levelNumber);
        // Passes 5 when no stars are stored for this level, and 0 otherwise.
        int currentStars = stars==0? 5 : 0;
        callback.showSuccessScreen(message, currentStars);
    }

    /**
     * Any previous Timer is cancelled so that only one counts ticks. The task runs on the Timer's
     * thread every tickInterval, starting immediately.
     */
    private void startTimer(int startTicks){
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    // Ticks start at startTicks and become the round score in recordRoundResult.
                    int ticks = ++elapsedTicks;


                    progressBar.setProgress(ticks);

                    // Hitting maxTime means the hold never completed, for example on the 300th
                    // tick of round 1 at 100 ms per tick.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if(!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // roundEnded is checked again because EggView may have
                                        // ended the round between posting and running.
                                        if(roundEnded){
                                            return;
                                        }
                                        roundEnded = true;
                                        showFailedScreen();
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
     * The roundEnded guard stops a second recording, since onDraw calls this before it sets
     * roundEnded itself. The elapsed tick count is stored as the round score, so fewer ticks mean
     * a better result.
     */
    private void recordRoundResult(){
        if(roundEnded){
            return;
        }

        roundScores.put(currentRound, elapsedTicks);

        if(currentRound==totalRounds){
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            startTime = -1;
            // startRound advances currentRound through setupRound.
            startRound();
        }

    }

    /**
     * Each event adds half the acceleration to the velocity and moves the egg against a quarter of
     * the velocity. For example, starting from rest, accelX 2 makes velocityX 1 and ballX drops by
     * 0.25.
     */
    private void updatePhysics(){
        velocityX += accelX * 0.5f;
        velocityY += accelY * 0.5f;

        ballX -= velocityX/2 * 0.5f;
        ballY -= velocityY/2 * 0.5f;

        // Positions are clamped to [0, maxX] and [0, maxY], and the velocity is zeroed so the egg
        // stops at the edge rather than bouncing.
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

        // Runs after the move so that the target check sees the new position.
        updateStartTime();
    }

    private void showProximityWarning() {
        // The flag is set first, so onSensorChanged ignores further readings and nextRound repeats
        // this warning instead of starting the timer.
        proximityWarningShown = true;
        if(!isAdded() || getActivity()==null){
            return;
        }

        showMessage(getString(R.string.level37_accelerometer_proximity));
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Any attempt to pause is reported as a failed level.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }

    //////////////////////////////// public

    public boolean isEggInTarget(){
        // d is the distance between the centres plus half the egg, and d + R <= 2R reduces to d <=
        // R, so the whole egg must be inside. For example, with R 432 and eggSize 97, the centres
        // may be at most 432 - 48 = 384 px apart.
        float centerX = ballX + eggSize/2;
        float centerY = ballY + eggSize/2;

        //distance between the centers of the egg and the circle
        float d = (float)Math.sqrt(Math.pow(centerX-screenWidth/2, 2) + (Math.pow(centerY-screenHeight/2, 2))) + eggSize/2;

        return  d + targetRadius <= 2*targetRadius; //r+R<=2R
    }

    @Override
    public void calculateStars() {
        // A lower total of ticks earns more stars. For example, with a maxScore of 1520, a score
        // of 800 is below 0.57 * 1520 = 866.4 and earns 5 stars, while a score of 1400 (at least
        // 0.89 * 1520 = 1352.8) keeps 1 star.
        int maxScore = round1Max + round2Max + round3Max + round4Max + round5Max;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        if(score<0.57 * maxScore){
            starCount = 5;
        }else if(score<0.69 * maxScore){
            starCount = 4;
        }else if(score<0.77 * maxScore){
            starCount = 3;
        }else if(score<0.89 * maxScore){
            starCount = 2;
        }

        String logVal = "score: " + starCount + " " + maxScore + " " + score;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // On a retry, decrementing lets setupRound's increment replay the same round;
            // otherwise 0 restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            startRound();
        }catch (Throwable t){
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Only the intro message is shown here; the timer starts later in nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        if(proximityWarningShown){
            showProximityWarning();
        }else{
            startTimer(0);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores==null){
                return;
            }
            if (currentRound == 1) {
                roundScores.put(1, (int)(round1Max *0.56));
            }else if (currentRound == 2) {
                roundScores.put(2, (int)(round2Max *0.56));
            }else if (currentRound == 3) {
                roundScores.put(3, (int)(round3Max *0.56));
            }else if (currentRound == 4) {
                roundScores.put(4, (int)(round4Max *0.56));
            }else if (currentRound == 5) {
                roundScores.put(5, (int)(round5Max *0.56));
            }
        }catch (Throwable t){
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level37Fragment");
            }catch (Throwable t2){
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level37Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        // Clearing the callback and marking the round ended stops the timer task and EggView
        // drawing.
        callback = null;

        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stops both input sources, so the egg freezes and no ticks accumulate.
        sensorManager.unregisterListener(this);
        if(timer!=null){
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The callback is taken only if none is set; the Activity overload below does the same.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One-time setup runs only while rootView is null, so a recreated view reuses the same
        // layout, listener and EggView. The level data is set before setupViews, which needs
        // rootView.
        if(rootView==null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            initScores();
            //set data
            levelNumber = 37;
            totalRounds = 5;
            //layout
            rootView = inflater.inflate(R.layout.fragment_level37, container, false);
            setupViews();
        }

        // The progress bar is reset every time the view is created.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        if(hasAccelerometer()){
            handleExtra(getArguments());
        }else{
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
        // Once a warning has been shown, no more readings move the egg.
        if(isStopped || proximityWarningShown){
            return;
        }

        Sensor sensor = event.sensor;
        if (sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        // An unreliable reading ends the round, cancels the timer and shows the warning, yet this
        // reading's values are still applied below.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            proximityWarningShown = true;
            roundEnded = true;
            if(timer!=null){
                timer.cancel();
            }
            showProximityWarning();
        }
        accelX = event.values[0];
        // The Y reading is negated before use; updatePhysics subtracts both velocities, so the egg
        // moves opposite to accelX and in the direction of values[1].
        accelY = -event.values[1];

        updatePhysics();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }

    }

    class EggView extends View{

        /**
         * The decoded bitmap is scaled to an eggSize square and stored in the fragment's eggBitmap
         * for onDraw.
         */
        public EggView(Context context) {
            super(context);
            Bitmap originalEggBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.egg_black);
            eggBitmap = Bitmap.createScaledBitmap(originalEggBitmap, eggSize, eggSize, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Returning before invalidate ends the redraw loop while the level is stopped or the
            // round is over.
            if(isStopped || roundEnded){
                return;
            }
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(AppUtils.ColorUtils.redBg);
            paint.setStrokeWidth(strokeWidth);

            canvas.drawCircle(screenWidth/2, screenHeight/2, targetRadius, paint);

            // A startTime of -1 or less means the egg is outside the target, so no fill is drawn.
            if(startTime>-1) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                if(elapsedTime>=roundTimeLimit){
                    elapsedTime = roundTimeLimit;
                    //show status passed
                    recordRoundResult();
                    // Setting roundEnded after recordRoundResult also overrides the false set by
                    // setupRound, so the timer task and drawing stay halted until startTimer
                    // clears the flag.
                    roundEnded = true;
                }

                paint.setStyle(Paint.Style.FILL);
                // The fill radius grows linearly with hold time. For example, with a limit of 5000
                // ms, R 432 and 2500 ms elapsed, it is 216.
                int radius = ((int)elapsedTime * targetRadius) / roundTimeLimit;
                canvas.drawCircle(screenWidth / 2, screenHeight / 2, radius, paint);
            }

            canvas.drawBitmap(eggBitmap, ballX, ballY, null);

            // Requesting another frame after every draw keeps the hold timer and the egg position
            // updating continuously.
            invalidate();
        }

    }
}
