/*
 * Draws each keypad key as a rounded square whose corner radius is fixed at 6dp, converted to
 * pixels once at construction. A pressed key gets a translucent white fill. An unpressed key gets
 * an outline in the keypad's color only when the keypad reports that outlines are shown, and
 * nothing otherwise.
 */
package raldezo.password;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.util.DimensionUtils;

final class RoundRectKeyShape extends KeyDrawer {
	private final RectF rect = new RectF();
	private float radius;

	public RoundRectKeyShape(KeypadView container) {
		super(container);
		
		this.radius = DimensionUtils.toPixels(6.0f, TypedValue.COMPLEX_UNIT_DIP, container.getContext());
	}
	
	private void drawRoundedRect(int color, Paint.Style style, float x, float y, float size, Canvas canvas) {
		this.fillPaint.setColor(color);
		this.fillPaint.setStyle(style);
		// The inherited fillPaint is restyled on every call, so its color and style always come
		// from the caller. The rect is inset by half the stroke width so a stroke centred on the
		// edge stays inside the key square: with a 2px stroke, x = 0 and size = 100, the rect
		// spans 1 to 99.
		float strokeWidth = this.fillPaint.getStrokeWidth() * 0.5f;
		this.rect.set(x + strokeWidth, y + strokeWidth, x + size - strokeWidth, y + size - strokeWidth);
		canvas.drawRoundRect(this.rect, this.radius, this.radius, this.fillPaint);
	}
	
	@Override
	protected final void drawKeyBackground(Canvas canvas, float x, float y, float size, boolean pressed) {
		if (pressed) {
			// translucent white
			this.drawRoundedRect(0x44ffffff, Paint.Style.FILL, x, y, size, canvas);
		}
		else if (this.keypad.getShowOutline()) {
			this.drawRoundedRect(this.keypad.getColor(), Paint.Style.STROKE, x, y, size, canvas);
		}
	}
}
