package com.uservoice.uservoicesdk.bean;

/**
 * The catalog (EKM) or topic an article or suggestion belongs to.
 */
public class Topic extends BaseBean {

    private String name;
    private Forum forum;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Forum getForum() { return forum; }

    public static final Creator<Topic> CREATOR = creator(Topic.class);
}
