package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A suggestion's status and the colour it is shown in, e.g. "#07b0f1".
 */
public class Status extends BaseBean {

    private String name;
    @SerializedName("hex_color")
    private String hexColor;

    public String getName() { return name; }

    public String getHexColor() { return hexColor; }

    public static final Creator<Status> CREATOR = creator(Status.class);
}
