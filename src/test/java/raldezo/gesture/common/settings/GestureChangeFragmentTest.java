/*
 * Drives the PIN screen that the settings row "password" opens in MainActivity, feeding keys
 * straight to its KeypadController and reading titles and stored values back. One test covers
 * first entry with confirmation, then a change where the saved gesture stands in for the current
 * PIN. The other changes keypad settings from the overflow menu and checks both the open keypad
 * and a lock-screen keypad built separately.
 */
package raldezo.gesture.common.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.R;
import raldezo.material.dialog.PasswordDialog;
import raldezo.material.setup.PasswordFragment;
import raldezo.password.IndicatorView;
import raldezo.password.KeypadController;
import raldezo.view.SingleChoiceGroupView;

import static org.junit.Assert.*;
import static raldezo.gesture.common.settings.GestureFragmentTest.*;
import static raldezo.gesture.setup.GestureManagerTest.*;

/** The PIN screen as the settings open it, and its keypad dialog. */
@RunWith(RobolectricTestRunner.class)
public class GestureChangeFragmentTest {
    /** Key taps as KeypadView reports them. */
    static void tap(PasswordFragment f, String keys) {
        // Each character goes to onKeyTap in order, so letters such as L and R are passed as keys
        // just like digits.
        for (char key : keys.toCharArray()) f.getKeypad().onKeyTap(key);
    }

    static String shape(KeypadController keypad) {
        // The key shape is held in keypadView's private field drawer; reflection reads it, and its
        // simple class name lets tests compare shapes without a getter.
        return ReflectionHelpers.getField(keypad.keypadView, "drawer").getClass().getSimpleName();
    }

    @Test public void pinEnteredTwiceIsSavedAndChangedWithGestureFallback() {
        MainActivity a = settings();
        click(a, "password");
        GestureChangeFragment f = (GestureChangeFragment) top(a);
        tap(f, "1234");
        assertEquals(app.getString(R.string.pwd_new_confirm), text(a, R.id.pwd_title));
        tap(f, "1235");
        assertEquals(app.getString(R.string.pwd_new), text(a, R.id.pwd_title));
        assertNull(PasswordDialog.getPassword(a));
        // The title is back at pwd_new, so this mixed entry counts as a new first PIN, and the
        // 1234 that follows confirms it.
        tap(f, "12L123R34");
        tap(f, "1234");
        assertEquals("1234", PasswordDialog.getPassword(a));
        assertTrue(top(a) instanceof SettingsFragment);

        MainActivity.enableGesture(a, gesture(Z));
        click(a, "password");
        f = (GestureChangeFragment) top(a);
        assertEquals(app.getString(R.string.pwd_current), text(a, R.id.pwd_title));
        tap(f, "9999");
        // After a wrong current PIN, the root's last child is clicked and the saved gesture drawn;
        // draw casts top(a) to GestureFragment, so this PIN fragment is one as well.
        ViewGroup root = (ViewGroup) f.getView().findViewById(R.id.root);
        root.getChildAt(root.getChildCount() - 1).performClick();
        draw(a, gesture(Z));
        assertSame(f, top(a));
        assertEquals(app.getString(R.string.pwd_new), text(a, R.id.pwd_title));
        tap(f, "5678");
        tap(f, "5678");
        assertEquals("5678", PasswordDialog.getPassword(a));
    }

    @Test public void keypadSettingsApplyAtOnceAndOnLockScreen() {
        MainActivity a = settings();
        click(a, "password");
        GestureChangeFragment f = (GestureChangeFragment) top(a);
        menu(a, R.string.pwd_settings);
        // Each control is changed on the newest PasswordDialog while the PIN fragment behind it
        // stays open.
        PasswordDialog d = (PasswordDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.length)).setSelection(2);
        // Called only for its flush of transactions and the main looper, so queued work such as
        // the spinner's selection callback runs before the length is read.
        top(a);
        assertEquals(6, PasswordDialog.getPasswordLength(a));
        // Index 2 of the length spinner gives 6, and the open fragment's indicator is resized to
        // it without reopening.
        assertEquals(6, ((IndicatorView) f.getView().findViewById(R.id.indicator)).getMax());
        ((CompoundButton) d.findViewById(R.id.outline)).performClick();
        ((SingleChoiceGroupView) d.findViewById(R.id.shape)).setSelectedItem("52");
        // Clicking color opens a further dialog of swatches, which swatch searches as the newest
        // dialog.
        d.findViewById(R.id.color).performClick();
        swatch(0xFF2196F3).performClick();
        KeypadController keypad = f.getKeypad();
        assertEquals(0xFF2196F3, keypad.keypadView.getColor());
        assertFalse(keypad.keypadView.getShowOutline());
        assertEquals("ShapedPathKeyShape", shape(keypad));

        // The lock screen builds its keypad from R.layout.pwd and themes it.
        RelativeLayout parent = new RelativeLayout(a);
        // This keypad has no link to the fragment, so matching values show the settings were
        // stored and applyTheme reads them back.
        View.inflate(a, R.layout.pwd, parent);
        KeypadController lock = new KeypadController(parent.findViewById(R.id.pwd_root));
        PasswordFragment.applyTheme(lock);
        assertEquals(0xFF2196F3, lock.keypadView.getColor());
        assertFalse(lock.keypadView.getShowOutline());
        assertEquals("ShapedPathKeyShape", shape(lock));
    }
}
