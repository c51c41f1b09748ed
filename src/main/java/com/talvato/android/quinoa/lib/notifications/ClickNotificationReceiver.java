package com.talvato.android.quinoa.lib.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The user clicked the survey notification: its survey URL is opened (redirect handler "sense360")
 * or handed to the host app's launch activity as the extra "extra_survey_url" (handler "app"), and
 * the click is recorded.
 */
public class ClickNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String surveyUrl = intent.getStringExtra(NotificationSender.EXTRA_SURVEY_URL);
        Intent survey;
        if (NotificationSender.APP_REDIRECT_HANDLER.equals(intent.getStringExtra(NotificationSender.EXTRA_REDIRECT_HANDLER))) {
            survey = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    .putExtra(NotificationSender.EXTRA_SURVEY_URL, surveyUrl);
        } else {
            survey = new Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl));
        }
        context.startActivity(survey.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        CancelNotificationReceiver.recordAnswer(context, intent, QuinoaNotificationEventType.ACTION_CLICKED);
    }
}
