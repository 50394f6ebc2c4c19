/*
 * Draws randomly placed straight lines in black, green and red, plus a blue one when
 * setThreeLines(true) is set, and reports which of them is shortest. onSizeChanged stores a
 * drawing box from 5% to 90% of the view. The first onDraw then calls layoutLines, which uses
 * randomizeLine and randInt to place each line so its end lies across the half-way split from its
 * start, and caches its Euclidean length. The isXShortest checks and getShortestLineName compare
 * those cached lengths, so layout must have run before they are asked.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class LineRaceTextView extends AppCompatTextView {

    private final Random random = new Random();
    /**
     * Stroke widths shrink from black to blue, and onDraw paints in the order black, green, blue,
     * red, so a later, thinner line lies over an earlier one where they cross.
     */
    private static final int blackLineSize = AppUtils.ViewUtils.dpToPx(5.5f);
    private static final int greenLineSize = AppUtils.ViewUtils.dpToPx(5f);
    private static final int redLineSize = AppUtils.ViewUtils.dpToPx(4.5f);
    private static final int blueLineSize = AppUtils.ViewUtils.dpToPx(4f);
    private static final int shadowRadius = AppUtils.ViewUtils.dpToPx(1f);
    /**
     * Minimum pixel distance, from 100 dp, that randInt keeps between a drawn value and each
     * reference value it is given.
     */
    private static final int minLineGap = AppUtils.ViewUtils.dpToPx(100f);
    /**
     * Drawing box written by onSizeChanged; all zero until the view has a size, which layoutLines
     * treats as not ready.
     */
    int minX;
    int maxX;
    int minY;
    int maxY;
    private boolean threeLines = false;
    /**
     * Starts true so the first onDraw places the lines; layoutLines sets it back to true when the
     * view has no size yet.
     */
    private boolean needsLayout = true;

    public LineRaceTextView(Context context) {
        super(context);
    }

    /**
     * The checks run black, green, red, so on equal lengths the earlier colour wins; blue is
     * returned only when none of the other three is minimal.
     */
    public String getShortestLineName(Context context) {
        if (isBlackShortest()) return context.getString(R.string.level31_black_line);
        else if (isGreenShortest()) return context.getString(R.string.level31_green_line);
        else if (isRedShortest()) return context.getString(R.string.level31_red_line);
        return context.getString(R.string.level31_blue_line);
    }

    private Path buildPath(Line line) {
        Path path = new Path();
        PointF start = line.start;
        PointF end = line.end;
        path.moveTo(start.x, start.y);
        path.lineTo(end.x, end.y);
        path.moveTo(end.x, end.y);
        return path;
    }

    private void randomizeLine(Line line) {
        // Each end coordinate comes from the half opposite the start, split at maxX / 2 or maxY /
        // 2, and randInt moves it if it is within minLineGap of the start; e.g. with minX 50 and
        // maxX 900, a start x of 300 gives an end x from 450 to 900, and a start x of 600 gives
        // one from 50 to 450.
        PointF start = new PointF(randInt(minX, maxX), randInt(minY, maxY));
        PointF end = new PointF(
                start.x < maxX / 2 ? randInt(maxX / 2, maxX, start.x) : randInt(minX, maxX / 2, start.x),
                start.y < maxY / 2 ? randInt(maxY / 2, maxY, start.y) : randInt(minY, maxY / 2, start.y)
        );
        line.start = start;
        line.end = end;
        // The length is cached here and read by all four isXShortest checks.
        line.length = distance(start, end);
    }

    public void layoutLines() {
        // With no size yet, a retry is flagged for the next onDraw instead of drawing from zero
        // ranges.
        if (maxX == 0 || maxY == 0) {
            needsLayout = true;
            return;
        }
        randomizeLine(blackLine);
        if (threeLines) randomizeLine(blueLine);
        else blueLine.length = Integer.MAX_VALUE;
        randomizeLine(redLine);
        randomizeLine(greenLine);
    }

    public double distance(PointF start, PointF end) {
        return Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2));
    }


    public boolean isBlackShortest() {
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        // Uses <=, so a tie makes more than one check true; the call order in getShortestLineName
        // picks the winner.
        return blackLine.length <= greenLine.length && blackLine.length <= redLine.length && blackLine.length <= blueLine.length;
    }

    public boolean isBlueShortest() {
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return blueLine.length <= greenLine.length && blueLine.length <= blackLine.length && blueLine.length <= redLine.length;
    }

    public boolean isGreenShortest() {
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return greenLine.length <= blackLine.length && greenLine.length <= redLine.length && greenLine.length <= blueLine.length;
    }

    public boolean isRedShortest() {
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return redLine.length <= greenLine.length && redLine.length <= blackLine.length && redLine.length <= blueLine.length;
    }

    /**
     * Returns a value from min to max inclusive. For each reference value closer than minLineGap,
     * it shifts the value once by minLineGap, upward (but not past max, so the line stays in the
     * view) if going down would fall below min. With a gap of 100, min 50, a draw of 180 and a
     * start of 150, the result is 80.
     */
    public int randInt(int min, int max, float... distanceAwayFrom) {
        try {
            // nextInt is normally exclusive of the top value,
            // so add 1 to make it inclusive
            int randomNum = random.nextInt((max - min) + 1) + min;
            if ((distanceAwayFrom != null) && (distanceAwayFrom.length > 0)) {
                for (int i = 0; i < distanceAwayFrom.length; i++) {
                    // Absolute difference from the reference value; the shift below happens at
                    // most once per reference value, and a value clamped at max is not rechecked.
                    float gap = randomNum - distanceAwayFrom[i];
                    if (gap < 0) gap = gap * -1;
                    if (gap < minLineGap) {
                        if ((randomNum - minLineGap) < min) randomNum = Math.min(randomNum + minLineGap, max);
                        else randomNum = randomNum - minLineGap;
                    }
                }
            }
            return randomNum;
        } catch (Throwable e) {
            Logger.logException(e, "randInt Level31TextView");
        }
        return 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines are placed once, on the first draw; later draws reuse the stored coordinates.
        if (needsLayout) {
            needsLayout = false;
            layoutLines();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, AppUtils.ColorUtils.black);

        paint.setStrokeWidth(blackLine.strokeWidth);
        paint.setColor(blackLine.color);
        canvas.drawPath(buildPath(blackLine), paint);

        paint.setStrokeWidth(greenLine.strokeWidth);
        paint.setColor(greenLine.color);
        canvas.drawPath(buildPath(greenLine), paint);

        if (threeLines) {
            paint.setStrokeWidth(blueLine.strokeWidth);
            paint.setColor(blueLine.color);
            canvas.drawPath(buildPath(blueLine), paint);
        }

        paint.setStrokeWidth(redLine.strokeWidth);
        paint.setColor(redLine.color);
        canvas.drawPath(buildPath(redLine), paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // E.g. a 400 by 600 view gives x from 20 to 360 and y from 30 to 540. Only the box is
        // stored here; lines already placed keep their coordinates until layoutLines runs again.
        maxX = (int) (w * 0.90);
        maxY = (int) (h * 0.90);
        minX = (int) (w * 0.05);
        minY = (int) (h * 0.05);
        Logger.logTrace("maxX: " + maxX + " maxY: " + maxY);
    }

    public void setThreeLines(boolean threeLines) {
        this.threeLines = threeLines;
        // Resetting the length keeps a stale blue length out of the comparisons until layoutLines
        // randomizes blue again.
        blueLine.length = Integer.MAX_VALUE;
    }

    private final Line blackLine = new Line(AppUtils.ColorUtils.greyDark, blackLineSize);
    private final Line greenLine = new Line(AppUtils.ColorUtils.greenBg, greenLineSize);
    private final Line redLine = new Line(AppUtils.ColorUtils.redBg, redLineSize);
    private final Line blueLine = new Line(AppUtils.ColorUtils.blueBg, blueLineSize);

    /**
     * Holds one line's fixed colour and stroke width plus the endpoints and length written by
     * randomizeLine; start and end are null until then.
     */
    class Line {
        private PointF start;
        private PointF end;
        private double length;
        private int color;
        private float strokeWidth;

        public Line(int color, float strokeWidth) {
            this.color = color;
            this.strokeWidth = strokeWidth;
        }
    }
}
