package raldezo.common.free;

import android.app.Activity;
import android.content.Intent;

import com.crash.report.ErrorReporter;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.utils.prefs.PreferenceHelper;
import com.utils.storage.StreamReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import raldezo.common.utils.AppPreferences;

/**
 * Chooses the interstitial policy from an asset JSON config and a persisted expiry time. state is
 * swapped between RefreshState and DisabledState at run time.
 */
public final class InterstitialController {
    public abstract static class BaseActivity extends Activity {
        public abstract void moveToBack();
    }

    boolean adShown;
    BaseActivity activity;
    InterstitialAd interstitialAd;
    AdStrategy state;

    public InterstitialController(BaseActivity activity) {
        super();
        // On a read or JSON failure the fields assigned so far keep their values and state remains
        // null.
        try {
            this.activity = activity;
            String configFile = StreamReader.read(this.activity.getAssets().open("AdNfvrVK3KFMGTvkc0nF"));
            JSONObject config = new JSONObject(configFile);
            this.interstitialAd = new InterstitialAd(activity);
            this.interstitialAd.setAdUnitId(AdHelper.getAdUnitId(activity, Ids.StringIds.gad1));
            this.interstitialAd.setAdListener(new InterstitialListener());
            // In pro builds without print, ads are disabled for good: expiresAt is Long.MAX_VALUE,
            // which the clock never reaches.
            if (activity.getResources().getBoolean(Ids.BoolIds.pro) && !AppPreferences.isPrintEnabled(activity)) {
                this.state = new DisabledState(Long.MAX_VALUE);
            } else {
                long expiryDate = PreferenceHelper.getLong(this.activity, "misc", "afe");
                if (System.currentTimeMillis() > expiryDate) {
                    // Defaults are 4 unlocks before the first ad, 8 between ads, and 300 s after a
                    // close before the next load.
                    this.state = new RefreshState(config.optInt("d0", 4),
                            config.optInt("d", 8),
                            config.optInt("refresh", 300));
                } else {
                    this.state = new DisabledState(expiryDate);
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    private final class RefreshState extends AdState {
        private long nextAllowedAt = 0;
        private final int refreshSeconds;
        RefreshState(int minimumThreshold, int adThreshold, int refreshSeconds) {
            super(minimumThreshold, adThreshold);
            this.refreshSeconds = refreshSeconds;
        }

        @Override
        public final void onAdClosed() {
            super.onAdClosed();
            // For example, refresh 300 means no new load until 300000 ms after the ad closed.
            nextAllowedAt = System.currentTimeMillis() + refreshSeconds * 1000;
        }

        @Override
        protected final boolean needsReload() {
            // A reload needs both conditions: nothing loaded or loading, and the cooldown passed.
            return super.needsReload() && System.currentTimeMillis() >= nextAllowedAt;
        }

    }

    // The counter starts negative, so a number of unlocks pass before an ad is shown.
    private class AdState implements AdStrategy {
        private final int cycleSize;
        private int counter;

        AdState(int minimumThreshold, int adThreshold) {
            this.cycleSize = adThreshold;
            // For example, a minimum of 4 leaves the counter at -3..0 for unlocks 1 to 4, and the
            // fifth makes it 1.
            this.counter = -minimumThreshold;
        }

        private void loadAd() {
            try {
                // Reset on every load, so the next loaded ad goes through show() once.
                adShown = false;
                interstitialAd.loadAd(new AdRequest.Builder().build());
            } catch (Throwable ignored) {
                ErrorReporter.report(ignored);
            }
        }

        @Override
        public final void showAd() {
            boolean shouldMoveToBack;
            counter += 1;
            if (counter > 0) {
                // This unlock only starts a load and hides the locker; the ad can appear on a
                // later unlock.
                if (needsReload()) {
                    loadAd();
                    shouldMoveToBack = true;
                } else if (interstitialAd.isLoaded()) {
                    if (!adShown) {
                        interstitialAd.show();
                        adShown = true;
                        shouldMoveToBack = false;
                    } else {
                        // When the loaded ad was already shown, the ads library's AdActivity is
                        // started directly instead of calling show again.
                        Intent intent = new Intent(activity, AdActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        shouldMoveToBack = false;
                    }
                } else {
                    shouldMoveToBack = true;
                }
            } else {
                shouldMoveToBack = true;
            }
            if (shouldMoveToBack) {
                activity.moveToBack();
            }
        }

        @Override
        public final void reloadAd() {
            // Counts the unlock like showAd and may preload, but never shows an ad and always
            // moves back.
            counter += 1;
            if (counter > 0) {
                if (needsReload()) {
                    loadAd();
                }
            }
            activity.moveToBack();
        }

        @Override
        public final void scheduleNextAd() {
            try {
                String configFile = StreamReader.read(activity.getAssets().open("AdNfvrVK3KFMGTvkc0nF"));
                JSONObject config = new JSONObject(configFile);
                int hours = config.optInt("hour", 24);
                // For example, 24 hours adds 86,400,000 ms. The time is stored under "afe", which
                // the constructor reads, so the pause persists. On a read failure nothing is
                // stored and state is unchanged.
                long expiryDate = System.currentTimeMillis() + hours * 60 * 60 * 1000;
                PreferenceHelper.putLong(activity, "misc", "afe", expiryDate);
                state = new DisabledState(expiryDate);
            } catch (JSONException | IOException e) {
            }
        }

        @Override
        public void onAdClosed() {
            // After a close, the next ad needs cycleSize more unlocks. For example, 8 sets the
            // counter to -8, and the ninth unlock reaches 1.
            counter = -cycleSize;
            activity.moveToBack();
        }

        protected boolean needsReload() {
            return !interstitialAd.isLoaded() && !interstitialAd.isLoading();
        }
    }

    // Shows no ads until the given time has passed.
    private final class DisabledState implements AdStrategy {
        private final long expiresAt;
        DisabledState(long expiresAt) {
            this.expiresAt = expiresAt;
        }
        private void advance() {
            // Once expired, switches to RefreshState with a minimum of 0, so the next unlock can
            // load an ad. This call itself still only moves back.
            if (System.currentTimeMillis() >= expiresAt) {
                try {
                    String configFile = StreamReader.read(activity.getAssets().open("AdNfvrVK3KFMGTvkc0nF"));
                    JSONObject config = new JSONObject(configFile);
                    state = new RefreshState(0,
                            config.optInt("d", 8),
                            config.optInt("refresh", 300));
                } catch (JSONException | IOException e) {
                }
            }
            activity.moveToBack();
        }
        @Override
        public final void showAd() {
            advance();
        }
        @Override
        public final void reloadAd() {
            advance();
        }
        @Override
        public final void scheduleNextAd() {
        }
        @Override
        public final void onAdClosed() {
        }
    }

    interface AdStrategy {
        void showAd();

        void reloadAd();

        void scheduleNextAd();

        void onAdClosed();
    }

    private final class InterstitialListener extends AdListener {
        @Override
        public final void onAdClosed() {
            // Delegates to whichever state is current; DisabledState ignores it.
            state.onAdClosed();
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public final void onAdLeftApplication() {
            // Leaving the app through an ad pauses ads for the configured "hour" hours.
            state.scheduleNextAd();
        }

        @Override
        public final void onAdLoaded() {
        }

        @Override
        public final void onAdOpened() {
        }
    }
}
