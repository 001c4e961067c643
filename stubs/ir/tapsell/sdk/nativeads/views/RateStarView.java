package ir.tapsell.sdk.nativeads.views;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad SDK's star rating view: it keeps the rate that it shows.
 */
public class RateStarView extends View {
    private float rate;

    public RateStarView(Context context) {
        super(context);
    }

    public void setRate(float rate) {
        this.rate = rate;
        invalidate();
    }

    public float getRate() {
        return rate;
    }
}
