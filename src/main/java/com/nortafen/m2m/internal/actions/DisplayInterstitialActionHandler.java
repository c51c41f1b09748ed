package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;

import org.json.JSONObject;

/**
 * Shows the queued engagement over the current activity. The action is kept until the page has
 * shown it, so that M2MServiceUtil.maybeShowInterstitial launches it when the app comes to the
 * foreground (with no activity in front, the launch is dropped).
 */
public class DisplayInterstitialActionHandler extends ActionHandler {
    public DisplayInterstitialActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        State.getInstance().getDecisionData().setPrimaryJson(this.data);
        M2MWebViewActivity.launch(context.getContext());
    }
}
