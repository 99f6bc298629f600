/*
 * Turns single and double taps on a view into calls on an OnTapListener. setupTapListener sends
 * every touch on the view to a GestureDetector, and its TapGestureListener passes confirmed single
 * taps and double taps to the listener along with the view.
 */
package raldezo.notification.utils;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class GestureHelper {
  public static void setupTapListener(final View view, final OnTapListener listener) {
    // Making the view clickable lets its own touch handling claim the down event when the detector
    // returns false, so the later events of the gesture still reach this listener.
    view.setClickable(true);
    final GestureDetector detector=
        new GestureDetector(view.getContext(), new TapGestureListener(view, listener));
    view.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(final View view, final MotionEvent e) {
        return detector.onTouchEvent(e);
      }
    });
  }

  public interface OnTapListener {
    void onSingleTap(View view);

    void onDoubleTap(View view);
  }

  public static final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final View view;
    private final OnTapListener listener;

    public TapGestureListener(final View view, final OnTapListener listener) {
      this.view=view;
      this.listener=listener;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
      // Presses held longer than the tap timeout are not reported as taps.
      final long duration=e.getEventTime() - e.getDownTime();
      if (duration < ViewConfiguration.getTapTimeout()) listener.onSingleTap(view);
      // Returns true for every confirmed single tap, including one dropped for being held too
      // long.
      return true;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
      listener.onDoubleTap(view);
      return true;
    }
  }
}
