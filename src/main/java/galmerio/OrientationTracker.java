/*
 * At most once per toHighWord(200000) ticks of an 8-bit step clock, converts the three
 * short-window axis means from ActivityWindow into pitch, roll and yaw. It classifies the pose
 * into one of six orientation codes and debounces changes through a candidate state before
 * reporting them with host.notifyEvent. After orientation 16 becomes stable, it watches, for a
 * limited time, whether every axis turns nearly still, and reports 0x15 if so. reset clears the
 * stable orientation and flags but leaves the candidate state as it was.
 */
package galmerio;

import com.telnonex.support.Logger;

class OrientationTracker {
    private final MotionEngine host;
    private final ActivityWindow sensors;

    /**
     * 0 means no pending change; 1 means a different orientation is being timed.
     */
    private int candidateState;

    private int candidateSince;

    /**
     * Last reported orientation; 0 after reset matches none of the six codes, so the next
     * classification starts a candidate.
     */
    private int stableOrientation;

    private int candidateOrientation;

    private int lastTime;

    private boolean flagged;

    private boolean flat;

    private int yaw;

    private int flaggedSince;

    int roll;

    int pitch;

    public OrientationTracker(MotionEngine host, ActivityWindow buffer) {
        sensors = buffer;
        this.host = host;
    }

    void update(int event) {
        int now = host.getStepsLow8();
        // Masking with 255 keeps the difference correct across the 8-bit wrap; for example, last
        // 250 and now 4 give 10.
        int elapsed = now - lastTime & 255;
        if (elapsed >= MotionEngine.toHighWord(200000)) {
            lastTime = now;
            int meanX = sensors.getShortMean(0);
            int meanY = sensors.getShortMean(1);
            int meanZ = sensors.getShortMean(2);
            pitch = Angles.angle(meanY, -meanZ);
            int pitchMag = Math.abs(pitch);
            roll = Angles.angle(meanX, -meanZ);
            int rollMag = Math.abs(roll);
            this.yaw = Angles.angle(meanX, meanY);
            // Flat needs roll and yaw below 35 in magnitude, with pitch strictly between 20 and
            // 90.
            this.flat = Math.abs(roll) < 35 && Math.abs(this.yaw) < 35 && pitch < 90 && pitch > 0x14;
            int orientation;
            // Nearly level in both pitch and roll (below 6) gives 16 when meanZ is positive, else
            // 15.
            if (pitchMag < 6 && rollMag < 6) {
                orientation = meanZ > 0 ? 16 : 15;
            } else {
                // quadrant of the device's rotation in the X/Y plane
                int yawAngle = Angles.angle(meanY, meanX);
                // Half-open quadrants: [-45, 45) gives 12, [45, 135) gives 13, [-135, -45) gives
                // 14, and everything else gives 11.
                if (yawAngle >= -45 && yawAngle < 45) {
                    orientation = 12;
                } else if (yawAngle >= 45 && yawAngle < 135) {
                    orientation = 13;
                } else if (yawAngle >= -135 && yawAngle < -45) {
                    orientation = 14;
                } else {
                    orientation = 11;
                }
            }

            // This is the window's retired dominant axis, used to choose which axis range gates
            // acceptance.
            int currentTime = sensors.getCurrentTime();
            int ticks = now - candidateSince & 255;
            switch (candidateState) {
                case 0:
                    if (orientation != stableOrientation) {
                        candidateOrientation = orientation;
                        candidateState = 1;
                        candidateSince = now;
                    }
                    break;
                case 1:
                    // Returning to the stable orientation cancels the candidate, and a different
                    // new orientation restarts its timer.
                    if (orientation == stableOrientation) {
                        candidateState = 0;
                    } else if (orientation != candidateOrientation) {
                        candidateOrientation = orientation;
                        candidateSince = now;
                    } else if (ticks > (MotionEngine.toHighWord(600000) & 255)) {
                        // Acceptance also needs that axis's range below 1500; otherwise the timer
                        // restarts, so a change is reported only after a quiet enough period.
                        if (sensors.getRangeOf(currentTime) < 1500) {
                            stableOrientation = candidateOrientation;
                            candidateState = 0;
                            host.notifyEvent(stableOrientation);
                            flagged = stableOrientation == 16;
                            flaggedSince = now;
                        } else {
                            candidateSince = now;
                        }
                    }
                    break;
                default:
                    break;
            }

            // The 16-orientation watch expires after its timeout. Within it, a range below 30 on
            // every axis notifies 0x15 once.
            if (flagged) {
                int elapsedSinceFlag = host.getStepsLow8() - flaggedSince & 255;
                if (elapsedSinceFlag > (MotionEngine.toHighWord(2000000) & 255)) {
                    flagged = false;
                } else if (sensors.getRangeOf(-1) < 30) {
                    flagged = false;
                    host.notifyEvent(0x15);
                }
            }
        }
    }

    void reset() {
        stableOrientation = 0;
        flagged = false;
        flat = false;
    }

    int getYaw() {
        return yaw;
    }

    boolean isFlat() {
        return flat;
    }



    private static final Logger log = Logger.forClass(OrientationTracker.class);
}
