/*
 * Draws a hue and saturation wheel into a cached bitmap and lets touches pick a color, kept as an
 * HSV triple in colorHSV. onSizeChanged derives the radii from the width, builds the wheel bitmap
 * and places the center dot. onDraw then copies the bitmap, rings the current hue and saturation,
 * and fills the dot with the current color. A touch inside the wheel sets hue from its angle and
 * saturation from its distance, notifies the listener and redraws. setColor, getColor and saved
 * state all read or write the same array.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerWheel extends View {

  private final int paramOuterPadding = 2;
  /**
   * Scaled by 1/200 in onSizeChanged, so 5 gives an inner padding of 2.5% of the width.
   */
  private final int paramInnerPadding = 5;
  private final int paramValueSliderWidth = 10;
  private final int paramArrowPointerSize = 4;

  /**
   * Compile-time switches; with enableValueSlider false, touches outside the wheel only trigger a
   * redraw and never change brightness.
   */
  private final boolean enableColorView = false;
  private final boolean enableValueSlider = false;
  private final boolean enableColorWheelPointer = true;
  private final boolean enableColorViewDot = true;

  private int colorWheelRadius;
  private int outerPadding;
  private int innerPadding;
  private int valueSliderWidth;
  private int arrowPointerSize;

  private Paint valuePointerPaint;
  private Paint colorPointerPaint;
  private Paint valuePointerArrowPaint;
  private Paint colorWheelPaint;
  private Paint valueSliderPaint;
  private Paint colorViewPaint;
  private RectF colorPointerCoords;
  /**
   * Hue in degrees, saturation and value in 0..1; it starts as white (saturation 0), which puts
   * the marker at the wheel center.
   */
  private float[] colorHSV = {0f, 0f, 1f};
  private Bitmap colorWheelBitmap;
  private Path colorViewPath;
  private Path valueSliderPath;
  private Path arrowPointerPath;
  private RectF outerWheelRect;
  private RectF innerWheelRect;
  private int innerWheelRadius;
  private int outerWheelRadius;
  private Matrix gradientRotationMatrix;

  /**
   * Center dot position and radius, computed in onSizeChanged so the dot sits in the top-left
   * corner outside the wheel.
   */
  private int colorViewDotR;
  private int colorViewDotX;
  private int colorViewDotY;

  public ColorPickerWheel(Context context) {
    super(context);
    init();
  }

  public ColorPickerWheel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ColorPickerWheel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  // initial variables
  private void init() {
    colorPointerPaint = new Paint();
    colorPointerPaint.setStyle(Paint.Style.STROKE);
    colorPointerPaint.setStrokeWidth (2);
    colorPointerPaint.setARGB (255, 0, 0, 0);

    valuePointerPaint = new Paint();
    valuePointerPaint.setStyle(Paint.Style.STROKE);
    valuePointerPaint.setStrokeWidth(2);

    valuePointerArrowPaint = new Paint();

    colorWheelPaint = new Paint();
    colorWheelPaint.setAntiAlias(true);
    colorWheelPaint.setDither(true);

    valueSliderPaint = new Paint();
    valueSliderPaint.setAntiAlias(true);
    valueSliderPaint.setDither(true);

    colorViewPaint = new Paint();
    colorViewPaint.setAntiAlias(true);

    colorViewPath = new Path();
    valueSliderPath = new Path();
    arrowPointerPath = new Path();

    outerWheelRect = new RectF();
    innerWheelRect = new RectF();
    colorPointerCoords = new RectF();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Forces a square using the smaller offered size so the circle fits both ways; the spec mode
    // is ignored.
    int parentWidth = MeasureSpec.getSize (widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize (heightMeasureSpec);
    int shorterDim = Math.min (parentWidth, parentHeight);
    setMeasuredDimension (shorterDim, shorterDim);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int cx = getWidth() / 2;
    int cy = getHeight() / 2;
    // Needs onSizeChanged to have built colorWheelBitmap first; the bitmap is 2R square, so
    // offsetting by R centers it.
    canvas.drawBitmap (colorWheelBitmap, cx - colorWheelRadius, cy - colorWheelRadius, null);

    // 繪製色環方塊指示器
    float hue = (float) Math.toRadians (colorHSV[0]);
    // Inverts the touch mapping: touch adds 180° to the angle and negating cos and sin undoes it,
    // so the marker lands where the finger was. Example: hue 180 with saturation 1 gives -cos(π) =
    // 1, so x = cx + R on the right edge.
    int a2 = (int) (-Math.cos(hue) * colorHSV[1] * colorWheelRadius) + cx;
    int b2 = (int) (-Math.sin(hue) * colorHSV[1] * colorWheelRadius) + cy;

    float length = colorWheelRadius * 0.075f;   // 方塊長度
    float halfLength = length / 2;              // 方塊一半長度

    a2 = (int) (a2 - halfLength);
    b2 = (int) (b2 - halfLength);

    if(enableColorWheelPointer) {
      colorPointerCoords.set(a2, b2, a2 + length, b2 + length);
      canvas.drawOval(colorPointerCoords, colorPointerPaint);
    }

    // 繪製中心陰影
    if(enableColorViewDot) {
      Paint item = new Paint();
      item.setColor(Color.GRAY);
      // A gray oval one pixel larger than the color dot, drawn first, leaves a thin gray border
      // around it.
      canvas.drawOval(new RectF((colorViewDotX - colorViewDotR - 1), (colorViewDotY - colorViewDotR - 1), (colorViewDotX + colorViewDotR + 1), (colorViewDotY + colorViewDotR + 1)), item);

      // 檢視color
      colorViewPaint.setColor(Color.HSVToColor(colorHSV));
      canvas.drawOval(new RectF((colorViewDotX - colorViewDotR), (colorViewDotY - colorViewDotR), (colorViewDotX + colorViewDotR), (colorViewDotY + colorViewDotR)), colorViewPaint);
    }
  }

  private void drawPointerArrow(Canvas canvas){
    int cx = getWidth() / 2;
    int cy = getHeight() / 2;
    // Maps value 0..1 to -π/2..π/2, the right half of the ring, with 1 at the bottom since y grows
    // downward. The tip sits on the outer radius and the two base corners lie arrowPointerSize
    // further out, turned either way by arrowAngle.
    double angle = (colorHSV[2] - 0.5f) * Math.PI;
    double x1 = Math.cos (angle) * outerWheelRadius;
    double y1 = Math.sin (angle) * outerWheelRadius;
    double arrowAngle = 0.032724923474893676;
    double x2 = Math.cos (angle + arrowAngle) * (arrowPointerSize + outerWheelRadius);
    double y2 = Math.sin (angle + arrowAngle) * (arrowPointerSize + outerWheelRadius);
    double x3 = Math.cos (angle - arrowAngle) * (arrowPointerSize + outerWheelRadius);
    double y3 = Math.sin (angle - arrowAngle) * (arrowPointerSize + outerWheelRadius);

    arrowPointerPath.reset();
    arrowPointerPath.moveTo((float) x1 + cx, (float) y1 + cy);
    arrowPointerPath.lineTo((float) x2 + cx, (float) y2 + cy);
    arrowPointerPath.lineTo((float) x3 + cx, (float) y3 + cy);
    arrowPointerPath.lineTo((float) x1 + cx, (float) y1 + cy);

    // Filled with the current color, then the same path is stroked in black with round joins as an
    // outline.
    valuePointerArrowPaint.setColor (Color.HSVToColor (colorHSV));
    valuePointerArrowPaint.setStyle (Paint.Style.FILL);
    canvas.drawPath (arrowPointerPath, valuePointerArrowPaint);
    valuePointerArrowPaint.setStyle (Paint.Style.STROKE);
    valuePointerArrowPaint.setStrokeJoin(Paint.Join.ROUND);
    valuePointerArrowPaint.setColor (Color.BLACK);
    canvas.drawPath (arrowPointerPath, valuePointerArrowPaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    int cx = w / 2;
    int cy = h / 2;

    // 取整個View的寬度2.5%為內圈間距,會影響色環大小
    int mini = 1;
    // Example for w = 400: each = 10, innerWheelRadius = 190, outerWheelRadius = 191,
    // colorWheelRadius = 180.
    int each = (w * paramInnerPadding) / 200;

    outerPadding    = mini;
    innerPadding    = each;
    arrowPointerSize= mini;
    valueSliderWidth= mini;
    innerWheelRadius= cx - innerPadding;
    outerWheelRadius= innerWheelRadius + outerPadding;
    colorWheelRadius= innerWheelRadius - innerPadding;

    outerWheelRect.set(cx - outerWheelRadius, cy - outerWheelRadius, cx + outerWheelRadius, cy + outerWheelRadius);
    innerWheelRect.set(cx - innerWheelRadius, cy - innerWheelRadius, cx + innerWheelRadius, cy + innerWheelRadius);

    // colorWheelRadius must already be set here because createColorWheelBitmap reads it for the
    // radial gradient.
    colorWheelBitmap = createColorWheelBitmap (colorWheelRadius * 2, colorWheelRadius * 2);

    if(enableColorViewDot){
      // 外圍灰色圈
      gradientRotationMatrix = new Matrix();
      gradientRotationMatrix.preRotate(270, cx, cy);
      colorViewPath.arcTo (outerWheelRect, 270, -180);
      colorViewPath.arcTo(innerWheelRect, 90, 180);
    }

    // 滑桿範圍
    valueSliderPath.arcTo (outerWheelRect, 270, 180);
    valueSliderPath.arcTo (innerWheelRect, 90, -180);

    // for color view center dot circle
    double tempX = (Math.pow(cx, 2) - Math.pow(innerWheelRadius, 2)) / 2;
    colorViewDotX = colorViewDotY = (int)Math.sqrt(tempX);
    colorViewDotR = Math.min(colorViewDotX, colorViewDotY)/2;
  }

  private Bitmap createColorWheelBitmap(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
    // Thirteen stops, the last copying the first, close the sweep so hue wraps without a seam;
    // hues start at 180 in steps of 30, matching the +180 offset in onTouchEvent.
    int colorCount = 13;
    int colorAngleStep = 360 / 12;
    int colors[] = new int[colorCount];
    float hsv[] = {0f, 1f, 1f};

    for (int i = 0; i < colors.length; i++) {
      hsv[0] = (colorAngleStep * i + 180) % 360;
      colors[i] = Color.HSVToColor (hsv);
    }

    colors[colorCount-1] = colors[0];
    SweepGradient sweepGradient = new SweepGradient (width / 2, height / 2, colors, null);
    // Masking with 0xFFFFFF clears the alpha byte, so this fades from opaque white at the center
    // to transparent at the radius; laid over the sweep, it lowers saturation toward the center.
    RadialGradient radialGradient = new RadialGradient (width / 2, height / 2, colorWheelRadius, Color.WHITE, Color.WHITE & 0xFFFFFF, Shader.TileMode.CLAMP);
    ComposeShader composeShader = new ComposeShader (sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

    colorWheelPaint.setShader (composeShader);

    Canvas canvas = new Canvas (bitmap);
    canvas.drawCircle (width / 2, height / 2, colorWheelRadius, colorWheelPaint);

    return bitmap;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      // 按下移動的話都可更新View
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        int x = (int) event.getX();
        int y = (int) event.getY();
        int cx = x - getWidth() / 2;
        int cy = y - getHeight() / 2;
        double d = Math.sqrt (cx * cx + cy * cy);  // 與中心的距離
        double angle = Math.atan2 (cy, cx);

        // atan2 returns -π..π, so adding 180° gives hue 0..360, and distance over radius gives
        // saturation clamped to 0..1. Example: a touch straight right of center gives angle 0, so
        // hue 180.
        if (d <= colorWheelRadius) {
          // 繪製ColorWheel色環
          colorHSV[0] = (float) (Math.toDegrees (angle) + 180);
          colorHSV[1] = Math.max (0f, Math.min (1f, (float) (d / colorWheelRadius)));

          if (mListener != null) {
            int color = Color.HSVToColor (colorHSV);
            mListener.onColorChanged (this, color);
          }
          invalidate ();
        } else if (x >= getWidth() / 2 && d >= innerWheelRadius) {
          // 繪製Slider滑桿
          if (enableValueSlider) {
            colorHSV[2] = Math.max(0f, Math.min(1f, 0.5f - (float) (angle / (2 * Math.PI))));
          }
          invalidate ();
        }
        break;
      default:
        return super.onTouchEvent(event);
    }
    // Returning true for down and move keeps later move events coming; the listener fires only for
    // touches inside the wheel.
    return true;
  }

  // 設定色
  public void setColor(int color) {
    Color.colorToHSV(color, colorHSV);
    // Value is forced to 1, so the passed color's brightness is dropped; postInvalidate works off
    // the UI thread, and the listener is not notified.
    colorHSV[2] = 1.0f;
    postInvalidate();
  }

  // 取得色
  public int getColor() {
    return Color.HSVToColor(colorHSV);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putFloatArray("color", colorHSV);
    bundle.putParcelable("super", super.onSaveInstanceState());
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      colorHSV = bundle.getFloatArray("color");
      super.onRestoreInstanceState(bundle.getParcelable("super"));
    } else {
      super.onRestoreInstanceState(state);
    }
  }

  private OnColorChangeListener mListener;

  public interface OnColorChangeListener {
    void onColorChanged(ColorPickerWheel v, int color);
  }

  public void setOnColorChangeListener(OnColorChangeListener listener) {
    this.mListener = listener;
  }
}
