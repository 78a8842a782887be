/*
 * Holds one comment with its author; Comments types a list of them.
 */
package com.pridarix.up.datamodel;

public class Comment
{
    public String xid;
    public long time_created;
    public String comment;
    public User user;

    public static class Comments extends UpArrayList<Comment> {}
}
