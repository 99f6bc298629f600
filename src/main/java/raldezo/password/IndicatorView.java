/*
 * Shows a row of max dots, four by default, to mark input progress. Dot size and gap come from XML
 * attributes, with resource dimensions as the fallback. In accumulative mode the first progress
 * dots are opaque and the rest faint; otherwise only the dot at index progress is opaque. Changing
 * max triggers a relayout because the width depends on it, while changing progress only redraws.
 */
package raldezo.password;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {
  private Paint paint;
  private int progress;
  private int max=4;
  private float itemSize;
  private float itemGap;
  private boolean accumulative;

  public IndicatorView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.IndicatorView);
    // -1 marks a missing attribute, so the resource default is used instead.
    itemSize=a.getDimension(R.styleable.IndicatorView_itemSize, -1f);
    if (itemSize < 0) itemSize=context.getResources().getDimension(R.dimen.iv_item_size);
    itemGap=a.getDimension(R.styleable.IndicatorView_itemGap, -1f);
    if (itemGap < 0) itemGap=context.getResources().getDimension(R.dimen.iv_item_gap);
    accumulative=a.getBoolean(R.styleable.IndicatorView_accumulative, true);
    a.recycle();

    paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
  }

  private float getDesiredHeight() {
    return itemSize;
  }

  private float getDesiredWidth() {
    // Example: 4 dots of 12 px with 8 px gaps need 4*12 + 3*8 = 72 px.
    return max * itemSize + (max - 1) * itemGap;
  }

  public int getMax() {
    return max;
  }

  public void setMax(final int max) {
    if (this.max != max) {
      this.max=max;
      requestLayout();
    }
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(final int progress) {
    if (this.progress != progress) {
      this.progress=progress;
      invalidate();
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    final int width=getWidth();
    final int height=getHeight();
    if (width > 0 && height > 0) {
      final float y=height * 0.5f;
      // The first dot's centre, offset so the row is centred: in a 100 px wide view a 72 px row
      // starts at 14, giving x = 20 with 12 px dots.
      final float x=(width - getDesiredWidth()) * 0.5f + itemSize * 0.5f;
      final float step=itemSize + itemGap;
      final float radius=itemSize * 0.5f;
      if (accumulative) {
        paint.setAlpha(0xff);
        for (int i=0; i < progress; i++) {
          canvas.drawCircle(i * step + x, y, radius, paint);
        }
        paint.setAlpha(0x44);
        for (int i=progress; i < max; i++) {
          canvas.drawCircle(i * step + x, y, radius, paint);
        }
      } else {
        paint.setAlpha(0x44);
        for (int i=0; i < max; i++) {
          if (i != progress) canvas.drawCircle(i * step + x, y, radius, paint);
        }
        paint.setAlpha(0xff);
        canvas.drawCircle(progress * step + x, y, radius, paint);
      }
    }
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Ignores the measure specs and always requests exactly the size of the dot row.
    setMeasuredDimension((int)Math.ceil(getDesiredWidth()), (int)Math.ceil(getDesiredHeight()));
  }
}
