/*
 * Handles "detection-notify" actions by passing the action's "info" object to
 * M2MServiceUtil.notifyBeaconDetection. info is null when the field is absent or not an object,
 * and it is passed on anyway.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

public class DetectionNotifyActionHandler extends ActionHandler
{
    JSONObject info = null;

    public DetectionNotifyActionHandler(JSONObject jsonData)
    {
        super(jsonData);
        info = jsonData.optJSONObject("info");
    }

    @Override
    protected void handle(ActionHandlerContext context)
    {
        Log.debug("DETECTION-NOTIFY", "Sending notify");
        M2MServiceUtil.notifyBeaconDetection(info);
    }
}
