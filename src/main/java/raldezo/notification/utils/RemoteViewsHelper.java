/*
 * Inspects a RemoteViews action list through reflection, matching each action by its private class
 * name. For a click action whose intent resolves to an activity, scanActions takes the
 * PendingIntent out of the action and stores it, with the view id, in a RemoteAction. For an
 * action that holds nested views, it records the parent view id and a running child index, then
 * recurses into the nested actions. NotificationInfo pairs a status-bar notification with a flag
 * and a list meant for these RemoteAction records.
 */
package raldezo.notification.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

import com.utils.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class RemoteViewsHelper {
  // Takes over the click intent of a remote view when an activity can handle it,
  // and walks nested views to record the parent view and child index.
  public static void scanActions(Context context, final Object action,
      final SparseIntArray map, final RemoteAction remoteAction)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
      InvocationTargetException {
    final String className=action.getClass().getName();
    if ("android.widget.RemoteViews$SetOnClickPendingIntent".equals(className)) {
      final PendingIntent intent=(PendingIntent)ReflectionUtils.getFieldValue(action, "pendingIntent");
      if (intent != null) {
        final Intent i=(Intent)ReflectionUtils.invokeMethod(intent, "getIntent", new Object[0]);
        final List<ResolveInfo> ri;
        final boolean resolvable=
            i != null && (ri = context.getPackageManager().queryIntentActivities(i, 0)) != null &&
                !ri.isEmpty();
        if (resolvable) {
          final Field f=ReflectionUtils.getField(action, "pendingIntent");
          f.setAccessible(true);
          // With the field cleared, the action has no intent to attach when the views are applied,
          // and the intent now lives only in remoteAction.
          f.set(action, null);
          remoteAction.intent=intent;
          remoteAction.viewId=(Integer)ReflectionUtils.getFieldValue(action, "viewId");
        }
      }
    } else if ("android.widget.RemoteViews$ViewGroupAction".equals(className)) {
      final RemoteViews nested=(RemoteViews)ReflectionUtils.getFieldValue(action, "nestedViews");
      if (nested != null) {
        final int viewId=(Integer)ReflectionUtils.getFieldValue(action, "viewId");
        // The map counts nested groups per parent view id; a missing entry reads as -1, so the
        // first group under an id gets index 0 and the next gets 1.
        final int childIndex=map.get(viewId, -1) + 1;
        map.put(viewId, childIndex);
        remoteAction.childIndex=childIndex;
        remoteAction.parentViewId=viewId;
        final Collection<?> actions=(Collection<?>)ReflectionUtils.getFieldValue(nested, "mActions");
        if (actions != null) {
          // The same remoteAction is passed down, so each nested group found later overwrites
          // parentViewId and childIndex.
          for (final Object child : actions) scanActions(context, child, map, remoteAction);
        }
      }
    }
  }

  public static final class NotificationInfo {
    public StatusBarNotification statusBarNotification;
    public boolean actionsScanned;
    public List<RemoteAction> actions;

    public NotificationInfo(final StatusBarNotification sbn) {
      statusBarNotification=sbn;
    }
  }

  /**
   * Filled by scanActions: viewId is the clicked view, and parentViewId with childIndex locate the
   * nested group it came from.
   */
  public static final class RemoteAction {
    public PendingIntent intent;
    public int viewId;
    public int childIndex;
    public int parentViewId;
  }
}
