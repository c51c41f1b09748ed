/*
 * Stand-in for the IAB Open Measurement SDK (an ad-measurement service), under the short names the
 * SDK calls: AdEvents of a session. An impression is recorded on the session, and sent nowhere.
 */
package d.b.a.a.a.d;

public final class a_2 {
    private final b_2 session;

    private a_2(b_2 session) {
        this.session = session;
    }

    /** createAdEvents */
    public static a_2 a(b_2 session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new a_2(session);
    }

    /** impressionOccurred */
    public void a() {
        if (!session.started || session.finished) {
            throw new IllegalStateException("AdSession is not started");
        }
        session.impressions++;
    }
}
