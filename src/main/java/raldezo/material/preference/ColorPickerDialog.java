/*
 * Builds its layout entirely in code as a vertical LinearLayout of rows. Each swatch is a View
 * with a GradientDrawable background and its colour stored as the tag, which onClick reads back
 * for the listener.
 */
package raldezo.material.preference;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.util.DimensionUtils;

/**
 * A grid of colour swatches. A tap reports the colour to listener and closes the dialog; the
 * swatch of the initial colour is outlined.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {
    /**
     * Sixteen ARGB colours fill four full rows of four.
     */
    private static final int[] COLORS = {
            Color.WHITE, 0xFFB0BEC5, 0xFF607D8B, Color.BLACK,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
            0xFF8BC34A, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548
    };

    public OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        // Swatches are 48dp square. At a density of 2 that is 96 px, so the padding, margins and
        // stroke width are each 96 / 12 = 8 px.
        int size = (int) DimensionUtils.toPixels(48f, TypedValue.COMPLEX_UNIT_DIP, context);
        int margin = size / 12;
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            // A new row starts at indices 0, 4, 8 and 12, so row is always set before the first
            // swatch is added to it.
            if (i % 4 == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(COLORS[i]);
            // Only an exact match, alpha included, gets the grey outline. Every other swatch draws
            // a transparent stroke of the same width.
            swatch.setStroke(margin, COLORS[i] == initialColor ? Color.GRAY : Color.TRANSPARENT);
            View view = new View(context);
            view.setBackgroundDrawable(swatch);
            view.setTag(COLORS[i]);
            view.setOnClickListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(view, params);
        }
        setContentView(grid);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onColorChanged((Integer) view.getTag());
        }
        dismiss();
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
