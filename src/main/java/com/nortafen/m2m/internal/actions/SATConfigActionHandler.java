package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.data.SniffAndTellConfig;

import org.json.JSONObject;

/**
 * Stores the sniff-and-tell (beacon survey) settings the server sends.
 */
public class SATConfigActionHandler extends ActionHandler {
    public SATConfigActionHandler(JSONObject data) {
        super(data);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        SniffAndTellConfig config = new SniffAndTellConfig(context.getContext());
        config.setSurveyId(this.data.optString("survey_id", config.getSurveyId()));
        config.setSurveyTimestamp(System.currentTimeMillis() / 1000L);
        config.setRangeForSurvey(this.data.optLong("range_for_survey", config.getRangeForSurvey()));
        config.setRangeForNextNotifyWild(this.data.optLong("range_for_next_notify_wild", config.getRangeForNextNotifyWild()));
        config.setSleepForNextNotifyWild(this.data.optLong("sleep_for_next_notify_wild", config.getSleepForNextNotifyWild()));
        config.save();
    }
}
