/*
 * Stand-in for the IAB Open Measurement SDK (an ad-measurement service), under the short names the
 * SDK calls: Partner, the integrating partner's name and version. It records, sends nothing.
 */
package d.b.a.a.a.d;

public final class g_2 {
    final String name;
    final String version;

    private g_2(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /** createPartner */
    public static g_2 a(String name, String version) {
        return new g_2(name, version);
    }
}
