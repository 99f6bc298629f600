package raldezo.common.free;

import android.content.Context;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.LinearLayout;

import com.crash.report.ErrorReporter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import raldezo.common.utils.AppPreferences;
import raldezo.common.utils.PackageVerifier;

public final class AdHelper {
    /**
     * Returns null if creating or loading the banner throws, so callers must check for null before
     * adding it.
     */
    static AdView createBanner(Context context, int idResourceId) {
        AdView banner;
        try {
            banner = new AdView(context);
            banner.setAdUnitId(getAdUnitId(context, idResourceId));
            banner.setAdSize(AdSize.SMART_BANNER);
            banner.setAdListener(new BannerListener(banner));
            banner.loadAd(new AdRequest.Builder().build());
        } catch (Throwable ignored) {
            ErrorReporter.report(ignored);
            banner = null;
        }
        return banner;
    }

    public static String getAdUnitId(Context context, int idResourceId) {
        // The ad unit id is the shared gid string followed by the per-placement string, passed
        // through PackageVerifier.decode.
        return PackageVerifier.decode(context.getString(Ids.StringIds.gid) + context.getString(idResourceId));
    }

    // Keeps the banner hidden until an ad has loaded.
    private static final class BannerListener extends AdListener {
        private AdView adView;

        public BannerListener(AdView banner) {
            adView = banner;
            // Hidden here, before loadAd runs, so no empty slot is shown. If no ad ever loads, the
            // banner stays GONE.
            adView.setVisibility(View.GONE);
        }

        @Override
        public final void onAdLoaded() {
            adView.setVisibility(View.VISIBLE);
        }
    }

    public abstract static class AdFragment extends PreferenceFragment {
        private AdView adView;
        /**
         * In pro builds a banner is added only when isPrintEnabled is true; otherwise one is
         * always attempted. adView is stored even when null.
         */
        protected final void addAdBanner(LinearLayout container, int idResourceId) {
            if (getResources().getBoolean(Ids.BoolIds.pro)) {
                if (AppPreferences.isPrintEnabled(container.getContext())) {
                    AdView banner = createBanner(container.getContext(), idResourceId);
                    if (banner != null) {
                        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                        container.addView(banner, new LinearLayout.LayoutParams(-1, -2));
                    }
                    adView = banner;
                }
            } else {
                AdView banner = createBanner(container.getContext(), idResourceId);
                if (banner != null) {
                    container.addView(banner, new LinearLayout.LayoutParams(-1, -2));
                }
                adView = banner;
            }
        }
        @Override
        public void onDestroy() {
            // adView is null when no banner was made, such as in pro builds without print enabled
            // or after createBanner failed.
            if (adView != null) {
                adView.destroy();
            }
            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (adView != null) {
                adView.pause();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (adView != null) {
                adView.resume();
            }
        }
    }
}
