package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Pairs an Android context with the current decision data for placeholder expansion.
 */
public class ActionHandlerContext {

    private static String TAG = "inmarket." + ActionHandlerContext.class.getSimpleName();

    private Context context;

    private JSONObject data;

    /**
     * Leaves the context null; call withContext before replacePlaceholders, which loads config
     * with it.
     */
    public ActionHandlerContext() {
        this.data = State.getInstance().getDecisionData().getData();
    }

    public ActionHandlerContext(Context context) {
        this.context = context;
        this.data = State.getInstance().getDecisionData().getData();
    }

    public Context getContext() {
        return this.context;
    }

    public ActionHandlerContext withContext(Context context) {
        this.context = context;
        return this;
    }

    /*
     * Replace placeholders in the form of {key} that are in this
     * context's data in a string with
     * the values from that data.
     */
    public String replacePlaceholders(String input) {

        // null safe
        if (input == null || this.data == null) {
            return input;
        }

        String output = input;

        // synchronize on the map to ensure that the context's data can't
        // change while we are trying to iterate over it.
        synchronized (data) {
            // Each key is replaced in turn, e.g. data {"a":"1"} turns "x{a}" into "x1". A
            // non-string value is inserted in its string form, and a JSON null as empty text.
            Iterator<String> i = data.keys();
            while (i.hasNext()) {
                try {
                    String key = i.next();
                    Object data = this.data.get(key);
                    if (data != null) {
                        output = output.replace("{" + key + "}",
                                JSONObject.NULL.equals(data) ? "" : String.valueOf(data));
                    }
                }
                catch (Exception e1)
                {
                    Log.warnWithThrowable(TAG, "Exception", e1);
                }
            }
        }

        // now, replace {publisher_user_id} in the uri.
        M2MSvcConfig config = M2MSvcConfig.load(context);
        String userId = config.getPublisherUserId();
        if (userId != null) {
            output = output.replace("{publisher_user_id}", userId);
        }
        return output;
    }

}
