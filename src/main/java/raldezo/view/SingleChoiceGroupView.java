/*
 * Shows a centred grid of equal square items with equal gaps, each drawn by drawItem, which
 * subclasses override. setEntries supplies the labels. onSizeChanged picks how many items go in
 * each row, using rowType and the parent's width. onDraw and itemIndexAt use the same geometry, so
 * a touch maps to the cell drawn under it. Pressing an item fills it with a translucent highlight.
 * Releasing on that same item selects it, notifies the listener and performs a click. The selected
 * item gets a stroked outline in selectedColor.
 */
package raldezo.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.util.DimensionUtils;
import com.util.PathUtils;
import com.utils.ViewUtils;

import raldezo.common.R;

public class SingleChoiceGroupView extends View {
	private String[] labels;
	private float cornerRadius;
	private RectF itemRect;
	private ItemSelectListener listener;
	private Paint paint;
	protected int itemCount;
	private int itemsPerRow;
	private float itemGap;
	private float itemSize;
	private int selectedColor;
	private int rowType;
	private int selectedIndex;
	private int pressedIndex;

	/**
	 * Returns -1 for points in a gap or outside the grid. With gap 10, size 40 and top 10, y = 55
	 * gives a row position of 0.9. Its fraction 0.9 exceeds 40/50 = 0.8, so the point lies in the
	 * gap below row 0. A y of 40 gives 0.6 and lands in row 0.
	 */
	private int itemIndexAt(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		float top = itemGap + (getHeight() - getDesiredHeight()) * 0.5f;
		if (y < top) {
			return -1;
		}
		float rowPosition = (y - top) / (itemGap + itemSize);
		int row = (int) rowPosition;
		if (row >= getRowNumber() || rowPosition - row > itemSize / (itemGap + itemSize)) {
			return -1;
		}
		int itemNum = itemsInRow(row);
		// A short last row is centred on its own span, so the column origin is worked out per row,
		// just as onDraw does.
		float left = itemGap + (getWidth() - measureSpan(itemNum)) * 0.5f;
		if (x < left) {
			return -1;
		}
		float columnPosition = (x - left) / (itemGap + itemSize);
		int column = (int) columnPosition;
		if (column >= itemNum || columnPosition - column > itemSize / (itemGap + itemSize)) {
			return -1;
		}
		int index = row * itemsPerRow + column;
		if (index < itemCount) {
			return index;
		}
		return -1;
	}
	
	private void drawHighlight(int color, Paint.Style style, Canvas canvas) {
		paint.setColor(color);
		paint.setStyle(style);
		canvas.drawRoundRect(itemRect, cornerRadius, cornerRadius, paint);
	}
	
	/**
	 * Counts n items plus n + 1 gaps, including both outer gaps: 3 items of size 40 with gap 10
	 * span 160.
	 */
	private float measureSpan(int itemsNum) {
		return itemsNum * itemSize + (itemsNum + 1) * itemGap;
	}

	/**
	 * Only the last row can be partial and it gets the remainder: with 7 items at 3 per row, row 2
	 * tests 8 >= 7 and holds 7 % 3 = 1. When the count divides evenly, the test fails for the last
	 * row, which stays full.
	 */
	private int itemsInRow(int row) {
		if ((row + 1) * itemsPerRow - 1 >= itemCount) {
			return itemCount % itemsPerRow;
		}
		return itemsPerRow;
	}

	public SingleChoiceGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedIndex = -1;
		pressedIndex = -1;
		itemRect = new RectF();
		Resources res = context.getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleChoiceGroup, 0, 0);
		// A default of -1 marks the attribute as absent, so any negative result falls back to the
		// resource dimension.
		itemSize = a.getDimension(R.styleable.SingleChoiceGroup_itemSize, -1.0f);
		if (itemSize < 0) {
			itemSize = res.getDimension(R.dimen.scg_item_size);
		}
		itemGap = a.getDimension(R.styleable.SingleChoiceGroup_itemGap, -1.0f);
		if (itemGap < 0) {
			itemGap = res.getDimension(R.dimen.scg_item_gap);
		}
		// A color of 0 (fully transparent) is treated as unset and replaced by the resource color.
		selectedColor = a.getColor(R.styleable.SingleChoiceGroup_selectedColor, 0);
		if (selectedColor == 0) {
			selectedColor = res.getColor(R.color.scg_selected_color);
		}
		rowType = a.getInt(R.styleable.SingleChoiceGroup_rowType, 0);
		a.recycle();
		// Both counts start at 1 so the row arithmetic has a non-zero divisor before setEntries is
		// called.
		itemCount = 1;
		itemsPerRow = 1;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(DimensionUtils.toPixels(1.5f, TypedValue.COMPLEX_UNIT_DIP, context));
		cornerRadius = DimensionUtils.toPixels(4.0f, TypedValue.COMPLEX_UNIT_DIP, context);
		ViewUtils.setupView(this);
	}

	private float getDesiredHeight() {
		return measureSpan(getRowNumber());
	}

	private float getDesiredWidth() {
		return measureSpan(itemsPerRow);
	}

	private int getRowNumber() {
		// Ceiling division: 7 items at 3 per row gives 2 + 1 = 3 rows.
		return itemCount / itemsPerRow + ((itemCount % itemsPerRow == 0) ? 0 : 1);
	}

	private void setPressedItemIndex(int index) {
		if (pressedIndex != index) {
			pressedIndex = index;
			invalidate();
		}
	}

	private void setRowItemNumMax(int max) {
		itemsPerRow = PathUtils.clamp(max, 1, itemCount);
	}

	public final String getItem(int index) {
		return (labels == null || index < 0 || index >= labels.length) ? null : labels[index];
	}

	/**
	 * The base view draws no item content, only the press and selection highlights around it.
	 */
	protected void drawItem(int index, RectF rect, Canvas canvas) {}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		// The desired height includes the outer gaps, so the first row starts one gap below the
		// top of the vertically centred block.
		float itemTop = itemGap + (height - getDesiredHeight()) * 0.5f;
		float step = itemGap + itemSize;
		for (int row = 0; row < getRowNumber(); ++row) {
			float top = itemTop + row * step;
			int rowItemNum = itemsInRow(row);
			float itemLeft = itemGap + (width - measureSpan(rowItemNum)) * 0.5f;
			for (int col = 0; col < itemsPerRow; ++col) {
				int index = row * itemsPerRow + col;
				if (index >= itemCount) {
					break;
				}
				float left = itemLeft + col * step;
				itemRect.set(left, top, left + itemSize, top + itemSize);
				// The press fill is painted before the item and the selection stroke after it, so
				// the fill sits under the item and the outline on top.
				if (index == pressedIndex) {
					// translucent white
					drawHighlight(0x44ffffff, Paint.Style.FILL, canvas);
				}
				drawItem(index, itemRect, canvas);
				if (index == selectedIndex) {
					drawHighlight(selectedColor, Paint.Style.STROKE, canvas);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w, h;
		int mode = MeasureSpec.getMode(widthSpec);
		int size = MeasureSpec.getSize(widthSpec);
		if (mode == MeasureSpec.EXACTLY) {
			w = size;
		}
		else {
			w = (int) Math.ceil(getDesiredWidth());
		}
		mode = MeasureSpec.getMode(heightSpec);
		size = MeasureSpec.getSize(heightSpec);
		if (mode == MeasureSpec.EXACTLY) {
			h = size;
		}
		else {
			h = (int) Math.ceil(getDesiredHeight());
		}
		this.setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		View parent;
		int availableWidth;
		int parentWidth;
		int balancedPerRow;
		int rowNumber;
		super.onSizeChanged(w, h, oldw, oldh);
		if (this.rowType == 0) {
			setRowItemNumMax(itemCount);
			return;
		}
		parent = (View) this.getParent();
		if (parent == null) {
			setRowItemNumMax(itemCount);
            return;
		}
		parentWidth = parent.getWidth();
		if (this.getLeft() + measureSpan(itemCount) < parentWidth) {
			setRowItemNumMax(itemCount);
			return;
		}
		availableWidth = parentWidth - this.getLeft();
		this.itemsPerRow = itemCount - 1;
		while (this.itemsPerRow > 0 && measureSpan(this.itemsPerRow) > availableWidth) {
			--this.itemsPerRow;
		}
		this.itemsPerRow = Math.max(1, this.itemsPerRow);
		if (this.rowType == 1) {
			setRowItemNumMax(this.itemsPerRow);
			return;
		}
		// getRowNumber here already uses the itemsPerRow just computed by the fitting loop.
		rowNumber = getRowNumber();
		balancedPerRow = itemCount / rowNumber + ((itemCount % rowNumber == 0) ? 0 : 1);
		setRowItemNumMax(Math.min(balancedPerRow, this.itemsPerRow));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				setPressedItemIndex(itemIndexAt(event));
				// Returning false when no item is hit leaves the touch unconsumed, so this view
				// gets no further events for that gesture.
				return this.pressedIndex != -1;
			}
			case MotionEvent.ACTION_UP: {
				if (pressedIndex >= 0 && pressedIndex == itemIndexAt(event)) {
					setSelectedItemIndex(pressedIndex);
					this.performClick();
				}
				setPressedItemIndex(-1);
				return true;
			}
			
			case MotionEvent.ACTION_MOVE: {
				// Moving off the pressed item clears the press for good, so returning to it before
				// release selects nothing.
				if (pressedIndex >= 0 && pressedIndex != itemIndexAt(event)) {
					setPressedItemIndex(-1);
				}
				return true;
			}
			case MotionEvent.ACTION_CANCEL: {
				setPressedItemIndex(-1);
				return true;
			}
		}
		return true;
	}

	/**
	 * The labels are copied into a new array. requestLayout is needed because the row count and
	 * desired size depend on itemCount. The current selectedIndex is kept as it is.
	 */
	public void setEntries(String... itemLabels) {
		this.itemCount = itemLabels.length;
		this.labels = new String[itemLabels.length];
		for (int index = 0; index < itemLabels.length; ++index) {
			this.labels[index] = itemLabels[index];
		}
		requestLayout();
		invalidate();
	}

	public void setSelectItemListener(ItemSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Does a linear search for an equal label; a label that is not found clears the selection by
	 * passing -1.
	 */
	public void setSelectedItem(String label) {
		if (this.labels != null) {
			int i;
			for (i = 0; i < this.labels.length; ++i) {
				if (this.labels[i].equals(label)) {
					break;
				}
			}
			if (i >= this.labels.length) {
				i = -1;
			}
			this.setSelectedItemIndex(i);
		}
	}

	/**
	 * The listener fires only when the index actually changes, and it receives null for -1 or any
	 * out-of-range index.
	 */
	public void setSelectedItemIndex(int index) {
		if (selectedIndex != index) {
			selectedIndex = index;
			invalidate();
			if (listener != null) {
				listener.onItemSelected(this, getItem(index));
			}
		}
	}

	public interface ItemSelectListener {
		void onItemSelected(SingleChoiceGroupView view, String label);
	}
}
