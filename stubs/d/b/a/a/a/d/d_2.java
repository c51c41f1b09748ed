/*
 * Stand-in for the IAB Open Measurement SDK (an ad-measurement service), under the short names the
 * SDK calls: AdSessionContext of an HTML ad in a web view.
 */
package d.b.a.a.a.d;

import android.webkit.WebView;

public final class d_2 {
    final g_2 partner;
    final WebView webView;
    final String customReferenceData;

    private d_2(g_2 partner, WebView webView, String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.customReferenceData = customReferenceData;
    }

    /** createHtmlAdSessionContext */
    public static d_2 a(g_2 partner, WebView webView, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("partner and web view are required");
        }
        return new d_2(partner, webView, customReferenceData);
    }
}
