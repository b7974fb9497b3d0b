package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the mobile ads banner: the ads library is not served here. Inflated from the
 * layout, it shows a plain box while an ad is loaded and nothing before or after.
 */
public class AdView extends View {
    private static final int LOADED_AD_COLOR = 0xFFFFE082;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(LOADED_AD_COLOR);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setBackground(null);
    }
}
