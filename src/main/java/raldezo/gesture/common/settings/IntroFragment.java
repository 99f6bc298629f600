/*
 * Inflates the intro layout and wires its start button. The click raises a counter and then hands
 * control to the hosting MainActivity.
 */
package raldezo.gesture.common.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.utils.prefs.PreferenceHelper;

import raldezo.gesture.common.MainActivity;
import raldezo.gesture.common.R;

/**
 * The first-run screen. Leaving it counts the intro as seen ("misc"/"ai") and goes on to the
 * permission screen.
 */
public final class IntroFragment extends Fragment implements View.OnClickListener {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro, container, false);
        view.findViewById(R.id.start).setOnClickListener(this);
        return view;
    }

    @Override
    public final void onClick(View view) {
        // The stored value grows by one on each click, starting from a default of 0, so it counts
        // how often the intro was left rather than storing a flag. The cast requires the host to
        // be a MainActivity.
        PreferenceHelper.putInt(getActivity(), "misc", "ai",
                PreferenceHelper.getInt(getActivity(), "misc", "ai", 0) + 1);
        ((MainActivity) getActivity()).onLockerDisabled();
    }
}
