/*
 * Returns the GCM registration id the app should use. It registers anew with the project id only
 * when the stored id is empty or was obtained under a different app version, and otherwise returns
 * the given id unchanged. A failed registration yields an empty string rather than null.
 */
package com.lornebex.couponsherpa.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lornebex.couponsherpa.app.MyLog;

import java.io.IOException;

public class RegisterGCMLoader extends AsyncTaskLoader<String> {

	int registeredAppVersion;
	int currentAppVersion;
	
	GoogleCloudMessaging gcm;
	String gcm_project_id;
	String gcm_registration_id;
	
	public RegisterGCMLoader(Context context, String gcm_project_id, String gcm_registration_id, int registeredAppVersion, int currentAppVersion) {
		super(context);
		
		this.gcm = GoogleCloudMessaging.getInstance(context);
		
		this.gcm_project_id = gcm_project_id;
		this.gcm_registration_id = gcm_registration_id;
		this.registeredAppVersion = registeredAppVersion;
		this.currentAppVersion = currentAppVersion;
	}

	@Override
	public String loadInBackground() {
		
		MyLog.i("Registering for GCM");
		
		//Register again when the app version changed or there is no registration id yet
		if (this.registeredAppVersion != this.currentAppVersion || this.gcm_registration_id.isEmpty()) {

			try {
				this.gcm_registration_id = this.gcm.register(this.gcm_project_id);
			} catch (IOException e) {
				MyLog.e("Error registering for GCM!");

				MyLog.e(e.getMessage());

				// The empty string lets callers detect failure with isEmpty, and the same
				// condition above triggers another attempt on the next load.
				this.gcm_registration_id = "";
			}

		}
		
		return this.gcm_registration_id;
	}

}
