/*
 * Lets the user swipe notification rows left or right to dismiss them, with reordering turned off.
 * Swipe is enabled per row only when the adapter reports that position as dismissable. Rows fade
 * as they move, and a finished swipe asks the adapter to dismiss that position.
 */
package raldezo.notification.utils;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import raldezo.notification.NotificationAdapter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SwipeCallback extends ItemTouchHelper.Callback {
  private NotificationAdapter adapter;

  public SwipeCallback(final NotificationAdapter adapter) {
    this.adapter=adapter;
  }

  @Override
  public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
    final int position=viewHolder.getAdapterPosition();
    // A holder with no adapter position gets no swipe direction at all.
    final int swipeMovementFlags=
        position != RecyclerView.NO_POSITION && adapter.isDismissable(position)
            ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
    return makeMovementFlags(0, swipeMovementFlags);
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override
  public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
      final RecyclerView.ViewHolder target) {
    return false;
  }

  // Fades the item out as it is swiped away.
  @Override
  public void onChildDraw(final Canvas c, final RecyclerView recyclerView,
      final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState,
      final boolean isCurrentlyActive) {
    // Example: a row dragged 150 px of its 300 px width gives 0.5, which cubed is 0.125, so the
    // fade is steep early in the swipe.
    final float alpha=1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
    viewHolder.itemView.setAlpha(alpha * alpha * alpha);
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  @Override
  public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
    adapter.dismissAt(viewHolder.getAdapterPosition());
  }
}
