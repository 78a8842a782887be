/*
 * Holds the prev, self and next link strings; toString prints all three, each quoted.
 */
package com.pridarix.up.datamodel;

public class Links
{
    public String prev;
    public String self;
    public String next;

    @Override
    public String toString()
    {
        return "Links{" +
                "prev='" + prev + '\'' +
                ", self='" + self + '\'' +
                ", next='" + next + '\'' +
                '}';
    }
}
