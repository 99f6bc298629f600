/*
 * Holds the row view holder used by the adapter and a check of whether this app is an enabled
 * notification listener.
 */
package raldezo.notification;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

public final class NotificationHelper {

    /**
     * Wraps an inflated row; content is the container whose children are replaced on each bind.
     */
    static final class NotificationViewHolder extends RecyclerView.ViewHolder {
        ViewGroup content;

        public NotificationViewHolder(Context ctx) {
            super(View.inflate(ctx, R.layout.notif_item, null));
            content = (ViewGroup) this.itemView.findViewById(R.id.root);
        }
    }

    /**
     * Returns false below Jelly Bean MR2; otherwise it checks whether this package is among the
     * enabled listener packages.
     */
    public static boolean isListenerEnabled(Context context) {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Set<String> packages = NotificationManagerCompat.getEnabledListenerPackages(context);
            enabled = packages != null && packages.contains(context.getPackageName());
        }
        return enabled;
    }



}
