/*
 * Wires the two buttons of bg_chooser. The wallpaper button only sets the preference and closes
 * the screen. The picture button asks any app for an image, and the result handler copies that
 * image over files/background.
 */
package raldezo.common.bg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.util.DimensionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import raldezo.common.R;
import raldezo.common.utils.AppPreferences;
import raldezo.gesture.setup.StreamCopier;

/**
 * Chooses the lock background: the phone wallpaper, or a picture the user picks, which is saved
 * as files/background for PhotoView.
 */
public final class BackgroundActivity extends Activity implements View.OnClickListener {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg_chooser);
        findViewById(R.id.phone_wallpaper).setOnClickListener(this);
        findViewById(R.id.picture).setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.phone_wallpaper) {
            AppPreferences.setUsePhoneWallpaper(this, true);
            finish();
        } else {
            // Request code 1 links this pick to the check in onActivityResult, which ignores
            // results with any other code, cancelled picks and empty data.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                StreamCopier.copyStream(getContentResolver().openInputStream(data.getData()),
                        new FileOutputStream(new File(getFilesDir(), "background")));
                // The preference changes only after the copy succeeds. A failed copy keeps the
                // previous choice and leaves the activity open with a toast.
                AppPreferences.setUsePhoneWallpaper(this, false);
                finish();
            } catch (IOException e) {
                DimensionUtils.showToast("Failed to load the picture.", this);
            }
        }
    }
}
