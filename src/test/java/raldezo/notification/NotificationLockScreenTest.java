/*
 * Checks the lock-screen notification list by running the real service, overlay and adapter under
 * Robolectric. post() and remove() change the shadow listener's active notifications and then call
 * NotificationService's callbacks themselves. lock() starts FreeOverlayService and takes the last
 * window it added as root, with its RecyclerView as list. Each test stores its preferences first,
 * posts before or after lock() as it needs, and then reads rows either as drawn (shown()) or as
 * held by the adapter (listed()).
 */
package raldezo.notification;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.prefs.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import raldezo.common.LockerOverlayService;
import raldezo.common.free.FreeOverlayService;
import raldezo.gesture.common.editor.UiSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notifications on the lock screen (issue 8): NotificationService, Locker and the adapter as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLockScreenTest {
    /**
     * Package every posted notification is filed under, so each key differs only by id.
     */
    private static final String PKG = "com.example.chat";
    private Application app;
    private NotificationService service;
    private ShadowNotificationListenerService listener;
    /**
     * Kept so that lock() can destroy an earlier overlay and tests can destroy it to let a pending
     * content intent start.
     */
    private ServiceController<FreeOverlayService> overlay;
    private ViewGroup root;
    /**
     * Null when the newest window has no R.id.recycler, which is how the theme test sees that no
     * list is built.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Access is granted before the service is built, so NotificationService starts with its
        // component enabled.
        grantAccess(true);
        PreferenceHelper.putString(app, "ui", "a_n_l", "0;0;0;1000;0"); // the free area the editor saved
        PreferenceHelper.putBoolean(app, "ui", "show_battery", false);
        service = Robolectric.buildService(NotificationService.class).create().get();
        listener = shadowOf(service);
    }

    /**
     * The setting holds NotificationService's flattened component name, or an empty string so that
     * no listener is enabled.
     */
    private void grantAccess(boolean granted) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(app, NotificationService.class).flattenToString() : "");
    }

    /**
     * Sets contentView explicitly so the adapter has a RemoteViews to inflate. EXTRA_SHOW_WHEN
     * makes the time count as shown when rows are ordered, and one ordering test turns it off
     * again.
     */
    private Notification notification(String title, int priority, long when, String group, boolean summary) {
        Notification.Builder b = new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText("text").setPriority(priority).setWhen(when)
                .setGroup(group).setGroupSummary(summary);
        Notification n = b.build();
        n.contentView = b.createContentView();
        n.extras.putBoolean(Notification.EXTRA_SHOW_WHEN, true);
        return n;
    }

    private Notification notification(String title, int priority, long when) {
        return notification(title, priority, when, null, false);
    }

    /** The system posts (or updates, same id) a notification. */
    private StatusBarNotification post(int id, Notification n) {
        // An update must replace the entry with the same id, not sit beside it, so any old entry
        // is cancelled before the new one is added.
        for (StatusBarNotification old : service.getActiveNotifications())
            if (old.getId() == id) service.cancelNotification(old.getKey());
        String key = listener.addActiveNotification(PKG, id, n);
        StatusBarNotification sbn = find(key);
        // The callback is called by hand, and the looper is idled so the service's posted work
        // reaches the adapter before the caller asserts.
        service.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();
        return sbn;
    }

    private void remove(StatusBarNotification sbn) {
        // Cancelled first, so that getActiveNotifications no longer holds it when
        // onNotificationRemoved runs.
        service.cancelNotification(sbn.getKey());
        service.onNotificationRemoved(sbn);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when the key is no longer active, and tests use that to prove a dismissal or
     * auto-cancel.
     */
    private StatusBarNotification find(String key) {
        for (StatusBarNotification sbn : service.getActiveNotifications())
            if (sbn.getKey().equals(key)) return sbn;
        return null;
    }

    /** Shows the lock screen the way LockerService does: it starts the overlay service, which builds Locker. */
    private void lock() {
        // Only one overlay lives at a time, so a test can call lock() again after changing
        // preferences and get a fresh Locker.
        if (overlay != null) overlay.destroy();
        overlay = Robolectric.buildService(FreeOverlayService.class).create();
        ShadowLooper.idleMainLooper();
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager)
                overlay.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The newest view in the window manager is the overlay just built.
        root = (ViewGroup) views.get(views.size() - 1);
        list = (RecyclerView) root.findViewById(R.id.recycler);
    }

    private NotificationAdapter adapter() {
        return (NotificationAdapter) list.getAdapter();
    }

    private View row(int position) {
        // Idles a second so layout and item animations settle. Until then
        // findViewHolderForAdapterPosition may return null and this line would throw.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Titles as the rows show them. */
    private List<String> shown() {
        List<String> titles = new ArrayList<>();
        // Reads each bound row's title view, so it checks what is drawn and needs the rows to be
        // laid out.
        for (int i = 0; i < adapter().getItemCount(); i++)
            titles.add(((TextView) row(i).findViewById(android.R.id.title)).getText().toString());
        return titles;
    }

    /** Titles in the adapter's list, shown or not. */
    private List<String> listed() {
        List<String> titles = new ArrayList<>();
        // Reads EXTRA_TITLE straight from the adapter's data, which works even while the rows are
        // hidden or not yet laid out.
        for (raldezo.notification.utils.RemoteViewsHelper.NotificationInfo info : adapter().notifications)
            titles.add(info.statusBarNotification.getNotification().extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    /**
     * Depth-first walk that adds v itself when it is a TextView, then every TextView below it.
     */
    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private void tap(View v, int taps) {
        long t = SystemClock.uptimeMillis();
        // Each tap is a down at t and an up 10 ms later at (5, 5), with taps 100 ms apart. With
        // taps = 2, the downs come at t and t + 100.
        for (int i = 0; i < taps; i++, t += 100) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // Idling past the double-tap timeout lets a single tap's delayed confirmation fire before
        // the test asserts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
    }

    private void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        // Touches at the row's vertical middle, in list coordinates, since the events go to the
        // list and not to the row.
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Eight moves, each adding a tenth of the width. For a width of 1000 they run from x = 110
        // to x = 810 over 160 ms.
        for (int i = 1; i <= 8; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10 + w * i / 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, 10 + w * 0.8f, y, 0));
        // Two seconds leaves time for the dismiss animation and the removal that follows it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Unlock reason of the unlock broadcast Locker sent, or -1 when it did not unlock. */
    private int unlockReason() {
        // Takes the first broadcast whose action is the overlay's unlock-animation action and
        // reads its reason extra.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (LockerOverlayService.getUnlockAnimationAction(app).equals(i.getAction()))
                return i.getIntExtra("extra.UNLOCK_REASON", -1);
        return -1;
    }

    @Test
    public void listsCurrentNotificationsAndFollowsPostsAndRemovals() {
        StatusBarNotification a = post(1, notification("A", 0, 100));
        post(2, notification("B", 1, 100));
        lock();
        // Both share the same time, so priority alone puts B (1) above A (0).
        assertEquals(Arrays.asList("B", "A"), shown());
        // A post after lock() reaches the rows already shown, and C's priority of 2 puts it at the
        // top.
        post(3, notification("C", 2, 100));
        assertEquals(Arrays.asList("C", "B", "A"), shown());
        remove(a);
        assertEquals(Arrays.asList("C", "B"), shown());
    }

    @Test
    public void groupShowsItsSummaryOnlyAndMinPriorityIsLeftOut() {
        post(1, notification("child1", 1, 300, "g", false));
        post(2, notification("summary", 0, 100, "g", true));
        post(3, notification("child2", 1, 300, "g", false));
        post(4, notification("plain", 0, 200));
        post(5, notification("min", Notification.PRIORITY_MIN, 400));
        lock();
        // Group g shows only its summary. plain (time 200) comes before summary (time 100), and
        // the minimum-priority post is left out.
        assertEquals(Arrays.asList("plain", "summary"), shown());
        post(6, notification("child3", 2, 500, "g", false));
        post(7, notification("min2", Notification.PRIORITY_MIN, 500));
        // A new child of a group that has a summary stays hidden, and a new minimum-priority post
        // stays out.
        assertEquals(Arrays.asList("plain", "summary"), shown());
    }

    @Test
    public void doubleTapInSwipeModeUnlocksThenOpensTheContent() {
        // Mode 0 is the swipe mode.
        PreferenceHelper.putInt(app, "ui", "tap_mode", 0);
        Notification n = notification("A", 0, 100);
        n.contentIntent = PendingIntent.getActivity(app, 0, new Intent("com.example.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        String key = post(1, n).getKey();
        lock();
        View content = row(0).findViewById(R.id.root);
        tap(content, 1);
        // One tap alone does not unlock.
        assertEquals(-1, unlockReason());
        tap(content, 2);
        assertEquals(2, unlockReason());
        // The content intent waits until the overlay goes away, so nothing starts at unlock time.
        assertNull(shadowOf(app).getNextStartedActivity());
        overlay.destroy(); // LockerService stops the overlay once unlocked
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(find(key)); // auto-cancelled through the service
    }

    @Test
    public void aRowWithNoContentViewOpensItsOwnNotification() {
        PreferenceHelper.putInt(app, "ui", "tap_mode", 0);
        Notification a = notification("A", 0, 100);
        a.contentIntent = PendingIntent.getActivity(app, 0, new Intent("com.example.A"), PendingIntent.FLAG_IMMUTABLE);
        StatusBarNotification shown = post(1, a);
        lock();
        // The holder bound to A is kept so the test can check that B reuses it.
        View holder = row(0);
        remove(shown);
        Notification b = notification("B", 0, 100);
        b.contentView = b.bigContentView = null; // no view to show: the row stays empty
        b.contentIntent = PendingIntent.getActivity(app, 0, new Intent("com.example.B"), PendingIntent.FLAG_IMMUTABLE);
        post(2, b);
        assertSame(holder, row(0)); // the recycled row
        // The reused holder must open B's intent, not the intent A left in it.
        tap(row(0).findViewById(R.id.root), 2);
        overlay.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.B", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void singleTapInGestureModeFlashesTheMessageAndDoesNotUnlock() {
        // Mode 1 with gestures enabled turns a tap into a hint instead of an unlock.
        PreferenceHelper.putInt(app, "ui", "tap_mode", 1);
        PreferenceHelper.putBoolean(app, "ui", "enable_gesture", true);
        post(1, notification("A", 0, 100));
        lock();
        TextView message = null;
        // Finds the hint by matching its text against the saved message.
        for (TextView tv : texts(root, new ArrayList<TextView>()))
            if (tv.getText().toString().equals(UiSettings.getMessage(app))) message = tv;
        ShadowChoreographer.setPaused(true); // frames only as the clock moves, so the flash can be caught midway
        tap(row(0).findViewById(R.id.root), 1);
        // Steps the clock in 16 ms frames for 400 ms (25 steps), so the fade is caught partway
        // through.
        for (int t = 0; t < 400; t += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        assertEquals(-1, unlockReason());
        assertTrue(message.getAlpha() < 0.99f);
        assertEquals(0, adapter().getItemCount()); // the rows hide
    }

    @Test
    public void swipingARowDismissesThatNotification() {
        // A has priority 1, so it sits above the ongoing row at priority 0, and row(1) is the
        // ongoing one.
        StatusBarNotification a = post(1, notification("A", 1, 100));
        Notification ongoing = notification("ongoing", 0, 100);
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        StatusBarNotification o = post(2, ongoing);
        lock();
        swipe(row(1));
        assertEquals(Arrays.asList("A", "ongoing"), shown()); // an ongoing row does not swipe
        swipe(row(0));
        assertEquals(Arrays.asList("ongoing"), shown());
        // A swipe removes the notification from the service, not only the row.
        assertNull(find(a.getKey()));
        assertNotNull(find(o.getKey()));
    }

    @Test
    public void footerClearsAllCollapsesAndExpands() {
        post(1, notification("A", 0, 100));
        post(2, notification("B", 0, 200));
        lock();
        ImageView minmax = (ImageView) root.findViewById(R.id.notif_minmax);
        View clear = root.findViewById(R.id.notif_clear);
        // The first click collapses the list, shows the down icon and hides the clear button. The
        // second click restores all three.
        minmax.performClick();
        assertEquals(0, adapter().getItemCount());
        assertEquals(R.drawable.notif_down, shadowOf(minmax.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, clear.getVisibility());
        minmax.performClick();
        // B (time 200) lists before A (time 100).
        assertEquals(Arrays.asList("B", "A"), shown());
        assertEquals(R.drawable.notif_up, shadowOf(minmax.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        ShadowLooper.idleMainLooper();
        // Clear all empties the service's active notifications.
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void editorThemeAppliesToTheRows() {
        // Distinct colours, so the text colour and the row background can each be checked against
        // the value saved in the editor.
        int green = 0xff00ff00, blue = 0xff0000ff;
        PreferenceHelper.putInt(app, "ui", "notif_text_color", green);
        PreferenceHelper.putInt(app, "ui", "notif_bg_color", blue);
        Notification n = notification("normal", 0, 100);
        n.bigContentView = new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("big").setContentText("text").createContentView();
        post(1, n);
        // Visibility 0 shows bigContentView with every text green. Visibility 1 shows contentView,
        // where only the title keeps green and every other text is transparent.
        for (int visibility = 0; visibility <= 1; visibility++) {
            PreferenceHelper.putInt(app, "ui", "content_visibility", visibility);
            lock();
            View row = row(0);
            // The row background is a GradientDrawable filled with the saved background colour.
            assertEquals(blue, ((GradientDrawable) row.getBackground()).getColor().getDefaultColor());
            assertEquals(Arrays.asList(visibility == 0 ? "big" : "normal"), shown());
            for (TextView tv : texts(row, new ArrayList<TextView>())) // 1: only the title keeps a colour
                assertEquals(visibility == 0 || tv.getId() == android.R.id.title ? green : Color.TRANSPARENT,
                        tv.getCurrentTextColor());
        }
        PreferenceHelper.putInt(app, "ui", "content_visibility", 2);
        lock();
        // Visibility 2 builds no list, so lock() leaves list null.
        assertNull(list);
        PreferenceHelper.putInt(app, "ui", "content_visibility", 0);
        grantAccess(false);
        lock();
        // Without listener access no list is built, even with visibility back at 0.
        assertNull(list);
    }

    @Test
    public void postedUpdatesKeepTheOrderAndRemovalsDropOnlyTheirRow() {
        // Locking first makes every post reach an adapter that already exists, so the adapter's
        // incremental insert, move and remove paths are what get tested.
        lock();
        StatusBarNotification a = post(1, notification("A", 0, 100));
        post(2, notification("B", 0, 200));
        assertEquals(Arrays.asList("B", "A"), listed()); // later first
        StatusBarNotification c = post(3, notification("C", 1, 50));
        Notification d = notification("D", 0, 300);
        d.extras.putBoolean(Notification.EXTRA_SHOW_WHEN, false);
        post(4, d);
        // D's time is 300 but is not shown, so it falls behind A at 100.
        assertEquals(Arrays.asList("C", "B", "A", "D"), listed()); // priority, then shown time, then time
        post(1, notification("A2", 0, 400));
        // A2's time of 400 moves it above B at 200. C stays first on priority.
        assertEquals(Arrays.asList("C", "A2", "B", "D"), listed()); // moved
        post(2, notification("B2", 0, 200));
        assertEquals(Arrays.asList("C", "A2", "B2", "D"), listed()); // replaced in place
        post(2, notification("B3", Notification.PRIORITY_MIN, 200));
        assertEquals(Arrays.asList("C", "A2", "D"), listed()); // dropped when it turns low priority
        // a's key is built from package and id, so it is also A2's key, and remove(a) drops A2.
        remove(c);
        remove(a);
        assertEquals(Arrays.asList("D"), listed());
    }

    @Test
    public void summaryPostedLaterHidesItsListedChildrenUntilItIsRemoved() {
        lock();
        StatusBarNotification child = post(1, notification("child", 0, 100, "g", false));
        // Group h never gets a summary, so its child "other" stays listed.
        post(2, notification("plain", 0, 50));
        post(3, notification("other", 0, 70, "h", false));
        StatusBarNotification summary = post(4, notification("summary", 0, 200, "g", true));
        // When the summary arrives, the already-listed child of group g leaves and the summary
        // (time 200) takes the top.
        assertEquals(Arrays.asList("summary", "other", "plain"), listed());
        remove(child); // the group's children are hidden; their removal changes nothing
        assertEquals(Arrays.asList("summary", "other", "plain"), listed());
        remove(summary);
        // With the summary gone, a new child of g is listed again, and its time of 300 puts it
        // first.
        post(5, notification("child2", 0, 300, "g", false));
        assertEquals(Arrays.asList("child2", "other", "plain"), listed());
    }
}
