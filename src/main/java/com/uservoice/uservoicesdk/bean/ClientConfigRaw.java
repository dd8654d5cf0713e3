package com.uservoice.uservoicesdk.bean;

/**
 * The client config used while the portal's cannot be fetched; same form as /api/v1/client.json.
 * Field 117562 is the feedback type; its value at index 1 is the bug report (UserVoice.launchBugReport).
 */
public class ClientConfigRaw {

    public static String getString() {
        return "{\"client\":{\"custom_fields\":[{\"id\":117562,\"name\":\"Feedback type\",\"allow_blank\":false,"
                + "\"predefined_values\":[\"Suggestion\",\"Bug report\",\"Question\"]}]}}";
    }
}
