package com.telnonex.synchromesh;

import galmerio.TimelineManager;

/**
 * Applies all flags through a {@code TimelineManager} on the owner's database.
 */
class FlushTask implements Runnable {
  /**
   * The {@code SyncController2} who owns this task
   */
  final SyncController2 owner;


  /**
   * Construct a {@code FlushTask} for a {@code SyncController2}
   */
  FlushTask(SyncController2 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // A new manager is made on each run over the owner's database.
    TimelineManager writer = new TimelineManager(owner.database);
    writer.applyAllFlags();
  }
}
