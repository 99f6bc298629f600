/*
 * Checks both ways to choose a background. A tap on phone_wallpaper stores that choice and closes
 * the chooser, and a PhotoView given an activity then sets FLAG_SHOW_WALLPAPER on that activity's
 * window. A tap on picture asks for any image. A content Uri sent back as the result is copied to
 * files/background, the wallpaper choice is cleared, and a new PhotoView shows the 4 by 3 picture.
 */
package raldezo.common.bg;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.WindowManager;

import com.utils.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import raldezo.common.R;
import raldezo.common.utils.AppPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneWallpaperOrPickedPictureBecomesTheBackground() throws Exception {
        BackgroundActivity chooser = Robolectric.setupActivity(BackgroundActivity.class);
        chooser.findViewById(R.id.phone_wallpaper).performClick();
        assertTrue(chooser.isFinishing());
        assertTrue(AppPreferences.usesPhoneWallpaper(app));
        PreferenceHelper.putBoolean(app, "ui", "show_status_bar", false);
        Activity screen = Robolectric.setupActivity(Activity.class);
        PhotoView photo = new PhotoView(screen, null);
        photo.setActivity(screen);
        assertNotEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 by 3 PNG is encoded, so both the copied length and the decoded width can be
        // checked against known values.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // The shadow content resolver returns this stream when the picked Uri is opened, which is
        // where the copied bytes come from.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        chooser = Robolectric.setupActivity(BackgroundActivity.class);
        chooser.findViewById(R.id.picture).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // receiveResult delivers RESULT_OK with the Uri as data, as if the user had picked the
        // image in a gallery.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(chooser.isFinishing());
        assertFalse(AppPreferences.usesPhoneWallpaper(app));
        // The stored file is exactly the PNG's size in bytes.
        assertEquals(png.size(), new File(app.getFilesDir(), "background").length());

        photo = new PhotoView(screen, null);
        photo.setActivity(screen);
        assertEquals(4, photo.getDrawable().getIntrinsicWidth());
    }
}
