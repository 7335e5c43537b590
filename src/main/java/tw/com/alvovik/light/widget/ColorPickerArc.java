/*
 * Draws a thick 270-degree arc filled with a sweep gradient, with its gap centred at the bottom,
 * and turns touches on the arc into a colour. The touch angle is rotated into the arc's frame and
 * turned into a fraction of a full turn. That fraction is blended between the two neighbouring
 * stops at the same positions the gradient uses. The result is stored, fills an optional centre
 * circle and goes to the listener, and the next draw places an arrow at the touch. onMeasure sets
 * the centre, stroke and centre radius that drawing needs.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

public class ColorPickerArc extends View {
    private static final String TAG = "ColorPickerArc";
    private static final float PI = (float)Math.PI;

    private int centerX = 200;
    private int centerY = 200;
    private int radius = 200;
    private int centerRadius = 16;
    private int color = 0xffffff;
    private int sweepAngle = 270;
    private int margin = 20;
    private float touchedAngle = 0;

    private Paint mPaint;
    private Paint mCenterPaint;
    private int[] mColors;
    private float[] points;
    private Context mContext;

    private boolean isTouched = false;
    private OnColorChangeListener mListener;

    public ColorPickerArc(Context context) {
        this(context, null);
    }

    public ColorPickerArc(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mColors = new int[] {
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
        };

        // Spreads the stops over 270 of 360 degrees: each step is 0.75 / 6 = 0.125 of a turn, so
        // stops run from 0 to 0.75.
        float unit = 270 / 360f / (mColors.length - 1);
        points = new float[] {
                0, 1 * unit, 2 * unit, 3 * unit, 4 * unit, 5 * unit, 6 * unit
        };
        // Centred at the origin because onDraw translates the canvas to the view centre and
        // rotates it so angle 0 is the arc's start.
        Shader shader = new SweepGradient(0, 0, mColors, points);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(shader);
        mPaint.setStyle(Paint.Style.STROKE);

        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(0xffffff);
    }

    public  void setOnColorChangeListener(OnColorChangeListener l) {
        mListener = l;
    }

    /**
     * Non-positive values are ignored; size, stroke and centre radius follow from radius at the
     * next measure.
     */
    public void setRadius(int value) {
        if (value > 0)
            radius = value;
    }

    /**
     * onMeasure recomputes centerRadius from radius, so a value set here lasts only until the next
     * measure.
     */
    public void setCenterRadius(int value) {
        if (value > 0)
            centerRadius = value;
    }

    public void setDefaultColor(int value) {
        mCenterPaint.setColor(value);
    }

    public int getColor() {
        return color;
    }

    /**
     * Turns the arrow bitmap a quarter turn, then by the angle converted from radians to degrees,
     * and centres it at the given radius along touchedAngle on the already translated canvas.
     */
    private void DrawIndicator(float degrees, float radius, Canvas canvas) {
        BitmapDrawable bs = (BitmapDrawable) ContextCompat.getDrawable(mContext, R.drawable.icon_arrow);
        Bitmap tmp = bs.getBitmap();

        Matrix m = new Matrix();
        m.setRotate(90);
        tmp = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), m, true);

        int w = tmp.getWidth();
        int h = tmp.getHeight();

        int startX = (int) (radius * Math.cos(touchedAngle));
        int startY = (int) (radius * Math.sin(touchedAngle));

        m = new Matrix();
        m.setRotate(degrees / PI * 180);

        tmp = Bitmap.createBitmap(tmp, 0, 0, w, h, m, true);
        w = tmp.getWidth();
        h = tmp.getHeight();

        canvas.drawBitmap(tmp, startX - w / 2, startY - h / 2, null);
    }

    private void DbgDrawAngleLing(Canvas canvas, float r) {
        Paint mPaint = new Paint();
        mPaint.setColor(0x80000000);
        mPaint.setStrokeWidth(8);
        canvas.drawLine(0, 0, r, 0, mPaint);

        float a = (sweepAngle > 180) ? (sweepAngle-360) : sweepAngle;
        float sweep = (a / 180) * PI;
        float x = r * (float)Math.cos(sweep);
        float y = r * (float)Math.sin(sweep);
        canvas.drawLine(0, 0, x, y, mPaint);

        // draw points
        mPaint.setColor(0x80000000);
        mPaint.setStrokeWidth(2);
        for (int i = 0; i < points.length; i++) {
            a = points[i] * 360;
            if (a > 180) a -= 360;
            a = (a / 180) * PI;
            canvas.drawLine(0, 0, 2 * r * (float)Math.cos(a), 2 * r * (float)Math.sin(a), mPaint);
        }
    }

    private boolean isDrawIndicator = false;
    private boolean isDrawIndicatorLine = false;

    private void drawCross(int x, int y, Canvas canvas) {
        Paint p = new Paint();
        p.setColor(0x80800000);
        p.setStrokeWidth(4);
        canvas.drawLine(x - 50, y, x + 50, y, p);
        canvas.drawLine(x, y - 50, x, y + 50, p);
    }

    /**
     * With a 270 sweep this is 45 + 90 = 135, so the arc runs clockwise from 135 to 405 degrees
     * and its 90-degree gap is centred straight down.
     */
    private int getRotateDegree() {
        return (360 - sweepAngle)/2 + 90;
    }

    private boolean isShowSelectColor = false;

    /**
     * When set, onDraw fills a circle of centerRadius at the centre with the picked or default
     * colour.
     */
    public void setShowSelectedColor(boolean value) {
        isShowSelectColor = value;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float tmpStrokeW = mPaint.getStrokeWidth();

        canvas.translate(centerX, centerY);
        canvas.rotate(getRotateDegree());

        // Insetting by half the stroke keeps the stroke's outer edge at radius: radius 200 and
        // stroke 100 give path radius 150 and a band from 100 to 200.
        float x = radius - (tmpStrokeW/2);
        Path p1 = new Path();
        p1.arcTo(new RectF(-x, -x, x, x), 0, sweepAngle);
        canvas.drawPath(p1, mPaint);

        x = radius;
        if (isShowSelectColor)
            canvas.drawCircle(0, 0, centerRadius, mCenterPaint);
        // Undoing the rotation lets the indicator use touchedAngle as measured in screen
        // coordinates by fillPaint.
        canvas.rotate(-getRotateDegree());

        if (isTouched) {
            // The flag is cleared once read, so the arrow shows only on the draw right after a
            // touch on the arc.
            isTouched = false;
            // "degree" is "touch angle". It has not been converted now.
            DrawIndicator(touchedAngle, x, canvas);

            if (isDrawIndicatorLine) {
                Paint mPaint = new Paint();
                mPaint.setColor(0x80000000);
                mPaint.setStrokeWidth(2);
                int endX = (int) (x * Math.cos(touchedAngle));
                int endY = (int) (x * Math.sin(touchedAngle));
                canvas.drawLine(0, 0, endX, endY, mPaint);
            }
        }

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only sizes are read, whatever the mode: the view is a square of the smaller side, capped
        // at (200 + 20) * 2 = 440 px by default.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int minsize = Math.min(width, height);

        // fix the size at the radius
        if (minsize > (radius + margin) * 2)
            minsize = (radius + margin) * 2;
        centerX = minsize / 2;
        centerY = minsize / 2;

        // Radius 200 gives stroke 100 and centre radius 50.
        mPaint.setStrokeWidth(radius/2);

        centerRadius = radius/4;
        if (centerRadius >= (radius - mPaint.getStrokeWidth())) {
            // set back to default value.
            centerRadius = 16;
        }
        setMeasuredDimension(minsize, minsize);
    }

    private int mTouchedX, mTouchedY;

    private int ave(int s, int e, float p) {
        // Linear blend of one channel, rounded: ave(0, 255, 0.5) = 0 + round(127.5) = 128.
        return s + java.lang.Math.round(p * (e - s));
    }

    private int interpColor(int colors[], float unit) {
        int i = 0;

        // Finds i with points[i] <= unit < points[i + 1]; a unit at the last stop leaves i at 6,
        // which the next step moves to 5, so unit 0.75 gives r 1 and the final colour.
        while (i < points.length - 1) {
            if ((unit >= points[i]) && (unit < points[i+1])) break;
            i += 1;
        }

        if (i >= (points.length -1)) i -= 1;

        float r = (unit - points[i]) / (points[i+1] - points[i]);

        int c0 = colors[i];
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), r);
        int red = ave(Color.red(c0), Color.red(c1), r);
        int green = ave(Color.green(c0), Color.green(c1), r);
        int blue = ave(Color.blue(c0), Color.blue(c1), r);

        return Color.argb(a, red, green, blue);
    }

    private void fillPaint(MotionEvent event) {
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;
        // atan2 gives -pi to pi, growing clockwise because screen y points down; the angle is kept
        // even when the touch falls in the gap.
        touchedAngle = (float)Math.atan2(y, x);

        float degree = (touchedAngle / PI) * 180;

        // A touch left of centre gives 180 - 135 = 45 degrees, unit 0.125, exactly the second
        // stop; one straight below gives 90 - 135 + 360 = 315, beyond the sweep.
        if (degree < 0) degree += 360;
        degree -= getRotateDegree();
        if (degree < 0) {
            degree += 360;
        }

        // Gap touches leave color at its previous value, and the listener still gets that value.
        if (degree > sweepAngle) {
            return;
        } else {
            float unit = degree / 360;

            if (unit < 0) {
                unit += 1;
            } else if (unit > 1) {
                unit -= 1;
            }

            mTouchedX = (int)event.getX();
            mTouchedY = (int)event.getY();
            isTouched = true;

            color = interpColor(mColors, unit);
            mCenterPaint.setColor(color);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // do nothing if the view is not enabled.
        if (!isEnabled()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                fillPaint(event);
                invalidate();

                // Stops parents from intercepting the drag while it moves along the arc.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                    mListener.onColorChanged(this, color);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                fillPaint(event);
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onColorChanged(this, color);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            // Up takes one last reading and reports stop before the final colour; cancel reports
            // stop with no new colour.
            case MotionEvent.ACTION_UP:
                fillPaint(event);
                invalidate();
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                    mListener.onColorChanged(this, color);
                }
                break;
        }
        return true;
    }

    /**
     * onTouchEvent calls start on down, a colour on down, move and up, and stop on up or cancel.
     */
    public interface OnColorChangeListener {
        void onStartTrackingTouch(ColorPickerArc colorPickerArc);
        void onStopTrackingTouch(ColorPickerArc colorPickerArc);
        void onColorChanged(ColorPickerArc colorPickerArc, int color);
    }
}
