package raldezo.password;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

/**
 * Drives the keypad and the indicator under a keypad root. setup verifies a password (VERIFY, or
 * RETRY, which then records a new one); setLength records a new password (RECORD, then VERIFY to
 * confirm it). onPasswordEntered reports a password that is right in its mode; onPasswordRejected
 * reports a wrong one, with the mode it was entered in.
 */
public class KeypadController implements KeypadView.OnKeyTapListener {
    public interface InputListener {
        void onPasswordEntered(String password, int mode);

        void onPasswordRejected(int mode);
    }

    public static final class Mode {
        public static final int RECORD = 1;
        public static final int RETRY = 2;
        public static final int VERIFY = 3;
    }

    public KeypadView keypadView;
    private IndicatorView indicator;
    private TextView titleView;
    private InputListener listener;
    private final StringBuilder input = new StringBuilder();
    /** The password to match in RETRY and VERIFY, or the one being recorded. */
    private String password;
    private int mode;
    /** True in VERIFY while a new password is confirmed. */
    private boolean confirming;
    /** Length of new passwords. */
    private int length = 4;

    public KeypadController(View root) {
        keypadView = (KeypadView) root.findViewById(R.id.keypad);
        indicator = (IndicatorView) root.findViewById(R.id.indicator);
        titleView = (TextView) root.findViewById(R.id.pwd_title);
        keypadView.setKeyTapListener(this);
    }

    public void setup(String password, InputListener listener, int titleResId, boolean record) {
        this.listener = listener;
        this.password = password;
        confirming = false;
        setMode(record ? Mode.RETRY : Mode.VERIFY, titleResId);
    }

    /** Changes the length of new passwords; a recording in progress starts again. */
    public void setLength(int length) {
        this.length = length;
        if (mode == Mode.RECORD || confirming) {
            record();
        }
    }

    public void setLength(int length, InputListener listener) {
        this.listener = listener;
        this.length = length;
        record();
    }

    public InputListener getListener() {
        return listener;
    }

    private void record() {
        password = null;
        confirming = false;
        setMode(Mode.RECORD, R.string.pwd_new);
    }

    private void setMode(int mode, int titleResId) {
        this.mode = mode;
        titleView.setText(titleResId);
        indicator.setMax(password == null ? length : password.length());
        clearInput();
    }

    private void clearInput() {
        input.setLength(0);
        indicator.setProgress(0);
    }

    @Override
    public void onKeyTap(char key) {
        if (KeypadView.isResetKey(key)) {
            input.setLength(0);
        } else if (KeypadView.isDeleteKey(key)) {
            if (input.length() > 0) {
                input.setLength(input.length() - 1);
            }
        } else if (input.length() < indicator.getMax()) {
            input.append(key);
        }
        indicator.setProgress(input.length());
        if (input.length() == indicator.getMax()) {
            onEntered(input.toString());
        }
    }

    private void onEntered(String entered) {
        int enteredMode = mode;
        if (mode == Mode.RECORD) {
            // The new password is entered again to confirm it.
            password = entered;
            confirming = true;
            setMode(Mode.VERIFY, R.string.pwd_new_confirm);
        } else if (!entered.equals(password)) {
            // A confirmation that does not match starts the recording again.
            if (confirming) {
                record();
            } else {
                clearInput();
            }
            Animation shake = AnimationUtils.loadAnimation(indicator.getContext(), R.anim.shake);
            shake.setInterpolator(new CycleInterpolator(5f));
            indicator.startAnimation(shake);
            if (listener != null) {
                listener.onPasswordRejected(enteredMode);
            }
            return;
        } else if (mode == Mode.RETRY) {
            record();
        } else {
            clearInput();
        }
        if (listener != null) {
            listener.onPasswordEntered(entered, enteredMode);
        }
    }
}
