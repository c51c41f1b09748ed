package com.talvato.android.quinoa.lib.notifications;

/**
 * A survey notification: what it shows, the survey it opens and who opens it (redirect handler
 * "sense360" opens the URL, "app" hands it to the host app).
 */
public class QuinoaNotification {

    private final String id;
    private final String ticker;
    private final String title;
    private final String text;
    private final String url;
    private final String redirectHandler;

    public QuinoaNotification(String id, String ticker, String title, String text, String url, String redirectHandler) {
        this.id = id;
        this.ticker = ticker;
        this.title = title;
        this.text = text;
        this.url = url;
        this.redirectHandler = redirectHandler;
    }

    public String getId() {
        return id;
    }

    public String getTicker() {
        return ticker;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getRedirectHandler() {
        return redirectHandler;
    }
}
