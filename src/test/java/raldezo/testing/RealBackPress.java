package raldezo.testing;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Test shadow (set in the package trees' robolectric.properties): runs the real Activity.onBackPressed (pop the fragment back stack) instead of Robolectric's finish(). */
@Implements(Activity.class)
public class RealBackPress extends ShadowActivity {
    @RealObject Activity real;

    @Implementation
    protected void onBackPressed() {
        reflector(ActivityReflector.class, real).onBackPressed();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onBackPressed();
    }
}
