/*
 * Shows a sample notification in a FrameLayout placed in the caller's RelativeLayout and lets the
 * user restyle and reposition it. buildPreview renders the RemoteViews of a NotificationCompat
 * notification into the frame using the NotificationTheme settings. A single or double tap,
 * depending on tapMode, opens an editor: a BoundsEditorView overlay and an inflated control panel
 * added as siblings of the frame. Overlay bounds become the frame's margins and size, the end of a
 * drag saves the layout through UiSettings, and a touch outside removes the editor. Spinner and
 * colour choices update the shared settings, are stored with PreferenceHelper and are reapplied to
 * the live preview.
 */
package raldezo.gesture.common.editor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.util.DimensionUtils;
import com.utils.ViewUtils;
import com.utils.prefs.PreferenceHelper;
import raldezo.gesture.common.R;
import raldezo.material.preference.ColorPickerDialog;
import raldezo.notification.NotificationAdapter;
import raldezo.notification.utils.GestureHelper;
import raldezo.notification.utils.NotificationTheme;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class NotificationEditor implements View.OnClickListener, AdapterView.OnItemSelectedListener, BoundsEditorView.SizeEditorListener, GestureHelper.OnTapListener {
    // store settings in class
    private NotificationTheme settings;

    /**
     * Null while no preview is shown (content visibility 2). Its first child is the rendered
     * notification view.
     */
    private ViewGroup previewContainer;
    /**
     * Positioned only by RelativeLayout margins; several methods cast its parent and layout params
     * to the RelativeLayout types.
     */
    ViewGroup frame;
    /**
     * Both this and editView are non-null only while the editor is open.
     */
    private BoundsEditorView sizeEditor;
    private View editView;

    public NotificationEditor(RelativeLayout layout, RelativeLayout.LayoutParams frameParams) {
        Context mContext = layout.getContext();
        settings = new NotificationTheme(mContext);

        frame = new FrameLayout(mContext);
        layout.addView(frame, frameParams);

        // build notification preview
        buildPreview();
    }

    /**
     * Sets the stored value without animation, then attaches the listener.
     */
    private static void selectSpinnerItem(Spinner spinner, int selectedPosition, AdapterView.OnItemSelectedListener listener) {
        spinner.setSelection(selectedPosition, false);
        spinner.setOnItemSelectedListener(listener);
    }

    private void buildPreview() {
        // content visibility 2 shows no preview at all
        if (settings.contentVisibility == 2) {
            return;
        }

        final Context mContext = frame.getContext();
        Notification notification;
        // The hint becomes the content text, which onItemSelected later finds through the platform
        // "text" id.
        CharSequence text = getHintText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle("Demo notificaion")
                .setContentText(text)
                .setContentIntent(null)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSmallIcon(android.R.color.transparent)
                .setLargeIcon(DimensionUtils.createIconBitmap(mContext, mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height)))
                .setWhen(0L);
        notification = builder.build();

        // hide image part
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The right icon is looked up by resource name, which returns 0 when the platform has
            // no such id.
            final int rightIconId = mContext.getResources().getIdentifier("right_icon", "id", "android");
            if (rightIconId != 0) {
                notification.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
            }
        }

        // apply notification style
        final View view = notification.contentView.apply(mContext.getApplicationContext(), frame);
        // Mode 1 recolours everything except the title; other modes recolour all the text.
        if (settings.contentVisibility == 1) {
            NotificationAdapter.applyColorExceptTitle(view, settings.textColor);
        } else {
            NotificationAdapter.applyTextColor(view, settings.textColor);
        }

        // construct a container for the view and bind preference
        previewContainer = new FrameLayout(mContext);
        // The tap handling is bound to the container and view before the view is attached, so taps
        // on the preview reach onSingleTap and onDoubleTap.
        settings.applyBackgroundWithTap(previewContainer, view, this);
        previewContainer.addView(view);
        // Index 0 places the preview beneath any other child of the frame, and its height wraps
        // the notification.
        frame.addView(previewContainer, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private CharSequence getHintText() {
        // Tap mode 0 is double tap and 1 is single tap, matching the checks in onDoubleTap and
        // onSingleTap.
        return settings.tapMode == 0 ? "Double tap to edit" : "Single tap to edit";
    }

    public final void showEditorWhenLaidOut() {
        // guarantees that view has been laid out on the screen
        if (frame.getWidth() != 0 && frame.getHeight() != 0) {
            showEditor();
        } else {
            // The listener removes itself after the first pass in which the frame has a non-zero
            // size, so it calls showEditor only once.
            frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    if ((frame.getWidth() > 0) && (frame.getHeight() > 0)) {
                        final ViewTreeObserver viewTreeObserver = frame.getViewTreeObserver();
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                        showEditor();
                    }
                }
            });
        }
    }

    @Override
    public final void onBoundsChanged(int left, int top, int right, int bottom) {
        // Example: bounds (40, 100, 640, 300) give margins 40 and 100, width 600 and height 200.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.width = right - params.leftMargin;
        params.height = bottom - params.topMargin;
        frame.setLayoutParams(params);
    }

    public final void showEditor() {
        // The null check keeps repeated taps from stacking a second overlay and panel.
        if (sizeEditor == null) {
            final Context mContext = frame.getContext();
            final RelativeLayout parent = (RelativeLayout) frame.getParent();
            // The frame's index puts the overlay directly above the frame and the panel above the
            // overlay.
            final int index = parent.indexOfChild(frame);

            // show size editor
            sizeEditor = new BoundsEditorView(mContext, frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom());
            sizeEditor.setSizeEditorListener(this);
            parent.addView(sizeEditor, index + 1);

            // show editing ui
            editView = View.inflate(mContext, R.layout.edit_notification, null);
            // Spinner positions are the stored int values themselves.
            selectSpinnerItem((Spinner) editView.findViewById(R.id.tap_mode), settings.tapMode, this);
            selectSpinnerItem((Spinner) editView.findViewById(R.id.content_visibility), settings.contentVisibility, this);
            editView.findViewById(R.id.center_h).setOnClickListener(this);
            editView.findViewById(R.id.bg_color).setOnClickListener(this);
            editView.findViewById(R.id.text_color).setOnClickListener(this);

            // The alignment rules need an id, so R.id.tmp is assigned only when the frame has
            // none.
            if (frame.getId() == View.NO_ID) {
                frame.setId(R.id.tmp);
            }

            // The panel spans the frame's width and shares its bottom edge, so it overlays the
            // lower part of the frame.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // align with the left, right and bottom edges of the frame
            params.addRule(RelativeLayout.ALIGN_LEFT, frame.getId());
            params.addRule(RelativeLayout.ALIGN_RIGHT, frame.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, frame.getId());
            parent.addView(editView, index + 2, params);
        }
    }

    @Override
    public final void onEditEnd() {
        RelativeLayout parent = (RelativeLayout) frame.getParent();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        // The right margin is derived from the parent: width 1080, left margin 40 and width 600
        // give 440.
        UiSettings.saveLayout(frame.getContext(), params.leftMargin, params.topMargin, params.width, params.height, parent.getWidth() - params.width - params.leftMargin);
    }

    @Override
    public final void onEditDismissed() {
        removeEditor();
    }

    /**
     * Clearing both fields lets the next showEditor build a fresh pair.
     */
    final void removeEditor() {
        ViewUtils.removeFromParent(sizeEditor);
        sizeEditor = null;
        ViewUtils.removeFromParent(editView);
        editView = null;
    }

    @Override
    public final void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.center_h) {
            // keep the width and center horizontally
            final BoundsEditorView editor = sizeEditor;
            float width = editor.right - editor.left;
            editor.left = (editor.getWidth() - width) / 2.0f;
            editor.right = width + editor.left;
            editor.invalidate();
            // Both callbacks run here, so the frame moves and the layout is saved without a drag.
            if (editor.listener != null) {
                editor.listener.onBoundsChanged((int) editor.left, (int) editor.top, (int) editor.right, (int) editor.bottom);
                editor.listener.onEditEnd();
            }
        } else if (id == R.id.bg_color) {
            final ColorPickerDialog colorPicker = new ColorPickerDialog(view.getContext(), settings.backgroundColor);
            colorPicker.setTitle("Notification background color");
            colorPicker.listener = new ColorPickerDialog.OnColorChangedListener() {
                @Override
                public final void onColorChanged(int color) {
                    settings.applyTheme(color);
                    // Stored under the "ui" group so the choice persists, and the preview is
                    // updated in place.
                    PreferenceHelper.putInt(settings.context, "ui", "notif_bg_color", color);
                    // change background with new color
                    if (previewContainer != null) {
                        // The background is reapplied to the container and to the notification
                        // view inside it.
                        settings.applyBackground(previewContainer, previewContainer.getChildAt(0));
                    }
                }
            };
            colorPicker.show();
        } else if (id == R.id.text_color) {
            final ColorPickerDialog colorPicker = new ColorPickerDialog(view.getContext(), settings.textColor);
            colorPicker.setTitle("Notification text color");
            colorPicker.listener = new ColorPickerDialog.OnColorChangedListener() {
                @Override
                public final void onColorChanged(int color) {
                    // change text color
                    settings.textColor = color;
                    PreferenceHelper.putInt(settings.context, "ui", "notif_text_color", color);
                    if (previewContainer != null) {
                        // Recolours the text in the whole preview container.
                        NotificationAdapter.applyTextColor(previewContainer, color);
                    }
                }
            };
            colorPicker.show();
        }
    }

    @Override
    public final void onDoubleTap(View view) {
        // A double tap opens the editor only in mode 0; onSingleTap handles mode 1.
        if (settings.tapMode == 0) {
            showEditorWhenLaidOut();
        }
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        final int viewId = adapterView.getId();

        if (viewId == R.id.tap_mode) {
            // The spinner position is stored directly as tapMode.
            settings.tapMode = position;
            PreferenceHelper.putInt(settings.context, "ui", "tap_mode", position);

            // change hint
            if (previewContainer != null) {
                // The hint TextView is found through the platform "text" id, the content text set
                // in buildPreview.
                final int textId = frame.getResources().getIdentifier("text", "id", "android");
                if (textId != 0) {
                    TextView tv = (TextView) previewContainer.findViewById(textId);
                    if (tv != null) {
                        tv.setText(getHintText());
                    }
                }
            }
        } else if (viewId == R.id.content_visibility) {
            settings.contentVisibility = position;
            PreferenceHelper.putInt(settings.context, "ui", "content_visibility", position);

            // show or hide notification view
            if (settings.contentVisibility == 0) {
                // show all content
                ViewUtils.removeFromParent(previewContainer);
                buildPreview();
            } else if (settings.contentVisibility == 1) {
                // hide content
                if (previewContainer == null) {
                    buildPreview();
                } else {
                    NotificationAdapter.applyColorExceptTitle(previewContainer.getChildAt(0), settings.textColor);
                }
            } else if (settings.contentVisibility == 2) {
                // hide notification view
                ViewUtils.removeFromParent(previewContainer);
                // Clearing the field makes later colour and hint updates skip the preview.
                previewContainer = null;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public final void onSingleTap(View view) {
        if (settings.tapMode == 1) {
            showEditorWhenLaidOut();
        }
    }
}
