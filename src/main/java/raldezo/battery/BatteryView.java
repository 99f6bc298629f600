/*
 * Draws a battery icon whose fill line, tint and percentage label follow percent, a 0 to 1
 * fraction. Every onDraw rebuilds an offscreen bitmap the size of the battery image. It copies the
 * image, multiplies a faint tint above the fill line from getMid and a full tint below it, adds
 * the bolt while charging, and centres the label. The result is then scaled into the padded view
 * bounds. onMeasure sizes the view to batterySize pixels tall, keeping the image's aspect ratio.
 */
package raldezo.battery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.TypedValue;
import android.view.View;

import com.util.DimensionUtils;
import com.util.PathUtils;

public final class BatteryView extends View {

    private float batterySize;
    private boolean charging;
    /**
     * Fraction from 0 to 1, written directly by BatteryMonitor or through setPercent.
     */
    float percent;
    private Bitmap batteryImage;
    private Bitmap boltImage;
    private Bitmap buffer;
    private Canvas canvas;
    private RectF dstRect;
    private Paint paint;

    public BatteryView(Context context) {
        super(context);
        batterySize = DimensionUtils.toPixels(48f, TypedValue.COMPLEX_UNIT_DIP, context);

        batteryImage = BitmapFactory.decodeResource(getResources(), R.drawable.battery);
        boltImage = BitmapFactory.decodeResource(getResources(), R.drawable.bolt);
        buffer = Bitmap.createBitmap(batteryImage.getWidth(), batteryImage.getHeight(),
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);
        dstRect = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        applyChargingState(false);
        // Leaves a 10-pixel margin so the label fits inside the buffer width.
        fitTextSize(buffer.getWidth() - 10);
    }

    /**
     * Grows the text size one unit at a time until the widest three-digit label reaches width,
     * then steps back one size so the label stays narrower than width.
     */
    private void fitTextSize(int width) {
        paint.setTextSize(1);
        Rect bounds = new Rect();
        String text = "888";
        paint.getTextBounds(text, 0, text.length(), bounds);
        float textSize = 1;
        while (bounds.width() < width) {
            textSize++;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        paint.setTextSize(textSize - 1);
    }

    private Bitmap getBitmap() {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(batteryImage, 0, 0, null);
        int color = getColor();
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        float mid = getMid();
        // Above mid, the tint is multiplied at 30% alpha (76), which leaves the empty part faint;
        // below mid it is multiplied at full strength. REPLACE swaps the clip instead of
        // intersecting with it, and the final full clip resets it so the bolt and text can be
        // drawn anywhere.
        canvas.clipRect(0, 0, buffer.getWidth(), mid);
        final int SHADOW = (int)(255 * 0.3);
        canvas.drawColor(Color.argb(SHADOW, r, g, b), PorterDuff.Mode.MULTIPLY);
        canvas.clipRect(0, mid, buffer.getWidth(), buffer.getHeight(), Region.Op.REPLACE);
        canvas.drawColor(Color.rgb(r, g, b), PorterDuff.Mode.MULTIPLY);
        canvas.clipRect(0, 0, buffer.getWidth(), buffer.getHeight(), Region.Op.REPLACE);
        if (charging) {
            canvas.drawBitmap(boltImage, 0, 0, null);
        }

        String text = Integer.toString(Math.round(percent * 100));
        float x = buffer.getWidth() * 0.5f;
        float y = buffer.getHeight() * 0.5f;
        // y is the text baseline, so the digits sit just above the vertical centre.
        canvas.drawText(text, x, y, paint);

        return buffer;
    }

    private int getColor() {
        int color;
        // Each threshold is an inclusive upper bound: 0.15 still takes the first colour, 0.16 the
        // second, and 0.5 falls in the band that ends at 0.6.
        if (percent <= 0.15f) {
            color = 0xFFFF5722;
        }
        else if (percent <= 0.3f) {
            color = 0xFFFFC107;
        }
        else if (percent <= 0.45f) {
            color = 0xFFFFD54F;
        }
        else if (percent <= 0.6f) {
            color = 0xFFCDDC39;
        }
        else if (percent <= 0.75f) {
            color = 0xFF9CCC65;
        }
        else if (percent <= 0.9f) {
            color = 0xFF8BC34A;
        }
        else {
            color = 0xFF4CAF50;
        }
        return color;
    }

    private RectF getDstRect() {
        dstRect.left = getPaddingLeft();
        dstRect.right = getWidth() - getPaddingRight();
        dstRect.top = getPaddingTop();
        dstRect.bottom = getHeight() - getPaddingBottom();
        return dstRect;
    }

    /**
     * Returns the y coordinate of the fill line in buffer pixels, where a smaller y means fuller.
     * Below 0.96, percent is mapped from the range 0 to 0.96 onto 0 to 0.9 and subtracted from 1.
     * From 0.96 up, it is mapped from 0.96 to 1 onto 0.1 to 0.
     */
    private float getMid() {
        final float FIRST_MID = 0.9f;
        final float LAST_MID = 0.1f;

        float height = buffer.getHeight();
        if (percent < 0.96f) {
            return height * (1 - PathUtils.map(percent, 0, 0.96f, 0, FIRST_MID));
        }
        return height * PathUtils.map(percent, 0.96f, 1, LAST_MID, 0);
    }

    /**
     * While charging, the label is black with a white shadow; otherwise it is white with a black
     * shadow. Callers must invalidate for the change to appear.
     */
    void applyChargingState(boolean value) {
        charging = value;
        if (value) {
            paint.setColor(Color.BLACK);
            paint.setShadowLayer(3, 3, 3, Color.WHITE);
        } else {
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(3, 3, 3, Color.BLACK);
        }
    }

    public float getPercent() {
        return percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(getBitmap(), null, getDstRect(), null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width keeps the bitmap's aspect ratio at a height of batterySize. For example, a 60x100
        // image at 144 px gives 86.4 px plus horizontal padding, and both sides are rounded up.
        float width = batterySize * buffer.getWidth() / buffer.getHeight() + getPaddingLeft() + getPaddingRight();
        float height = batterySize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension((int)Math.ceil(width), (int)Math.ceil(height));
    }

    public void setBatterySize(float size) {
        // The size is given in dp and converted to pixels. requestLayout is needed because
        // onMeasure reads batterySize.
        batterySize = DimensionUtils.toPixels(size, TypedValue.COMPLEX_UNIT_DIP, getContext());
        requestLayout();
    }

    public void setCharging(boolean value) {
        applyChargingState(value);
        invalidate();
    }

    public void setPercent(float value) {
        percent = value;
        // Only a redraw is needed, because getBitmap recomputes the fill line and colour from
        // percent on each draw.
        invalidate();
    }
}
