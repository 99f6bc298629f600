package raldezo.testing;

import android.graphics.Paint;
import android.graphics.Rect;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test shadow: text bounds that grow with the text size, as on a device. Set in the package trees' robolectric.properties. Robolectric's legacy graphics
 * (the only mode on every machine) leave them empty, and BatteryView's fitTextSize then never ends.
 */
@Implements(Paint.class)
public class TextBounds extends ShadowPaint {
    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, 0, (int) (getTextSize() * (end - start) * 0.6f), (int) getTextSize());
    }
}
