/*
 * Saves the tapped API host under "m2m-api-host", closes M2MServiceUtil's dialog, logs the choice
 * and starts a forced background init; hosts, preferences and context must be set before any tap.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.nortafen.m2m.internal.util.UiUtil;

import java.util.ArrayList;

final class ApiHostItemClickListener implements AdapterView.OnItemClickListener {
  ArrayList hosts;
  SharedPreferences preferences;
  Context context;

  public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
    final String host = (String) hosts.get(i);

    final SharedPreferences.Editor editor = preferences.edit();
    editor.putString("m2m-api-host", host);
    // commit() writes synchronously, so the new host is stored before the re-init is queued.
    editor.commit();
    M2MServiceUtil.alertDialog.dismiss();

    UiUtil.logEvent(context, "m2mUrl:https://" + host);

    M2MServiceUtil.initInBackground(context, true);
  }
}
