// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message as the messaging host hands it
// in. Its extras: "from" (the sender), "notification_title" and "notification_body" (the
// notification payload, present when either is), and every other extra is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String FROM = "from";
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_BODY = "notification_body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString(FROM);
        for (String key : extras.keySet())
            if (!key.equals(FROM) && !key.equals(NOTIFICATION_TITLE) && !key.equals(NOTIFICATION_BODY))
                data.put(key, extras.getString(key));
        notification = extras.containsKey(NOTIFICATION_TITLE) || extras.containsKey(NOTIFICATION_BODY)
                ? new Notification(extras.getString(NOTIFICATION_TITLE), extras.getString(NOTIFICATION_BODY))
                : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
