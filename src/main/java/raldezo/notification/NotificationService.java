/*
 * Connects the system notification listener to adapters in the same app through broadcasts and one
 * static queue. Requests to load all, clear all or cancel one arrive as a broadcast whose action
 * carries a random suffix made once per process. A receiver that lives from onCreate to onDestroy
 * handles them. Each system callback and each snapshot is queued as a QueuedEvent, and an update
 * broadcast then tells ListenerBridge to drain the queue in order into its listener. Because the
 * queue is static and the action suffix is per process, the sender and the service only meet when
 * they run in the same process.
 */
package raldezo.notification;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Service that provide access to device notifications.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

    /**
     * Extra key holding one of the three request values below.
     */
    private static final String EXTRA_REQUEST_TYPE = "request_type";
    private static final String REQUEST_ALL = "request_all";
    private static final String CLEAR_ALL = "clear_all";
    private static final String CANCEL_ONE = "cancel_one";

    /** Per-process suffix of the request action, known only inside this process. */
    private static final String REQUEST_SUFFIX = UUID.randomUUID().toString();

    /** Broadcast to notify when notifications changed. */
    static String getUpdateAction(Context context) {
        // Unlike the request action, it has no per-process suffix; the adapter registers for it in
        // register.
        return context.getPackageName() + ".action.UPDATE_NOTIFICATIONS";
    }
    /** Broadcast carrying requests to the service. */
    private static String getRequestAction(Context context) {
        return context.getPackageName() + ".action.REQUEST_NOTIFICATIONS." + REQUEST_SUFFIX;
    }

    /** Update broadcast delivered only within this package. */
    private static Intent buildUpdateIntent(Context context) {
        Intent intent = new Intent(getUpdateAction(context));
        // Limiting the intent to this package keeps the update among this app's own receivers.
        intent.setPackage(context.getPackageName());
        return intent;
    }


    /**
     * Shared by the service callbacks, which add events, and the drain receiver, which polls them.
     * Being static, it links the two only within one process.
     */
    private static ConcurrentLinkedQueue<QueuedEvent> pendingEvents = new ConcurrentLinkedQueue<>();

    /**
     * type is 'a' for a snapshot array, which may be null, '+' for a posted notification and '-'
     * for a removed one; payload holds the matching object.
     */
    private static final class QueuedEvent {
        char type;
        Object payload;

        QueuedEvent(char type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }


    /**
     * Every request goes to this package with the suffixed action, so only a receiver registered
     * in this process with the same suffix gets it.
     */
    private static Intent buildRequestIntent(String requestType, Context context) {
        Intent intent = new Intent(getRequestAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REQUEST_TYPE, requestType);
        return intent;
    }

    /** Send a request to get all active notifications at once. */
    public static void requestAllNotifications(Context context) {
        context.sendBroadcast(buildRequestIntent(REQUEST_ALL, context));
    }

    /** Send a request to cancel specific notification. */
    public static void cancelNotification(Context context, StatusBarNotification notification) {
        // Lollipop and later identify the notification by key, while older releases need package,
        // tag and id. RequestReceiver branches on the same version check.
        Intent intent = buildRequestIntent(CANCEL_ONE, context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra("key", notification.getKey());
        }
        else { // use more verbose way
            intent.putExtra("pkg", notification.getPackageName());
            intent.putExtra("tag", notification.getTag());
            intent.putExtra("id", notification.getId());
        }
        context.sendBroadcast(intent);
    }

    /** Send a request to clear all notifications. */
    public static void clearAllNotifications(Context context) {
        context.sendBroadcast(buildRequestIntent(CLEAR_ALL, context));
    }

    /** Listener to notification changes. */
    public interface NotificationListener {
        void onPosted(StatusBarNotification notification);
        void onRemoved(StatusBarNotification notification);
        void onLoaded(StatusBarNotification[] notifications);
    }

    private BroadcastReceiver requestReceiver;

    /**
     * Handles the three request types; any other or missing type is ignored.
     */
    private final class RequestReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String requestType = intent.getStringExtra(EXTRA_REQUEST_TYPE);
            if (REQUEST_ALL.equals(requestType)) {
                // Clearing and adding under one lock lets the snapshot replace queued post and
                // remove events that came before it, so the listener does not replay them after
                // loading.
                synchronized (pendingEvents) {
                    pendingEvents.clear();
                    QueuedEvent event = new QueuedEvent('a', getActiveNotificationsSafely());
                    pendingEvents.add(event);
                }
                // Sent only after the snapshot is queued, so the drain receiver finds it.
                sendBroadcast(buildUpdateIntent(NotificationService.this));
            }
            else if (CLEAR_ALL.equals(requestType)) {
                cancelAllNotifications();
            }
            else if (CANCEL_ONE.equals(requestType)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cancelNotification(intent.getStringExtra("key"));
                }
                else { // use more verbose way
                    String pkg = intent.getStringExtra("pkg");
                    String tag = intent.getStringExtra("tag");
                    // A missing id reads as 0.
                    int id = intent.getIntExtra("id", 0);
                    cancelNotification(pkg, tag, id);
                }
            }
        }
    }

    /**
     * Returns null when the system call throws; both adapters' onLoaded treat null as an empty
     * list.
     */
    private StatusBarNotification[] getActiveNotificationsSafely() {
        StatusBarNotification[] activeNotifications = null;
        try {
            activeNotifications = getActiveNotifications();
        } catch (Exception e) { }
        return activeNotifications;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestReceiver = new RequestReceiver();
        // Requests are handled only while the service is alive, since the receiver is registered
        // here and removed in onDestroy.
        registerReceiver(requestReceiver, new IntentFilter(getRequestAction(this)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(requestReceiver);
    }

    /** Notification posted callback. */
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        // Queued before the broadcast, so the event is already waiting when the drain receiver
        // runs.
        QueuedEvent event = new QueuedEvent('+', notification);
        pendingEvents.add(event);
        sendBroadcast(buildUpdateIntent(this));
    }

    /** Notification removed callback. */
    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        QueuedEvent event = new QueuedEvent('-', notification);
        pendingEvents.add(event);
        sendBroadcast(buildUpdateIntent(this));
    }


    /** Delivers queued notification events to a listener. */
    public static final class ListenerBridge {

        /**
         * Receives every drained event; receiver is filled in by the adapter's register.
         */
        final NotificationListener listener;
        BroadcastReceiver receiver;

        public ListenerBridge(NotificationListener listener) {
            this.listener = listener;
        }

        /**
         * An inner class, so each instance reaches its own bridge's listener.
         */
        final class QueueDrainReceiver extends BroadcastReceiver {

            @Override
            public final void onReceive(Context context, Intent intent) {
                // One broadcast drains everything queued, so a later broadcast for events already
                // delivered finds the queue empty and returns here.
                if (pendingEvents.isEmpty()) {
                    return;
                }
                while (true) {
                    QueuedEvent event = pendingEvents.poll();
                    if (event == null) { // queue empty
                        break;
                    }
                    // Events reach the listener in queue order, and unknown types are dropped.
                    if (event.type == 'a') { // all
                        listener.onLoaded((StatusBarNotification[]) event.payload);
                    }
                    else if (event.type == '+') { // posted
                        listener.onPosted((StatusBarNotification) event.payload);
                    }
                    else if (event.type == '-') { // removed
                        listener.onRemoved((StatusBarNotification) event.payload);
                    }
                }
            }
        }

    }

}
