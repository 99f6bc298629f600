/*
 * Shows a single-choice list of the .ttf files found in /system/fonts, previews each one in its
 * own typeface with a sample text, and reports the tapped font name to a listener. The constructor
 * fills a static name cache once per process, sorts it, and hands it to FontAdapter. FontAdapter
 * binds rows through FontViewHolder and loads each preview with loadTypeface. Every instance
 * shares the cached array, so later dialogs in the same process never rescan the directory. A tap
 * moves the radio check, calls the listener only when the choice changed, and always dismisses the
 * dialog.
 */
package raldezo.gesture.common.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.crash.report.ErrorReporter;
import com.util.DimensionUtils;
import raldezo.gesture.common.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class FontPickerDialog extends AlertDialog {
    /**
     * Holds bare file names such as "Roboto-Regular.ttf", not paths. It is null until the first
     * constructor call, and stays null if the directory could not be listed.
     */
    private static String[] fontNames;

    private final String sampleText;
    private final int requestCode;
    private final FontSelectListener listener;

    /**
     * Gets the chosen font's file name together with the request code the dialog was built with,
     * so one listener can serve several pickers.
     */
    public interface FontSelectListener {
        void onFontSelected (int requestCode, String fontName);
    }

    /**
     * Linear search by equals. Returns -1 for a null name, a null array or no match, and the
     * adapter reads -1 as nothing selected.
     */
    private static int indexOf ( String object, String[] array ) {
        if ( object == null || array == null ) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (object.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when no default family is given, and onBindViewHolder shows that null result as
     * a red preview.
     */
    private static Typeface createSystemTypeface (String defaultFont) {
        return defaultFont != null ?
                Typeface.create(defaultFont, Typeface.NORMAL) :
                null;
    }

    /**
     * Loads a font by file name from the system font directory. A null name, or a load that
     * throws, falls back to the default family. A failed load is also reported with the font name
     * attached and shown as a toast. With a null defaultFont, which is what the adapter passes, a
     * failed load gives null.
     */
    public static Typeface loadTypeface (String name, String defaultFont, Context context) {
        Typeface tf;
        if (name != null) {
            try {
                tf = Typeface.createFromFile("/system/fonts/" + name);
            } catch (Exception e) {
                ErrorReporter.setValue("font", name);
                ErrorReporter.report(e);
                DimensionUtils.showToast( String.format("Failed to load font %s", name), context);
                tf = createSystemTypeface(defaultFont);
            }
        } else {
            tf = createSystemTypeface(defaultFont);
        }
        return tf;
    }

    protected FontPickerDialog (Context context, String sampleText, String selectedFont, int requestCode, FontSelectListener listener) {
        super(context);
        // Blank or whitespace-only sample text is replaced by a fixed sample, so every preview row
        // shows something.
        this.sampleText = sampleText == null || sampleText.trim().equals("") ? "123 abc ABC" : sampleText;
        this.requestCode = requestCode;
        this.listener = listener;

        // Only the first dialog in the process scans the directory; later ones reuse the sorted
        // array.
        if ( fontNames == null ) {
            // File.list returns null if the directory cannot be read, and that leads to the
            // no-fonts message below.
            fontNames = new File("/system/fonts/").list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".ttf");
                }
            });
            if ( fontNames != null) {
                // From API 14, Roboto files are sorted to the top; older versions get plain name
                // order.
                if  ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                    Arrays.sort(fontNames, new RobotoFirstComparator());
                } else {
                    Arrays.sort(fontNames);
                }
            }
        }

        if (fontNames != null && fontNames.length > 0) {
            RecyclerView rv = (RecyclerView) View.inflate(getContext(), R.layout.recycler_v, null);
            rv.setHasFixedSize(true);
            rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            // An unknown or null selected font gives -1, so no row is checked and the list is not
            // scrolled.
            rv.setAdapter(new FontAdapter( rv, indexOf( selectedFont, fontNames )));
            setView( rv );
        } else {
            setMessage("No fonts found.");
        }
        // The cancel button has no click listener, so pressing it only closes the dialog and the
        // font listener is not called.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * Sets the sample text once, when the holder is created, because it is the same for every row.
     * On bind only the typeface, color, label and check state change.
     */
    private final class FontViewHolder extends RecyclerView.ViewHolder {
        private TextView previewView;
        private TextView labelView;
        private RadioButton radioButton;

        public FontViewHolder ( View itemView ) {
            super(itemView );
            previewView = (TextView) itemView.findViewById( R.id.text1 );
            previewView.setText(sampleText);
            labelView = (TextView) itemView.findViewById( R.id.text2 );
            radioButton = (RadioButton) itemView.findViewById(R.id.radio);
        }
    }

    /**
     * Tracks the checked position itself. It keeps the RecyclerView so a clicked row view can be
     * mapped back to its holder.
     */
    private final class FontAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private RecyclerView recyclerView;
        private int selectedIndex;

        public FontAdapter ( RecyclerView recyclerView, int selected ) {
            this.recyclerView = recyclerView;
            this.selectedIndex = selected;
            if (selected >= 0) {
                recyclerView.scrollToPosition(selected);
            }
        }

        @Override
        public final int getItemCount() {
            return fontNames.length;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(getContext(), R.layout.font_item, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            view.setOnClickListener(this);
            return new FontViewHolder( view );
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
            final FontViewHolder h = (FontViewHolder) v;

            // The typeface is loaded again on every bind, including when a recycled row scrolls
            // back into view.
            final Typeface tf = loadTypeface( fontNames[i], null, getContext() );
            h.previewView.setTypeface(tf);
            // Fonts that fail to load are previewed in red.
            h.previewView.setTextColor( tf != null ?  Color.WHITE : Color.RED );
            String name = fontNames[i];
            // Drops the last four characters, the ".ttf" that the directory filter guarantees; for
            // example "Roboto-Bold.ttf" becomes "Roboto-Bold".
            h.labelView.setText(name.substring( 0, name.length() - 4 ));
            h.radioButton.setChecked(i == selectedIndex);
        }

        @Override
        public final void onClick(View view) {
            final FontViewHolder holder = (FontViewHolder) recyclerView.getChildViewHolder(view);
            final int newSelected = holder.getAdapterPosition();
            if (selectedIndex != newSelected) {
                // The previously checked row is found only if it is currently laid out. A row that
                // is off screen gets its state from selectedIndex when it is next bound.
                final FontViewHolder selected = (FontViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedIndex);
                if (selected != null) {
                    selected.radioButton.setChecked(false);
                }
                holder.radioButton.setChecked( true);
                selectedIndex = newSelected;

                // The listener is told only about a change; tapping the font that is already
                // checked just closes the dialog.
                if ( listener != null ) {
                    listener.onFontSelected( requestCode, fontNames[newSelected]);
                }
            }
            dismiss();
        }
    }

    // Orders Roboto fonts before all others, then by file name.
    private final static class RobotoFirstComparator implements Comparator<String> {
        @Override
        public int compare( String font1, String font2 ) {
            // The prefix test ignores case, so "roboto-x.ttf" counts as Roboto, but ties are
            // broken with case-sensitive compareTo on the original names. For example,
            // "DroidSans.ttf" against "Roboto-Bold.ttf" returns 1, which places Roboto first.
            final String lower1 = font1.toLowerCase( Locale.US );
            final String lower2 = font2.toLowerCase( Locale.US );
            if ( lower1.startsWith("roboto") ) {
                if ( lower2.startsWith("roboto") ) {
                    return font1.compareTo(font2);
                }
                return -1;
            }
            if ( lower2.startsWith("roboto") ) {
                return 1;
            }
            return font1.compareTo(font2);
        }
    }
}
