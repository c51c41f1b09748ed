/*
 * Stand-in for the IAB Open Measurement SDK (an ad-measurement service), under the short names the
 * SDK calls: AdSession. It records the ad view, start, finish and impressions; it sends nothing.
 */
package d.b.a.a.a.d;

import android.view.View;

public final class b_2 {
    final c_2 configuration;
    final d_2 context;
    View adView;
    boolean started;
    boolean finished;
    int impressions;

    private b_2(c_2 configuration, d_2 context) {
        this.configuration = configuration;
        this.context = context;
    }

    /** createAdSession */
    public static b_2 a(c_2 configuration, d_2 context) {
        return new b_2(configuration, context);
    }

    /** registerAdView */
    public void a(View adView) {
        this.adView = adView;
    }

    /** start */
    public void b() {
        started = true;
    }

    /** finish */
    public void a() {
        finished = true;
    }
}
