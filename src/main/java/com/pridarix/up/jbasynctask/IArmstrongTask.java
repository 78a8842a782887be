/*
 * A task contract ordered by priority, through Comparable and getPriority.
 */
package com.pridarix.up.jbasynctask;

interface IArmstrongTask extends Comparable<IArmstrongTask> {
    public int getPriority();
    public String toString();
}
