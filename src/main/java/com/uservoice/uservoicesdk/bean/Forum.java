/*
 * Holds a forum's id and name. ForumDeserializer builds it through the package-private
 * constructor, and BaseBean parcels it.
 */
package com.uservoice.uservoicesdk.bean;

public class Forum extends BaseBean {

    private int id;
    private String name;

    Forum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public static final Creator<Forum> CREATOR = creator(Forum.class);
}
