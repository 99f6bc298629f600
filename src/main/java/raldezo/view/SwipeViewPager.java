/*
 * A ViewPager whose paging can be switched off. Swiping is enabled by default, and setSwipeEnabled
 * toggles it at any time. While it is disabled, the key, intercept and touch overrides return
 * false without running the ViewPager logic. Touches then go to child views instead of turning
 * pages, and key events no longer page.
 */
package raldezo.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SwipeViewPager extends ViewPager {
	public SwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private boolean swipeEnabled = true;
	
	@Override
	public final boolean executeKeyEvent(KeyEvent event) {
		if (this.swipeEnabled) {
			return super.executeKeyEvent(event);
		}
		
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		if (this.swipeEnabled) {
			return super.onInterceptTouchEvent(motionEvent);
		}
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (this.swipeEnabled) {
			return super.onTouchEvent(motionEvent);
		}
		
		return false;
	}

	public void setSwipeEnabled(boolean enabled) {
		this.swipeEnabled = enabled;
	}
}
