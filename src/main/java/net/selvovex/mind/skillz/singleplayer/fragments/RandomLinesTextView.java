/*
 * Draws two or three random five-point polylines over a TextView and reports which one is longest.
 * onSizeChanged sets the drawing bounds, and the first onDraw after that generates the points
 * through randomizeLine. randomizeLine sends each point to the opposite half of the bounds from
 * the one before, spaces coordinates through randInt and stores each line's total length. The
 * winner checks compare those lengths, and getResultText maps the winner to a string. Callers use
 * regenerateLines to reshuffle and setThreeLines to switch modes.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.widget.TextView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class RandomLinesTextView extends TextView {


    /**
     * Pixel sizes converted from dp once at class load; lines are drawn black, green, red, so each
     * later line goes over the earlier ones with a narrower stroke.
     */
    private final static int blackStrokeWidth = AppUtils.ViewUtils.dpToPx(5.5f);
    private final static int greenStrokeWidth = AppUtils.ViewUtils.dpToPx(5.0f);
    private final static int redStrokeWidth = AppUtils.ViewUtils.dpToPx(4.5f);
    private final static int shadowRadius = AppUtils.ViewUtils.dpToPx(1.0f);
    /**
     * Gap randInt tries to keep between a new coordinate and earlier ones, and the exclusive upper
     * bound of the random step for thirdX; the fallback 10 applies only if the conversion gives
     * less than 1 px.
     */
    private final static int minSpacing = AppUtils.ViewUtils.dpToPx(100.0f);
    private final Random random = new Random();
    /**
     * Drawing bounds set in onSizeChanged, from 5% to 90% of width and height; e.g. a 1000 px wide
     * view gives minX 50 and maxX 900. They are zero until the first size change.
     */
    int minX;
    int maxX;
    int minY;
    int maxY;
    private boolean threeLines = false;
    /**
     * True until lines are generated; onDraw generates them on the next draw, and regenerateLines
     * sets it again while bounds are still zero so a later draw retries.
     */
    private boolean needsLayout = true;

    private final LineState blackLine = new LineState(AppUtils.ColorUtils.greyDark, blackStrokeWidth);
    private final LineState greenLine = new LineState(AppUtils.ColorUtils.greenBg, greenStrokeWidth);
    private final LineState redLine = new LineState(AppUtils.ColorUtils.redBg, redStrokeWidth);


    public RandomLinesTextView(Context context) {
        super(context);
    }

    /**
     * Joins the five points with four segments; each moveTo starts a separate contour at the
     * previous end, so stroke joins do not apply between segments and the round caps cover the
     * corners.
     */
    private Path buildPath(LineState lineState) {
        Path path = new Path();
        path.moveTo(lineState.startPoint.x, lineState.startPoint.y);
        path.lineTo(lineState.secondPoint.x, lineState.secondPoint.y);

        path.moveTo(lineState.secondPoint.x, lineState.secondPoint.y);
        path.lineTo(lineState.thirdPoint.x, lineState.thirdPoint.y);

        path.moveTo(lineState.thirdPoint.x, lineState.thirdPoint.y);
        path.lineTo(lineState.fourthPoint.x, lineState.fourthPoint.y);

        path.moveTo(lineState.fourthPoint.x, lineState.fourthPoint.y);
        path.lineTo(lineState.endPoint.x, lineState.endPoint.y);
        return path;
    }

    /**
     * Each new point goes to the opposite half from the previous one, e.g. with maxX 900 a start x
     * of 200 (below 450) sends the second x into [450, 900], so the line zigzags. thirdX is the
     * exception: it steps toward the middle by a random amount below minSpacing instead of
     * crossing over.
     */
    private void randomizeLine(LineState lineState) {
        PointF startPoint = new PointF(randInt(minX, maxX), randInt(minY, maxY));

        int secondX = startPoint.x < maxX / 2 ? randInt(maxX / 2, maxX, startPoint.x) : randInt(minX, maxX / 2, startPoint.x);
        int secondY = startPoint.y < maxY / 2 ? randInt(maxY / 2, maxY, startPoint.y) : randInt(minY, maxY / 2, startPoint.y);
        PointF secondPoint = new PointF(secondX, secondY);

        int thirdX = secondPoint.x > maxX / 2 ? (int) (secondPoint.x - random.nextInt(minSpacing >= 1 ? minSpacing : 10)) : (int) (secondPoint.x + random.nextInt(minSpacing >= 1 ? minSpacing : 10));
        int thirdY = secondPoint.y < maxY / 2 ? randInt(maxY / 2, maxY, startPoint.y, secondPoint.y) : randInt(minY, maxY / 2, maxY, startPoint.y, secondPoint.y);

        PointF thirdPoint = new PointF(thirdX, thirdY);

        int fourthX = thirdPoint.x < maxX / 2 ? randInt(maxX / 2, maxX, startPoint.x, secondPoint.x, thirdPoint.x) : randInt(minX, maxX / 2, startPoint.x, secondPoint.x, thirdPoint.x);
        int fourthY = thirdPoint.y < maxY / 2 ? randInt(maxY / 2, maxY, startPoint.y, secondPoint.y, thirdPoint.y) : randInt(minY, maxY / 2, startPoint.y, secondPoint.y, thirdPoint.y);

        PointF fourthPoint = new PointF(fourthX, fourthY);

        int endX = fourthPoint.x < maxX / 2 ? randInt(maxX / 2, maxX, startPoint.x, secondPoint.x, thirdPoint.x, fourthPoint.x) : randInt(minX, maxX / 2, startPoint.x, secondPoint.x, thirdPoint.x, fourthPoint.x);
        int endY = fourthPoint.y < maxY / 2 ? randInt(maxY / 2, maxY, startPoint.y, secondPoint.y, thirdPoint.y, fourthPoint.y) : randInt(minY, maxY / 2, maxY, startPoint.y, secondPoint.y, thirdPoint.y, fourthPoint.y);

        PointF endPoint = new PointF(endX, endY);

        lineState.startPoint = startPoint;
        lineState.secondPoint = secondPoint;
        lineState.thirdPoint = thirdPoint;
        lineState.fourthPoint = fourthPoint;
        lineState.endPoint = endPoint;

        // The winner is decided on this summed length of the four segments.
        lineState.length = distance(startPoint, secondPoint) + distance(secondPoint, thirdPoint) + distance(thirdPoint, fourthPoint) + distance(fourthPoint, endPoint);
    }

    /**
     * Before the first size change the bounds are zero, so generation is left to onDraw. In
     * two-line mode green's length is zeroed, so it cannot beat a line of positive length.
     */
    public void regenerateLines() {
        if (maxX == 0 || maxY == 0) {
            needsLayout = true;
            return;
        }
        randomizeLine(blackLine);
        if (threeLines) {
            randomizeLine(greenLine);
        } else {
            greenLine.length = 0;
        }
        randomizeLine(redLine);

    }

    /**
     * Black is checked before green, so a tie goes to black, then green; red is the result when
     * neither check holds.
     */
    public String getResultText(Context context) {
        if (isBlackWinner()) {
            return context.getString(R.string.level31_black_line);
        } else if (isGreenWinner()) {
            return context.getString(R.string.level31_green_line);
        } else {
            return context.getString(R.string.level31_red_line);
        }

    }

    public double distance(PointF point1, PointF point2) {
        return Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2));
    }

    /**
     * The checks use >=, so on equal lengths more than one of these methods returns true.
     */
    public boolean isBlackWinner() {
        return (blackLine.length >= greenLine.length && blackLine.length >= redLine.length);
    }

    public boolean isGreenWinner() {
        return (greenLine.length >= blackLine.length && greenLine.length >= redLine.length);
    }

    public boolean isRedWinner() {
        return (redLine.length >= greenLine.length && redLine.length >= blackLine.length);
    }

    /**
     * Returns a value in [min, max], then shifts it by minSpacing away from each listed coordinate
     * closer than minSpacing. Each check sees only the current value, so a later shift can undo an
     * earlier gap. An upward shift stops at max, so the line stays in the view. Example: min 100,
     * max 500, minSpacing 100, result 130, number 150: the gap is 20, 130 - 100 < 100, so the
     * result is 230.
     */
    public int randInt(int min, int max, float... numbers) {
        try {

            int result;
            // nextInt is normally exclusive of the top value,
            // so add 1 to make it inclusive

            result = random.nextInt(max - min + 1) + min;
            float distance = 0f;
            // With no coordinates passed, the random value is returned without any spacing shift.
            if (numbers != null && numbers.length > 0) {
                for (int i = 0; i < numbers.length; i++) {
                    distance = result - numbers[i];
                    if (distance < 0) distance *= -1;

                    if (distance < minSpacing) {
                        if ((result - minSpacing) < min) {
                            result = Math.min(result + minSpacing, max);
                        } else {
                            result = result - minSpacing;
                        }
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            Logger.logException(e, "randInt Level31TextView");
        }
        // Reached only after an exception, e.g. nextInt rejecting a non-positive bound when max is
        // less than min.
        return 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first draw after a size change generates the lines; if the bounds are still zero,
        // regenerateLines sets needsLayout back and this draw shows only the text.
        if (needsLayout) {
            needsLayout = false;
            regenerateLines();
            if (needsLayout) {
                return;
            }
        }

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        // Shadow offset equals its radius, so each line casts a black shadow about 1 dp down and
        // to the right.
        mPaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, AppUtils.ColorUtils.black);

        mPaint.setStrokeWidth(blackLine.strokeWidth);
        mPaint.setColor(blackLine.color);
        canvas.drawPath(buildPath(blackLine), mPaint);

        // Green is drawn only in three-line mode, matching regenerateLines, which randomizes it
        // only then.
        if (threeLines) {
            mPaint.setStrokeWidth(greenLine.strokeWidth);
            mPaint.setColor(greenLine.color);
            canvas.drawPath(buildPath(greenLine), mPaint);
        }

        mPaint.setStrokeWidth(redLine.strokeWidth);
        mPaint.setColor(redLine.color);
        canvas.drawPath(buildPath(redLine), mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the bounds are recomputed here; existing points stay until regenerateLines runs or
        // needsLayout is set.
        maxX = (int) (0.9 * w);
        maxY = (int) (0.9 * h);
        minX = (int) (0.05 * w);
        minY = (int) (0.05 * h);

        Logger.logTrace("maxX: " + maxX + " maxY: " + maxY);

    }

    /**
     * Zeroing green's length right away takes it out of the winner checks for two-line mode; green
     * gets points only from a later regenerateLines call in three-line mode.
     */
    public void setThreeLines(boolean threeLines) {
        this.threeLines = threeLines;
        greenLine.length = 0;
    }

    /**
     * Holds a line's color and stroke width plus the five points and summed length written by
     * randomizeLine; the points stay null until then.
     */
    class LineState {
        private int color;
        private float strokeWidth;
        private PointF startPoint;
        private PointF secondPoint;
        private PointF thirdPoint;
        private PointF fourthPoint;
        private PointF endPoint;

        private double length;

        public LineState(int color, float strokeWidth) {
            this.color = color;
            this.strokeWidth = strokeWidth;
        }
    }
}
