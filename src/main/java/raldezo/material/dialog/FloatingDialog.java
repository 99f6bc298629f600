/*
 * A base class for alert dialogs whose window has no title, no dimming behind it and full width,
 * and which places itself next to an anchor view. The user can drag the dialog up and down by its
 * content. Subclasses supply the content through createContentView, which onCreate calls. On show,
 * the anchor is highlighted and the window goes below it when there is at least as much room below
 * as above, otherwise above it. On dismiss, the highlight is cleared. A null anchor skips both.
 */
package raldezo.material.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.util.DimensionUtils;
import raldezo.common.WindowHelper;
import raldezo.common.utils.AppPreferences;

public abstract class FloatingDialog
    extends AlertDialog
    implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    public FloatingDialog(final Context context, final View anchor) {
        super(context);
        // Window features must be requested before content is set, which happens later in
        // onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(true);
        setOnShowListener(this);
        setOnDismissListener(this);
        this.anchor = anchor;
    }

    protected abstract View createContentView();

    /** {@inheritDoc} */
    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View initialView = createContentView();

        initialView.setOnTouchListener(new DragListener());

        setContentView(initialView);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // Full width, with height wrapping the content; applied after setContentView in onCreate.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    /** {@inheritDoc} */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        setViewHighlight(anchor, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onShow(final DialogInterface dialog) {
        setViewHighlight(anchor, true);
        if (anchor != null) {
            getWindow().setGravity(Gravity.TOP);
            final WindowManager.LayoutParams params = getWindow().getAttributes();
            {
                // Room below is the parent's height minus the anchor's bottom, and room above is
                // the anchor's top. For example, with parent 1000 and anchor 300–400, below is 600
                // ≥ 300, so y = 400. With anchor 800–900, below is 100 < 800, so y = 800 minus the
                // window height.
                final int parentHeight = ((View) anchor.getParent()).getHeight();
                final int offset = parentHeight - anchor.getBottom();
                final int top = anchor.getTop();
                if (offset >= top) {
                    params.y = anchor.getBottom();
                }
                else {
                    params.y = anchor.getTop() - getWindow().getDecorView().getHeight();
                }
            }
            // On KitKat and later, or on Jelly Bean when the app hides the status bar, y moves up
            // by the status bar height.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT
                || (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
                    && !AppPreferences.isStatusBarShown(getContext()))) {
                params.y += -WindowHelper.getStatusBarHeight(getContext().getResources());
            }
            getWindow().setAttributes(params);
        }
    }

    /**
     * A null view is ignored, so a dialog without an anchor can call this freely.
     */
    public static void setViewHighlight(final View view, final boolean highlight) {
        if (view != null) {
            if (highlight) {
                view.setBackgroundDrawable(DimensionUtils.createHighlightDrawable(view.getContext(), 0x55ffffff));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    protected View anchor;

    /**
     * Moves the window by the finger's vertical travel since the last event. It uses raw screen
     * coordinates because the touched view moves with the window.
     */
    private final class DragListener implements View.OnTouchListener {
        private int lastY;

        @Override
        public final boolean onTouch(final View v, final MotionEvent event) {
            final int y = (int) event.getRawY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down only records lastY at the end of the method, so the first move has a
                // correct delta. For example, down at 500 and a move to 520 shifts y by 20.
                break;
            case MotionEvent.ACTION_MOVE: {
                final int deltaY = y - lastY;
                final WindowManager.LayoutParams params = getWindow().getAttributes();
                params.y += deltaY;
                getWindow().setAttributes(params);
                break;
            }
            }
            lastY = y;
            // Consumes every event so that the move events of the gesture keep arriving.
            return true;
        }
    }
}
