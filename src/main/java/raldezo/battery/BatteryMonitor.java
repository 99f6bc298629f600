/*
 * Feeds battery broadcasts into a BatteryView. register() reads the current battery state at once,
 * then listens for later battery and power changes through the inner receiver. The receiver
 * forwards each intent to updateBattery, which sets the view's fraction and charging look and then
 * redraws the view. unregister() hands the receiver to DimensionUtils.unregister.
 */
package raldezo.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.util.DimensionUtils;

public final class BatteryMonitor {
    public BatteryView view;
    private BroadcastReceiver receiver;

    public BatteryMonitor(BatteryView batteryView) {
        view = batteryView;
    }

    public void register() {
        // Unregistering first lets register() be called again. On the very first call, receiver is
        // still null when it is passed to DimensionUtils.unregister.
        unregister();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky intent,
        // so the view shows a level before any broadcast arrives.
        updateBattery(view.getContext().registerReceiver(null, filter));
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.setPriority(999);
        if (receiver == null) {
            receiver = new BatteryReceiver();
        }
        view.getContext().registerReceiver(receiver, filter);
    }

    final void updateBattery(Intent intent) {
        // A missing level or scale extra reads as -1 and leaves the view unchanged. For example,
        // level 45 with scale 100 gives a fraction of 0.45.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (level < 0) {
            return;
        }
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (scale < 0) {
            return;
        }
        float batteryLevel = (float) level / (float) scale;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        view.percent = batteryLevel;
        // Both CHARGING and FULL count as charging, so a plugged-in full battery keeps the bolt
        // and the dark label.
        view.applyChargingState(status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
        view.invalidate();
    }

    public void unregister() {
        DimensionUtils.unregister(view.getContext(), receiver);
    }

    private final class BatteryReceiver extends BroadcastReceiver {
        private BatteryReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateBattery(intent);
        }
    }
}
