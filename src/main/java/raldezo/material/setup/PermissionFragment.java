package raldezo.material.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import raldezo.common.LockerService;
import raldezo.common.utils.AppPreferences;
import raldezo.common.utils.OverlayPermissions;
import raldezo.material.NavigationDrawerFragment;
import raldezo.material.R;

/**
 * The prerequisites screen: one step for each unmet prerequisite, each opening the system screen
 * that grants it, and a last step that turns the locker on.
 */
public final class PermissionFragment extends Fragment implements View.OnClickListener {

    /** One bit for each met prerequisite, in step order. */
    public int state;

    public static final class StepState {
        public static final int ACCESSIBILITY = 0;
        public static final int OVERLAY = 1;
        public static final int XIAOMI = 2;
        public static final int MEIZU = 3;
        public static final int ENABLE = 4;

        /** The first step whose prerequisite is unmet; ENABLE once all are met. */
        public static int getStep(int state) {
            return Integer.numberOfTrailingZeros(~state);
        }

        static int of(Context context) {
            int state = 0;
            if (isAccessibilityServiceEnabled(context)) state |= 1 << ACCESSIBILITY;
            if (!OverlayPermissions.needsOverlayPermission(context)) state |= 1 << OVERLAY;
            if (!OverlayPermissions.isManufacturerRestricted(context, "xiaomi")) state |= 1 << XIAOMI;
            if (!OverlayPermissions.isManufacturerRestricted(context, "meizu")) state |= 1 << MEIZU;
            return state;
        }
    }

    /** Whether LockerService is among the enabled accessibility services. */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(context, LockerService.class);
        if (services != null) {
            for (String name : services.split(":")) {
                if (service.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    private TextView title;
    private TextView message;
    private TextView next;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission, container, false);
        title = (TextView) view.findViewById(R.id.title);
        message = (TextView) view.findViewById(R.id.message);
        next = (TextView) view.findViewById(R.id.next);
        next.setOnClickListener(this);
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The user comes back from the system screens here, so the state is read again.
        state = StepState.of(getActivity());
        int step = StepState.getStep(state);
        title.setText(getResources().getStringArray(R.array.permission_titles)[step]);
        message.setText(getResources().getStringArray(R.array.permission_messages)[step]);
        next.setText(getResources().getStringArray(R.array.permission_actions)[step]);
    }

    @Override
    public final void onClick(View view) {
        Activity activity = getActivity();
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        Intent intent;
        switch (StepState.getStep(state)) {
            case StepState.ACCESSIBILITY:
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                break;
            case StepState.OVERLAY:
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                break;
            case StepState.XIAOMI:
                intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                        .putExtra("extra_pkgname", activity.getPackageName());
                break;
            case StepState.MEIZU:
                intent = new Intent("com.meizu.safe.security.SHOW_APPSEC")
                        .putExtra("packageName", activity.getPackageName());
                break;
            default:
                AppPreferences.setLockerEnabled(activity, true);
                // The screen may have been pushed over the settings when a permission was lost.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ((NavigationDrawerFragment.NavigationListener) activity).onLockerEnabled();
                return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Vendor screens differ between system versions; the app's details screen is the
            // common way to their permissions.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        }
    }
}
