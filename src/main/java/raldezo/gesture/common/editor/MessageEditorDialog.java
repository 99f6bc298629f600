/*
 * A floating editor for the message view anchored in EditorActivity. A switch shows or hides the
 * message, a text field sets its wording, and buttons change its color, font, size and centering.
 * Each control updates the anchored TextView at once and writes the matching key in the "ui"
 * preferences, which UiSettings reads back. The anchor field keeps pointing at the activity's
 * current message view and becomes null when the message is hidden. The size, color, centering and
 * text handlers all cast it to TextView.
 */
package raldezo.gesture.common.editor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.ViewUtils;
import com.utils.prefs.PreferenceHelper;
import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.R;
import raldezo.material.dialog.FloatingDialog;
import raldezo.material.preference.ColorPickerDialog;

public final class MessageEditorDialog extends FloatingDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {
    @Override
    public final void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Clearing these flags lets the dialog window take focus, so the message field can receive
        // keyboard input. The keyboard starts hidden, and the window resizes when the keyboard
        // opens.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public MessageEditorDialog ( EditorActivity activity, View anchor ) {
        super ( activity, anchor );
    }

    @Override
    protected final  View createContentView () {
        View view = View.inflate( getContext(), R.layout.edit_message, null );
        final boolean show = UiSettings.isShowMessage( getContext() );
        CompoundButton toggle = (CompoundButton) view.findViewById( R.id.toggle );
        // The initial state is set before the listener is attached, so opening the dialog does not
        // fire onCheckedChanged and rewrite the preference.
        toggle.setChecked( show );
        toggle.setOnCheckedChangeListener(this);

        // Controls under enable_root can be used only while the message is shown.
        ViewUtils.setEnabled( view.findViewById( R.id.enable_root ), show );

        final EditText slider = (EditText) view.findViewById( R.id.slider );
        // The hint is the same default text that UiSettings.getMessage falls back to, picked by
        // MainActivity.isGestureEnabled.
        slider.setHint( MainActivity.isGestureEnabled( getContext() ) ? R.string.app_desc : R.string.app_desc_slide );
        slider.setText( UiSettings.getSliderMessage(getContext() ));
        slider.setOnEditorActionListener(this);

        view.findViewById( R.id.msg_color ).setOnClickListener(this);
        view.findViewById( R.id.msg_font ).setOnClickListener(this);
        view.findViewById( R.id.msg_center_h ).setOnClickListener(this);
        view.findViewById( R.id.msg_center_v ).setOnClickListener(this);

        // One listener serves both size buttons, and onRepeat tells them apart by view id.
        RepeatTouchListener l = new SizeStepTouchListener();
        view.findViewById( R.id.msg_dec ).setOnTouchListener(l);
        view.findViewById( R.id.msg_inc ).setOnTouchListener(l);

        return view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean toggle) {
        // Saves the switch state, then either creates and highlights the message view, or detaches
        // it and clears the activity's reference.
        if ( button.getId() == R.id.toggle ) {
            EditorActivity activity = (EditorActivity) getOwnerActivity();
            PreferenceHelper.putBoolean(getContext(), "ui", "show_message", toggle);
            ViewUtils.setEnabled( findViewById( R.id.enable_root ), toggle );
            if (toggle) {
                activity.showMessage();
                setViewHighlight( activity.messageView, true);
            } else {
                if ( activity.messageView != null ) {
                    ViewUtils.removeFromParent( activity.messageView );
                    activity.messageView = null;
                }
            }
            // Points the anchor at the new view, or at null after hiding, so later edits act on
            // the view that is on screen now.
            anchor = activity.messageView;
        }
    }

    /**
     * Keeps the size in memory during a press and writes the preference once on release, so a long
     * hold does not commit on every step.
     */
    private final class SizeStepTouchListener extends RepeatTouchListener {
        private float size;

        @Override
        protected final void onPressStart (View pressedView) {
            size = UiSettings.getSliderSize( getContext() );
        }

        @Override
        protected final void onPressEnd (View pressedView) {
            PreferenceHelper.putFloat(getContext(), "ui", "slider_size", size);
        }

        @Override
        protected final void onRepeat ( View view ) {
            final int id = view.getId();
            if ( id == R.id.msg_inc ) {
                // Growth has no upper bound: each step adds 1 sp.
                size += 1;
                ((TextView) anchor).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            } else if ( id == R.id.msg_dec ) {
                // Shrinks by 1 sp but never reaches zero or below; for example 1.5 becomes 0.5 and
                // 1 stays 1.
                size = UiSettings.stepDown( size );
                ((TextView) anchor).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
    }

    @Override
    public final void onClick (View view) {
        TextView anchorView = (TextView) anchor;
       final int id = view.getId();
        if ( id == R.id.msg_color) {
            // Starts the picker at the view's current color, and each chosen color is applied and
            // stored right away.
            final ColorPickerDialog d = new ColorPickerDialog( getContext(), anchorView.getCurrentTextColor() );
            d.setTitle(R.string.slider_color);
            d.listener = new ColorPickerDialog.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color) {
                    anchorView.setTextColor(color);
                    PreferenceHelper.putInt(getContext(), "ui", "slider_color", color);
                }
            };
            d.show();
        } else if ( id == R.id.msg_font) {
            EditorActivity owner = (EditorActivity) getOwnerActivity();
            // Uses the current message wording as the preview sample and the stored message font
            // as the checked row. The owning activity receives the choice together with this
            // request code.
            FontPickerDialog d = new FontPickerDialog( owner, owner.messageView.getText().toString(), UiSettings.getMessageFont( owner ), 606133, owner);
            d.setTitle("Message font");
            d.show();
        } else if ( id == R.id.msg_center_h ) {
            // Adds a horizontal centering rule to the existing layout params, sets msg_h and
            // removes the stored x position.
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) anchorView.getLayoutParams();
            llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            anchorView.setLayoutParams( llp );
            SharedPreferences.Editor ed = PreferenceHelper.getPreferences(getContext(), "ui").edit();
            ed.putBoolean("msg_h", true);
            ed.remove("msg_x");
            // commit writes the change synchronously before it returns.
            ed.commit();
        } else if ( id == R.id.msg_center_v ) {
            // Also clears the bottom alignment rule; the stored y position is removed in the same
            // way as x above.
            UiSettings.centerVertically(anchorView);
            SharedPreferences.Editor ed = PreferenceHelper.getPreferences(getContext(), "ui").edit();
            ed.putBoolean("msg_v", true);
            ed.remove("msg_y");
            ed.commit();
        }
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Done action saves. The view then shows getMessage, so an empty entry shows the
        // default text instead of nothing.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            TextView anchorView = (TextView) anchor;
            if (anchorView != null) {
                PreferenceHelper.putString(getContext(), "ui", "slider_message", textView.getText().toString() );
                anchorView.setText(UiSettings.getMessage(getContext()));
            }
        }

        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }
}
