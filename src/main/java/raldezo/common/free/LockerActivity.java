package raldezo.common.free;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.util.DimensionUtils;

import raldezo.common.LockerService;
import raldezo.common.utils.AppPreferences;

/**
 * Lock screen activity. A touch or back press only sends its task to the back. Unlock broadcasts
 * decide whether an interstitial is shown first.
 */
public class LockerActivity extends InterstitialController.BaseActivity {
    private InterstitialController adController;
    private BroadcastReceiver receiver;

    @Override
    public final void moveToBack() {
        // Failures of moveTaskToBack are swallowed, so a touch or broadcast never crashes the
        // locker.
        try {
            this.moveTaskToBack(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void finish() {
        // The receiver is unregistered here and in onDestroy, and the field is cleared so the
        // second call gets null. finish can also run from onCreate before any receiver exists.
        DimensionUtils.unregister(this, receiver);
        receiver = null;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        moveToBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the locker is disabled, the activity finishes at once and adController stays null.
        // No receiver is registered, so onReceive cannot reach it.
        if (!AppPreferences.isLockerEnabled(this)) {
            finish();
        } else {
            findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    // The first touch sends the task back. Returning true consumes the whole
                    // gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        moveToBack();
                    }
                    return true;
                }
            });
            this.receiver = new UnlockReceiver();
            // The action comes from LockerService.getUnlockAction, and onReceive filters with the
            // same call.
            registerReceiver(this.receiver, new IntentFilter(LockerService.getUnlockAction(this)));
            this.adController = new InterstitialController(this);
        }
    }

    @Override
    protected void onDestroy() {
        DimensionUtils.unregister(this, receiver);
        receiver = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Above API 11, super is skipped, so no view or fragment state is saved and the activity
        // starts fresh.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            super.onSaveInstanceState(outState);
        }
    }

    private final class UnlockReceiver extends BroadcastReceiver {
        private UnlockReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LockerService.getUnlockAction(context).equals(action)) {
                // A missing extra defaults to 0, the show-ad path. 1 only hides the locker. 2
                // counts the unlock and may preload without showing. Other values do nothing.
                int extra = intent.getIntExtra("extra.UNLOCK_REASON", 0);
                if (extra == 0) {
                    adController.state.showAd();
                } else if (extra == 1) {
                    moveToBack();
                } else if (extra == 2) {
                    adController.state.reloadAd();
                }
            }
        }
    }
}
