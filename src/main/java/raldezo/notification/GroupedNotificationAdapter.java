/*
 * Keeps the notification list grouped, so that when a group summary is listed its children are
 * left out and only the summary shows. On load, summaries are taken first and their children are
 * struck from the input array. Low-priority summaries are then dropped, and the remaining
 * ungrouped notifications are added before one sort. Later posts and removals update the list and
 * the groupKeys set together, pairing each list change with the matching RecyclerView notify call.
 * Both onPosted and onRemoved read groupKeys to decide which children to skip.
 */
package raldezo.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import raldezo.notification.utils.RemoteViewsHelper.NotificationInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Special logic for grouped notifications.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class GroupedNotificationAdapter extends NotificationAdapter {

    /**
     * Holds "package::groupKey" strings from groupKeyOf for summaries added to the list. A child
     * whose key is here is skipped on both post and removal.
     */
    private final Set<String> groupKeys = new HashSet<>();

    public GroupedNotificationAdapter(Context context) {
        super(context);
    }

    /**
     * Matches by key and package and returns -1 when absent. onPosted treats -1 as a new item, and
     * onRemoved treats it as nothing to do.
     */
    private static int indexOfNotification(StatusBarNotification sbn, List<NotificationInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            StatusBarNotification val = list.get(i).statusBarNotification;
            if (val.getKey().equals(sbn.getKey()) && val.getPackageName().equals(sbn.getPackageName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two notifications share a group only when group key and package both match. A summary also
     * matches itself, so callers null it out first or compare identity to avoid acting on it.
     */
    private static boolean isSameGroup(StatusBarNotification first, StatusBarNotification second) {
        return first.getGroupKey().equals(second.getGroupKey())
                && first.getPackageName().equals(second.getPackageName());
    }

    /**
     * The package is prefixed so that equal group keys from different packages give different set
     * entries; for example, package a with group g gives "a::g".
     */
    private static String groupKeyOf(StatusBarNotification sbn) {
        return sbn.getPackageName() + "::" + sbn.getGroupKey();
    }


    /**
     * Rebuilds the list from a full snapshot. A null or empty array leaves the list empty but
     * still refreshes the view and the listener. The array is changed in place: each entry taken
     * as a summary, or found to be a summary's child, is set to null, so the final loop only sees
     * ungrouped notifications.
     */
    @Override
    public final void onLoaded(StatusBarNotification[] activeNotifications) {
        notifications.clear();
        groupKeys.clear();
        if (activeNotifications != null && activeNotifications.length != 0) {

            // add parent entries first
            for (int i = 0; i < activeNotifications.length; i++) {
                if (NotificationCompat.isGroupSummary(activeNotifications[i].getNotification())) {
                    NotificationInfo info = new NotificationInfo(activeNotifications[i]);
                    notifications.add(info);
                    // Nulling marks the entry as consumed so it is not added a second time as a
                    // regular notification.
                    activeNotifications[i] = null;
                }
            }

            // An explicit iterator is used because low-priority summaries are removed during the
            // walk.
            for (Iterator<NotificationInfo> iter = notifications.iterator(); iter.hasNext();) {
                NotificationInfo parent = iter.next();
                for (int i = 0; i < activeNotifications.length; i++) {
                    StatusBarNotification notif = activeNotifications[i];
                    // Children are struck before the priority check below, so the children of a
                    // dropped low-priority summary are not listed either.
                    if (notif != null && isSameGroup(notif, parent.statusBarNotification)) {
                        activeNotifications[i] = null;
                    }
                }

                if (isLowPriority(parent.statusBarNotification)) { // remove low priority parent
                    iter.remove();
                }
                else {
                    groupKeys.add(groupKeyOf(parent.statusBarNotification));
                }
            }

            // add regular notifications
            for (StatusBarNotification sbn : activeNotifications) {
                // Only entries not consumed above reach this point, and low-priority ones are
                // filtered out.
                if (sbn != null && !isLowPriority(sbn)) {
                    NotificationInfo info = new NotificationInfo(sbn);
                    notifications.add(info);
                }
            }

            // Summaries were appended ahead of everything else regardless of rank, so a single
            // sort at the end puts the whole list in compareNotifications order.
            Collections.sort(notifications, NotificationComparator.INSTANCE);
        }
        notifyDataSetChanged();
        notifyListener();
    }


    /**
     * Applies one posted or updated notification as an incremental change. Children of a listed
     * summary return early, without touching the list or the listener.
     */
    @Override
    public final void onPosted(StatusBarNotification notification) {
        final boolean isParent = NotificationCompat.isGroupSummary(notification.getNotification());
        final String groupKey = groupKeyOf(notification);

        // ignore children of a group whose summary is already listed
        if (!isParent && groupKeys.contains(groupKey)) {
            return;
        }

        // need to decide whether an item existed in list should be changed
        int index = indexOfNotification(notification, notifications);

        // no item in list, need add new one
        if (index < 0) {

            // ignore if low priority
            if (isLowPriority(notification)) {
                return;
            }

            // Passing -1 skips no entry, so the new item goes before the first existing one that
            // ranks below it.
            int insertPosition = findInsertIndex(notification, notifications, -1);
            NotificationInfo info = new NotificationInfo(notification);
            notifications.add(insertPosition, info);
            notifyItemInserted(insertPosition);

            if (isParent) {
                groupKeys.add(groupKey);
                // remove all related notifications if has one
                for (int i = notifications.size() - 1; i >= 0; i--) {
                    StatusBarNotification notif = notifications.get(i).statusBarNotification;
                    if (notif != notification && isSameGroup(notif, notification)) {
                        notifications.remove(i);
                        notifyItemRemoved(i);
                    }
                }
            }
        }

        // an item existed in list, replace or move
        else {

            // Because the old slot is excluded, the result can never equal index. A result of
            // index + 1 means every item before the old slot ranks ahead and the next one ranks
            // behind, so the item can keep its place.
            int newInsertPosition = findInsertIndex(notification, notifications, index);

            // may be only replace old item
            if (newInsertPosition == index + 1) {
                // low priority? remove then
                if (isLowPriority(notification)) {
                    // A low-priority update removes the row. Its group key is released if the old
                    // entry was a summary, so that group's children are no longer skipped.
                    NotificationInfo info = notifications.remove(index);
                    notifyItemRemoved(index);
                    if (NotificationCompat.isGroupSummary(info.statusBarNotification.getNotification())) {
                        groupKeys.remove(groupKeyOf(info.statusBarNotification));
                    }
                }
                else {
                    // replacing, need remove old group key
                    NotificationInfo info = notifications.get(index);
                    // The old entry's key is released before the new one is added, so a summary
                    // that turns into a plain notification stops hiding its group.
                    if (NotificationCompat.isGroupSummary(info.statusBarNotification.getNotification())) {
                        groupKeys.remove(groupKeyOf(info.statusBarNotification));
                    }
                    info = new NotificationInfo(notification);
                    notifications.set(index, info);
                    notifyItemChanged(index);
                    if (isParent) {
                        groupKeys.add(groupKey);
                    }
                }
            }

            // remove old item and insert new one to proper position
            else {

                // remove old notification from list
                NotificationInfo info = notifications.remove(index);
                notifyItemRemoved(index);
                if (NotificationCompat.isGroupSummary(info.statusBarNotification.getNotification())) {
                    groupKeys.remove(groupKeyOf(info.statusBarNotification));
                }

                // insert updated item back to list
                if (!isLowPriority(notification)) {
                    // Example: with five rows, old index 1 and target 4, the removal shifts later
                    // rows down, so the item goes in at 3. A target below index needs no shift.
                    if (newInsertPosition >= index) { // item already deleted
                        newInsertPosition--;
                    }
                    info = new NotificationInfo(notification);
                    notifications.add(newInsertPosition, info);
                    notifyItemInserted(newInsertPosition);
                    if (isParent) {
                        groupKeys.add(groupKey);
                    }
                }

            }
        }

        // Reached by every path that did not return early, including a low-priority update that
        // only removed its row.
        notifyListener();
    }


    @Override
    public final void onRemoved(StatusBarNotification notification) {
        final boolean isParent = NotificationCompat.isGroupSummary(notification.getNotification());
        final String groupKey = groupKeyOf(notification);

        // ignore removal for summarized group
        if (!isParent && groupKeys.contains(groupKey)) {
            return;
        }

        // find the entry to remove with the same key
        int index = indexOfNotification(notification, notifications);
        // Removing a notification that was never listed, such as a low-priority one, changes
        // nothing and does not call the listener.
        if (index >= 0) {
            NotificationInfo info = notifications.remove(index);
            notifyItemRemoved(index);
            // Releasing a removed summary's key lets its children be listed as regular rows when
            // they are next posted.
            if (NotificationCompat.isGroupSummary(info.statusBarNotification.getNotification())) {
                groupKeys.remove(groupKeyOf(info.statusBarNotification));
            }
            notifyListener();
        }
    }
}
