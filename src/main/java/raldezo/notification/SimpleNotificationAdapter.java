package raldezo.notification;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import raldezo.notification.utils.RemoteViewsHelper.NotificationInfo;

import java.util.Collections;
import java.util.List;

/**
 * Adapter that lists notifications without grouping.
 */
public final class SimpleNotificationAdapter extends NotificationAdapter {

    public SimpleNotificationAdapter(Context context) {
        super(context);
    }


    /**
     * Matches on package, id and tag, with two null tags counting as equal. This works without
     * Lollipop keys.
     */
    private static int indexOfNotification(
            StatusBarNotification sbn, List<NotificationInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            StatusBarNotification info = list.get(i).statusBarNotification;
            if (info.getPackageName().equals(sbn.getPackageName())
                    && info.getId() == sbn.getId()
                    && ((info.getTag() == null && sbn.getTag() == null)
                            || (info.getTag() != null && info.getTag().equals(sbn.getTag())))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final void onLoaded(StatusBarNotification[] activeNotifications) {
        notifications.clear();
        // A null snapshot is treated as empty.
        if (activeNotifications != null && activeNotifications.length != 0) {
            for (StatusBarNotification item : activeNotifications) {
                if (!isLowPriority(item)) {
                    NotificationInfo info = new NotificationInfo(item);
                    notifications.add(info);
                }
            }
            // Snapshot order is not display order.
            Collections.sort(notifications, NotificationComparator.INSTANCE);
        }
        notifyDataSetChanged();
        notifyListener();
    }

    @Override
    public final void onPosted(StatusBarNotification notification) {
        // need to decide whether an item existed in list should be changed
        int index = indexOfNotification(notification, notifications);

        // no item in list, need add new one
        if (index < 0) {
            // ignore if low priority
            if (isLowPriority(notification)) {
                // Low-priority notifications are never listed.
                return;
            }
            int insertPosition = findInsertIndex(notification, notifications, -1);
            NotificationInfo info = new NotificationInfo(notification);
            notifications.add(insertPosition, info);
            notifyItemInserted(insertPosition);

        }

        // an item existed in list, replace or move
        else {

            // The old entry is skipped, so index + 1 means the new version sorts exactly where the
            // old one sits.
            int newInsertPosition = findInsertIndex(notification, notifications, index);

            // may be only replace old item
            if (newInsertPosition == index + 1) {
                // low priority? remove then
                if (isLowPriority(notification)) {
                    notifications.remove(index);
                    notifyItemRemoved(index);
                }
                else {
                    NotificationInfo info = new NotificationInfo(notification);
                    notifications.set(index, info);
                    notifyItemChanged(index);
                }
            }

            // remove old item and insert new one to proper position
            else {

                notifications.remove(index);
                notifyItemRemoved(index);

                // insert updated item back to list
                if (!isLowPriority(notification)) {
                    // After the removal, later slots shift down by one. Example: index 1 and
                    // newInsertPosition 4 give 3.
                    if (newInsertPosition >= index) { // item already deleted
                        newInsertPosition--;
                    }
                    NotificationInfo info = new NotificationInfo(notification);
                    notifications.add(newInsertPosition, info);
                    notifyItemInserted(newInsertPosition);
                }

            }
        }

        notifyListener();
    }


    @Override
    public final void onRemoved(StatusBarNotification notification) {
        // need to find entry to remove with same key
        int index = indexOfNotification(notification, notifications);
        // Notifications never listed, such as low-priority ones, are ignored.
        if (index >= 0) {
            notifications.remove(index);
            notifyItemRemoved(index);
            notifyListener();
        }
    }
}
