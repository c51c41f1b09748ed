/*
 * Holds the survey and notify values in memory and mirrors them in the private SharedPreferences
 * file "inmarket.sniffandtell". The constructor loads them, the setters change only the fields,
 * and save writes them back. Callers must call save after changing values, or the changes are lost
 * with the instance. reset restores the defaults and saves at once.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SniffAndTellConfig {
    String surveyId;
    long sleepForNextNotifyWild = 0;
    long rangeForNextNotifyWild = 0;

    long rangeForSurvey = 1;
    long surveyTimestamp = 0;


    /**
     * Kept so that save and reset can reopen the same preferences file after construction.
     */
    Context context;

    /**
     * Each key is read with the same fallback as the field initializers and reset (range for
     * survey 1, the others 0, no survey id), so a fresh install and a reset give the same state.
     */
    public SniffAndTellConfig(Context context) {
        this.context = context;
        SharedPreferences settings = context.getSharedPreferences("inmarket.sniffandtell", Context.MODE_PRIVATE);
        setRangeForNextNotifyWild(settings.getLong("range_for_next_notify_wild", 0));
        setSleepForNextNotifyWild(settings.getLong("sleep_for_next_notify_wild", 0));
        setRangeForSurvey(settings.getLong("range_for_survey", 1));
        setSurveyId(settings.getString("survey_id", null));
        setSurveyTimestamp(settings.getLong("survey_timestamp", 0));
    }

    public long getRangeForNextNotifyWild() {
        return rangeForNextNotifyWild;
    }

    public void setRangeForNextNotifyWild(long rangeForNextNotifyWild) {
        this.rangeForNextNotifyWild = rangeForNextNotifyWild;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public long getRangeForSurvey() {
        return rangeForSurvey;
    }

    public void setRangeForSurvey(long rangeForSurvey) {
        this.rangeForSurvey = rangeForSurvey;
    }

    public long getSleepForNextNotifyWild() {
        return sleepForNextNotifyWild;
    }

    public void setSleepForNextNotifyWild(long sleepForNextNotifyWild) {
        this.sleepForNextNotifyWild = sleepForNextNotifyWild;
    }

    public long getSurveyTimestamp() {
        return surveyTimestamp;
    }

    public void setSurveyTimestamp(long surveyTimestamp) {
        this.surveyTimestamp = surveyTimestamp;
    }

    public String getSurveyId() {
        return surveyId;
    }

    /**
     * The survey id becomes null, so the save call below removes the stored id and timestamp keys
     * instead of writing them.
     */
    public void reset() {
        this.sleepForNextNotifyWild = 0;
        this.rangeForNextNotifyWild = 0;
        this.rangeForSurvey = 1;
        this.surveyId = null;
        this.surveyTimestamp = 0;
        save();
    }

    /**
     * All values are written in one editor and commit stores them synchronously before returning;
     * its success result is not checked.
     */
    public void save() {
        SharedPreferences settings = context.getSharedPreferences("inmarket.sniffandtell", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("range_for_next_notify_wild", getRangeForNextNotifyWild());
        editor.putLong("sleep_for_next_notify_wild", getSleepForNextNotifyWild());
        editor.putLong("range_for_survey", getRangeForSurvey());
        // Survey id and timestamp are written only when an id is set. With a null id the stored
        // entries are removed, so a new instance falls back to no survey id and timestamp 0.
        if (getSurveyId() != null) {
            editor.putString("survey_id", getSurveyId());
            editor.putLong("survey_timestamp", getSurveyTimestamp());
        } else {
            editor.remove("survey_id");
            editor.remove("survey_timestamp");
        }
        editor.commit();
    }
}
