/*
 * Stand-in for the IAB Open Measurement SDK (an ad-measurement service), under the short names the
 * SDK calls: Owner, who reports an event.
 */
package d.b.a.a.a.d;

public enum f_2 {
    NATIVE
}
