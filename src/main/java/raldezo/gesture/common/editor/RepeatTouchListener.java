/*
 * Drives press-and-hold buttons with one Handler and a Runnable that posts itself again, sharing
 * pressedView and longPressFired between the touch callback and the timer. Subclasses get
 * onPressStart on down, onRepeat for each step, and onPressEnd on up or cancel, in that order.
 */
package raldezo.gesture.common.editor;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// Calls onRepeat once on a tap, or repeatedly while the view is held past the long-press timeout.
public abstract class RepeatTouchListener implements View.OnTouchListener {
	private Handler handler = new Handler();
	private View pressedView;
	private boolean longPressFired;

	private Runnable repeatRunnable = new Runnable() {
		@Override
		public final void run () {
			onRepeat( pressedView );
			// Posts itself again every 150 ms until the press ends.
			handler.postDelayed(repeatRunnable, 150);
			longPressFired = true;
		}
	};

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		switch ( motionEvent.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				// The first repeat waits for the system long-press timeout.
				handler.postDelayed(repeatRunnable, ViewConfiguration.getLongPressTimeout());
				pressedView = view;
				onPressStart( view );
				view.setPressed(true);
				longPressFired = false;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(repeatRunnable);
				// A release before any repeat has run counts as a tap and fires onRepeat once; a
				// cancel does the same.
				if (!longPressFired) {
					onRepeat( pressedView );
				}
				onPressEnd(pressedView);
				view.setPressed(false);
				break;
		}

		// Consuming every event, including down, keeps the up and cancel events coming to this
		// listener.
		return true;
	}

	protected abstract void onPressStart (View pressedView);

	protected abstract void onPressEnd (View pressedView);

	protected abstract void onRepeat (View pressedView);
}
