/*
 * Draws each key's background as a circle inscribed in the key square: a faint white fill while
 * the key is pressed, otherwise an outline in the keypad color when outlines are turned on.
 */
package raldezo.password;

import android.graphics.Canvas;
import android.graphics.Paint;

final class CircleDrawer extends KeyDrawer {
  public CircleDrawer(final KeypadView view) {
    super(view);
  }

  private void drawCircle(final int color, final Paint.Style style, final float keyStartX,
      final float keyStartY, final float keySize, final Canvas canvas) {
    fillPaint.setColor(color);
    fillPaint.setStyle(style);
    // The radius is reduced by half the stroke width so a stroked outline stays inside the key
    // square.
    canvas.drawCircle(keyStartX + keySize * 0.5f, keyStartY + keySize * 0.5f,
        keySize * 0.5f - fillPaint.getStrokeWidth() * 0.5f, fillPaint);
  }

  @Override
  protected final void drawKeyBackground(final Canvas canvas, final float keyStartX,
      final float keyStartY, final float keySize, final boolean pressed) {
    if (pressed) {
      drawCircle(0x44ffffff, Paint.Style.FILL, keyStartX, keyStartY, keySize, canvas);
    } else if (keypad.getShowOutline()) {
      drawCircle(keypad.getColor(), Paint.Style.STROKE, keyStartX, keyStartY, keySize, canvas);
    }
  }
}
