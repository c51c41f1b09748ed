package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.UiUtil;

import org.json.JSONObject;

/**
 * Shows the action's "title" and "message" (placeholders filled from the decision's fields) as the
 * SDK's notification, if the app opted in to pushes, and keeps the action so that
 * M2MServiceUtil.restorePushNotification can show it again (silently).
 */
public class LocalPushActionHandler extends ActionHandler {
    static String TAG = "inmarket." + LocalPushActionHandler.class.getSimpleName();

    private boolean silent = false;

    public LocalPushActionHandler(JSONObject data) {
        super(data);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        Context ctx = context.getContext();
        if (!M2MSvcConfig.load(ctx).isOptedInForPush()) {
            Log.verbose(TAG, "handle() - not opted in for pushes");
            return;
        }
        String title = context.replacePlaceholders(this.data.optString("title"));
        String message = context.replacePlaceholders(this.data.optString("message"));
        try {
            // the id M2MServiceUtil.onForeground cancels
            UiUtil.showNotification(ctx, 323000002, title, message, silent);
            State.getInstance().getDecisionData().setSecondaryJson(this.data);
        } catch (ClassNotFoundException e) {
            Log.warnWithThrowable(TAG, "handle() - no launcher activity to open", e);
        }
    }
}
