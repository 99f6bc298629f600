package raldezo.material.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose click first asks its interceptor, which may handle the click instead of
 * the list dialog.
 */
public class InterceptablePreference extends ListPreference {
    public interface OnClickInterceptor {
        boolean shouldIntercept();
        void onIntercepted();
    }

    public OnClickInterceptor interceptor;

    public InterceptablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick() {
        if (interceptor != null && interceptor.shouldIntercept()) {
            interceptor.onIntercepted();
        } else {
            super.onClick();
        }
    }
}
