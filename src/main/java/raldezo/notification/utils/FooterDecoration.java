/*
 * Runs a footer bar that floats over the notification list and holds a clear-all button and a
 * collapse/expand button. The constructor inflates the footer into the parent RelativeLayout. It
 * also registers this object as the click handler for both buttons and as the adapter's listener.
 * On each list draw, onDrawOver shows or hides the footer by notification count and moves it
 * through its top margin. onChanged sets the arrow icon and the clear button to match the
 * adapter's collapsed state. Clicks either clear every notification through the service or change
 * the adapter's collapse state.
 */
package raldezo.notification.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import raldezo.notification.NotificationAdapter;
import raldezo.notification.NotificationService;
import raldezo.notification.R;

public final class FooterDecoration extends RecyclerView.ItemDecoration implements View.OnClickListener,
    NotificationAdapter.Listener {
  /**
   * Footer height in pixels, taken from resources; it caps the top margin so the footer never runs
   * past the list's bottom edge.
   */
  private final float footerSize;
  private NotificationAdapter adapter;
  private View footerView;

  public FooterDecoration(final RelativeLayout parent, final NotificationAdapter adapter) {
    final Context context=parent.getContext();
    footerView=View.inflate(context, R.layout.notif_footer, null);
    // The footer is added to the parent layout, not to the RecyclerView, so only its top margin
    // decides where it sits over the list.
    parent.addView(footerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT));
    footerSize=context.getResources().getDimension(R.dimen.notif_footer_size);
    // Stays hidden until onDrawOver finds at least one notification.
    footerView.setVisibility(View.GONE);
    footerView.findViewById(R.id.notif_clear).setOnClickListener(this);
    footerView.findViewById(R.id.notif_minmax).setOnClickListener(this);
    this.adapter=adapter;
    // The adapter has a single listener field, so this assignment replaces any listener set
    // earlier.
    this.adapter.listener=this;
  }

  private void setFooterTopMargin(final int margin) {
    final RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)footerView.getLayoutParams();
    lp.topMargin=margin;
    // Setting the params again is what makes the parent lay the footer out at the new offset.
    footerView.setLayoutParams(lp);
  }

  @Override
  public void onChanged() {
    final View clearButton=footerView.findViewById(R.id.notif_clear);
    final ImageView minMaxButton=(ImageView)footerView.findViewById(R.id.notif_minmax);
    // When collapsed, the arrow points down and clear is hidden. When expanded, the arrow points
    // up and clear shows only if some notification is dismissable.
    if (adapter.collapsed) {
      minMaxButton.setImageResource(R.drawable.notif_down);
      clearButton.setVisibility(View.GONE);
    } else {
      minMaxButton.setImageResource(R.drawable.notif_up);
      clearButton.setVisibility(adapter.hasDismissable() ? View.VISIBLE : View.GONE);
    }
  }

  // Places the footer below the last visible item, but never past the bottom of the list.
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onDrawOver(final Canvas c, final RecyclerView parent) {
    if (adapter.getNotificationCount() == 0) {
      footerView.setVisibility(View.GONE);
    } else {
      footerView.setVisibility(View.VISIBLE);
      if (adapter.collapsed) {
        setFooterTopMargin(0);
      } else {
        final LinearLayoutManager lm=(LinearLayoutManager)parent.getLayoutManager();
        // Example: the last visible item ends at 400 px and is translated 20 px during an
        // animation, the list is 380 px tall and the footer 48 px, so the margin is min(420, 332)
        // = 332.
        final View bottomChild=parent.findViewHolderForAdapterPosition(lm.findLastVisibleItemPosition()).itemView;
        final float bottom=bottomChild.getBottom();
        setFooterTopMargin((int)Math.min(bottom + bottomChild.getTranslationY(),
            parent.getHeight() - footerSize));
      }
    }
  }

  @Override
  public void onClick(final View view) {
    final int viewId=view.getId();
    if (viewId == R.id.notif_clear) {
      NotificationService.clearAllNotifications(view.getContext());
    } else if (viewId == R.id.notif_minmax) {
      // While collapsed the button calls resetTapState; while expanded it collapses the adapter.
      if (adapter.collapsed) {
        adapter.resetTapState();
      } else {
        adapter.setCollapsed(true);
      }
    }
  }
}
