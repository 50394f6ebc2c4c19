/*
 * Draws up to four randomly bent lines across the view and reports which of them is shortest.
 * onSizeChanged sets the drawing bounds, the first onDraw with known bounds calls updateLines, and
 * randomizeLine gives each LineState five points and the summed length of its four segments.
 * getLineText then compares those lengths through the is…Lowest checks. When three-line mode is
 * off, the blue length is held at Integer.MAX_VALUE, so blue is not drawn and cannot be the
 * shortest.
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

public class Level31TextView extends AppCompatTextView {

    private final Random random = new Random();

    /**
     * Horizontal bounds for generated points, set in onSizeChanged; both stay 0 until the view has
     * been measured.
     */
    int minX, maxX;

    int minY, maxY;

    private static final int blackStrokeWidth = AppUtils.ViewUtils.dpToPx(5.5f);
    private static final int greenStrokeWidth = AppUtils.ViewUtils.dpToPx(5);
    private static final int redStrokeWidth = AppUtils.ViewUtils.dpToPx(4.5f);
    private static final int blueStrokeWidth = AppUtils.ViewUtils.dpToPx(4);

    private static final int shadowRadius = AppUtils.ViewUtils.dpToPx(1);

    /**
     * Minimum spacing that randInt keeps between a new coordinate and earlier ones, and the
     * largest horizontal step taken for the third point.
     */
    private static final int maxRandomOffset = AppUtils.ViewUtils.dpToPx(100);

    private boolean threeLines = false;
    /**
     * Starts true so the first onDraw generates lines; updateLines sets it back when the size is
     * not known yet.
     */
    private boolean needsRedraw = true;

    public Level31TextView(Context context) {
        super(context);
    }

     private final LineState blackLine = new LineState(AppUtils.ColorUtils.greyDark, blackStrokeWidth);
     private final LineState greenLine = new LineState(AppUtils.ColorUtils.greenBg, greenStrokeWidth);
     private final LineState redLine = new LineState(AppUtils.ColorUtils.redBg, redStrokeWidth);
     private final LineState blueLine = new LineState(AppUtils.ColorUtils.blueBg, blueStrokeWidth);

    /**
     * One coloured line: its five corner points, the length used for the comparison, and its paint
     * settings.
     */
    class LineState{
         private PointF point1, point2, point3, point4, point5;
         private double length;
         private int color;
         private float strokeWidth;
         public LineState(int color, float strokeWidth) {
             this.color = color;
             this.strokeWidth = strokeWidth;
         }

    }


     /**
      * Each segment starts its own contour via moveTo, so segments meet only at their round caps
      * rather than at joins.
      */
     private Path buildPath(LineState lineState){
        Path path = new Path();
        path.moveTo(lineState.point1.x, lineState.point1.y);
        path.lineTo(lineState.point2.x, lineState.point2.y);
        path.moveTo(lineState.point2.x, lineState.point2.y);
        path.lineTo(lineState.point3.x, lineState.point3.y);
        path.moveTo(lineState.point3.x, lineState.point3.y);
        path.lineTo(lineState.point4.x, lineState.point4.y);
        path.moveTo(lineState.point4.x, lineState.point4.y);
        path.lineTo(lineState.point5.x, lineState.point5.y);

        return path;
     }

     /**
      * Each new point is placed in the opposite half of the view from the previous point on each
      * axis, measured against maxX/2 and maxY/2, so the line keeps crossing the middle. Passing
      * earlier coordinates to randInt pushes the new value away from them.
      */
     private void randomizeLine(LineState lineState){
         PointF point1 = new PointF(randInt(minX, maxX), randInt(minY, maxY));
         PointF point2 = new PointF(point1.x < maxX/2 ? randInt(maxX/2, maxX, point1.x) : randInt(minX, maxX/2, point1.x),
                 point1.y < maxY/2 ? randInt(maxY/2, maxY, point1.y) : randInt(minY, maxY/2, point1.y));
         // nextInt needs a positive bound, so 10 is used if the offset rounds to under one pixel;
         // x steps toward the middle by a random amount below the offset.
         PointF point3 = new PointF(point2.x > maxX/2 ? point2.x - random.nextInt(maxRandomOffset < 1 ? 10 : maxRandomOffset) : point2.x + random.nextInt(maxRandomOffset < 1 ? 10 : maxRandomOffset),
                 point2.y < maxY/2 ? randInt(maxY/2, maxY, point1.y, point2.y) : randInt(minY, maxY/2, maxY, point1.y, point2.y));
         PointF point4 = new PointF(point3.x < maxX / 2 ? randInt(maxX / 2, maxX, point1.x, point2.x, point3.x)
                 : randInt(minX, maxX / 2, point1.x, point2.x, point3.x),
                 point3.y < maxY / 2 ? randInt(maxY / 2, maxY, point1.y, point2.y, point3.y)
                     : randInt(minY, maxY / 2, point1.y, point2.y, point3.y));
         PointF point5 = new PointF(point4.x < maxX / 2 ? randInt(maxX / 2, maxX, point1.x, point2.x, point3.x, point4.x)
                 : randInt(minX, maxX / 2, point1.x, point2.x, point3.x, point4.x),
                 point4.y < maxY / 2 ? randInt(maxY / 2, maxY, point1.y, point2.y, point3.y, point4.y)
                         : randInt(minY, maxY / 2, maxY, point1.y, point2.y, point3.y, point4.y));

         lineState.point1 = point1;
         lineState.point2 = point2;
         lineState.point3 = point3;
         lineState.point4 = point4;
         lineState.point5 = point5;

         // Total polyline length, e.g. segments of 300, 400, 250 and 150 pixels give 1100.
         lineState.length = distance(point1, point2) + distance(point2, point3) + distance(point3, point4) + distance(point4, point5);
     }


     /**
      * Generates fresh points for every active line; the blue line is skipped and made unbeatable
      * in two-line mode.
      */
     public void updateLines(){
        // Before layout the bounds are 0, so generation is postponed and the next onDraw tries
        // again.
        if(maxX == 0 || maxY == 0){
            needsRedraw = true;
            return;
        }

         randomizeLine(blackLine);

         if(threeLines){
             randomizeLine(blueLine);
         }else{
             blueLine.length = Integer.MAX_VALUE;
         }

         randomizeLine(redLine);

         randomizeLine(greenLine);

     }

     /**
      * Checked in the order black, green, red, so on equal lengths the earlier colour wins; blue
      * is returned only when none of the three is lowest.
      */
     public String getLineText(Context context){
         if(isBlackLowest()){
             return context.getString(R.string.level31_black_line);
         }else if(isGreenLowest()){
             return context.getString(R.string.level31_green_line);
         }else if(isRedLowest()){
             return context.getString(R.string.level31_red_line);
         }else{
             return context.getString(R.string.level31_blue_line);
         }
     }

     /**
      * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
      */
     public double distance(PointF a, PointF b){
         return Math.sqrt(Math.pow((b.x - a.x), 2) + Math.pow((b.y - a.y), 2));
     }

     public boolean isBlackLowest(){
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
         return blackLine.length <= greenLine.length && blackLine.length <= redLine.length && blackLine.length <= blueLine.length;
     }

    public boolean isBlueLowest(){
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return blueLine.length <= greenLine.length && blueLine.length <= blackLine.length && blueLine.length <= redLine.length;
    }

    public boolean isGreenLowest(){
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return greenLine.length <= blackLine.length && greenLine.length <= redLine.length && greenLine.length <= blueLine.length;
    }

    public boolean isRedLowest(){
        Logger.logTrace("blue: " + blueLine.length + ", green: " + greenLine.length + ", red: " + redLine.length + ", black: " + blackLine.length);
        return redLine.length <= greenLine.length && redLine.length <= blackLine.length && redLine.length <= blueLine.length;
    }

     /**
      * Returns a value in [min, max], then shifts it by maxRandomOffset for each given coordinate
      * that is too close. An upward shift stops at max, so the line stays in the view. If
      * max - min + 1 is not positive, nextInt throws and 1 is returned.
      */
     public int randInt(int min, int max, float ... additionalPoints) {
        // Example with min 50, max 900 and an offset of 300: a draw of 400 next to a point at 500
        // is 100 away, so it moves to 100. A draw of 200 next to 250 cannot go below 50, so it
        // moves up to min(500, 900) = 500. Points are checked once each, in the order given.
        try{
            int number = random.nextInt((max - min) + 1) + min;
            if(additionalPoints != null && additionalPoints.length > 0){
                // shift the value away from any given coordinate closer than maxRandomOffset
                for(int i=0;i<additionalPoints.length;i++){
                    float distance = number - additionalPoints[i];
                    if(distance < 0){
                        distance *= -1;
                    }

                    if(distance < maxRandomOffset){
                        if(number - maxRandomOffset < min) number = Math.min(number + maxRandomOffset, max);
                        else number -= maxRandomOffset;
                    }
                }
            }

            return number;
        }catch (Throwable t){
            Logger.logException(t, "randInt Level31TextView");
            return 1;
        }

     }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Lines are created lazily on the first draw, because bounds are only known after
        // onSizeChanged.
        if(needsRedraw){
            needsRedraw = false;

            updateLines();
        }

        // No points exist yet, because the size was unknown, so there is nothing to draw.
        if(blackLine.point1 == null){
            return;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // The shadow is offset down and right by its own radius.
        paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, AppUtils.ColorUtils.black);

        // Later paths cover earlier ones, so the red line ends up on top.
        paint.setStrokeWidth(blackLine.strokeWidth);
        paint.setColor(blackLine.color);
        canvas.drawPath(buildPath(blackLine), paint);

        paint.setStrokeWidth(greenLine.strokeWidth);
        paint.setColor(greenLine.color);
        canvas.drawPath(buildPath(greenLine), paint);


        if(threeLines){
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

        // Points are kept between 5% and 90% of each dimension, e.g. a width of 1000 gives minX 50
        // and maxX 900.
        maxX = (int)(w * 0.90);
        maxY = (int)(h * 0.90);

        minX = (int)(w* 0.05);
        minY = (int)(h* 0.05);
        Logger.logTrace("maxX: " + maxX + " maxY: " + maxY);
    }

    public void setThreeLines(boolean threeLines) {
        this.threeLines = threeLines;
        // Resets any old blue length so it cannot win before the next updateLines.
        blueLine.length = Integer.MAX_VALUE;
    }
}
