/*
 * Draws a rectangle outline with eight square handles and turns touch drags into new bounds, which
 * it reports through SizeEditorListener. Each touch-down picks one mode for the whole gesture:
 * move the box, drag one edge, drag a corner, or dismiss when the touch lands outside. Later move
 * events apply the finger's change since the previous event to the chosen edges, keeping width and
 * height at least minSize. Other code in the package writes the four edge fields directly, then
 * invalidates and notifies the listener itself.
 */
package raldezo.gesture.common.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import com.util.DimensionUtils;

public final class BoundsEditorView extends View {
    // left, top, right, bottom
    float left;
    float top;
    float right;
    float bottom;

    /**
     * Mode chosen on ACTION_DOWN and read by ACTION_MOVE: -2 outside (dismiss), -1 move the whole
     * box, 0 to 3 the left, top, right or bottom edge (same order as the distances array), and 4
     * to 7 the top-left, top-right, bottom-right or bottom-left corner.
     */
    private int dragHandle;
    private Paint paint;

    /**
     * Touch tolerance in pixels. It is the inset for the move zone, the outset for the grab zone,
     * and the largest distance to a second edge that still counts as a corner grab.
     */
    private final float handleSize;
    /**
     * Handles are drawn at 75% of the tolerance, for example 9dp for 12dp, so the area that grabs
     * a handle is larger than the square drawn for it.
     */
    private final float drawnHandleSize;
    /**
     * Smallest width and height kept by edge and corner drags; moving the whole box never changes
     * its size.
     */
    private final float minSize;

    /**
     * Position of the previous event, so that each move applies only the distance travelled since
     * then.
     */
    private float lastX;
    private float lastY;

    SizeEditorListener listener;

    /**
     * onBoundsChanged gets the edges truncated to ints after every move, onEditEnd fires on up or
     * cancel, and onEditDismissed fires when a touch-down misses the grab zone.
     */
    public interface SizeEditorListener {
        void onBoundsChanged(int left, int top, int right, int bottom);

        void onEditEnd();

        void onEditDismissed();
    }

    public BoundsEditorView(Context context, float l, float t, float r, float b) {
        super(context);

        left = l;
        top = t;
        right = r;
        bottom = b;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(DimensionUtils.toPixels(2.0f, TypedValue.COMPLEX_UNIT_DIP, getContext()));

        // shadow for handler
        paint.setShadowLayer(6.0f, 0.0f, 0.0f, 0x66000000);
        // Hardware acceleration does not draw shadow layers for non-text shapes on many API
        // levels, so the view renders in software for the handle shadow to appear.
        setLayerType(LAYER_TYPE_SOFTWARE, paint);

        handleSize = DimensionUtils.toPixels(12.0f, TypedValue.COMPLEX_UNIT_DIP, getContext());
        drawnHandleSize = handleSize * 0.75f;
        minSize = DimensionUtils.toPixels(112.0f, TypedValue.COMPLEX_UNIT_DIP, getContext());
    }

    /**
     * Returns the index of the smallest of the first four entries, skipping exceptIndex (-1 skips
     * none). Ties go to the lower index because the comparison is strict, so two calls give the
     * nearest and second-nearest edges.
     */
    private static int indexOfSmallestExcept(float[] array, int exceptIndex) {
        int smallestIndex = -1;
        float min = Float.MAX_VALUE;

        for (int j = 0; j < 4; j++) {
            if (j != exceptIndex) {
                if (array[j] < min) {
                    min = array[j];
                    smallestIndex = j;
                }
            }
        }

        return smallestIndex;
    }

    /**
     * Fills a square of side size centred on (cx, cy). It uses whatever style the shared paint
     * has, so onDraw sets FILL before calling it.
     */
    private void drawHandle(Canvas canvas, float cx, float cy, float size) {
        final float halfSize = 0.5f * size;
        canvas.drawRect(cx - halfSize, cy - halfSize, cx + halfSize, cy + halfSize, paint);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // stroke
        paint.setStyle(Paint.Style.STROKE);
        // The shared paint must be STROKE here and FILL for the handles, so the order of these
        // steps matters.
        canvas.drawRect(left, top, right, bottom, paint);

        // fill
        paint.setStyle(Paint.Style.FILL);
        // One handle sits at the midpoint of each edge and one at each corner, matching the eight
        // drag modes.
        drawHandle(canvas, (left + right) * 0.5f, top, drawnHandleSize);
        drawHandle(canvas, (left + right) * 0.5f, bottom, drawnHandleSize);
        drawHandle(canvas, left, (top + bottom) * 0.5f, drawnHandleSize);
        drawHandle(canvas, right, (top + bottom) * 0.5f, drawnHandleSize);

        // corner
        drawHandle(canvas, left, top, drawnHandleSize);
        drawHandle(canvas, right, top, drawnHandleSize);
        drawHandle(canvas, left, bottom, drawnHandleSize);
        drawHandle(canvas, right, bottom, drawnHandleSize);
    }

    private static boolean isPointInside(float x, float y, float left, float top, float right, float bottom) {
        // The comparisons are strict, so a point exactly on a border counts as outside.
        return left < x && x < right && top < y && y < bottom;
    }

    private static boolean isSameEdgePair(int handle1, int handle2, int p1, int p2) {
        // The nearest and second-nearest edges can come in either order, so both orders are
        // accepted.
        return (handle1 == p1 && handle2 == p2) || (handle2 == p1 && handle1 == p2);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // check if its inside the body
                if (isPointInside(x, y, left + handleSize, top + handleSize, right - handleSize, bottom - handleSize)) {
                    dragHandle = -1;
                } else {
                    // check if its inside the outer box
                    if (isPointInside(x, y, left - handleSize, top - handleSize, right + handleSize, bottom + handleSize)) {
                        // from left, top, right, bottom
                        float distances[] = new float[] { Math.abs(x - left), Math.abs(y - top), Math.abs(right - x), Math.abs(bottom - y) };

                        int first = indexOfSmallestExcept(distances, -1);
                        int second = indexOfSmallestExcept(distances, first);

                        dragHandle = first;
                        // Only adjacent edge pairs become corners. An opposite pair, such as 0 and
                        // 2, leaves the single nearest edge.
                        if (distances[second] < handleSize) {
                            if (isSameEdgePair(first, second, 0, 1)) {
                                dragHandle = 4;
                            } else if (isSameEdgePair(first, second, 1, 2)) {
                                dragHandle = 5;
                            } else if (isSameEdgePair(first, second, 2, 3)) {
                                dragHandle = 6;
                            } else if (isSameEdgePair(first, second, 3, 0)) {
                                dragHandle = 7;
                            }
                        }
                    } else {
                        dragHandle = -2;
                    }
                }

                if (dragHandle == -2) {
                    if (listener != null) {
                        listener.onEditDismissed();
                    }
                    // Returning false for the down means this view receives no further events from
                    // the gesture, and lastX/lastY are not updated.
                    return false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onEditEnd();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The change is measured from the previous event, not from the touch-down.
                float dx = x - lastX;
                float dy = y - lastY;

                if (dragHandle == 0) {
                    // A left or top edge stops at the opposite edge minus minSize; right and
                    // bottom stop at the opposite edge plus minSize. Example: left 100, right 400,
                    // minSize 300, dx +50 gives min(150, 100) = 100.
                    left = Math.min(left + dx, right - minSize);
                } else if (dragHandle == 1) {
                    top = Math.min(top + dy, bottom - minSize);
                } else if (dragHandle == 2) {
                    right = Math.max(right + dx, left + minSize);
                } else if (dragHandle == 3) {
                    bottom = Math.max(bottom + dy, top + minSize);
                } else if (dragHandle == 4) {
                    // A corner updates both of its edges with the same clamps as the single-edge
                    // cases.
                    left = Math.min(left + dx, right - minSize);
                    top = Math.min(top + dy, bottom - minSize);
                } else if (dragHandle == 5) {
                    top = Math.min(top + dy, bottom - minSize);
                    right = Math.max(right + dx, left + minSize);
                } else if (dragHandle == 6) {
                    right = Math.max(right + dx, left + minSize);
                    bottom = Math.max(bottom + dy, top + minSize);
                } else if (dragHandle == 7) {
                    bottom = Math.max(bottom + dy, top + minSize);
                    left = Math.min(left + dx, right - minSize);
                } else {
                    // move
                    left += dx;
                    right += dx;
                    top += dy;
                    bottom += dy;
                }

                // The listener receives int-truncated edges, while the float fields keep the
                // fractions for the next move.
                invalidate();

                if (listener != null) {
                    listener.onBoundsChanged((int) left, (int) top, (int) right, (int) bottom);
                }
                break;
        }

        // Recorded for every event that reaches here, including up and cancel.
        lastX = x;
        lastY = y;
        return true;
    }

    public final void setSizeEditorListener(SizeEditorListener sizeListener) {
        listener = sizeListener;
    }
}
