/*
 * Draws shape previews as the items of a single-choice grid. Each item label is a code, and
 * drawItem maps it to a stroked white outline centred in the item cell. One Path, Paint and RectF
 * are reused for every item, so drawing allocates nothing. A corner path effect rounds polygon
 * corners with the same radius that the plain rounded square uses.
 */
package raldezo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.util.DimensionUtils;
import com.util.PathUtils;

public class SingleChoiceGroupShape extends SingleChoiceGroupView {
	private Path path;
	private Paint paint;
	private RectF rect;
	private float cornerRadius;

	/**
	 * Every code listed here has a branch in drawItem; a label outside this list draws nothing,
	 * leaving only the parent's highlights.
	 */
	public final static String[] shapeCodes = {"3", "4", "42", "5", "6", "0", "02", "43", "52", "62", "10"};

	public SingleChoiceGroupShape(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.path = new Path();
		this.rect = new RectF();
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setColor(Color.WHITE);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(DimensionUtils.toPixels(1.5f, TypedValue.COMPLEX_UNIT_DIP, context));
		this.cornerRadius = DimensionUtils.toPixels(3.0f, TypedValue.COMPLEX_UNIT_DIP, context);
		// The CornerPathEffect applies to every path drawn with this paint, so the polygon corners
		// get the same rounding as the square drawn for "4".
		this.paint.setPathEffect(new CornerPathEffect(this.cornerRadius));
	}

	@Override
	protected final void drawItem(int index, RectF rect, Canvas canvas) {
		// Shrinks the cell to a box 70% of its width and height around the same centre: a 100px
		// cell at (0,0) gives a box from 15 to 85 on each axis.
		this.rect.set(rect.centerX() - rect.width() * 0.7f * 0.5f, rect.centerY() - rect.height() * 0.7f * 0.5f, rect
				.centerX()
				+ rect.width() * 0.7f * 0.5f, rect.centerY() + rect.height() * 0.7f * 0.5f);
		// getItem returns null for an index outside the labels, so no branch matches and nothing
		// is drawn.
		String item = this.getItem(index);
		if ("3".equals(item)) {
			canvas.drawPath(PathUtils.polygonInRect(3, this.rect, this.path), this.paint);
		} else if ("4".equals(item)) {
			canvas.drawRoundRect(this.rect, this.cornerRadius, this.cornerRadius, this.paint);
		} else if ("42".equals(item)) {
			canvas.drawPath(PathUtils.polygonInRect(4, this.rect, this.path), this.paint);
		} else if ("5".equals(item)) {
			canvas.drawPath(PathUtils.polygonInRect(5, this.rect, this.path), this.paint);
		} else if ("6".equals(item)) {
			canvas.drawPath(PathUtils.polygonInRect(6, this.rect, this.path), this.paint);
		} else if ("0".equals(item)) {
			// The radius is half the box width; the parent passes square cells of itemSize, so the
			// circle touches all four sides.
			canvas.drawCircle(this.rect.centerX(), this.rect.centerY(), this.rect.width() * 0.5f, this.paint);
		} else if ("02".equals(item)) {
			canvas.drawPath(PathUtils.createShapePath(this.rect.left, this.rect.top, this.rect.width(), this.rect.height(),
					this.path), this.paint);
		} else if ("43".equals(item)) {
			canvas.drawPath(PathUtils.variantPolygonInRect(4, this.rect, this.path), this.paint);
		} else if ("52".equals(item)) {
			canvas.drawPath(PathUtils.variantPolygonInRect(5, this.rect, this.path), this.paint);
		} else if ("62".equals(item)) {
			canvas.drawPath(PathUtils.variantPolygonInRect(6, this.rect, this.path), this.paint);
		} else if ("10".equals(item)) {
			canvas.drawPath(PathUtils.variantPolygonInRect(10, this.rect, this.path), this.paint);
		}
	}
}
