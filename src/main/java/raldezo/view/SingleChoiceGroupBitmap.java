/*
 * Draws each item of a single-choice group as a drawable stretched over that item's rectangle,
 * rotated about the rectangle's centre when a rotation is set. Both setters invalidate, so the
 * next draw uses the change, and nothing is drawn before setBitmaps.
 */
package raldezo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class SingleChoiceGroupBitmap extends SingleChoiceGroupView {
	private Drawable[] bitmaps;
	private Float rotDegrees;

	public SingleChoiceGroupBitmap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmaps(int... drawableIds) {
		this.bitmaps = new Drawable[drawableIds.length];
		for (int index = 0; index < drawableIds.length; ++index) {
			this.bitmaps[index] = getResources().getDrawable(drawableIds[index]);
		}
		invalidate();
	}

	public void setRotDegrees(Float degrees) {
		this.rotDegrees = degrees;
		invalidate();
	}

	@Override
	protected final void drawItem(int index, RectF rect, Canvas canvas) {
		if (this.bitmaps == null) {
			return;
		}
		// Saving and then restoring keeps one item's rotation, taken about its own centre, from
		// carrying over to the next item drawn on this canvas.
		canvas.save();
		if (this.rotDegrees != null) {
			canvas.rotate(this.rotDegrees.floatValue(), rect.centerX(), rect.centerY());
		}
		this.bitmaps[index].setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
		this.bitmaps[index].draw(canvas);
		canvas.restore();
	}
}
