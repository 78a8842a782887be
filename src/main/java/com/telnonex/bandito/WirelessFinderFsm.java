/*
 * A table-driven state machine for scanning for and pairing wireless bands, acting on one shared
 * ABWirelessDeviceFinder. The static initializer uses reflection to resolve each action by name to
 * a method of ABWirelessDeviceFinderImpl. The transitions table below maps each State and Event
 * pair to one action and a next state. dispatch looks up the pair, invokes the action on the
 * finder, then moves to the next state, starting from IDLE. Because the finder field is static,
 * creating a second machine redirects the actions of the first.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABWirelessDeviceFinder;
import com.telnonex.support.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class WirelessFinderFsm
{
    private static final Logger log = Logger.forClass( WirelessFinderFsm.class );

    /**
     * Changed only by dispatch after the action has run, so while the action runs, state still
     * holds the old value.
     */
    private State state;

    /**
     * Static and replaced by each constructor call, so every instance invokes its actions on the
     * finder passed most recently.
     */
    private static ABWirelessDeviceFinder finder;

    /**
     * Each action field is null when its name was not found. A null action makes the transition
     * change state without calling anything.
     */
    private static final Method noBandsAction;
    private static final Method cancelScanAction;
    private static final Method scanTimeoutAction;
    private static final Method startPairAction;
    private static final Method startPairConnectRetryAction;
    private static final Method connectTimeoutAction;
    private static final Method cancelConnectAction;
    private static final Method pairOkAction;
    private static final Method pairTimeoutAction;
    private static final Method cancelPairingAction;
    private static final Method disconnectToIdleAction;
    private static final Method startScanAction;
    private static final Method ignoreEventAction;
    private static final Method startPairConnectAction;
    private static final Method tooManyAction;
    private static final Method bslSignOnAction;

    /**
     * Runs before the transitions initializer because static initializers execute in textual
     * order, so the table is built from the Method objects resolved here.
     */
    static
    {
        Method test = null;

        try
        {
            // getDeclaredMethod with no parameter types matches only a no-argument method declared
            // on that class itself, not an inherited one. A missing name is swallowed and leaves
            // the field null.
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_no_bands" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        noBandsAction = test;

        // Resetting test before each lookup keeps a failed lookup from handing the previous method
        // to the next field.
        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_cancel_scan" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        cancelScanAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_scan_timeout" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        scanTimeoutAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_start_pair" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        startPairAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_start_pair_connect_retry" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        startPairConnectRetryAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_connect_timeout" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        connectTimeoutAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_cancel_connect" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        cancelConnectAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_pair_ok" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        pairOkAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_pair_timeout" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        pairTimeoutAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_cancel_pairing" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        cancelPairingAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_disconnect_to_idle" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        disconnectToIdleAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_start_scan" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        startScanAction = test;

        test = null;

        try
        {
            // This lookup searches this class rather than the finder implementation, for a
            // no-argument method named b.
            test = WirelessFinderFsm.class.getDeclaredMethod( "b" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        ignoreEventAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_start_pair_connect" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        startPairConnectAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_too_many" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        tooManyAction = test;

        test = null;

        try
        {
            test = ABWirelessDeviceFinderImpl.class.getDeclaredMethod( "fsm_bsl_sign_on" );
        }
        catch ( NoSuchMethodException e )
        {
        }

        bslSignOnAction = test;
    }

    /**
     * Ordinals give the table rows, so this order must match the row order, with DISCONNECTING as
     * row 0 through SCANNING as row 4.
     */
    private enum State
    {
        /**
         * Left only on DISCONNECTED, which runs fsm_disconnect_to_idle and enters IDLE.
         */
        DISCONNECTING,
        /**
         * Left only on START_SCAN. PAIR_TIMEOUT here runs fsm_pair_timeout but stays IDLE.
         */
        IDLE,
        /**
         * BAND_PAIR_ACTION and DISCONNECTED return to IDLE, CANCEL and PAIR_TIMEOUT go to
         * DISCONNECTING, and PAIR_SHORT_CIRCUIT has a null action and goes straight to IDLE.
         */
        PAIRING,
        /**
         * DISCONNECTED here runs fsm_start_pair_connect_retry and stays, AUTH_OK moves to PAIRING,
         * BSL_SIGN_ON returns to IDLE, and CANCEL or CONNECT_TIMEOUT go to DISCONNECTING.
         */
        PAIR_CONNECTING,
        /**
         * CANCEL, NO_BANDS and TOO_MANY return to IDLE, SCAN_TIMEOUT runs its action and stays,
         * and WB_FOUND moves to PAIR_CONNECTING.
         */
        SCANNING
    }

    /**
     * Ordinals give the table columns: AUTH_OK is 0 and WB_FOUND is 13. NOP (14) and AVAIL (15)
     * lie past the end of every row.
     */
    public enum Event
    {
        AUTH_OK,
        BAND_PAIR_ACTION,
        BSL_SIGN_ON,
        CANCEL,
        CONNECTED,
        CONNECT_TIMEOUT,
        DISCONNECTED,
        NO_BANDS,
        PAIR_SHORT_CIRCUIT,
        PAIR_TIMEOUT,
        SCAN_TIMEOUT,
        START_SCAN,
        TOO_MANY,
        WB_FOUND,
        NOP,
        AVAIL
    }

    /**
     * One table cell: the Method to invoke, possibly null, and the state to enter afterwards.
     */
    private static class Transition
    {
        final Method action;
        final State  nextState;

        Transition( Method action, State nextState )
        {
            this.action = action;
            this.nextState = nextState;
        }
    }

    /**
     * Package-private; every machine starts IDLE.
     */
    WirelessFinderFsm( ABWirelessDeviceFinder finder )
    {
        WirelessFinderFsm.finder = finder;
        state = State.IDLE;
    }

    /**
     * For example, with every lookup resolved, START_SCAN from IDLE runs fsm_start_scan and enters
     * SCANNING. WB_FOUND then runs fsm_start_pair_connect and enters PAIR_CONNECTING, AUTH_OK runs
     * fsm_start_pair and enters PAIRING, and BAND_PAIR_ACTION runs fsm_pair_ok and returns to
     * IDLE.
     */
    public void dispatch( Event event )
    {
        // Dispatching NOP or AVAIL indexes past the 14-entry row and throws
        // ArrayIndexOutOfBoundsException, and a null event throws NullPointerException, both
        // before state changes.
        Transition xn = transitions[state.ordinal()][event.ordinal()];
        Method action = xn.action;

        if ( action != null )
        {
            // Compared by identity. An ignore entry runs no finder method, and neither does a null
            // action, so only the state changes.
            if ( action == ignoreEventAction )
            {
                b( event );
            }
            else
            {
                try
                {
                    // Invoked with no arguments on the static finder. IllegalAccessException and
                    // InvocationTargetException are caught and dropped, so the state still
                    // advances. Any other exception propagates and leaves state unchanged, such as
                    // a NullPointerException when the finder is null and the action is an instance
                    // method.
                    action.invoke( finder );
                }
                catch ( IllegalAccessException x )
                {
                }
                catch ( InvocationTargetException x )
                {
                }
            }
        }

        // Reached whether or not an action ran or a caught reflection exception occurred.
        // Self-loop entries such as SCAN_TIMEOUT in SCANNING keep the state while still running
        // their action.
        state = xn.nextState;
    }

    /**
     * Rows are indexed by State ordinal and columns by Event ordinal, so reordering either enum
     * reorders the table. Each row holds 14 entries, AUTH_OK through WB_FOUND. NOP and AVAIL have
     * no column.
     */
    private static final Transition [][] transitions =
    {
        {
            /* DISCONNECTING */
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( disconnectToIdleAction, State.IDLE ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.DISCONNECTING )
        },
        {
            /* IDLE */
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( pairTimeoutAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( startScanAction, State.SCANNING ),
            new Transition( ignoreEventAction, State.IDLE ),
            new Transition( ignoreEventAction, State.IDLE )
        },
        {
            /* PAIRING */
            new Transition( ignoreEventAction, State.PAIRING ),
            new Transition( pairOkAction, State.IDLE ),
            new Transition( ignoreEventAction, State.PAIRING ),
            new Transition( cancelPairingAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.PAIRING ),
            new Transition( ignoreEventAction, State.PAIRING ),
            new Transition( disconnectToIdleAction, State.IDLE ),
            new Transition( ignoreEventAction, State.PAIRING ),
            new Transition( null, State.IDLE ),
            new Transition( pairTimeoutAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.PAIRING ),
            new Transition( ignoreEventAction, State.PAIRING ),
            new Transition( ignoreEventAction, State.PAIRING ),
            new Transition( ignoreEventAction, State.PAIRING )
        },
        {
            /* PAIR_CONNECTING */
            new Transition( startPairAction, State.PAIRING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING ),
            new Transition( bslSignOnAction, State.IDLE ),
            new Transition( cancelConnectAction, State.DISCONNECTING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING ),
            new Transition( connectTimeoutAction, State.DISCONNECTING ),
            new Transition( startPairConnectRetryAction, State.PAIR_CONNECTING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING ),
            new Transition( ignoreEventAction, State.PAIR_CONNECTING )
        },
        {
            /* SCANNING */
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( cancelScanAction, State.IDLE ),
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( noBandsAction, State.IDLE ),
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( scanTimeoutAction, State.SCANNING ),
            new Transition( ignoreEventAction, State.SCANNING ),
            new Transition( tooManyAction, State.IDLE ),
            new Transition( startPairConnectAction, State.PAIR_CONNECTING )
        }
    };

    // Looked up by name in the static initializer as the "ignore event" action
    private void b( Event event )
    {
    }
}
