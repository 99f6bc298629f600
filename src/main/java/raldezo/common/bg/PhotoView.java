package raldezo.common.bg;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

import com.utils.ViewUtils;

import java.io.File;

import raldezo.common.utils.AppPreferences;

/**
 * The lock background: the picture saved by the background chooser, or nothing when none is saved.
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the saved picture, files/background, if there is one.
	 */
	public void loadImage() {
		File file = new File(getContext().getFilesDir(), "background");
		if (file.exists())
			setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}

	/**
	 * The same background on a screen of the app: the phone wallpaper behind the activity's window,
	 * or the saved picture.
	 */
	public void setActivity(Activity activity) {
		if (AppPreferences.isPhoneWallpaperActive(activity)) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			ViewUtils.applyPhoneWallpaper(this);
		} else
			loadImage();
	}
}
