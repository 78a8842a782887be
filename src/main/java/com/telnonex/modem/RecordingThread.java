/*
 * Background reader for one recording attempt of HeadsetAudioRecorder. It fills the owner's buffer
 * in chunks of chunkSize bytes and hands each chunk to processBuffer, for up to 9 seconds or until
 * unplug, detection or a read error. After reading it releases the owner's audio. In every case it
 * then notifies the owner's lock to wake the searcher.
 */
package com.telnonex.modem;

import android.media.AudioRecord;

class RecordingThread extends Thread {

	final HeadsetAudioRecorder owner;	
	final int chunkSize;

	RecordingThread(HeadsetAudioRecorder owner, int chunkSize) {
		this.owner = owner;
		this.chunkSize = chunkSize;
	}

	@Override
	public void run() {
		if(owner.audioRecord != null) {
			long now = System.currentTimeMillis();
			int read;
			int amount = 0;

			try {
				boolean aborted = false;

				try {
					// The 9000 ms cap is below the 11000 ms wait in isRunning, so normally this
					// thread ends that wait, not the timeout.
					while(owner.headsetPlugged && !owner.recordError && !owner.detected && ((System.currentTimeMillis() - now) <= 9000)) {
						read = 0;
						amount = 0;

						try {
							owner.buffer.clear();

							// Partial reads accumulate until the chunk is full, the headset is
							// unplugged or a read returns a negative code, e.g. three 8192-byte
							// reads fill a 24576-byte chunk.
							while(owner.headsetPlugged && read >= 0 && amount < chunkSize) {
								if(owner.audioRecord != null) {
									read = owner.audioRecord.read(owner.buffer.array(), amount, chunkSize - amount);
								}
								else {
									// A recorder nulled by another thread's release ends the chunk
									// as an error.
									read = AudioRecord.ERROR_INVALID_OPERATION;
								}

								if(read >= 0) {
									amount += read;
								}
							}

							// The position marks the bytes read so processBuffer's flip exposes
							// exactly them.
							owner.buffer.position(amount);

							if(read <= -1) {
								owner.recordError = true;
							}
							else if(owner.headsetPlugged) {
								/* Analyze the chunk */
								owner.processBuffer(amount);
							}

							owner.onBuffer(owner.buffer);
						}
						catch(NullPointerException npe) {
							aborted = true;
							break;
						}
					}
				}
				catch(Exception e) {
					// Any other exception is recorded as an error; the finally block still
					// releases audio.
					owner.recordError = true;
				}

				if(aborted) {
					/* Analyze what was read before the loop was cut short */
					owner.processBuffer(amount);
				}
			}
			finally {
				owner.releaseAudio();
			}
		}
		// The notify happens even without a recorder, so the waiting search need not sit out its
		// full timeout.
		synchronized(owner.lock) {
			owner.lock.notify();
		}
	}
}
