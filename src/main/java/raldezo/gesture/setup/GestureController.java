package raldezo.gesture.setup;

import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

public final class GestureController implements GestureOverlayView.OnGesturePerformedListener,
        GestureOverlayView.OnGesturingListener {

    public abstract class GestureState {
        protected GestureCallback callback;

        public GestureState(GestureCallback callback) {
            this.callback = callback;
        }

        protected abstract int getModeId();

        /**
         * Called from onGesturePerformed(...) for a valid gesture.
         */
        protected void onAccepted(Gesture gesture) {
            this.callback.onGestureResult(gesture, this.getModeId());
        }

        /**
         * Called from onGesturePerformed(...) for an invalid gesture.
         */
        protected void onRejected() {
            this.callback.onGestureRejected(this.getModeId());
        }

        /**
         * Called from onGesturePerformed(...) to check the gesture.
         */
        protected abstract boolean isValid(Gesture gesture);
    }

    public interface GestureCallback {
        void onGestureResult(Gesture gesture, int mode);

        void onGestureRejected(int mode);
    }

    private final class RecordState extends GestureState {
        private GestureLibrary library;

        public RecordState(GestureCallback callback) {
            super(callback);
            if (titleView != null) {
                titleView.setText(R.string.gesture_new);
            }
            clearHint();
            library = GestureManager.loadDefaultLibrary(overlay.getContext());
        }

        @Override
        protected final int getModeId() {
            return Mode.RECORD;
        }

        @Override
        protected final void onAccepted(Gesture gesture) {
            super.onAccepted(gesture);
            // store the gesture
            GestureManager.addGesture(library, gesture);
            // switch to confirm mode
            state = new VerifyState(this.callback, library, gesture.getStrokesCount(),
                    R.string.gesture_new_confirm);
        }

        @Override
        protected final void onRejected() {
            super.onRejected();
            if (hintView != null) {
                hintView.setText(R.string.gesture_wrong_straight_line);
                Animation shake = AnimationUtils.loadAnimation(hintView.getContext(), R.anim.shake);
                shake.setInterpolator(new CycleInterpolator(5f));
                hintView.startAnimation(shake);
            }
        }

        @Override
        protected final boolean isValid(Gesture gesture) {
            return !GestureManager.isStrongMatch(library, gesture, overlay.getContext());
        }
    }

    private class VerifyState extends GestureState {
        private GestureLibrary library;
        private int strokeCount;

        public VerifyState(GestureCallback callback) {
            this(callback, GestureManager.getLibrary(overlay.getContext()),
                    GestureManager.getStrokeCount(overlay.getContext()),
                    R.string.gesture_confirm);
        }

        public VerifyState(GestureCallback callback, GestureLibrary library,
                int strokeCount, int titleResId) {
            super(callback);
            if (titleView != null) {
                titleView.setText(titleResId);
            }
            this.library = library;
            this.strokeCount = strokeCount;
        }

        @Override
        protected int getModeId() {
            return Mode.VERIFY;
        }

        @Override
        protected void onAccepted(Gesture gesture) {
            super.onAccepted(gesture);
            clearHint();
        }

        @Override
        protected final void onRejected() {
            super.onRejected();
            if (hintView != null) {
                hintView.setText(R.string.gesture_wrong);
                Animation shake = AnimationUtils.loadAnimation(hintView.getContext(), R.anim.shake);
                shake.setInterpolator(new CycleInterpolator(5f));
                hintView.startAnimation(shake);
            }
        }

        @Override
        protected final boolean isValid(Gesture gesture) {
            return GestureManager.matchesGesture(library, strokeCount, gesture, overlay.getContext());
        }
    }

    public final class RetryState extends VerifyState {
        public RetryState(GestureCallback callback) {
            super(callback);
        }

        @Override
        protected final int getModeId() {
            return Mode.RETRY;
        }

        @Override
        protected final void onAccepted(Gesture gesture) {
            super.onAccepted(gesture);
            // switch to record in case of a valid gesture
            state = new RecordState(this.callback);
        }
    }

    public static final class Mode {
        public static final int RECORD = 1;
        public static final int RETRY = 2;
        public static final int VERIFY = 3;

        private static final int[] VALUES = {
                RECORD, RETRY, VERIFY
        };
    }

    private boolean gesturing;
    private TextView hintView;
    public GestureOverlayView overlay;
    public GestureState state;
    private TextView titleView;

    public GestureController(TextView titleView, TextView hintView, GestureOverlayView overlay) {
        this.titleView = titleView;
        this.hintView = hintView;
        this.overlay = overlay;
        overlay.addOnGesturingListener(this);
        overlay.addOnGesturePerformedListener(this);
    }

    private void clearHint() {
        if (hintView != null) {
            hintView.setText(null);
        }
    }

    public final GestureCallback getCallback() {
        return this.state != null ? this.state.callback : null;
    }

    @Override
    public final void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        this.gesturing = false;
        // move the overlay back behind the other views
        ViewGroup viewGroup = (ViewGroup) this.overlay.getParent();
        viewGroup.removeView(this.overlay);
        viewGroup.addView(this.overlay, 0);
        if (state.isValid(gesture)) {
            state.onAccepted(gesture);
        } else {
            state.onRejected();
        }
    }

    @Override
    public final void onGesturingEnded(GestureOverlayView overlay) {
        // ignore
    }

    @Override
    public final void onGesturingStarted(GestureOverlayView overlay) {
        clearHint();
        if (!gesturing) {
            gesturing = true;
            // bring the overlay in front of the other views
            this.overlay.bringToFront();
            // trigger redraw
            ((ViewGroup) this.overlay.getParent()).invalidate();
        }
    }

    public final void startRecording(GestureCallback callback) {
        state = new RecordState(callback);
    }

    public final void startVerifying(GestureCallback callback) {
        state = new VerifyState(callback);
    }
}
