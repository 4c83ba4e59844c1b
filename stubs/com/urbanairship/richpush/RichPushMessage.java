// Stand-in for Urban Airship's RichPushMessage: a message from its raw JSON
// ("message_id", "message_url"), with its read state.
package com.urbanairship.richpush;

import org.json.JSONException;
import org.json.JSONObject;

public class RichPushMessage {
    private final String messageId;
    private final String messageUrl;
    private final JSONObject rawJson;
    boolean read;

    public RichPushMessage(JSONObject rawJson) throws JSONException {
        this.messageId = rawJson.getString("message_id");
        this.messageUrl = rawJson.optString("message_url", null);
        this.rawJson = rawJson;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public JSONObject getRawMessageJSON() {
        return rawJson;
    }
}
