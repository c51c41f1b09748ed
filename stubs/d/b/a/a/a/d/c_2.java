/*
 * Stand-in for the IAB Open Measurement SDK (an ad-measurement service), under the short names the
 * SDK calls: AdSessionConfiguration, who owns impressions and video events.
 */
package d.b.a.a.a.d;

public final class c_2 {
    final f_2 impressionOwner;
    final f_2 videoEventsOwner;
    final boolean isolateVerificationScripts;

    private c_2(f_2 impressionOwner, f_2 videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    /** createAdSessionConfiguration */
    public static c_2 a(f_2 impressionOwner, f_2 videoEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null) {
            throw new IllegalArgumentException("Impression owner is null");
        }
        return new c_2(impressionOwner, videoEventsOwner, isolateVerificationScripts);
    }
}
