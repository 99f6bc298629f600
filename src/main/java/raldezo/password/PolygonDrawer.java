/*
 * Draws each key background as a regular polygon with a given number of sides, built by PathUtils
 * over the key square. A 6 dp corner path effect on the fill paint rounds the corners of both the
 * pressed fill and the outline. A pressed key gets a faint white fill; otherwise it gets an
 * outline in the keypad color when outlines are on. createPolygonPath is protected so a subclass
 * can supply a different shape.
 */
package raldezo.password;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;

import com.util.DimensionUtils;
import com.util.PathUtils;

class PolygonDrawer extends KeyDrawer {
  /**
   * KeypadView creates this drawer with 3, 4, 5 or 6 sides.
   */
  private int sides;
  private Path shapePath=new Path();

  public PolygonDrawer(final KeypadView view, final int sides) {
    super(view);
    fillPaint.setPathEffect(
        new CornerPathEffect(DimensionUtils.toPixels(6.0f, TypedValue.COMPLEX_UNIT_DIP, view.getContext())));
    this.sides=sides;
  }

  private void drawPolygon(final int color, final Paint.Style style, final float keyStartX,
      final float keyStartY, final float keySize, final Canvas canvas) {
    fillPaint.setColor(color);
    fillPaint.setStyle(style);
    canvas.drawPath(createPolygonPath(sides, keyStartX, keyStartY, keySize, shapePath), fillPaint);
  }

  protected Path createPolygonPath(final int sides, final float keyStartX, final float keyStartY,
      final float keySize, final Path path) {
    return PathUtils.createPolygonPath(sides, keyStartX, keyStartY, keySize, shapePath);
  }

  @Override
  protected final void drawKeyBackground(final Canvas canvas, final float keyStartX,
      final float keyStartY, final float keySize, final boolean pressed) {
    if (pressed) {
      drawPolygon(0x44ffffff, Paint.Style.FILL, keyStartX, keyStartY, keySize, canvas);
    } else if (keypad.getShowOutline()) {
      drawPolygon(keypad.getColor(), Paint.Style.STROKE, keyStartX, keyStartY, keySize, canvas);
    }
  }
}
