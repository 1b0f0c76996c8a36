// Stand-in for Google Mobile Ads' AdView: a plain view; with no ad service here every load
// fails with "no fill" (3), reported to the listener even when it is set after loadAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener listener;
    private boolean failurePending;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
        if (failurePending && listener != null) {
            failurePending = false;
            listener.onAdFailedToLoad(3);
        }
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(3);
        } else {
            failurePending = true;
        }
    }
}
