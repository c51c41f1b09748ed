/*
 * A value object for one notification event: notification id, action id and millisecond timestamp.
 * Gson serializes it under snake_case keys, and Android can carry it in a Parcel. The Parcel
 * constructor reads the fields in the same order writeToParcel writes them (string, int, long);
 * changing one order without the other would mix up the fields. Equality and hashing both use all
 * three fields, so two events match only when id, action and time are all equal.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Class responsible for modeling the notification events that are stored and uploaded to the backend server.
 */
public class QuinoaNotificationEvent implements Parcelable {

    @SerializedName("notification_id")
    @SuppressWarnings("PMD.ShortVariable")
    private String notificationId;
    @SerializedName("action_id")
    private int actionId;
    @SerializedName("timestamp")
    private long eventTimestamp;

    /**
     * Read order must stay string, int, long to match writeToParcel.
     */
    protected QuinoaNotificationEvent(Parcel in) {
        notificationId = in.readString();
        actionId = in.readInt();
        eventTimestamp = in.readLong();
    }

    public QuinoaNotificationEvent(String notificationId, int actionId, long eventTimestamp) {
        this.notificationId = notificationId;
        this.actionId = actionId;
        this.eventTimestamp = eventTimestamp;
    }

    public int getActionId() {
        return actionId;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public String getNotificationId() {
        return notificationId;
    }

    /**
     * Joins the three fields with underscores; for example, id "n1", action 3 and time 1000 give
     * "n1_3_1000". A null id becomes the text "null".
     */
    public String getTag() {
        return notificationId + "_" + actionId + "_" + eventTimestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getNotificationId());
        dest.writeInt(getActionId());
        dest.writeLong(getEventTimestamp());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable factory that Android uses to rebuild events and arrays of events from a Parcel.
     */
    public static final Creator<QuinoaNotificationEvent> CREATOR = new Creator<QuinoaNotificationEvent>() {
        @Override
        public QuinoaNotificationEvent createFromParcel(Parcel in) {
            return new QuinoaNotificationEvent(in);
        }

        @Override
        public QuinoaNotificationEvent[] newArray(int size) {
            return new QuinoaNotificationEvent[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Compares exact classes, so an instance of a subclass is never equal to a
        // QuinoaNotificationEvent.
        if (o == null || QuinoaNotificationEvent.class != o.getClass()) {
            return false;
        }

        QuinoaNotificationEvent that = (QuinoaNotificationEvent) o;

        if (actionId != that.actionId) {
            return false;
        }

        if (eventTimestamp != that.eventTimestamp) {
            return false;
        }

        // Two null ids count as equal; a null id never equals a non-null one.
        return notificationId != null ? notificationId.equals(that.notificationId) : that.notificationId == null;
    }

    @Override
    public int hashCode() {
        int result = (notificationId != null ? notificationId.hashCode() : 0);
        result = 31 * result + actionId;
        // Folds the 64-bit timestamp into 32 bits by xoring its high and low halves, then combines
        // it with the 31 multiplier used for the other fields.
        result = 31 * result + (int) (eventTimestamp ^ (eventTimestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "QuinoaNotificationEvent{" +
                "notificationId='" + getNotificationId() + '\'' +
                ", actionId=" + getActionId() +
                ", eventTimestamp=" + getEventTimestamp() +
                '}';
    }
}
