/*
 * Builds the lock-screen content inside the parent given to the constructor and reacts to the
 * lock-screen lifecycle callbacks inherited from LockerBase. The constructor adds the clock,
 * message and battery views. It then picks an unlocker from the gesture preference. PagerUnlocker
 * wraps the content in a three-page ViewPager that unlocks on a swipe to either side.
 * GestureUnlocker stacks a gesture overlay under the content and adds a password keypad after the
 * first rejected gesture. Both unlockers build the notification list and call unlock().
 * Screen-off, screen-on and recycle stop or restart the tickers, battery monitor, notification
 * adapter and sound player that the constructor set up.
 */
package raldezo.gesture.common;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.util.SoundPlayer;
import com.utils.ViewUtils;

import raldezo.battery.BatteryMonitor;
import raldezo.common.LockerBase;
import raldezo.common.LockerOverlayService;
import raldezo.common.LockerService;
import raldezo.common.bg.PhotoView;
import raldezo.common.utils.AppPreferences;
import raldezo.gesture.setup.GestureController.GestureCallback;
import raldezo.gesture.common.editor.DateTimeView;
import raldezo.gesture.common.editor.EditorActivity;
import raldezo.gesture.common.editor.UiSettings;
import raldezo.gesture.common.settings.GestureFragment;
import raldezo.material.dialog.PasswordDialog;
import raldezo.material.setup.PasswordFragment;
import raldezo.notification.GroupedNotificationAdapter;
import raldezo.notification.NotificationAdapter;
import raldezo.notification.NotificationHelper;
import raldezo.notification.SimpleNotificationAdapter;
import raldezo.notification.utils.NotificationTheme;
import raldezo.password.KeypadController;
import raldezo.unlock.UnlockAnimator;

public class Locker extends LockerBase {
    /**
     * Null when neither time nor date is enabled, so every use checks for null first.
     */
    private DateTimeView mDateTimeView;
    /**
     * Set once in the constructor; the unlock-animation callbacks use it to block or restore touch
     * input.
     */
    private BaseUnlocker mUnlocker;
    /**
     * Stays null until createNotificationView runs, which may be deferred to the first layout pass
     * or skipped entirely.
     */
    private NotificationAdapter mNotificationAdapter;
    /**
     * Null when sound is disabled; it plays the lock, unlock and error sounds and is released in
     * recycle.
     */
    private SoundPlayer mPlayer;
    private BatteryMonitor mBatteryMonitor;
    /**
     * Null when the message is hidden; it is used to measure the free area and is flashed by
     * GestureUnlocker on a notification tap.
     */
    private View mMsgView;

    public Locker(final ViewGroup parent) {
        super(parent);
        // The battery view and the unlocker are attached to this first child, while the new layout
        // collects the clock, message and notification views.
        RelativeLayout mainParent = (RelativeLayout) parent.getChildAt(0);
        RelativeLayout layout = new RelativeLayout(mContext);
        createDateTimeViews(layout);
        if (UiSettings.isShowMessage(mContext)) {
            mMsgView = EditorActivity.addMessageView(layout);
        }
        if (UiSettings.isShowBattery(mContext)) {
            mBatteryMonitor = EditorActivity.addBatteryView(mainParent);
        }
        if (mBatteryMonitor != null) {
            mBatteryMonitor.register();
        }
        // The unlockers call createNotificationView, which may measure around mDateTimeView and
        // mMsgView, so both must be assigned before this branch.
        if (!MainActivity.isGestureEnabled(mContext)) {
            mUnlocker = new PagerUnlocker(mainParent, layout);
        } else {
            mUnlocker = new GestureUnlocker(mainParent, layout);
        }
        if (MainActivity.isSoundEnabled(mContext)) {
            mPlayer = new SoundPlayer(mContext);
            // The lock sound is played once per Locker, at construction.
            mPlayer.play(MainActivity.getLockSound(mContext));
        }
        PhotoView photoView = (PhotoView) mainParent.findViewById(R.id.background);
        if (AppPreferences.isPhoneWallpaperActive(mContext)) {
            ViewUtils.applyPhoneWallpaper(photoView);
        } else {
            photoView.loadImage();
        }
    }

    /**
     * The clock view is added only when time or date is enabled. refreshTickers starts it
     * updating, and onScreenOn calls it again.
     */
    private void createDateTimeViews(RelativeLayout layout) {
        boolean showTime = UiSettings.isShowTime(mContext);
        boolean showDate = UiSettings.isShowDate(mContext);
        if (showTime || showDate) {
            mDateTimeView = EditorActivity.addClockView(layout);
            if (showTime) {
                mDateTimeView.enableTime();
            }
            if (showDate) {
                mDateTimeView.enableDate();
            }
            mDateTimeView.refreshTickers();
        }
    }

    private void createNotificationView(final RelativeLayout layout, final NotificationAdapter.ExpandPredicate predicate) {
        Context context = mContext;
        boolean shouldShow = NotificationHelper.isListenerEnabled(context);
        // Nothing is built when the notification listener is disabled or when the content
        // visibility setting equals 2.
        if (shouldShow && (NotificationTheme.getContentVisibility(context) != 2)) {
            final int[] layoutValues = UiSettings.getLayoutNumbers(mContext);
            // A saved array of exactly five values is used at once. Any other result waits for the
            // layout to get a size.
            if (layoutValues != null && layoutValues.length == 5) {
                createNotificationView(layout, predicate, layoutValues);
            } else {
                // The free area can only be measured once the layout has been laid out.
                ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        // Global layout can fire before the view has a size. The listener waits
                        // for a non-zero width and height, then removes itself so the view is
                        // built only once.
                        if (layout.getHeight() > 0 && layout.getWidth() > 0) {
                            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // With nothing saved, the free area is computed around the clock and
                            // message views.
                            if (layoutValues == null) {
                                int[] layoutNumbers = EditorActivity.computeFreeArea(layout, mDateTimeView, mMsgView);
                                createNotificationView(layout, predicate, layoutNumbers);
                            } else {
                                // A saved array of another length supplies its first four values,
                                // and the fifth is recomputed. For example, a 1080 px wide layout
                                // with values[0]=40 and values[2]=40 gives 1000. All five are then
                                // saved, so the next Locker takes the direct path.
                                int width = layout.getWidth() - layoutValues[2] - layoutValues[0];
                                createNotificationView(layout, predicate, layoutValues[0], layoutValues[1], layoutValues[2],
                                        layoutValues[3], width);
                                UiSettings.saveLayout(mContext, layoutValues[0], layoutValues[1],
                                        layoutValues[2], layoutValues[3], width);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads values[0] as the left inset, values[1] as the top margin, values[3] as the height and
     * values[4] as the right inset. values[2] is not read here. Below Lollipop the simple adapter
     * is used; otherwise the grouped one.
     */
    private void createNotificationView(RelativeLayout layout, NotificationAdapter.ExpandPredicate predicate, int... values) {
        mNotificationAdapter = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new SimpleNotificationAdapter(mContext)
                : new GroupedNotificationAdapter(mContext);
        // The predicate is the current unlocker, which decides what a notification tap does.
        mNotificationAdapter.expandable = predicate;
        // Registered here and unregistered only in recycle, so screen on/off does not touch it.
        mNotificationAdapter.register();
        View notificationRoot = mNotificationAdapter.rootLayout;
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, values[3]);
        rootLayoutParams.topMargin = values[1];
        layout.addView(notificationRoot, rootLayoutParams);

        ViewGroup childLayout = (ViewGroup) notificationRoot;
        for (int index = 0; index < childLayout.getChildCount(); index++) {
            View child = childLayout.getChildAt(index);
            // The recycler is padded rather than given margins. Clip-to-padding is off, so its
            // items can draw into the padded area.
            if (child.getId() == R.id.recycler) {
                ViewGroup parent = (ViewGroup) child;
                parent.setPadding(values[0], 0, values[4], 0);
                parent.setClipToPadding(false);
                continue;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
            // Only children that fill the width get the side margins; other children keep their
            // own layout params.
            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                params.leftMargin = values[0];
                params.rightMargin = values[4];
                child.setLayoutParams(params);
            }
        }
    }

    /**
     * The result is passed to LockerService. It is 2 when a notification tag was tapped and 0
     * otherwise.
     */
    private int getUnlockReason() {
        if (mNotificationAdapter != null && mNotificationAdapter.tappedTag != null) {
            return 2;
        }
        return 0;
    }

    /**
     * Both unlockers call this on success. It sends the unlock animation before playing the unlock
     * sound.
     */
    private void unlock() {
        LockerService.sendUnlockAnimation(mContext, getUnlockReason());
        if (mPlayer != null) {
            mPlayer.play(MainActivity.getUnlockSound(mContext));
        }
    }

    @Override
    public String getUnlockAnimationName() {
        return MainActivity.getUnlockAnimationName(mContext);
    }

    @Override
    public LockerOverlayService.UnlockAnimator getUnlockAnimator() {
        return new UnlockAnimator(this);
    }

    @Override
    public void onScreenOff() {
        if (mDateTimeView != null) {
            mDateTimeView.stopTickers();
        }
        if (mBatteryMonitor != null) {
            mBatteryMonitor.unregister();
        }
        if (mNotificationAdapter != null) {
            mNotificationAdapter.resetTapState();
        }
    }

    @Override
    public void onScreenOn() {
        if (mDateTimeView != null) {
            mDateTimeView.refreshTickers();
        }
        if (mBatteryMonitor != null) {
            mBatteryMonitor.register();
        }
    }

    @Override
    public void onUnlockAnimationStart() {
        mUnlocker.setInputEnabled(false);
    }

    @Override
    public void onUnlockAnimationCancel() {
        mUnlocker.setInputEnabled(true);
    }

    @Override
    public void recycle() {
        if (mDateTimeView != null) {
            mDateTimeView.stopTickers();
        }
        if (mBatteryMonitor != null) {
            mBatteryMonitor.unregister();
        }
        if (mNotificationAdapter != null) {
            mNotificationAdapter.launchContent();
            mNotificationAdapter.unregister();
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.recycle();
    }

    /**
     * Wraps the lock content in a swipeable pager whose edge pages are empty placeholders.
     */
    private final class PagerUnlocker extends BaseUnlocker implements View.OnTouchListener {
        private ViewPager pager;

        PagerUnlocker(ViewGroup root, RelativeLayout layout) {
            // The notification view is added to the layout before that layout becomes the middle
            // page.
            createNotificationView(layout, this);
            pager = new ViewPager(mContext);
            UnlockPagerAdapter adapter = new UnlockPagerAdapter(layout);
            pager.setAdapter(adapter);
            // Starts on the middle page without animation, so a swipe either way reaches an edge
            // page.
            pager.setCurrentItem(1, false);
            pager.setOnPageChangeListener(adapter);
            root.addView(pager);
        }

        @Override
        public final boolean onNotificationTapped() {
            unlock();
            return true;
        }

        @Override
        final void setInputEnabled(boolean enabled) {
            if (enabled) {
                pager.setOnTouchListener(null);
                pager.setCurrentItem(1, false);
            } else {
                pager.setOnTouchListener(this);
            }
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            return true;
        }

        // Three pages with the unlock view in the middle; swiping to either side unlocks.
        private final class UnlockPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
            /**
             * Holds exactly three pages: two empty Views around the unlock content at index 1.
             */
            private View[] pages;

            public UnlockPagerAdapter(View unlockView) {
                pages = new View[3];
                pages[0] = new View(mContext);
                pages[1] = unlockView;
                pages[2] = new View(mContext);
            }

            @Override
            public final Object instantiateItem(View parent, int position) {
                View child = pages[position];
                ((ViewPager) parent).addView(child, 0);
                return child;
            }

            @Override
            public final void destroyItem(ViewGroup parent, int position, Object object) {
                parent.removeView((View) object);
            }

            @Override
            public final boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public final void onPageScrollStateChanged(int state) {

            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page left of the viewport. A leftward drag ends at position 0
                // with offset 0, and a rightward drag at position 2. For example, swiping from
                // page 1 to page 0 reports position 0 with the offset falling from 1 to 0, and
                // unlock fires when it reaches 0.
                if ((position == 0 && positionOffset <= 0)
                        || position == 2) {
                    unlock();
                }
            }

            @Override
            public final void onPageSelected(int position) {
            }

            @Override
            public final int getCount() {
                return pages.length;
            }
        }
    }

    /**
     * Common type that lets Locker toggle input without knowing which unlocker is active. It also
     * serves as the notification expand predicate.
     */
    private abstract class BaseUnlocker implements NotificationAdapter.ExpandPredicate {
        abstract void setInputEnabled(boolean enabled);
    }

    /**
     * Gesture-based unlocker that also serves as the keypad listener and as the click handler of
     * the switch icon.
     */
    private final class GestureUnlocker extends BaseUnlocker implements View.OnClickListener, KeypadController.InputListener {
        private ImageView switchIcon;
        private View passwordView;
        private GestureOverlayView gestureOverlay;

        GestureUnlocker(RelativeLayout root, View unlockView) {
            gestureOverlay = (GestureOverlayView) View.inflate(mContext, R.layout.gesture_overlay, null);
            // Whether the gesture trail is drawn follows the hide_gesture preference.
            gestureOverlay.setGestureVisible(!MainActivity.isGestureHidden(mContext));
            // Any recognised gesture goes to PasswordSwitchListener, which unlocks or, on
            // rejection, sets up the keypad.
            GestureFragment.createController(gestureOverlay).startVerifying(new PasswordSwitchListener());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // The overlay goes in first and the unlock view second, so the content draws above it.
            // The overlay's parent is this layout and its grandparent is root, which other methods
            // rely on.
            RelativeLayout layout = new RelativeLayout(mContext);
            layout.addView(gestureOverlay, params);
            layout.addView(unlockView, params);
            createNotificationView(layout, this);
            root.addView(layout, params);
        }

        @Override
        public final void onPasswordEntered(String type, int length) {
            unlock();
        }

        @Override
        public final void onPasswordRejected(int mode) {
            if (mPlayer != null) {
                mPlayer.play(MainActivity.getErrorSound(mContext));
            }
        }

        private final class PasswordSwitchListener implements GestureCallback {
            @Override
            public final void onGestureResult(Gesture gesture, int mode) {
                // Every result from the gesture controller unlocks, whatever the gesture or mode.
                unlock();
            }

            @Override
            public final void onGestureRejected(int mode) {
                if (mPlayer != null) {
                    mPlayer.play(MainActivity.getErrorSound(mContext));
                }
                // The password keypad is created lazily on the first failed gesture.
                if (passwordView == null) {
                    // Inflating into root appends the keypad as the last child, which the next
                    // lines fetch. It starts hidden and is shown through the corner icon.
                    RelativeLayout parent = (RelativeLayout) gestureOverlay.getParent().getParent();
                    View.inflate(mContext, R.layout.pwd, parent);
                    int childCount = parent.getChildCount();
                    passwordView = parent.getChildAt(childCount - 1);
                    passwordView.setVisibility(View.GONE);
                    View keypad = passwordView.findViewById(R.id.pwd_root);
                    KeypadController keypadController = new KeypadController(keypad);
                    // The keypad is checked against the password stored by PasswordDialog.
                    keypadController.setup(PasswordDialog.getPassword(mContext), GestureUnlocker.this, R.string.pwd_unlock, false);
                    PasswordFragment.applyTheme(keypadController);
                    // The corner icon is created and wired even when the icon preference is off.
                    // The preference is passed along and also guards the icon image swaps in
                    // onClick.
                    switchIcon = PasswordFragment.addCornerImage(parent, MainActivity.isKeypadIconEnabled(mContext), R.drawable.password);
                    switchIcon.setOnClickListener(GestureUnlocker.this);
                }
            }
        }

        @Override
        public final void onClick(View view) {
            // passwordView is non-null here because the click listener is set only after the
            // keypad is created. Each click shows one of the gesture layout (with clock and
            // notifications) or the keypad and hides the other.
            if (passwordView.getVisibility() == View.VISIBLE) {
                ((View) gestureOverlay.getParent()).setVisibility(View.VISIBLE);
                passwordView.setVisibility(View.GONE);
                if (MainActivity.isKeypadIconEnabled(mContext)) {
                    switchIcon.setImageResource(R.drawable.password);
                }
            } else {
                ((View) gestureOverlay.getParent()).setVisibility(View.GONE);
                passwordView.setVisibility(View.VISIBLE);
                if (MainActivity.isKeypadIconEnabled(mContext)) {
                    switchIcon.setImageResource(R.drawable.gesture);
                }
            }
        }

        @Override
        public final boolean onNotificationTapped() {
            if (mMsgView != null) {
                // Fades the message out and back in over 1000 ms, and the animation repeats once,
                // giving two pulses. Nothing happens without a message view.
                ObjectAnimator animator = ObjectAnimator.ofFloat(mMsgView, "alpha",
                        1f, 0, 1f);
                animator.setDuration(1000);
                animator.setRepeatCount(1);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
            // Unlike PagerUnlocker, a notification tap does not unlock here; the method returns
            // false.
            return false;
        }

        @Override
        final void setInputEnabled(boolean enabled) {
            // Touch is toggled on root, which covers the gesture layout, the keypad and the corner
            // icon.
            ViewUtils.setTouchEnabled((View) gestureOverlay.getParent().getParent(), enabled);
        }
    }
}
