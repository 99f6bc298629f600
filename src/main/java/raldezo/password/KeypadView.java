/*
 * A custom view that draws a keypad of 4 rows and 3 columns centred in its bounds, with keys laid
 * out by keySize and keyGap and painted by a swappable KeyDrawer. Touches are mapped to a key
 * index. A key counts as tapped only when the finger goes down and up on it without sliding off,
 * and the listener then receives that key's character. setDrawer chooses a drawer from a string
 * code, and nothing is drawn until a drawer is set. setColor tints both icons and the drawer's
 * paints.
 */
package raldezo.password;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.utils.ViewUtils;

public class KeypadView extends View {
  VectorDrawableCompat resetIcon;
  VectorDrawableCompat deleteIcon;
  private float keySize;
  private float keyGap;
  private KeyDrawer drawer;
  /**
   * -1 means no key is pressed; otherwise an index from 0 to 11 into the label string.
   */
  private int pressedKeyIndex=-1;

  private OnKeyTapListener keyTapListener;

  private boolean showOutline=true;
  private int color=Color.WHITE;

  public KeypadView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.KeypadView);
    keySize=a.getDimension(R.styleable.KeypadView_keySize, -1f);
    if (keySize < 0) keySize=context.getResources().getDimension(R.dimen.kv_key_size);
    keyGap=a.getDimension(R.styleable.KeypadView_keyGap, -1f);
    if (keyGap < 0) keyGap=context.getResources().getDimension(R.dimen.kv_key_gap);
    a.recycle();

    final Resources res=getResources();
    resetIcon=VectorDrawableCompat.create(res, R.drawable.pkv_reset, null);
    deleteIcon=VectorDrawableCompat.create(res, R.drawable.pkv_delete, null);
    setColor(Color.WHITE);
    ViewUtils.setupView(this);
  }

  static char keyLabel(final int keyIndex) {
    // Indexes 0 to 8 are the digits 1 to 9, and the bottom row reads L, 0, R.
    return "123456789L0R".charAt(keyIndex);
  }

  static int keyIndex(final int rowIndex, final int columnIndex) {
    // Row-major order: row 3, column 1 gives index 10, whose label is 0.
    return rowIndex * 3 + columnIndex;
  }

  // Index of the key under the touch point, or -1 when it falls outside the grid or between keys.
  private int keyIndexAt(final MotionEvent event) {
    int index=-1;
    final float startX=(getWidth() - getDesiredWidth()) * 0.5f;
    final float startY=(getHeight() - getDesiredHeight()) * 0.5f;
    final float x=event.getX();
    final float y=event.getY();
    if (!(x < startX)) {
      final int columnIndex=(int)((x - startX) / (keySize + keyGap));
      // The touch's fraction within one key-plus-gap step must not exceed the key's share of that
      // step, so touches in a gap are rejected. Example: keySize 60 and keyGap 20 give a step of
      // 80. An offset of 150 lands in column 1 at fraction 0.875, which is above 0.75 and so in a
      // gap, giving -1. An offset of 130 gives 0.625, inside column 1.
      if (columnIndex < 3 && !((x - startX) / (keySize + keyGap) - columnIndex >
          keySize / (keySize + keyGap))) if (!(y < startY)) {
        final int rowIndex=(int)((y - startY) / (keySize + keyGap));
        if (rowIndex < 4 && !((y - startY) / (keySize + keyGap) - rowIndex >
            keySize / (keySize + keyGap))) index=keyIndex(rowIndex, columnIndex);
      }
    }
    return index;
  }

  static boolean isResetKey(final char key) {
    // Index 9 is the bottom-left key, the one drawn with the reset icon.
    return key == "123456789L0R".charAt(9);
  }

  static boolean isDeleteKey(final char key) {
    // Index 11 is the bottom-right key, the one drawn with the delete icon.
    return key == "123456789L0R".charAt(11);
  }

  private float getDesiredHeight() {
    // Example: 60 px keys with 20 px gaps give a height of 4*60 + 3*20 = 300 px and a width of
    // 3*60 + 2*20 = 220 px.
    return 4.0f * keySize + 3.0f * keyGap;
  }

  private float getDesiredWidth() {
    return 3.0f * keySize + 2.0f * keyGap;
  }

  private void setPressedKeyIndex(final int index) {
    // Redraws only when the pressed key actually changes.
    if (pressedKeyIndex != index) {
      pressedKeyIndex=index;
      invalidate();
    }
  }

  public int getColor() {
    return color;
  }

  public boolean getShowOutline() {
    return showOutline;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    // Stays blank until a drawer is set.
    if (drawer != null) {
      final int width=getWidth();
      final int height=getHeight();
      if (width > 0 && height > 0) {
        final float startX=(width - getDesiredWidth()) * 0.5f;
        final float startY=(height - getDesiredHeight()) * 0.5f;
        final float step=keySize + keyGap;
        for (int i=0; i < 4; i++)
          for (int j=0; j < 3; j++) {
            final int keyIndex=keyIndex(i, j);
            drawer
                .drawKey(canvas, i, j, startX + j * step, startY + i * step, keySize,
                    keyIndex == pressedKeyIndex);
          }
      }
    }
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    setMeasuredDimension((int)Math.ceil(getDesiredWidth()), (int)Math.ceil(getDesiredHeight()));
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (!isEnabled()) return false;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        setPressedKeyIndex(keyIndexAt(event));
        // Returning false for a down outside every key leaves the gesture to other views, so this
        // view gets none of its later events.
        if (pressedKeyIndex == -1) return false;
        break;
      case MotionEvent.ACTION_MOVE:
        // Sliding off the pressed key cancels the press, and sliding back onto it does not restore
        // it.
        if (pressedKeyIndex >= 0 && pressedKeyIndex != keyIndexAt(event))
          setPressedKeyIndex(-1);
        break;
      case MotionEvent.ACTION_UP:
        // The tap fires only when the finger is released on the same key it pressed.
        if (pressedKeyIndex >= 0 && pressedKeyIndex == keyIndexAt(event)) {
          if (keyTapListener != null) keyTapListener.onKeyTap(keyLabel(pressedKeyIndex));
          // performClick also runs any attached OnClickListener and sends the click accessibility
          // event.
          performClick();
        }
        setPressedKeyIndex(-1);
        break;
      case MotionEvent.ACTION_CANCEL:
        setPressedKeyIndex(-1);
        break;
      default:
        break;
    }
    return true;
  }

  public void setColor(final int color) {
    this.color=color;
    // The icons are tinted here because KeyDrawer draws them without its own paints.
    resetIcon.setTint(color);
    deleteIcon.setTint(color);
    // A drawer created later reads the color through getColor in its constructor, so only an
    // existing drawer needs updating here.
    if (drawer != null) drawer.setPaintColor(color);
    invalidate();
  }

  public void setDrawer(final String keyDrawer) {
    // An unrecognised code keeps the current drawer, but the view is still redrawn.
    if ("3".equals(keyDrawer)) drawer=new PolygonDrawer(this, 3);
    else if ("4".equals(keyDrawer)) drawer=new RoundRectKeyShape(this);
    else if ("42".equals(keyDrawer)) drawer=new PolygonDrawer(this, 4);
    else if ("5".equals(keyDrawer)) drawer=new PolygonDrawer(this, 5);
    else if ("6".equals(keyDrawer)) drawer=new PolygonDrawer(this, 6);
    else if ("0".equals(keyDrawer)) drawer=new CircleDrawer(this);
    else if ("02".equals(keyDrawer)) drawer=new PathDrawer(this);
    else if ("43".equals(keyDrawer)) drawer=new ShapedPathKeyShape(this, 4);
    else if ("52".equals(keyDrawer)) drawer=new ShapedPathKeyShape(this, 5);
    else if ("62".equals(keyDrawer)) drawer=new ShapedPathKeyShape(this, 6);
    else if ("10".equals(keyDrawer)) drawer=new ShapedPathKeyShape(this, 10);
    invalidate();
  }

  /**
   * Accepts any drawer; passing null blanks the keypad, since onDraw skips drawing without one.
   */
  public void setDrawer(final KeyDrawer drawer) {
    this.drawer=drawer;
    invalidate();
  }

  public void setKeyTapListener(final OnKeyTapListener keyTapListener) {
    this.keyTapListener=keyTapListener;
  }

  public void setShowOutline(final boolean showOutline) {
    this.showOutline=showOutline;
    invalidate();
  }

  public interface OnKeyTapListener {
    void onKeyTap(char key);
  }
}
