/*
 * Builds the floating settings panel for the battery indicator: a switch that adds or removes the
 * widget on the owning EditorActivity, and buttons that resize or reset whichever battery view is
 * the current anchor. The switch writes ui/show_battery, resizing writes ui/battery_size, and
 * reset deletes the stored position. Each switch flip reassigns the anchor.
 */
package raldezo.gesture.common.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.util.PathUtils;
import com.utils.ViewUtils;
import com.utils.prefs.PreferenceHelper;
import raldezo.battery.BatteryView;
import raldezo.gesture.common.R;
import raldezo.material.dialog.FloatingDialog;

public final class BatteryDialog extends FloatingDialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    public BatteryDialog(Context context, View batteryWidget) {
        super(context, batteryWidget);
    }

    @Override
    protected final View createContentView() {
        final View contentView = View.inflate(getContext(), R.layout.edit_battery, null);
        boolean  enabled = UiSettings.isShowBattery(getContext());
        CompoundButton  toggle  = (CompoundButton) contentView.findViewById(R.id.toggle);
        toggle.setChecked(enabled);
        toggle.setOnCheckedChangeListener(this);
        ViewUtils.setEnabled(contentView.findViewById(R.id.enable_root), enabled);
        // One listener serves both size buttons; onRepeat tells them apart by view id.
        View.OnTouchListener listener = new BatterySizeTouchListener();
        contentView.findViewById(R.id.dec).setOnTouchListener(listener);
        contentView.findViewById(R.id.inc).setOnTouchListener(listener);
        contentView.findViewById(R.id.reset_position).setOnClickListener(this);
        return contentView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button.getId() == R.id.toggle) {
            // The cast holds because EditorActivity.onCreateDialog creates this dialog, which
            // makes that activity its owner.
            EditorActivity activity = (EditorActivity) getOwnerActivity();
            PreferenceHelper.putBoolean(activity, "ui", "show_battery", checked);
            ViewUtils.setEnabled(findViewById(R.id.enable_root), checked);

            if (checked) {
                activity.showBattery();
                // showBattery does not register the monitor and onResume has already run, so it is
                // registered here.
                activity.batteryWidget.register();
                setViewHighlight(activity.getBatteryView(), true);
                
            } else if (activity.batteryWidget != null) {
                ViewUtils.removeFromParent(activity.batteryWidget.view);
                activity.batteryWidget.unregister();
                activity.batteryWidget = null;
            }
            // Points at the new view, or at null once the widget is removed and batteryWidget
            // cleared.
            anchor = activity.getBatteryView();
        }
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.reset_position) {
            // Deleting both keys restores addBatteryView's defaults (leftMargin 0,
            // ALIGN_PARENT_BOTTOM); the lines below give the live view the same placement.
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getContext(), "ui").edit();
            editor.remove("battery_x");
            editor.remove("battery_y");
            editor.commit();

            BatteryView battery = (BatteryView) anchor;
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) battery.getLayoutParams();
            layout.leftMargin = 0;
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            battery.setLayoutParams(layout);
        }
    }

    private final class BatterySizeTouchListener extends RepeatTouchListener {
        /**
         * Working size for one press, seeded from UiSettings in onPressStart.
         */
        private float batterySize;

        @Override
        protected final void onPressStart(View view) {
            batterySize = UiSettings.getBatterySize(BatteryDialog.this.getContext());
        }

        @Override
        protected final void onRepeat(View view) {
            if (view.getId() == R.id.inc) {
                // Steps by 8 within bounds 24 and 72; e.g. 64 becomes 72, and a further increase
                // asks clamp for 80.
                batterySize = PathUtils.clamp(batterySize + 8f, 24f, 72f);
            } else {
                batterySize = PathUtils.clamp(batterySize - 8f, 24f, 72f);
            }
            ((BatteryView) anchor).setBatterySize(batterySize);
        }

        @Override
        protected final void onPressEnd(View view) {
            // Writes only the final size, once per press, not on each repeat step.
            PreferenceHelper.putFloat(BatteryDialog.this.getContext(), "ui", "battery_size", batterySize);
        }
    }
}
