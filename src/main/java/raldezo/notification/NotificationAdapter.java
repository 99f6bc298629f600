/*
 * Base RecyclerView adapter that shows notifications as rows and turns taps into launches and
 * swipes into cancellations. The constructor inflates its own root layout and attaches a vertical
 * list, a footer decoration and swipe handling to this adapter. Subclasses decide how posted,
 * removed and loaded notifications change the protected list. register() subscribes to the
 * service's update broadcast and requests a full snapshot; unregister() relies on that earlier
 * call. Each bind renders the notification's own RemoteViews and scans its actions once through
 * reflection. It then tags views so that a tap stores either the notification or an action intent
 * in tappedTag for launchContent.
 */
package raldezo.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.util.DimensionUtils;
import com.utils.ReflectionUtils;
import com.utils.ViewUtils;

import raldezo.notification.utils.FooterDecoration;
import raldezo.notification.utils.GestureHelper;
import raldezo.notification.utils.NotificationTheme;
import raldezo.notification.utils.RemoteViewsHelper;
import raldezo.notification.utils.RemoteViewsHelper.NotificationInfo;
import raldezo.notification.utils.RemoteViewsHelper.RemoteAction;
import raldezo.notification.utils.SwipeCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements NotificationService.NotificationListener, GestureHelper.OnTapListener {

    /**
     * Called after each list or collapsed-state change that goes through notifyListener.
     */
    public interface Listener {
        void onChanged();
    }

    public interface ExpandPredicate {
        /** Reacts to a tapped notification and returns whether the list stays expanded. */
        boolean onNotificationTapped();
    }



    /**
     * When true, getItemCount reports zero, so every row is hidden while the list itself is kept.
     * Change it through setCollapsed so the view refreshes.
     */
    public boolean collapsed;
    /**
     * Asked on every tap and used without a null check, so it must be set before any row can be
     * tapped.
     */
    public ExpandPredicate expandable;
    /**
     * Optional; notifyListener skips it when null.
     */
    public Listener listener;
    /**
     * Holds the tag of the last tapped view: either the StatusBarNotification set on a row's
     * content, or the PendingIntent set on an action view. launchContent sends whichever it is.
     */
    public Object tappedTag;

    /**
     * Kept in compareNotifications order. Subclasses change it and pair each change with the
     * matching notify call, since RecyclerView reads it through getItemCount and onBindViewHolder.
     */
    protected final List<NotificationInfo> notifications = new ArrayList<>();
    protected Context context;
    public RelativeLayout rootLayout;

    /**
     * Routes queued service events to this adapter; its receiver field is filled in by register.
     */
    private NotificationService.ListenerBridge receiverBridge;
    /**
     * isLowPriority hides notifications whose priority is below this value, so with -1 only those
     * at Notification.PRIORITY_MIN (-2) are dropped.
     */
    private int minPriority = -1;
    /**
     * Theme values read while binding and tapping: contentVisibility, textColor and tapMode.
     */
    private NotificationTheme settings;


    public NotificationAdapter(Context context) {
        this.context = context;
        this.receiverBridge = new NotificationService.ListenerBridge(this);
        this.settings = new NotificationTheme(context);

        rootLayout = (RelativeLayout) View.inflate(context, R.layout.notifications, null);
        RecyclerView recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler);

        LinearLayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        // The adapter attaches itself here, so constructing it is enough to get a working list
        // inside rootLayout.
        recyclerView.setAdapter(this);
        recyclerView.addItemDecoration(new FooterDecoration(rootLayout, this));
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeCallback(this));
        touchHelper.attachToRecyclerView(recyclerView);
    }


    /**
     * Returns a negative value when lhs should be listed before rhs. Higher priority comes first.
     * On KitKat and later, a notification that shows its time goes before one that does not. After
     * that, the later when timestamp comes first, and 0 means all of these match. For example,
     * priority 1 against priority 0 gives -1, and equal priorities with when 200 against 100 also
     * give -1.
     */
    static int compareNotifications(StatusBarNotification lhs, StatusBarNotification rhs) {
        // Every branch below reassigns this, so the starting value is never returned.
        int order = 1;

        Notification an = lhs.getNotification();
        Notification bn = rhs.getNotification();

        // first priority
        if (an.priority > bn.priority) {
            order = -1;
        }
        else if (an.priority < bn.priority) {
            order = 1;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // second priority
            boolean aReal = an.extras.getBoolean(Notification.EXTRA_SHOW_WHEN);
            boolean bReal = bn.extras.getBoolean(Notification.EXTRA_SHOW_WHEN);
            if (aReal != bReal) {
                order = aReal ? -1 : 1;
            }
            else {
                // third priority
                if (an.when > bn.when) {
                    order = -1;
                }
                else if (an.when < bn.when) {
                    order = 1;
                }
                else {
                    order = 0; // don't care
                }
            }

        }
        else {

            // second priority
            if (an.when > bn.when) {
                order = -1;
            }
            else if (an.when < bn.when) {
                order = 1;
            }
            else {
                order = 0; // don't care
            }

        }

        return order;
    }

    /** Calculate position where notification should be inserted into. */
    protected static int findInsertIndex(StatusBarNotification sbn, List<NotificationInfo> list, int exclIndex) {
        // Scans the list for the first entry, other than exclIndex, that ranks after sbn and
        // returns its index; it returns the list size when none does. For example, with priorities
        // [2, 1, 0] and a new priority-1 item with equal when and time display, the existing 1
        // compares as 0 and is passed over. The 0 compares as 1, so the result is 2, and equal
        // items land after existing ones.
        int insertPosition = list.size();
        for (int i = 0; i < list.size(); i++) {
            if (i == exclIndex) {
                continue;
            }
            int compare = compareNotifications(list.get(i).statusBarNotification, sbn);
            if (compare > 0) {
                insertPosition = i;
                break;
            }
        }
        return insertPosition;
    }


    /**
     * Records what was tapped, then collapses the list unless the predicate says to stay expanded.
     */
    private void onItemTapped(View view) {
        tappedTag = view.getTag();
        if (!expandable.onNotificationTapped()) {
            setCollapsed(true);
        }
    }

    /**
     * Walks the view tree from the last child to the first. A TextView with the framework title id
     * gets the color, every other TextView is passed to ViewUtils.clearColor, and views that are
     * neither TextView nor ViewGroup are left alone.
     */
    public static void applyColorExceptTitle(View parent, int color) {
        if (parent instanceof TextView) {
            if (parent.getId() != android.R.id.title) {
                ViewUtils.clearColor(parent);
            } else {
                TextView tv = (TextView) parent;
                tv.setTextColor(color);
            }
        }
        else if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                applyColorExceptTitle(group.getChildAt(i), color);
            }
        }
    }

    /**
     * Sets the color on every TextView in the tree, recursing through each ViewGroup.
     */
    public static void applyTextColor(View v, int color) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTextColor(color);
        }
        else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextColor(group.getChildAt(i), color);
            }
        }
    }


    /**
     * Returns zero while collapsed, so the rows disappear without the list being cleared.
     */
    @Override
    public final int getItemCount() {
        return collapsed ? 0 : notifications.size();
    }

    /**
     * Only one view type is used, so every holder is built the same way. The theme supplies the
     * background and tap handling with this adapter as the tap listener, and rows get a 4 dp
     * bottom margin converted to pixels for the current density.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NotificationHelper.NotificationViewHolder vh = new NotificationHelper.NotificationViewHolder(context);
        settings.applyBackgroundWithTap(vh.itemView, vh.content, this);

        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = (int) DimensionUtils.toPixels(4.0F, TypedValue.COMPLEX_UNIT_DIP, context);
        vh.itemView.setLayoutParams(layoutParams);

        return vh;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NotificationHelper.NotificationViewHolder vh = (NotificationHelper.NotificationViewHolder) holder;

        // Holders are reused, so the previous notification's view is removed before the new one is
        // added.
        vh.content.removeAllViews();

        NotificationInfo info = notifications.get(position);
        StatusBarNotification sbn = info.statusBarNotification;
        Notification notification = sbn.getNotification();
        // Tagging the content with the notification lets a tap on the row put it in tappedTag.
        vh.content.setTag(sbn);

        RemoteViews layout = null;

        // A contentVisibility of 0 prefers the expanded view and 1 prefers the normal one, each
        // falling back to the other; any other value leaves layout null.
        if (settings.contentVisibility == 0) {
            layout = (notification.bigContentView != null)
                    ? notification.bigContentView : notification.contentView;
        }

        else if (settings.contentVisibility == 1) {
            layout = (notification.contentView != null)
                    ? notification.contentView : notification.bigContentView;
        }

        // Without a layout the row stays empty, but it still carries the tag set above.
        if (layout == null) {
            return;
        }

        // create navigation actions collection for interactive notifications
        if (!info.actionsScanned) {
            info.actionsScanned = true;
            try {
                // read the actions of the remote views through reflection
                Collection actions = (Collection) ReflectionUtils.getFieldValue(layout, "mActions");
                if (actions != null && !actions.isEmpty()) {
                    // One counter array is shared across all actions of this layout and handed to
                    // RemoteViewsHelper.scanActions.
                    SparseIntArray counters = new SparseIntArray();
                    for (Object action : actions) {
                        RemoteAction container = new RemoteAction();
                        RemoteViewsHelper.scanActions(this.context, action, counters, container);
                        // Only actions that produced an intent are kept, and the list is created
                        // lazily, so info.actions stays null when none qualify.
                        if (container.intent != null) {
                            if (info.actions == null) {
                                info.actions = new ArrayList<>();
                            }
                            info.actions.add(container);
                        }
                    }
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        // Inflates the remote layout into a new view, with the row content as the parent for
        // layout parameters.
        View contentView = layout.apply(this.context, vh.content);

        // A layout id whose top byte is 0x01 belongs to the framework's own resource package. Only
        // in that case, and only with the normal-view setting, are other text colors cleared and
        // just the title colored.
        if (settings.contentVisibility == 1
                && (layout.getLayoutId() & 0xff000000) == 0x01000000) {
            // framework layout, color the title and clear other text colors
            applyColorExceptTitle(contentView, settings.textColor);
        }
        else {
            // apply color to all TextViews
            applyTextColor(contentView, settings.textColor);
        }

        if (info.actions != null) {
            for (RemoteAction action : info.actions) {
                View target = null;

                // A positive parentViewId means the target sits inside a child of a container. The
                // container is looked up, its child at childIndex is taken, and viewId is searched
                // within that child; if any step finds nothing, the action is skipped.
                if (action.parentViewId > 0) {
                    View parent = contentView.findViewById(action.parentViewId);
                    if (parent == null) continue;

                    ViewGroup group = (ViewGroup) parent;
                    View view = group.getChildAt(action.childIndex);
                    if (view == null) continue;

                    target = view.findViewById(action.viewId);
                }
                else {
                    target = contentView.findViewById(action.viewId);
                }

                if (target != null) {
                    // The action's PendingIntent becomes the tag, so a tap on this view stores the
                    // intent rather than the notification in tappedTag.
                    target.setTag(action.intent);
                    GestureHelper.setupTapListener(target, this);
                }
            }
        }

        // Added last, after colors and tap listeners have been set on the inflated tree.
        vh.content.addView(contentView);

    }


    /**
     * A full refresh is needed because the item count jumps between zero and the list size.
     */
    public final void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        notifyDataSetChanged();
        notifyListener();
    }

    protected final boolean isLowPriority(StatusBarNotification sbn) {
        // For example, priority -2 is below the default -1 and counts as low, while -1 and above
        // pass.
        return sbn.getNotification().priority < minPriority;
    }

    /**
     * Does nothing when nothing was tapped. For a notification, its content intent is sent, and
     * when it carries FLAG_AUTO_CANCEL the service is asked to cancel it. A canceled intent throws
     * before that request is made, and the exception is ignored. For an action, its PendingIntent
     * is sent. tappedTag is left as it is; resetTapState clears it.
     */
    public final void launchContent() {
        if (tappedTag != null) {
            if (tappedTag instanceof StatusBarNotification) {
                StatusBarNotification sbn = (StatusBarNotification) tappedTag;
                Notification notification = sbn.getNotification();
                if (notification.contentIntent != null) {
                    try {
                        notification.contentIntent.send();
                        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                            NotificationService.cancelNotification(context, sbn);
                        }
                    } catch (PendingIntent.CanceledException e) { }
                }
            }

            else if (tappedTag instanceof PendingIntent) {
                // navigation action
                PendingIntent intent = (PendingIntent) tappedTag;
                try {
                    intent.send();
                } catch (PendingIntent.CanceledException e) { }
            }
        }
    }

    /**
     * Forgets the last tap and expands the list again.
     */
    public final void resetTapState() {
        this.tappedTag = null;
        setCollapsed(false);
    }

    /**
     * The receiver is registered before the snapshot request so the update broadcast that answers
     * it is not missed; the snapshot then arrives through onLoaded.
     */
    public final void register() {
        receiverBridge.receiver = receiverBridge.new QueueDrainReceiver();
        context.registerReceiver(receiverBridge.receiver,
                new IntentFilter(NotificationService.getUpdateAction(context)));

        NotificationService.requestAllNotifications(context);
    }


    /**
     * Uses the receiver created by register, so it must follow a register call.
     */
    public final void unregister() {
        context.unregisterReceiver(receiverBridge.receiver);
    }


    /**
     * Counts the whole list, unlike getItemCount, which returns zero while collapsed.
     */
    public final int getNotificationCount() {
        return notifications.size();
    }

    /**
     * Removes the row at once and then asks the service to cancel it. The removal event that
     * follows finds no matching entry in the subclasses' onRemoved, so the row is not removed
     * twice.
     */
    public final void dismissAt(int adapterPosition) {
        NotificationInfo info = notifications.remove(adapterPosition);
        notifyItemRemoved(adapterPosition);
        notifyListener();
        NotificationService.cancelNotification(context, info.statusBarNotification);
    }

    /**
     * Stops at the first row that can be dismissed; an empty list gives false.
     */
    public final boolean hasDismissable() {
        boolean found = false;
        for (int i = 0; i < notifications.size(); i++) {
            if (isDismissable(i)) {
                found = true; break;
            }
        }
        return found;
    }

    /**
     * A row can be dismissed only when neither FLAG_NO_CLEAR nor FLAG_ONGOING_EVENT is set.
     */
    public final boolean isDismissable(int position) {
        Notification notification = notifications.get(position).statusBarNotification.getNotification();
        return ((notification.flags & Notification.FLAG_NO_CLEAR) == 0
                && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0);
    }

    protected final void notifyListener() {
        if (this.listener != null) {
            listener.onChanged();
        }
    }

    // implement {@link OnTapListener} interface
    // ------------------------------------------------

    @Override
    public void onDoubleTap(View view) {
        // A tapMode of 0 opens rows on double tap and 1 on single tap; any other value never opens
        // a row.
        if (settings.tapMode == 0) {
            onItemTapped(view);
        }
    }

    @Override
    public void onSingleTap(View view) {
        if (settings.tapMode == 1) {
            onItemTapped(view);
        }
    }

    // ------------------------------------------------


    protected static final class NotificationComparator implements Comparator {
        /**
         * Shared instance used by the subclasses' Collections.sort. The raw Comparator casts both
         * arguments to NotificationInfo and delegates to compareNotifications.
         */
        public static NotificationComparator INSTANCE = new NotificationComparator();

        @Override
        public final int compare(Object lhs, Object rhs) {
            NotificationInfo left = (NotificationInfo) lhs;
            NotificationInfo right = (NotificationInfo) rhs;
            return compareNotifications(left.statusBarNotification, right.statusBarNotification);
        }
    }


}
