/*
 * Draws three or four random four-segment lines over its text and reports which one is shortest.
 * onSizeChanged sets the drawing bounds. The first onDraw then calls generateLines, which fills
 * each LineTrack's points and length, or defers again while the bounds are still zero. The
 * is*Lowest checks compare the stored lengths, and colorName turns the shortest into a string
 * resource. When blue is not in play, its length is held at Integer.MAX_VALUE so it never counts
 * as shortest.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

public class Level143TextView extends AppCompatTextView {

    /**
     * Drawn in the order black, green, blue, red, so later strokes lie on top where lines cross.
     */
    private static final int blackWidth = ViewUtils.dpToPx(5.5f);
    private static final int greenWidth = ViewUtils.dpToPx(5f);
    private static final int redWidth = ViewUtils.dpToPx(4.5f);
    private static final int blueWidth = ViewUtils.dpToPx(4f);
    private static final int shadowOffset = ViewUtils.dpToPx(1f);
    /**
     * Minimum pixel gap that randomCoordinate keeps from its target coordinates, and the upper
     * bound of mid2's horizontal step.
     */
    private static final int randomRange = ViewUtils.dpToPx(100f);

    public Level143TextView(Context context) {
        super(context);
    }

    public Level143TextView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Level143TextView(Context context, AttributeSet set, int style) {
        super(context, set, style);
    }

    private final Random random = new Random();

    /**
     * Euclidean distance; for example, from (0,0) to (3,4) it is 5.
     */
    public double distance(PointF a, PointF b) {
        return Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2));
    }

    /**
     * Zero until the first onSizeChanged; generateLines treats a zero maxX or maxY as not yet
     * measured.
     */
    int minX;
    int maxX;
    int minY;
    int maxY;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example with w=1000: minX=50 and maxX=900, so points land between 5% and 90% of the
        // width.
        maxX = (int) (w*0.9);
        maxY = (int) (h*0.9);
        minX = (int) (w*0.05);
        minY = (int) (h*0.05);
        Logger.logTrace("maxX: " + maxX + " maxY: " + maxY);
    }

    private boolean threeLines = false;

    private boolean needsLayout = true;

    private final LineTrack blackLine = new LineTrack(ColorUtils.black, blackWidth);
    private final LineTrack greenLine = new LineTrack(ColorUtils.greenBg, greenWidth);
    private final LineTrack redLine = new LineTrack(ColorUtils.redBg, redWidth);
    private final LineTrack blueLine = new LineTrack(ColorUtils.blueBg, blueWidth);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Lines are generated only on the first draw, so invalidations redraw the same lines
        // rather than new ones.
        if (needsLayout) {
            needsLayout = false;

            generateLines();
        }

        // One Paint is shared by all lines; only the width and colour change between draws.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        paint.setShadowLayer(shadowOffset, shadowOffset, shadowOffset, ColorUtils.brightShadow);

        paint.setStrokeWidth(blackLine.strokeWidth);
        paint.setColor(blackLine.color);
        Path path = buildPath(blackLine);
        canvas.drawPath(path, paint);

        paint.setStrokeWidth(greenLine.strokeWidth);
        paint.setColor(greenLine.color);
        path = buildPath(greenLine);
        canvas.drawPath(path, paint);

        if (threeLines) {

            paint.setStrokeWidth(blueLine.strokeWidth);
            paint.setColor(blueLine.color);
            path = buildPath(blueLine);
            canvas.drawPath(path, paint);

        }

        paint.setStrokeWidth(redLine.strokeWidth);
        paint.setColor(redLine.color);
        path = buildPath(redLine);
        canvas.drawPath(path, paint);

    }

    public boolean isBlackLowest() {
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return blackLine.length <= greenLine.length && blackLine.length <= redLine.length && blackLine.length <= blueLine.length;
    }

    public boolean isGreenLowest() {
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return greenLine.length <= blackLine.length && greenLine.length <= redLine.length && greenLine.length <= blueLine.length;
    }

    public boolean isRedLowest() {
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return redLine.length <= greenLine.length && redLine.length <= blackLine.length && redLine.length <= blueLine.length;
    }

    public boolean isBlueLowest() {
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return blueLine.length <= greenLine.length && blueLine.length <= blackLine.length && blueLine.length <= redLine.length;
    }

    /**
     * Builds five points that alternate between halves of the area. maxX/2 and maxY/2 serve as the
     * split. mid1 lies in the opposite half from start on each axis. mid2.x steps towards the
     * centre, and mid2.y flips half again. mid3 flips on both axes. end stays in mid3's halves.
     * Earlier points are passed as targets so each new coordinate keeps away from them.
     */
    private void generateLine(LineTrack line) {

        float x = randomCoordinate(minX, maxX);
        float y = randomCoordinate(minY, maxY);
        PointF start = new PointF(x,y);

        // Example with maxX=900: start.x=300 is below 450, so mid1.x is drawn from 450..900 and
        // pushed away from 300.
        x = start.x < maxX / 2 ? randomCoordinate(maxX / 2, maxX, start.x) : randomCoordinate(minX, maxX / 2, start.x);
        y = start.y < maxY / 2 ? randomCoordinate(maxY / 2, maxY, start.y) : randomCoordinate(minY, maxY / 2, start.y);
        PointF mid1 = new PointF(x,y);

        // The fallback to 10 keeps nextInt's bound positive, since Random.nextInt throws on a
        // bound of zero.
        x = mid1.x > maxX / 2 ? mid1.x - random.nextInt(randomRange < 1 ? 10 : randomRange) : mid1.x + random.nextInt(randomRange < 1 ? 10 : randomRange);
        y = mid1.y < maxY / 2 ? randomCoordinate(maxY / 2, maxY, start.y, mid1.y) : randomCoordinate(minY, maxY / 2, maxY, start.y, mid1.y);
        PointF mid2 = new PointF(x,y);

        x = mid2.x < maxX / 2 ? randomCoordinate(maxX / 2, maxX, start.x, mid1.x, mid2.x) : randomCoordinate(minX, maxX / 2, start.x, mid1.x, mid2.x);
        y = mid2.y < maxY / 2 ? randomCoordinate(maxY / 2, maxY, start.y, mid1.y, mid2.y) : randomCoordinate(minY, maxY / 2, start.y, mid1.y, mid2.y);
        PointF mid3 = new PointF(x,y);

        x = mid3.x > maxX / 2 ? randomCoordinate(maxX / 2, maxX, start.x, mid1.x, mid2.x, mid3.x) : randomCoordinate(minX, maxX / 2, start.x, mid1.x, mid2.x, mid3.x);
        y = mid3.y > maxY / 2 ? randomCoordinate(maxY / 2, maxY, start.y, mid1.y, mid2.y, mid3.y) : randomCoordinate(minY, maxY / 2, maxY, start.y, mid1.y, mid2.y, mid3.y);
        PointF end = new PointF(x,y);

        line.start = start;
        line.mid1 = mid1;
        line.mid2 = mid2;
        line.mid3 = mid3;
        line.end = end;

        // Only the relative sizes of these sums matter, because they feed the is*Lowest
        // comparisons.
        line.length = distance(start, mid1) + distance(mid1, mid2) + distance(mid2, mid3) + distance(mid3, end);

    }

    /**
     * Draws a uniform integer in [min, max], then checks each target in order. If the value is
     * within randomRange of a target, it moves down by randomRange, or up when that would drop
     * below min. Example: min=450, target=500, rand=480, range 100: 380 is below 450, so the
     * result is 580. Earlier targets are not rechecked after a shift. If nextInt throws (for
     * example max < min), the exception is logged and 1 is returned.
     */
    public int randomCoordinate(int min, int max, float... targets) {
        int rand = 1;
        try {
            rand = random.nextInt((max - min) + 1) + min;

            if (targets != null && targets.length > 0) {
                for (int i = 0; i < targets.length; i++) {
                    float diff = rand - targets[i];
                    if (diff < 0) {
                        diff *= -1;
                    }
                    if (diff < randomRange) {
                        if (rand - randomRange < min) {
                            rand = rand + randomRange;
                        } else {
                            rand = rand - randomRange;
                        }
                    }
                }
            }

        } catch (Throwable t) {
            Logger.logException(t, "randInt Level31TextView");
        }


        return rand;

    }


    /**
     * Each moveTo starts a new contour, so the path is four separate segments; round caps make the
     * corners look joined.
     */
    private Path buildPath(LineTrack line) {
        Path thePath = new Path();
        thePath.moveTo(line.start.x,line.start.y);

        thePath.lineTo(line.mid1.x,line.mid1.y);
        thePath.moveTo(line.mid1.x,line.mid1.y);

        thePath.lineTo(line.mid2.x,line.mid2.y);
        thePath.moveTo(line.mid2.x,line.mid2.y);

        thePath.lineTo(line.mid3.x,line.mid3.y);
        thePath.moveTo(line.mid3.x,line.mid3.y);

        thePath.lineTo(line.end.x, line.end.y);

        return thePath;
    }

    /**
     * The points are null until generateLine fills them.
     */
    class LineTrack {
        private int color;
        private PointF start;
        private PointF mid1;
        private PointF mid2;
        private PointF mid3;
        private PointF end;
        private double length;
        private float strokeWidth;

        public LineTrack(int color, float strokeWidth) {
            this.color = color;
            this.strokeWidth = strokeWidth;
        }

    }


    /**
     * Does not regenerate or redraw; generateLines fills the blue points only when threeLines is
     * true at that time.
     */
    public void setThreeLines(boolean threeLines) {
        this.threeLines = threeLines;
        blueLine.length = Integer.MAX_VALUE;
    }

    public void generateLines() {

        // Not measured yet, so the next onDraw will try again.
        if (maxX == 0 || maxY == 0) {
            needsLayout = true;
        } else {

            generateLine(blackLine);

            if (threeLines) {
                generateLine(blueLine);
            } else {
                blueLine.length = Integer.MAX_VALUE;
            }

            generateLine(redLine);
            generateLine(greenLine);
        }

    }

    /**
     * Checks run in the order black, green, red, blue, so a tie goes to the earliest. Before any
     * generation all lengths are 0, which gives black.
     */
    public String colorName(Context context) {
        if (isBlackLowest()) {
            return context.getString(R.string.level31_black_line);
        } else if (isGreenLowest()) {
            return context.getString(R.string.level31_green_line);
        } else if (isRedLowest()){
            return context.getString(R.string.level31_red_line);
        } else {
            return context.getString(R.string.level31_blue_line);
        }
    }
}
