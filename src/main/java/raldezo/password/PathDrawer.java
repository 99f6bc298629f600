/*
 * Draws each key background as a shape path that PathUtils builds over the key square: a faint
 * white fill while the key is pressed, otherwise a stroke in the keypad color when outlines are
 * shown.
 */
package raldezo.password;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.util.PathUtils;

final class PathDrawer extends KeyDrawer {
  /**
   * One Path instance, handed to PathUtils on every key draw.
   */
  private Path path=new Path();

  public PathDrawer(final KeypadView view) {
    super(view);
  }

  private void drawShape(final int color, final Paint.Style style, final float keyStartX,
      final float keyStartY, final float keySize, final Canvas canvas) {
    fillPaint.setColor(color);
    fillPaint.setStyle(style);
    canvas.drawPath(PathUtils.createShapePath(keyStartX, keyStartY, keySize, keySize, path), fillPaint);
  }

  @Override
  protected final void drawKeyBackground(final Canvas canvas, final float keyStartX,
      final float keyStartY, final float keySize, final boolean pressed) {
    if (pressed) {
      drawShape(0x44ffffff, Paint.Style.FILL, keyStartX, keyStartY, keySize, canvas);
    } else if (keypad.getShowOutline()) {
      drawShape(keypad.getColor(), Paint.Style.STROKE, keyStartX, keyStartY, keySize, canvas);
    }
  }
}
