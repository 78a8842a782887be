package com.pridarix.up.api;

/**
 * Tasks compare by priority, so a PriorityBlockingQueue can order them.
 */
interface IArmstrongTask extends Comparable<IArmstrongTask> {

  int getPriority();

  String toString();

}
