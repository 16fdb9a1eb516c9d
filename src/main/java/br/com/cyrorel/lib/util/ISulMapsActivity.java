package br.com.cyrorel.lib.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base for map screens: a support FragmentActivity that turns analytics on through the same
 * FEATURES bit mask as ISulActivity.
 */
@SuppressLint("Registered")
public abstract class ISulMapsActivity extends FragmentActivity {

    protected final static int FEATURE_ANALYTICS = 1;
    /**
     * This is the OR of the values from setupFeatures, read in onStart.
     */
    protected int FEATURES = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is called from onCreate, before the subclass's own onCreate code after super runs.
        // Null means no features.
        int[] feats = setupFeatures();
        if (feats != null) {
            for (int feature : feats) {
                FEATURES |= feature;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, so coming back to the screen sends it again.
        if ((FEATURES & FEATURE_ANALYTICS) > 0)
            ISulAnalyticsTracker.sendScreen(this);
    }

    /**
     * @return lista de features adicional
     */
    protected abstract int[] setupFeatures();

    /**
     * @return String contendo o nome atual da activity para efeitos de estatísticas
     */
    public abstract String getScreenName();
}
