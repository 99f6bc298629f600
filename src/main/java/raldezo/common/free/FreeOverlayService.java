package raldezo.common.free;

import android.content.Intent;

import raldezo.common.LockerOverlayService;

/**
 * The overlay service of this build (R.string.overlay_service names it): each start of the lock
 * screen also starts LockerActivity, which waits behind it for the unlock.
 */
public class FreeOverlayService extends LockerOverlayService {

    @Override
    protected void onOverlayStart() {
        Intent intent = new Intent(this, LockerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
