/*
 * Installs a recording configuration as the session's statusInfo, then calls syncBandRecord, on
 * whichever thread runs it.
 */
package com.telnonex.synchromesh;

class SetCommandTask implements Runnable {
  final BandSession loop;
  final RecordingConfig command;

  SetCommandTask(BandSession bandScheduler, RecordingConfig recordingConfig) {
    this.loop = bandScheduler;
    this.command = recordingConfig;
  }

  @Override
  public void run() {
    loop.statusInfo = command;
    loop.syncBandRecord();
  }
}
