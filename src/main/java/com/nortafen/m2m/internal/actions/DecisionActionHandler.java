/*
 * Handles "decide" actions by scheduling an AdvertiserDecisionNetTask after the action's delay.
 * The task's flags come from State: pubLink is set if a last url exists, pubPush if a last message
 * exists, and adPush if State is running.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import org.json.JSONObject;

public class DecisionActionHandler extends ActionHandler
{
    static String TAG = "inmarket." + DecisionActionHandler.class.getSimpleName();
    public DecisionActionHandler(JSONObject data)
    {
        super(data);
    }

    @Override
    protected void handle(ActionHandlerContext context)
    {

        // A missing "delay" gives 0; the value is narrowed to int for the schedule call.
        long delay = this.data.optLong("delay");
        AdvertiserDecisionNetTask task = new AdvertiserDecisionNetTask();

        boolean pubLink = (State.getInstance().getLastUrl() != null) ;
        task.pubLink = pubLink;
        boolean pusPush = (State.getInstance().getLastMessage() != null) ;
        task.pubPush = pusPush;

        boolean adPush = State.getInstance().isRunning();
        task.adPush = adPush;

        ExecutorUtil.schedule(task, (int)delay);
    }
}
