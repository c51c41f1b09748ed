package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONObject;

public class DecisionInfoActionHandler extends ActionHandler
{
    /**
     * Shadows the inherited data and holds only the nested "data" object. handle does nothing
     * when it is absent.
     */
    private JSONObject data;

    public DecisionInfoActionHandler(JSONObject jsonData)
    {
        super(jsonData);
        data = jsonData.optJSONObject("data");
    }

    @Override
    protected void handle(ActionHandlerContext context)
    {
        Log.debug("DETECTION-NOTIFY", "Sending notify");
        if (data != null)
            State.getInstance().getListenerManager().onM2mDecisionWithData(data);
    }
}
