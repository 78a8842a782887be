package com.telnonex.synchromesh;

import galmerio.TimelineManager;

/**
 * Applies all flags through a {@code TimelineManager} on the owner's database.
 */
class FlushTask implements Runnable {
  /**
   * The {@code BandSession} who owns this task
   */
  final BandSession owner;


  /**
   * Construct a {@code FlushTask} for a {@code BandSession}
   */
  FlushTask(BandSession owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // A new manager is made on each run over the owner's database.
    TimelineManager writer = new TimelineManager(owner.database);
    writer.applyAllFlags();
  }
}
