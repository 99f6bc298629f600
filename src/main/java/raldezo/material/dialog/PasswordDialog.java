/*
 * A floating dialog with no anchor for editing the keypad's look: password length, outline, color
 * and shape. Each control changes the given KeypadController at once and saves the choice in the
 * "ui" preferences. Static getters and setters read and write those same keys with their defaults,
 * and also store the password itself. createContentView sets each control from the current value
 * and registers this dialog as its listener.
 */
package raldezo.material.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.utils.prefs.PreferenceHelper;

import raldezo.material.R;
import raldezo.material.preference.ColorPickerDialog;
import raldezo.password.KeypadController;
import raldezo.view.SingleChoiceGroupShape;
import raldezo.view.SingleChoiceGroupView;

public final class PasswordDialog
    extends FloatingDialog
    implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        SingleChoiceGroupView.ItemSelectListener {

    public PasswordDialog(final Context context, final KeypadController keypad) {
        // A null anchor makes FloatingDialog skip highlighting and positioning.
        super(context, null);
        this.keypad = keypad;
    }

    /** {@inheritDoc} */
    @Override
    public final void onClick(final View v) {
        if (R.id.color == v.getId()) {
            // The picker starts from the keypad's current color. A chosen color is applied to the
            // keypad view and saved as pwd_color.
            final ColorPickerDialog colorDialog = new ColorPickerDialog(getContext(), keypad.keypadView.getColor());
            colorDialog.setTitle("Keypad color");
            colorDialog.listener = new ColorPickerDialog.OnColorChangedListener() {
                /** {@inheritDoc} */
                @Override
                public final void onColorChanged(final int color) {
                    keypad.keypadView.setColor(color);
                    setPasswordColor(color, getContext());
                }
            };
            colorDialog.show();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (R.id.length == parent.getId()) {
            // Spinner positions map to lengths 4 to 8, matching createLengthOptions. For example,
            // position 2 means length 6.
            final int length = 4 + position;
            keypad.setLength(length);
            PreferenceHelper.putInt(getContext(), "ui", "pwd_length", length);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
    }

    /** {@inheritDoc} */
    @Override
    public final void onCheckedChanged(final CompoundButton v, final boolean checked) {
        if (R.id.outline == v.getId()) {
            keypad.keypadView.setShowOutline(checked);
            PreferenceHelper.putBoolean(getContext(), "ui", "pwd_outline", checked);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onItemSelected(
        final SingleChoiceGroupView v,
        final String item) {
        // The chosen item string is both applied to the keypad view and saved as pwd_shape.
        if (R.id.shape == v.getId()) {
            keypad.keypadView.setDrawer(item);
            PreferenceHelper.putString(getContext(), "ui", "pwd_shape", item);
        }
    }

    public static int getPasswordLength(final Context context) {
        // Defaults to 4, the shortest option.
        return PreferenceHelper.getInt(context, "ui", "pwd_length", 4);
    }

    public static void setPasswordColor(final int color, final Context context) {
        PreferenceHelper.putInt(context, "ui", "pwd_color", color);
    }

    public static int getPasswordColor(final Context context) {
        // Defaults to white when no color has been saved.
        return PreferenceHelper.getInt(context, "ui", "pwd_color", Color.WHITE);
    }

    public static void setPassword(final Context context, final String password) {
        PreferenceHelper.putString(context, "ui", "password", password);
    }

    public static String getPassword(final Context context) {
        // Null when no password has been stored.
        return PreferenceHelper.getString(context, "ui", "password", null);
    }

    public static String getPasswordShape(final Context context) {
        // Defaults to "0" when no shape has been saved.
        return PreferenceHelper.getString(context, "ui", "pwd_shape", "0");
    }

    public static boolean isPasswordOutlineShown(final Context context) {
        return PreferenceHelper.getBoolean(context, "ui", "pwd_outline", true);
    }

    /** {@inheritDoc} */
    @Override
    public final View createContentView() {
        final View view = View.inflate(getContext(), R.layout.edit_password, null);
        {
            final TextView prompt = (TextView) view.findViewById(R.id.length_title);
            prompt.setText(
                Html.fromHtml(
                    "Password length<br/>" +
                    "<small><i>" +
                    "Applies to next new password" +
                    "</i></small>"));
        }
        {
            final Spinner spinner = (Spinner) view.findViewById(R.id.length);
            final ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, createLengthOptions());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            final int length = getPasswordLength(getContext());
            // A stored length outside 4 to 8 leaves the spinner at its first entry. For example, 6
            // selects position 2.
            if ((4 <= length) &&
                (length <= 8)) {
                spinner.setSelection(length - 4);
            }
            spinner.setOnItemSelectedListener(this);
        }
        {
            final CompoundButton outline = (CompoundButton) view.findViewById(R.id.outline);
            // The initial state comes from the keypad view, not from the pwd_outline preference.
            outline.setChecked(keypad.keypadView.getShowOutline());
            outline.setOnCheckedChangeListener(this);
        }
        {
            final View color = view.findViewById(R.id.color);
            color.setOnClickListener(this);
        }
        {
            final SingleChoiceGroupShape shape = (SingleChoiceGroupShape) view.findViewById(R.id.shape);
            shape.setEntries(SingleChoiceGroupShape.shapeCodes);
            // The initial selection comes from the stored pwd_shape value.
            shape.setSelectedItem(getPasswordShape(getContext()));
            shape.setSelectItemListener(this);
        }

        return view;
    }

    /**
     * Builds the five labels "4" through "8". Each label's index plus 4 is its length, which
     * onItemSelected relies on.
     */
    private static final CharSequence[] createLengthOptions() {
        final int minSize = 4;
        final int maxSize = 8;
        final CharSequence[] data = new CharSequence[maxSize - minSize + 1];
        for (int i = 0; i < (maxSize - minSize + 1); i++) {
            data[i] = "" + (minSize + i);
        }
        return data;
    }

    private KeypadController keypad;
}
