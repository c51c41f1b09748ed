/*
 * Turns a finished check-in location request into an onAvailableOpps callback carrying {"data":
 * ...} with the "actions" entry removed. A missing "data" key, or a value that is not an object,
 * is reported as error -100 through onError, and then no opportunities are delivered.
 */
package com.nortafen.m2m.internal;

import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.GetCheckInLocationNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import org.json.JSONException;
import org.json.JSONObject;

final class CheckInLocationSuccessListener implements OkNetworkTask.SuccessListener {
  GetCheckInLocationNetTask locationTask;

  @Override
  public void onSuccess() {
    JSONObject responseJson=new JSONObject();

    if(locationTask.responseJson.has("data")){
      try {
        JSONObject checkInJson=null;
        if(locationTask.responseJson.get("data") instanceof JSONObject){
          checkInJson = (JSONObject) locationTask.responseJson.get("data");
          // get returns the object held inside locationTask.responseJson, so removing "actions"
          // also changes the task's own response.
          checkInJson.remove("actions");

        }else{
          // A non-object value makes getJSONObject throw, which leads to the catch below.
          checkInJson = locationTask.responseJson.getJSONObject("data");
          //Remove actions
          checkInJson.remove("actions");
        }
        responseJson.put("data",checkInJson);
      } catch (JSONException e) {
        M2MError error= new M2MError(-100, "M2M Server has responded with improper JSON");
        State.getInstance().getListenerManager().onError(error.toJson());
        e.printStackTrace();
        return;//we drop here since a fatal error occured.

      }
    }else{
      M2MError error= new M2MError(-100, "M2M Server has responded with improper JSON");
      Log.forcedLogger.error("inmarket.M2M", "Error:"+error.toJson().toString());
      State.getInstance().getListenerManager().onError(error.toJson());
      return;//we drop here since a fatal error occured.

    }
    //call the listener
    State.getInstance().getListenerManager().onAvailableOpps(responseJson);
  }
}
