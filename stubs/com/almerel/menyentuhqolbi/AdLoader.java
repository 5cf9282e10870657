package com.almerel.menyentuhqolbi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

// Stand-in for the ad network, which is not rebuilt here: it shows no ad and leaves the ad space hidden.
public class AdLoader {
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
