package raldezo.material.setup;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.util.DimensionUtils;

import raldezo.material.R;
import raldezo.material.dialog.PasswordDialog;
import raldezo.password.KeypadController;

/**
 * The PIN screen. The "state" argument picks the listener (getInputMode) and the keypad's start:
 * 0 records a new PIN, 1 changes it (the current PIN first, when one is saved) and 2 verifies it.
 */
public abstract class PasswordFragment extends Fragment {
    protected View view;
    protected KeypadController keypad;

    public KeypadController getKeypad() {
        return keypad;
    }

    protected abstract KeypadController.InputListener getInputMode(int state);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.password_fragment, container, false);
        keypad = new KeypadController(view.findViewById(R.id.pwd_root));
        applyTheme(keypad);
        int state = getArguments().getInt("state");
        String password = PasswordDialog.getPassword(getActivity());
        if (state == 2 || (state == 1 && password != null)) {
            keypad.setup(password, getInputMode(state),
                    state == 1 ? R.string.pwd_current : R.string.pwd_confirm, state == 1);
        } else {
            keypad.setLength(PasswordDialog.getPasswordLength(getActivity()), getInputMode(state));
        }
        return view;
    }

    /** Adds a 48dp image in the bottom right corner; the drawable is set only when showIcon. */
    public static ImageView addCornerImage(RelativeLayout parent, boolean showIcon, int drawableRes) {
        Context context = parent.getContext();
        int size = (int) DimensionUtils.toPixels(48f, TypedValue.COMPLEX_UNIT_DIP, context);
        ImageView image = new ImageView(context);
        image.setPadding(size / 4, size / 4, size / 4, size / 4);
        if (showIcon) {
            image.setImageResource(drawableRes);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parent.addView(image, params);
        return image;
    }

    /** Applies the saved keypad colour, outline and shape (PasswordDialog). */
    public static void applyTheme(KeypadController keypad) {
        Context context = keypad.keypadView.getContext();
        keypad.keypadView.setColor(PasswordDialog.getPasswordColor(context));
        keypad.keypadView.setShowOutline(PasswordDialog.isPasswordOutlineShown(context));
        keypad.keypadView.setDrawer(PasswordDialog.getPasswordShape(context));
    }
}
