/*
 * Base painter for a keypad of 4 rows and 3 columns. It draws each key's label or icon; its
 * drawKeyBackground is empty, so subclasses add a shape behind the label. Row 3, column 0 shows
 * the keypad's reset icon and row 3, column 2 its delete icon; every other key shows its
 * character, centred. Subclasses share one fill paint with a 1.5 dp stroke, and setPaintColor
 * keeps the fill and text colors the same.
 */
package raldezo.password;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.TypedValue;

import com.util.DimensionUtils;

public class KeyDrawer {
  private final Rect bounds=new Rect();
  protected KeypadView keypad;
  protected Paint fillPaint,textPaint;

  public KeyDrawer(final KeypadView view) {
    keypad=view;

    fillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStrokeWidth(DimensionUtils.toPixels(1.5f, TypedValue.COMPLEX_UNIT_DIP,
        view.getContext()));

    textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    setPaintColor(view.getColor());
  }

  // Draws the icon at half the key size, centered in the key.
  private static void drawIcon(final VectorDrawableCompat icon, final float keyStartX, final float keyStartY,
      final float keySize, final Canvas canvas) {
    // Saves the matrix so that restore undoes the translate before the next key is drawn.
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    final int size=(int)(keySize * 0.5f);
    icon.setBounds(0, 0, size, size);
    // A quarter of the key size centres the half-size icon: a 100 px key gets a 50 px icon offset
    // by 25 px on each axis.
    final float offset=keySize * 0.5f * 0.5f;
    canvas.translate(keyStartX + offset, keyStartY + offset);
    icon.draw(canvas);
    canvas.restore();
  }

  public void drawKey(final Canvas canvas, final int rowIndex, final int columnIndex,
      final float keyStartX, final float keyStartY, final float keySize, final boolean pressed) {
    drawKeyBackground(canvas, keyStartX, keyStartY, keySize, pressed);
    if (rowIndex == 3 && columnIndex == 0)
      drawIcon(keypad.resetIcon, keyStartX, keyStartY, keySize, canvas);
    else if (rowIndex == 3 && columnIndex == 2)
      drawIcon(keypad.deleteIcon, keyStartX, keyStartY, keySize, canvas);
    else {
      final float keyCenterX=keyStartX + keySize * 0.5f;
      final float keyCenterY=keyStartY + keySize * 0.5f;
      final char number=KeypadView.keyLabel(KeypadView.keyIndex(rowIndex, columnIndex));
      final String str=String.valueOf(number);
      textPaint.setTextSize(keySize * 0.5f);
      textPaint.getTextBounds(str, 0, str.length(), bounds);
      // Subtracting the centre of the measured text bounds from the key centre centres the glyph
      // itself, not its baseline.
      canvas.drawText(str, keyCenterX - bounds.exactCenterX(), keyCenterY - bounds.exactCenterY(),
          textPaint);
    }
  }

  protected void drawKeyBackground(final Canvas canvas, final float keyStartX,
      final float keyStartY, final float keySize, final boolean pressed) {
  }

  public final void setPaintColor(final int color) {
    fillPaint.setColor(color);
    textPaint.setColor(color);
  }
}
