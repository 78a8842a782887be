/*
 * Drives a band's connection and data sync as a hierarchical state machine over a BandSession,
 * which supplies every condition the handlers test and runs every action they take. Events enter
 * through dispatchAndNotify and reach the handler of the current state. A handler either acts and
 * returns emptyState, requests a new state with transitionTo or setCurrentState, or returns
 * another state that gets the event next. By those returns the states form a tree: INIT, OFFLINE,
 * ONLINE, BAND_UNREACHABLE and DEAD fall back to sTopMethod; OFFLINE holds the no-BLE, disabled,
 * suspend and connecting states, and ONLINE holds FG, BG and the two parked states. Handlers name
 * states through static Method fields that the static block resolves by reflection.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;
import java.lang.reflect.Method;

/**
 * Hierarchical state machine for band connection and sync. Each s_* method handles one state
 * and returns its parent state for events it does not handle.
 */
/* package */ class HSMSync extends HSMBase {
    private static final Logger LOG = Logger.forClass(HSMSync.class);

    /**
     * The only link to the band side: handlers read conditions from it and send it their actions,
     * and dispatchAndNotify calls its flushPending after a state change.
     */
    private final BandSession controller;

    public HSMSync(BandSession controller) {
        // INIT is a static field filled by the static block, and class initialization finishes
        // before any constructor runs, so the starting handler is already resolved here.
        super(new StateHandler(INIT));
        this.controller = controller;
    }

    public void postStart() {
        // Construction only records INIT as the start; the base init() runs when this is called,
        // not in the constructor.
        init();
    }

    public void dispatchAndNotify(Event event) {
        // The state is copied before dispatch so a change made by a handler can be seen
        // afterwards; flushPending runs only when the copy no longer equals currentState. For
        // example, code 22 in GET_WB calls transitionTo(CONNECTING), so flushPending follows,
        // while code 23 there is only queued with enqueueEvent and leaves the state as it was.
        StateHandler lastState = new StateHandler(currentState);
        dispatch(event);
        if (!lastState.equals(currentState))
            controller.flushPending();
    }

    public boolean isForeground() {
        // FG_PARAMETERS, FG_SYNC, FG_BIGFAST_SYNC and DIAG return FG as their parent, and
        // RESETTING does so for codes below 5.
        return isInState(new StateHandler(FG));
    }

    public boolean isBackground() {
        // BG_PARAMETERS, BG_SYNC and DISCON_FOR_BG_SUSPEND return BG as their parent.
        return isInState(new StateHandler(BG));
    }

    public boolean isParkedForMxu() {
        // PARKED_FOR_MXU is entered from AUTH or WAIT_FOR_BAND_CONFIG_DATA on code 10 and left for
        // PARKED_FOR_DFU on code 20.
        return isInState(new StateHandler(PARKED_FOR_MXU));
    }

    public static String describeEvent(final int event) {
        // event names are not kept
        return "";
    }

    private void trace(final String state, final Event event) {
        // tracing is disabled
    }

    StateHandler s_init(Event event) {
        trace("S_INIT", event);

        // Only code 1 is handled; any other code goes to sTopMethod.
        switch (event.code) {
            case 1:
                // Code 1 picks the first real state with setCurrentState: ONLINE when the
                // controller reports NOW_CONNECTED, OFFLINE otherwise.
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_CONNECTED))
                    setCurrentState(new StateHandler(ONLINE));
                else
                    setCurrentState(new StateHandler(OFFLINE));
                return emptyState;
            default: return new StateHandler(sTopMethod);
        }

    }

    /**
     * Parent of GET_WB, NO_BLE, DISABLED, DIS_NO_BLE, BG_SUSPEND, DISCON_FOR_DIS, DISCO_TO_DEATH,
     * CONNECTING_BASE and CLEANUP_FOR_BG_SUSPEND, so their unhandled codes end up here.
     */
    StateHandler s_offline(Event event) {
        trace("S_OFFLINE", event);
        switch (event.code) {
            case 1:
                // Code 1 picks a child: with NOW_NO_BLE and NOW_DISABLED both true it is
                // DIS_NO_BLE. With NOW_NO_BLE false, the checks run in order: DISABLED, then
                // CONNECTING_BASE when NOW_HAVE_WB, then BG_SUSPEND only if both NOW_IN_BG_SUSPEND
                // and NOW_IN_BACKGROUND hold. For example, no NOW_HAVE_WB, NOW_IN_BG_SUSPEND true
                // but NOW_IN_BACKGROUND false gives GET_WB.
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_NO_BLE)) {
                    if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_DISABLED))
                        setCurrentState(new StateHandler(DIS_NO_BLE));
                    else
                        setCurrentState(new StateHandler(NO_BLE));
                } else {
                    if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_DISABLED)) {
                        setCurrentState(new StateHandler(DISABLED));
                    } else if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_HAVE_WB)) {
                        setCurrentState(new StateHandler(CONNECTING_BASE));
                    } else if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_BG_SUSPEND) &&
                               controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_BACKGROUND)) {
                        setCurrentState(new StateHandler(BG_SUSPEND));
                    } else {
                        setCurrentState(new StateHandler(GET_WB));
                    }
                }
                return emptyState;
            // Codes 6 and 18 are consumed. GET_WB and CONNECTING_BASE return code 6 here when not
            // in background suspend, so it stops at this level.
            case 6:
            case 18:
                return emptyState;
            case 21:
                transitionTo(new StateHandler(DEAD));
                return emptyState;
            // Code 7 moves to one of the two no-BLE states, chosen by whether the controller
            // reports NOW_DISABLED.
            case 7:
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_DISABLED))
                    transitionTo(new StateHandler(DIS_NO_BLE));
                else
                    transitionTo(new StateHandler(NO_BLE));
                return emptyState;
            default: return new StateHandler(sTopMethod);
        }
    }

    StateHandler s_get_wb(Event event) {
        trace("S_GET_WB", event);

        switch (event.code) {
            // Code 2 asks the controller to reconnect the device.
            case 2:
                controller.reconnectDevice();
                return emptyState;
            case 6:
                // The session is reset before the branch, so both outcomes start from a reset
                // session. Outside background suspend the event goes to OFFLINE, which consumes
                // code 6.
                controller.resetSession();
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_BG_SUSPEND)) {
                    transitionTo(new StateHandler(BG_SUSPEND));
                    return emptyState;
                }
                return new StateHandler(OFFLINE);
            case 23:
            // Codes 23 and 25 are queued on the controller rather than acted on in this state.
            case 25:
                controller.enqueueEvent(event);
                return emptyState;
            case 22:
                // Code 22 starts a connection attempt immediately, code 17 a delayed one, and code
                // 14 moves to DISABLED.
                transitionTo(new StateHandler(CONNECTING));
                return emptyState;
            case 17:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            case 13:
                controller.enqueueEvent(event);
                return emptyState;
            case 14:
                transitionTo(new StateHandler(DISABLED));
                return emptyState;
            // Any other code goes to OFFLINE.
            default: return new StateHandler(OFFLINE);
        }
    }

    StateHandler s_no_ble(Event event) {
        trace("S_NO_BLE", event);

        switch (event.code) {
            // These seven codes are queued on the controller while BLE is unavailable.
            case 13:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23:
            case 25:
                controller.enqueueEvent(event);
                return emptyState;
            case 2:
                // A case label placed after default still matches in Java: code 2 releases the
                // band and then falls through, so the same event is also handed to OFFLINE.
                controller.releaseBand();
                // falls through
            default: return new StateHandler(OFFLINE);
            case 14:
                // Code 14 adds the disabled flag on top of no-BLE. Code 8 leaves for a delayed
                // connection attempt.
                transitionTo(new StateHandler(DIS_NO_BLE));
                return emptyState;
            case 8:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            case 11:
                controller.enqueueEvent(event);
                return emptyState;
            case 21:
                transitionTo(new StateHandler(DEAD));
                return emptyState;
        }
    }

    /**
     * Reached on code 14 from CONNECTING_BASE, FG or BG.
     */
    StateHandler s_discon_for_dis(Event event) {
        trace("S_DISCON_FOR_DIS", event);

        switch (event.code) {
            case 2:
                // Code 2 restarts the connection. Code 15 settles into DISABLED, and code 16 is
                // queued.
                controller.restartConnection();
                return emptyState;

            case 15:
                transitionTo(new StateHandler(DISABLED));
                return emptyState;

            case 16:
                controller.enqueueEvent(event);
                return emptyState;

            default: return new StateHandler(OFFLINE);
        }
    }

    /**
     * Reached on code 21 from CONNECTING_BASE, after that state resets the session, and from
     * ONLINE.
     */
    StateHandler s_disco_to_death(Event event) {
        trace("S_DISCO_TO_DEATH", event);

        switch (event.code) {
            case 2:
                // restartConnection runs before requestRetry for code 2.
                controller.restartConnection();
                controller.requestRetry();
                return emptyState;

            case 15:
            // Both code 15 and code 30 end in DEAD.
            case 30:
                transitionTo(new StateHandler(DEAD));
                return emptyState;

            case 16:
                controller.enqueueEvent(event);
                return emptyState;

            default: return new StateHandler(OFFLINE);
        }
    }

    StateHandler s_bg_suspend(Event event) {
        trace("S_BG_SUSPEND", event);

        switch (event.code) {
            case 2:
                // Code 2 closes the device. Codes 15 and 25 are consumed without action, and code
                // 18 returns to OFFLINE.
                controller.closeDevice();
                return emptyState;

            case 15:
            case 25:
                return emptyState;

            case 18:
                transitionTo(new StateHandler(OFFLINE));
                return emptyState;

            default: return new StateHandler(OFFLINE);
        }
    }

    StateHandler s_disabled(Event event) {
        trace("S_DISABLED", event);

        switch (event.code) {
            case 2:
                // Code 2 sets sync enabled to true, and code 16 below sets it to false before
                // leaving for OFFLINE.
                controller.setSyncEnabled(true);
                return emptyState;

            case 7:
                // Code 7 combines the disabled state with loss of BLE.
                transitionTo(new StateHandler(DIS_NO_BLE));
                return emptyState;

            case 23:
            case 25:
                controller.enqueueEvent(event);
                return emptyState;

            // Code 11 is queued like codes 23 and 25.
            case 11:
                controller.enqueueEvent(event);
                return emptyState;

            case 16:
                controller.setSyncEnabled(false);
                transitionTo(new StateHandler(OFFLINE));
                return emptyState;

            case 21:
                transitionTo(new StateHandler(DEAD));
                return emptyState;

            default: return new StateHandler(OFFLINE);
        }
    }

    StateHandler s_dis_no_ble(Event event) {
        trace("S_DIS_NO_BLE", event);

        switch (event.code) {
            case 2:
                // DIS_NO_BLE pairs with DISABLED and NO_BLE: code 8 moves to DISABLED, and code 16
                // clears the sync-enabled flag and moves to NO_BLE.
                controller.setSyncEnabled(true);
                return emptyState;

            case 8:
                transitionTo(new StateHandler(DISABLED));
                return emptyState;

            case 11:
            case 17:
            case 22:
            case 23:
            case 25:
                controller.enqueueEvent(event);
                return emptyState;

            case 21:
                transitionTo(new StateHandler(DEAD));
                return emptyState;

            case 16:
                controller.setSyncEnabled(false);
                transitionTo(new StateHandler(NO_BLE));
                return emptyState;

            default: return new StateHandler(OFFLINE);
        }
    }

    StateHandler s_band_unreachable(Event event) {
        trace("S_BAND_UNREACHABLE", event);

        switch (event.code) {
            case 22:
                // Code 22 moves to GET_WB.
                transitionTo(new StateHandler(GET_WB));
                return emptyState;

            case 21:
                // Code 21 requests DEAD and then falls through, so the same event is also returned
                // to sTopMethod.
                transitionTo(new StateHandler(DEAD));
                // falls through
            default: return new StateHandler(sTopMethod);
        }
    }

    StateHandler s_dead(Event event) {
        trace("S_DEAD", event);

        switch (event.code) {
            case 2:
                // Code 2 cancels all syncs and then schedules the next one. This handler has no
                // transition of its own; other codes go to sTopMethod.
                controller.cancelAllSync();
                controller.scheduleNextSync();
                return emptyState;

            default: return new StateHandler(sTopMethod);
        }
    }

    /**
     * Parent of CONNECTING, CONNECTING_DELAYED, AUTH and WAIT_FOR_BAND_CONFIG_DATA. OFFLINE
     * selects it on code 1 when NOW_HAVE_WB holds.
     */
    StateHandler s_connecting_base(Event event) {
        trace("S_CONNECTING_BASE", event);

        switch (event.code) {
            case 29:
                controller.restartConnection();
                return emptyState;

            case 1:
                // Code 1 picks the child: CONNECTING_DELAYED when the controller reports
                // BLE_JUST_STARTED, CONNECTING otherwise.
                if (controller.checkCondition(StateEnums.ConnectionEvent.BLE_JUST_STARTED))
                    setCurrentState(new StateHandler(CONNECTING_DELAYED));
                else
                    setCurrentState(new StateHandler(CONNECTING));
                return emptyState;
            case 11:
                // Code 11 starts authentication, and code 14 disconnects toward DISABLED.
                transitionTo(new StateHandler(AUTH));
                return emptyState;

            case 14:
                transitionTo(new StateHandler(DISCON_FOR_DIS));
                return emptyState;

            case 21:
                // The session is reset before moving to DISCO_TO_DEATH, unlike ONLINE's code 21,
                // which moves there without a reset.
                controller.resetSession();
                transitionTo(new StateHandler(DISCO_TO_DEATH));
                return emptyState;

            case 17:
                // Code 17 is consumed with no action, so children without their own case for it
                // stop here; AUTH and WAIT_FOR_BAND_CONFIG_DATA handle it first with
                // restartConnection.
                return emptyState;

            case 23:
            case 25:
                controller.enqueueEvent(event);
                return emptyState;

            case 6:
                // In background suspend, code 6 leads to cleanup; otherwise OFFLINE receives it
                // and consumes it.
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_BG_SUSPEND)) {
                    transitionTo(new StateHandler(CLEANUP_FOR_BG_SUSPEND));
                    return emptyState;
                }
                return new StateHandler(OFFLINE);
            case 15:
                // Code 15 has the same target in AUTH, WAIT_FOR_BAND_CONFIG_DATA, ONLINE and
                // PARKED_FOR_DFU.
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            case 13:
                controller.enqueueEvent(event);
                return emptyState;
            default: return new StateHandler(OFFLINE);
        }
    }

    StateHandler s_connecting(Event event) {
        trace("S_CONNECTING", event);

        switch (event.code) {
            case 2:
                // reconnectIfNeeded is called before beginConnect.
                controller.reconnectIfNeeded();
                controller.beginConnect();
                return emptyState;
            case 3:
                // Code 3 cancels the timeout.
                controller.cancelTimeout();
                return emptyState;
            case 18:
                // Restart and close happen only when not in background suspend and the band record
                // is not defined. In every case code 18 is consumed here.
                if (!controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_BG_SUSPEND) &&
                        !controller.getBandRecord().isDefined()) {
                    controller.restartConnection();
                    controller.closeDevice();
                }
                return emptyState;

            // Any other code goes to CONNECTING_BASE.
            default: return new StateHandler(CONNECTING_BASE);
        }
    }

    StateHandler s_connecting_delayed(Event event) {
        trace("S_CONNECTING_DELAYED", event);

        // Written as an if-chain, but it behaves as a switch with CONNECTING_BASE as the default
        // parent. Code 2 schedules the delayed retry.
        if (event.code == 2) {
            controller.scheduleDelayedRetry();
            return emptyState;
        } else if (event.code == 12) {
            // Code 12 moves back to GET_WB.
            transitionTo(new StateHandler(GET_WB));
            return emptyState;
        } else if (event.code == 21) {
            // Codes 21 and 18 both reset the session first. Code 21 then goes straight to DEAD,
            // not through DISCO_TO_DEATH as in CONNECTING_BASE, and code 18 goes to GET_WB.
            controller.resetSession();
            transitionTo(new StateHandler(DEAD));
            return emptyState;
        } else if (event.code == 18) {
            controller.resetSession();
            transitionTo(new StateHandler(GET_WB));
            return emptyState;
        } else
            return new StateHandler(CONNECTING_BASE);
    }

    StateHandler s_auth(Event event) {
        trace("S_AUTH", event);

        switch (event.code) {
            case 22:
                // Code 22 goes online directly. Code 5 first waits for band config data.
                transitionTo(new StateHandler(ONLINE));
                return emptyState;
            case 5:
                transitionTo(new StateHandler(WAIT_FOR_BAND_CONFIG_DATA));
                return emptyState;

            case 10:
                // Codes 10 and 9 park the connection, for MXU and DFU respectively.
                transitionTo(new StateHandler(PARKED_FOR_MXU));
                return emptyState;

            case 9:
                transitionTo(new StateHandler(PARKED_FOR_DFU));
                return emptyState;
            case 15:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            case 17:
                // Code 17 restarts the connection; without this case CONNECTING_BASE would consume
                // it without action.
                controller.restartConnection();
                return emptyState;
            default: return new StateHandler(CONNECTING_BASE);
        }
    }

    /**
     * We authenticated, continue connection sequence waiting for some kind of config data before going online
     */
    StateHandler s_wait_for_band_config_data(Event event) {
        trace("S_WAIT_FOR_BAND_CONFIG_DATA", event);

        switch (event.code) {
            // The parking and online targets match AUTH's codes 10, 9 and 22.
            case 10:
                transitionTo(new StateHandler(PARKED_FOR_MXU));
                return emptyState;
            case 9:
                transitionTo(new StateHandler(PARKED_FOR_DFU));
                return emptyState;
            case 22:
                transitionTo(new StateHandler(ONLINE));
                return emptyState;
            case 2:
                // Code 2 asks the controller to reconnect, in place of AUTH's default handling.
                controller.requestReconnect();
                return emptyState;
            case 15:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            case 17:
                // Like AUTH, this handles code 17 itself so it is not swallowed silently by
                // CONNECTING_BASE.
                controller.restartConnection();
                return emptyState;
            default: return new StateHandler(CONNECTING_BASE);
        }
    }

    /**
     * Parent of FG, BG, PARKED_FOR_DFU and PARKED_FOR_MXU; codes these leave unhandled end up
     * here.
     */
    StateHandler s_online(Event event) {
        trace("S_ONLINE", event);

        switch (event.code) {
            case 1:
                // Code 1 picks FG when the controller reports NOW_IN_FOREGROUND, BG otherwise.
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_FOREGROUND))
                    setCurrentState(new StateHandler(FG));
                else
                    setCurrentState(new StateHandler(BG));
                return emptyState;
            case 2:
                // The band is woken first; polling is checked only when the controller reports
                // NOW_IN_BACKGROUND.
                controller.wakeBand();
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_BACKGROUND))
                    controller.checkPollingDue();
                return emptyState;
            case 15:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;

            case 18:
                // Codes 18 and 6 switch between FG and BG. FG consumes code 18 itself, so this
                // case fires from BG-side states. As an example, code 6 in BG_SYNC goes to BG,
                // which has no case for it, then here, where a transition to BG is requested.
                transitionTo(new StateHandler(FG));
                return emptyState;

            case 24:
                // Code 24 parks for DFU. From PARKED_FOR_MXU, code 24 also reaches this case
                // through that state's default.
                transitionTo(new StateHandler(PARKED_FOR_DFU));
                return emptyState;

            case 6:
                transitionTo(new StateHandler(BG));
                return emptyState;

            case 7:
                // Code 7 drops to NO_BLE, and code 21 disconnects toward DEAD.
                transitionTo(new StateHandler(NO_BLE));
                return emptyState;

            case 21:
                transitionTo(new StateHandler(DISCO_TO_DEATH));
                return emptyState;

            case 29:
                // Code 29 restarts the connection. Code 31 asks the controller to sync the
                // advertised time.
                controller.restartConnection();
                return emptyState;
            case 31:
                controller.syncTimeAdvertised();
                return emptyState;
            default: return new StateHandler(sTopMethod);
        }
    }

    StateHandler s_parked_for_dfu(Event event) {
        trace("S_PARKED_FOR_DFU", event);

        switch (event.code) {
            case 2:
                // Code 2 runs the firmware update.
                controller.runFirmwareUpdate();
                return emptyState;
            case 15:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            case 17:
                controller.restartConnection();
                return emptyState;
            case 6:
            // Codes 6 and 18 are consumed so ONLINE's switches to BG and FG do not fire while
            // parked.
            case 18:
                return emptyState;
            case 19:
            case 20:
                return emptyState;
            case 33:
                // Code 33 leaves the park for a delayed connection attempt, like code 15.
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            default:
                // Codes 5 and above are consumed; below 5, only code 2 is handled above. For
                // example, code 3 goes to ONLINE, while code 7, which would move ONLINE to NO_BLE,
                // is swallowed here.
                if (event.code >= 5) return emptyState;
                return new StateHandler(ONLINE);
        }
    }

    StateHandler s_parked_for_mxu(Event event) {
        trace("S_PARKED_FOR_MXU", event);

        switch (event.code) {
            case 20:
                // Code 20 moves from the MXU park to the DFU park.
                transitionTo(new StateHandler(PARKED_FOR_DFU));
                return emptyState;
            case 6:
            // Codes 6 and 18 are consumed for the same reason as in PARKED_FOR_DFU; all other
            // codes go to ONLINE.
            case 18:
                return emptyState;
            default: return new StateHandler(ONLINE);
        }
    }

    StateHandler s_fg(Event event) {
        trace("S_FG", event);

        switch (event.code) {
            case 1:
                // Code 1 selects FG_PARAMETERS as the starting child.
                setCurrentState(new StateHandler(FG_PARAMETERS));
                return emptyState;
            case 2:
            case 18:
                // Consuming code 18 here keeps ONLINE's code 18 case, a transition to FG, from
                // firing while already in FG.
                controller.checkSyncFinished();
                return emptyState;
            case 6:
                // Code 6 moves to BG. Code 23 resets the band, and code 13 enters diagnostics.
                transitionTo(new StateHandler(BG));
                return emptyState;
            case 23:
                transitionTo(new StateHandler(RESETTING));
                return emptyState;
            case 13:
                transitionTo(new StateHandler(DIAG));
                return emptyState;
            case 14:
                transitionTo(new StateHandler(DISCON_FOR_DIS));
                return emptyState;
            case 28:
                // Code 28 has its BG counterpart in checkBgCompletion.
                controller.checkSyncDone();
                return emptyState;
            default: return new StateHandler(ONLINE);
        }
    }

    StateHandler s_fg_parameters(Event event) {
        trace("S_FG_PARAMETERS", event);

        switch (event.code) {
            case 2:
                // The sync mode is chosen in order: IFAST when NOW_BIGFAST holds; otherwise IFG
                // unless FW_FULL holds; otherwise IFASTER_THAN_FAST. For example, with NOW_BIGFAST
                // false and FW_FULL true the mode is IFASTER_THAN_FAST.
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_BIGFAST))
                    controller.runConditionalSync(StateEnums.ForegroundState.IFAST);
                else if (!controller.checkCondition(StateEnums.ConnectionEvent.FW_FULL))
                    controller.runConditionalSync(StateEnums.ForegroundState.IFG);
                else
                    controller.runConditionalSync(StateEnums.ForegroundState.IFASTER_THAN_FAST);
                return emptyState;
            case 32:
                // Code 32 uses the same NOW_BIGFAST check to choose the sync state, so the mode
                // started for code 2 matches the sync state it leads to.
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_BIGFAST))
                    transitionTo(new StateHandler(FG_BIGFAST_SYNC));
                else
                    transitionTo(new StateHandler(FG_SYNC));
                return emptyState;
            case 25:
                // Code 25 is queued here; the sync states handle it with performSync.
                controller.enqueueEvent(event);
                return emptyState;
            default: return new StateHandler(FG);
        }
    }

    StateHandler s_fg_bigfast_sync(Event event) {
        trace("S_FG_BIGFAST_SYNC", event);
        switch (event.code) {
            // Code 19 is consumed.
            case 19:
                return emptyState;
            case 22:
                // Code 22 returns to FG_PARAMETERS.
                transitionTo(new StateHandler(FG_PARAMETERS));
                return emptyState;
            case 20:
                // Code 20 is queued, not turned into a firmware-download state as in FG_SYNC.
                controller.enqueueEvent(event);
                return emptyState;
            case 25:
                // Code 25 runs the sync in BIGFAST mode, and code 26 schedules a retry.
                controller.performSync(StateEnums.ActivityMode.BIGFAST);
                return emptyState;
            case 26:
                controller.scheduleRetry();
                return emptyState;
            default: return new StateHandler(FG);
        }
    }

    StateHandler s_fg_sync(Event event) {
        trace("S_FG_SYNC", event);

        switch (event.code) {
            case 1:
                // With FW_FULL, code 1 picks the download child. Otherwise code 1 goes to FG,
                // whose code 1 case selects FG_PARAMETERS.
                if (controller.checkCondition(StateEnums.ConnectionEvent.FW_FULL)) {
                    setCurrentState(new StateHandler(FG_SYNC_AND_FW_DOWNLOAD));
                    return emptyState;
                }
                return new StateHandler(FG);
            case 19:
            // Codes 19, 22 and 26 are consumed without action.
            case 22:
            case 26:
                return emptyState;
            case 20:
                // Code 20 moves to the download child.
                transitionTo(new StateHandler(FG_SYNC_AND_FW_DOWNLOAD));
                return emptyState;
            case 25:
                // Code 25 runs the sync in FG mode.
                controller.performSync(StateEnums.ActivityMode.FG);
                return emptyState;
            default: return new StateHandler(FG);
        }
    }

    StateHandler s_fg_sync_and_fw_download(Event event) {
        trace("S_FG_SYNC_AND_FW_DOWNLOAD", event);

        switch (event.code) {
            case 19:
                // Code 19 returns to FG_PARAMETERS.
                transitionTo(new StateHandler(FG_PARAMETERS));
                return emptyState;
            case 2:
                // Codes 2 and 20 both call finishFirmwareUpdate.
                controller.finishFirmwareUpdate();
                return emptyState;
            case 20:
                controller.finishFirmwareUpdate();
                return emptyState;
            // Other codes reach FG_SYNC, so code 25 still runs performSync(FG) and codes 22 and 26
            // are consumed there.
            default: return new StateHandler(FG_SYNC);
        }
    }

    StateHandler s_diag(Event event) {
        trace("S_DIAG", event);

        switch (event.code) {
            case 2:
                // Codes 2 and 3 form a pair: 2 marks the device linked and 3 clears it.
                controller.markDeviceLinked();
                return emptyState;
            case 3:
                controller.clearDeviceLinked();
                return emptyState;
            case 7:
            // Codes 7, 14, 21 and 23 are queued, not run, while diagnostics are active.
            case 14:
            case 21:
            case 23:
                controller.enqueueEvent(event);
                return emptyState;
            case 22:
                // Code 22 leaves diagnostics for FG or BG, chosen by NOW_IN_FOREGROUND.
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_FOREGROUND))
                    transitionTo(new StateHandler(FG));
                else
                    transitionTo(new StateHandler(BG));
                return emptyState;
        }
        // The switch has no default label, so every unmatched code falls out of it to this return.
        return new StateHandler(FG);
    }

    StateHandler s_resetting(Event event) {
        trace("S_RESETTING", event);

        switch (event.code) {
            case 2:
                // Code 2 resets the band.
                controller.resetBand();
                return emptyState;
            case 21:
                // Code 21 moves to DEAD, and code 22 moves to a delayed connection attempt.
                transitionTo(new StateHandler(DEAD));
                return emptyState;
            case 22:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;

            default:
                // Codes 5 and above are consumed; below 5 they go to FG. For example, code 23 is
                // swallowed while resetting, and code 3 goes to FG.
                if (event.code >= 5)
                    return emptyState;
                return new StateHandler(FG);
        }
    }

    StateHandler s_bg(Event event) {
        trace("S_BG", event);

        switch (event.code) {
            case 1:
                // Code 1 picks DISCON_FOR_BG_SUSPEND when the controller reports
                // NOW_IN_BG_SUSPEND, BG_PARAMETERS otherwise.
                if (controller.checkCondition(StateEnums.ConnectionEvent.NOW_IN_BG_SUSPEND))
                    setCurrentState(new StateHandler(DISCON_FOR_BG_SUSPEND));
                else
                    setCurrentState(new StateHandler(BG_PARAMETERS));
                return emptyState;
            case 2:
                // Code 2 schedules a backoff retry.
                controller.scheduleBackoffRetry();
                return emptyState;
            case 28:
                controller.checkBgCompletion();
                return emptyState;
            case 18:
                // Code 18 moves to FG, and code 14 disconnects toward DISABLED.
                transitionTo(new StateHandler(FG));
                return emptyState;
            case 14:
                transitionTo(new StateHandler(DISCON_FOR_DIS));
                return emptyState;
            default:
                // Any other code goes to ONLINE.
                return new StateHandler(ONLINE);
        }
    }

    StateHandler s_bg_parameters(Event event) {
        trace("S_BG_PARAMETERS", event);

        switch (event.code) {
            case 2:
                // Unlike FG_PARAMETERS, there is no NOW_BIGFAST check: FW_FULL gives
                // IFASTER_THAN_FAST, otherwise IBG.
                if (controller.checkCondition(StateEnums.ConnectionEvent.FW_FULL))
                    controller.runConditionalSync(StateEnums.ForegroundState.IFASTER_THAN_FAST);
                else
                    controller.runConditionalSync(StateEnums.ForegroundState.IBG);
                return emptyState;
            case 32:
                // Code 32 has only one sync target here, BG_SYNC.
                transitionTo(new StateHandler(BG_SYNC));
                return emptyState;
            case 25:
                // Code 25 is queued here; BG_SYNC handles it with performSync.
                controller.enqueueEvent(event);
                return emptyState;
            default:
                return new StateHandler(BG);
        }
    }

    StateHandler s_bg_sync(Event event) {
        trace("S_BG_SYNC", event);

        switch (event.code) {
            case 1:
                // As in FG_SYNC: with FW_FULL the download child is chosen; otherwise code 1 goes
                // to BG, whose code 1 case selects a child again.
                if (controller.checkCondition(StateEnums.ConnectionEvent.FW_FULL)) {
                    setCurrentState(new StateHandler(BG_SYNC_AND_FW_DOWNLOAD));
                    return emptyState;
                }
                return new StateHandler(BG);
            case 19:
            // Codes 19, 22 and 26 are consumed without action.
            case 22:
            case 26:
                return emptyState;
            case 20:
                // Code 20 moves to the download child.
                transitionTo(new StateHandler(BG_SYNC_AND_FW_DOWNLOAD));
                return emptyState;
            case 25:
                // Code 25 runs the sync in BG mode.
                controller.performSync(StateEnums.ActivityMode.BG);
                return emptyState;
            default: return new StateHandler(BG);
        }
    }

    StateHandler s_bg_sync_and_fw_download(Event event) {
        trace("S_BG_SYNC_AND_FW_DOWNLOAD", event);
        switch (event.code) {
            case 19:
                // Code 19 returns to BG_PARAMETERS.
                transitionTo(new StateHandler(BG_PARAMETERS));
                return emptyState;
            case 2:
                // Codes 2 and 20 both call finishFirmwareUpdate.
                controller.finishFirmwareUpdate();
                return emptyState;
            case 20:
                controller.finishFirmwareUpdate();
                return emptyState;
            // Other codes reach BG_SYNC, so code 25 still runs performSync(BG).
            default: return new StateHandler(BG_SYNC);
        }
    }

    /**
     * Entered from BG on code 1 during background suspend; its unhandled codes go back to BG.
     */
    StateHandler s_discon_for_bg_suspend(Event event) {
        trace("S_DISCON_FOR_BG_SUSPEND", event);
        switch (event.code) {
            case 15:
                // Code 15 moves to BG_SUSPEND, and code 18 moves to a delayed connection attempt.
                transitionTo(new StateHandler(BG_SUSPEND));
                return emptyState;
            case 18:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            case 2:
                // Code 2 restarts the connection.
                controller.restartConnection();
                return emptyState;
            default: return new StateHandler(BG);
        }
    }

    /**
     * Handles the same codes as DISCON_FOR_BG_SUSPEND, but it is entered from CONNECTING_BASE on
     * code 6, so its fallback is OFFLINE, not BG.
     */
    StateHandler s_cleanup_for_bg_suspend(Event event) {
        trace("S_CLEANUP_FOR_BG_SUSPEND", event);
        switch (event.code) {
            case 15:
                transitionTo(new StateHandler(BG_SUSPEND));
                return emptyState;
            case 18:
                transitionTo(new StateHandler(CONNECTING_DELAYED));
                return emptyState;
            case 2:
                controller.restartConnection();
                return emptyState;
            default: return new StateHandler(OFFLINE);
        }
    }

    /**
     * Each field holds one reflected s_* handler, and handlers name states by wrapping these in
     * StateHandler. Each field is set once in the static block and is null if its lookup fails.
     */
    private static final Method AUTH;
    private static final Method BAND_UNREACHABLE;
    private static final Method BG;
    private static final Method BG_SUSPEND;
    private static final Method BG_SYNC;
    private static final Method BG_SYNC_AND_FW_DOWNLOAD;
    private static final Method CONNECTING;
    private static final Method CONNECTING_BASE;
    private static final Method CONNECTING_DELAYED;
    private static final Method DEAD;
    private static final Method DIAG;
    private static final Method DISABLED;
    private static final Method DISCON_FOR_BG_SUSPEND;
    private static final Method CLEANUP_FOR_BG_SUSPEND;
    private static final Method DISCO_TO_DEATH;
    private static final Method DISCON_FOR_DIS;
    private static final Method DIS_NO_BLE;
    private static final Method FG;
    private static final Method FG_BIGFAST_SYNC;
    private static final Method FG_SYNC;
    private static final Method FG_SYNC_AND_FW_DOWNLOAD;
    private static final Method GET_WB;
    /**
     * Used by the constructor as the start state.
     */
    private static final Method INIT;
    private static final Method NO_BLE;
    private static final Method OFFLINE;
    private static final Method PARKED_FOR_DFU;
    private static final Method PARKED_FOR_MXU;
    private static final Method ONLINE;
    private static final Method RESETTING;
    private static final Method WAIT_FOR_BAND_CONFIG_DATA;

    /**
     * Both are resolved last in the static block, by the same lookup as the other fields.
     */
    private static final Method FG_PARAMETERS;
    private static final Method BG_PARAMETERS;

    static {
        Method authIn = null;
        try {
            // getDeclaredMethod finds the package-private handlers of this class. The name string
            // must match the method name exactly, so renaming an s_* method also means changing
            // its string here.
            authIn = HSMSync.class.getDeclaredMethod("s_auth", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        // The assignment comes after the try/catch so each final field gets exactly one assignment
        // even when the lookup throws; in that case it holds null.
        AUTH = authIn;

        Method bandUnreachable = null;
        try {
            bandUnreachable = HSMSync.class.getDeclaredMethod("s_band_unreachable", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        BAND_UNREACHABLE = bandUnreachable;

        Method bg = null;
        try {
            bg = HSMSync.class.getDeclaredMethod("s_bg", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        BG = bg;

        Method bgSuspend = null;
        try {
            bgSuspend = HSMSync.class.getDeclaredMethod("s_bg_suspend", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        BG_SUSPEND = bgSuspend;

        Method bgSync = null;
        try {
            bgSync = HSMSync.class.getDeclaredMethod("s_bg_sync", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        BG_SYNC = bgSync;

        Method bgSyncAndFwDownload = null;
        try {
            bgSyncAndFwDownload = HSMSync.class.getDeclaredMethod("s_bg_sync_and_fw_download", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        BG_SYNC_AND_FW_DOWNLOAD = bgSyncAndFwDownload;

        Method connecting = null;
        try {
            connecting = HSMSync.class.getDeclaredMethod("s_connecting", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        CONNECTING = connecting;

        Method connectingBase = null;
        try {
            connectingBase = HSMSync.class.getDeclaredMethod("s_connecting_base", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        CONNECTING_BASE = connectingBase;

        Method connectingDelayed = null;
        try {
            connectingDelayed = HSMSync.class.getDeclaredMethod("s_connecting_delayed", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        CONNECTING_DELAYED = connectingDelayed;

        Method dead = null;
        try {
            dead = HSMSync.class.getDeclaredMethod("s_dead", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        DEAD = dead;

        Method diag = null;
        try {
            diag = HSMSync.class.getDeclaredMethod("s_diag", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        DIAG = diag;

        Method disabled = null;
        try {
            disabled = HSMSync.class.getDeclaredMethod("s_disabled", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        DISABLED = disabled;

        Method disBgSuspend = null;
        try {
            disBgSuspend = HSMSync.class.getDeclaredMethod("s_discon_for_bg_suspend", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        DISCON_FOR_BG_SUSPEND = disBgSuspend;

        Method cleanBgSuspend = null;
        try {
            cleanBgSuspend = HSMSync.class.getDeclaredMethod("s_cleanup_for_bg_suspend", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        CLEANUP_FOR_BG_SUSPEND = cleanBgSuspend;

        Method discoToDeath = null;
        try {
            discoToDeath = HSMSync.class.getDeclaredMethod("s_disco_to_death", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        DISCO_TO_DEATH = discoToDeath;

        Method discForDis = null;
        try {
            discForDis = HSMSync.class.getDeclaredMethod("s_discon_for_dis", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        DISCON_FOR_DIS = discForDis;

        Method disNoBle = null;
        try {
            disNoBle = HSMSync.class.getDeclaredMethod("s_dis_no_ble", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        DIS_NO_BLE = disNoBle;

        Method fg = null;
        try {
            fg = HSMSync.class.getDeclaredMethod("s_fg", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        FG = fg;

        Method fgBigfastSync = null;
        try {
            fgBigfastSync = HSMSync.class.getDeclaredMethod("s_fg_bigfast_sync", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        FG_BIGFAST_SYNC = fgBigfastSync;

        Method fgSync = null;
        try {
            fgSync = HSMSync.class.getDeclaredMethod("s_fg_sync", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        FG_SYNC = fgSync;

        Method fgSyncAndFw = null;
        try {
            fgSyncAndFw = HSMSync.class.getDeclaredMethod("s_fg_sync_and_fw_download", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        FG_SYNC_AND_FW_DOWNLOAD = fgSyncAndFw;

        Method getWb = null;
        try {
            getWb = HSMSync.class.getDeclaredMethod("s_get_wb", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        GET_WB = getWb;

        Method init = null;
        try {
            // The INIT lookup must succeed, because the constructor passes INIT to the base.
            init = HSMSync.class.getDeclaredMethod("s_init", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        INIT = init;

        Method noBle = null;
        try {
            noBle = HSMSync.class.getDeclaredMethod("s_no_ble", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        NO_BLE = noBle;

        Method offline = null;
        try {
            offline = HSMSync.class.getDeclaredMethod("s_offline", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        OFFLINE = offline;

        Method parkedDfu = null;
        try {
            parkedDfu = HSMSync.class.getDeclaredMethod("s_parked_for_dfu", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        PARKED_FOR_DFU = parkedDfu;

        Method parkedMxu = null;
        try {
            parkedMxu = HSMSync.class.getDeclaredMethod("s_parked_for_mxu", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        PARKED_FOR_MXU = parkedMxu;

        Method online = null;
        try {
            online = HSMSync.class.getDeclaredMethod("s_online", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        ONLINE = online;

        Method reset = null;
        try {
            reset = HSMSync.class.getDeclaredMethod("s_resetting", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        RESETTING = reset;

        Method config = null;
        try {
            config = HSMSync.class.getDeclaredMethod("s_wait_for_band_config_data", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        WAIT_FOR_BAND_CONFIG_DATA = config;

        Method fgParms = null;
        try {
            // Same pattern: on NoSuchMethodException the local stays null and that null is stored.
            fgParms = HSMSync.class.getDeclaredMethod("s_fg_parameters", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        FG_PARAMETERS = fgParms;

        Method bgParms = null;
        try {
            bgParms = HSMSync.class.getDeclaredMethod("s_bg_parameters", Event.class);
        } catch (NoSuchMethodException e) {
            // should not happen
        }
        BG_PARAMETERS = bgParms;
    }

}
