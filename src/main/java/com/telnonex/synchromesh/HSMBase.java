package com.telnonex.synchromesh;

import com.telnonex.support.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base for the simple hierarchical state machine.
 * <pre>
 * HSMBase is the basic building block of a Quantum Hierarchical State Machine (QHSM). The hierarchical structure
 * can be represented by a hierarchical tree of state methods. According to this tree structure, we can find the
 * LCA(Lowest Common Ancestor) of two nodes. This processing is very important for the state transition.
 * </pre>
 */
abstract class HSMBase {
  private final static Logger log = Logger.forClass(HSMBase.class);


  /**
   * An event dispatched to the state machine
   */
  static class Event {
    /**
     * event code
     */
    int code;
    /**
     * name of event
     */
    String name;
    /**
     * indicate if the event is deferred
     */
    boolean deferred;
    /**
     * delay of deferred event
     */
    int deferDelay;
    /**
     * whether it's urgent
     */
    boolean urgent;
    /**
     * event is pending
     */
    boolean pending;
    /**
     * extra info
     */
    String note;
    /**
     * count
     */
    int count;

    public Event(int eventCode, String eventName) {
      code = eventCode;
      name = eventName;
    }

    /**
     * Flags print in the order J, P, D, with the defer delay after D; for example urgent and
     * deferred by 5 gives " (JD5)".
     */
    @Override
    public String toString() {
      StringBuilder buffer = new StringBuilder();

      buffer.append(HSMSync.describeEvent(code));
      buffer.append(" (");
      buffer.append(code);

      buffer.append(") (");
      buffer.append(name);
      buffer.append(")");

      if (urgent || deferred || pending) {
        buffer.append(" (");
        if (urgent) {
          buffer.append('J');
        }
        if (pending) {
          buffer.append('P');
        }
        if (deferred) {
          buffer.append('D');
          buffer.append(deferDelay);
        }
        buffer.append(")");
      }

      return buffer.toString();
    }
  }


  /**
   * State Handler, simply a wrapper of the java Method in use
   */
  static class StateHandler {
    /**
     * The wrapped State Method
     */
    private Method method;

    /**
     * Only the first method is kept; no argument, or null, gives an invalid handler.
     */
    public StateHandler(Method... stateMethod) {
      if (null == stateMethod || 0 == stateMethod.length) {
        method = null;
      } else {
        method = stateMethod[0];
      }
    }

    public StateHandler(StateHandler handler) {
      method = handler.method;
    }

    /**
     * Always returns a new handler. A null or inaccessible method gives an invalid handler; an
     * exception thrown by the state method is rethrown unchecked.
     */
    public StateHandler invoke(HSMBase hsm, Event event) {
      StateHandler newState = new StateHandler(); // invalid

      try {
        if (method != null) {
          StateHandler state = (StateHandler) method.invoke(hsm, event);
          newState.copyFrom(state);
        }
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e.getCause());
      }

      return newState;
    }

    public final boolean isValid() {
      return method != null;
    }

    /**
     * Methods are compared by reference, not equals(), so two handlers match only when they hold
     * the very same Method object. Two invalid handlers are equal.
     */
    @Override
    public boolean equals(Object other) {
      if (this == other) return true;

      if (other == null) return false;

      if (other instanceof StateHandler) {
        return method == ((StateHandler) other).method;
      } else if (other instanceof Method) {
        return method == (Method) other;
      }

      return false;
    }

    public StateHandler setMethod(Method stateMethod) {
      method = stateMethod;
      return this;
    }

    public StateHandler copyFrom(StateHandler state) {
      method = state.method;
      return this;
    }

    @Override
    public String toString() {
      // An invalid handler prints as S_TOP.
      return method == null ? "S_TOP" : method.getName();
    }
  }

  /**
   * Found by reflection on the declared method name, so renaming s_top breaks this lookup.
   */
  static final Method sTopMethod;

  static {
    Method method = null;

    try {
      method = HSMBase.class.getDeclaredMethod("s_top", Event.class);
    } catch (NoSuchMethodException e) {
    }
    sTopMethod = method;
  }

  /**
   * Invalid state
   */
  static final StateHandler emptyState = new StateHandler();
  /**
   * Invalid state returned by handlers
   */
  static final StateHandler stateNone = emptyState;


  /**
   * Current state within HSM
   */
  final StateHandler currentState = new StateHandler();

  /**
   * State handling the event being dispatched
   */
  private final StateHandler targetState = new StateHandler();

  /**
   * Initial state given at construction
   */
  private final StateHandler pendingState = new StateHandler();


  /**
   * Constructor
   *
   * @param initialState is the initial state of the HSM
   */
  HSMBase(StateHandler initialState) {
    // The machine starts in s_top with the initial state as target; init() must run before the
    // first dispatch.
    currentState.setMethod(sTopMethod);
    targetState.copyFrom(initialState);
    pendingState.copyFrom(initialState);
  }


  /**
   * Sets the current state directly. Doesn't execute any transitions.
   */
  void setCurrentState(StateHandler state) {
    currentState.copyFrom(state);
  }


  /**
   * Transition to a different state, exiting the states up to the common ancestor and
   * entering the states down to the target.
   *
   * @param stateHandler is the target state
   */
  void transitionTo(StateHandler stateHandler) {
    // Called from a state handler during dispatch, where targetState is the state handling the
    // event. That state must be currentState or one of its ancestors, because the exit climb below
    // stops only on a match.
    StateHandler t = new StateHandler();
    StateHandler target;
    StateHandler tempState = new StateHandler();
    StateHandler lcaState = new StateHandler();
    StateHandler lcpState = new StateHandler();


    // path[0] is unused, so at most 6 states can be entered in one transition.
    final int MAX_DEPTH = 7; /* max nesting depth of state hierarchy */

    StateHandler[] path = new StateHandler[MAX_DEPTH];     // entry path, from the target state upwards
    int entryLevel;

    /*
     * Exit the states from the current state up to the state that handles the event
     */
    for (t.copyFrom(currentState); !t.equals(targetState); ) {
      // Each state from the current one up to the handling state gets event 3. A valid handler
      // returned by it is followed next; otherwise event 4 gives its parent.
      target = new StateHandler(
        t.invoke(this, new Event(3, "xitionTo"))
      );

      if (target.isValid()) {
        t.copyFrom(target);
      } else {
        t.copyFrom(t.invoke(this, new Event(4, "xitionTo")));
      }
    }

    /*
     * path[0] is not used
     */
    path[0] = null;

    /*
     * path[i+1] is the Parent State of path[i]
     * path[1] is the target state passed in
     */
    path[1] = new StateHandler(stateHandler);
    // level counts filled path slots. Entry later runs from path[entryLevel] down to path[1].
    int level = 0;
    boolean found = false;

    // A transition to self exits the source and then re-enters it through level 1.
    if (targetState.equals(stateHandler)) {
      /* (a) check source==target (transition-to-self) */
      targetState.invoke(this, new Event(3, "xitionTo"));
      found = true;
    }

    if (!found) {
      // lcpState is the target's parent; it is reused by cases (c) and (e).
      lcpState.copyFrom(stateHandler.invoke(this, new Event(4, "xitionTo")));
      if (targetState.equals(lcpState)) {
        /* (b) check source==target->super */
        found = true;
      }
    }

    if (!found) {
      // lcaState is the source's parent; it is reused by cases (f) and (g).
      lcaState.copyFrom(targetState.invoke(this, new Event(4, "xitionTo")));
      /* (c) check source->super==target->super */
      if (lcaState.equals(lcpState)) {
        targetState.invoke(this, new Event(3, "xitionTo"));
        found = true;
      }
    }

    // When found is already true, the else branch still runs and sets level 1, so only the target
    // itself is entered. Case (d) keeps level 0: the target is already active and nothing is
    // entered.
    if (!found && lcaState.equals(stateHandler)) {
      /* (d) check source->super==target */
      targetState.invoke(this, new Event(3, "xitionTo"));
      found = true;
    } else {
      level = 1;
    }

    if (!found) {
      level++;
      // Record the target's ancestors upward. If the source is among them, entry starts just below
      // the source and the source is not exited.
      path[level] = new StateHandler(lcpState);
      for (tempState.copyFrom(lcpState.invoke(this, new Event(4, "xitionTo"))); tempState.isValid(); ) {
        if (targetState.equals(tempState)) {
          /* (e) check source==target->super->super... */
          found = true;
          break;
        }
        level++;
        path[level] = new StateHandler(tempState);
        tempState.copyFrom(tempState.invoke(this, new Event(4, "xitionTo")));
      }
    }
    entryLevel = level;

    if (!found) {

      // From here on the source is always left, so it is exited once before searching further.
      targetState.invoke(this, new Event(3, "xitionTo"));

      entryLevel = level;
      for (; level > 0; level--) {
        if (lcaState.equals(path[level])) {           /* (f) check source->super==target->super... */
          // The source's parent is on the target's path, so entry starts at the state below it.
          entryLevel = level - 1;
          found = true;
          break;
        }
      }
    }

    if (!found) {
      tempState.copyFrom(lcaState);
      while (tempState.isValid()) {
        for (level = entryLevel; level > 0; --level) {
          if (tempState.equals(path[level])) {       /* (g) check source->super->super...==target->super... */
            entryLevel = level - 1;
            found = true;
            break;
          }
        }
        if (found) {
          break;
        }
        // No match at this level: exit this ancestor and climb one more.
        tempState.invoke(this, new Event(3, "xitionTo"));
        tempState.copyFrom(tempState.invoke(this, new Event(4, "xitionTo")));
      }
    }

    if (found) {
      // Entry goes outermost first, from path[entryLevel] down to path[1], each getting event 2.
      for (; entryLevel > 0; --entryLevel) {
        path[entryLevel].invoke(this, new Event(2, "xitionTo"));
      }

      /* set new state */
      currentState.copyFrom(stateHandler);

      /* top of target hierarchy */
      target = stateHandler;

      /* drill into the target hierarchy... */
      while (target.invoke(this, new Event(1, "xitionTo")).equals(stateNone)) {
        // target aliases the caller's handler, so the caller's object is overwritten with each
        // drilled-into state. A state that answers event 1 with an invalid handler must move
        // currentState to a child; otherwise this loop repeats on the same state.
        target.copyFrom(currentState);
        target.invoke(this, new Event(2, "xitionTo"));
      }
    }
  }


  /**
   * Top of the state hierarchy, returns an invalid state
   */
  @SuppressWarnings("UnusedParameters")
  protected StateHandler s_top(Event event) {
    // The top state has no parent, so climbs through event 4 stop here.
    return new StateHandler();
  }


  /**
   * Check if the sm is currently in a given state. Since the SM has parent states, must keep climbing up the chain
   * until you find either a match, or reach the top of the chain.
   */
  boolean isInState(StateHandler state) {
    // Event 4 is used only to get each parent; the climb ends at the invalid handler above s_top.
    StateHandler s = new StateHandler(currentState);
    while (s.isValid()) {
      if (s.equals(state)) {
        return true;
      }
      StateHandler parent = s.invoke(this, new Event(4, "isInState"));
      s.copyFrom(parent);
    }
    return false;
  }


  /**
   * Dispatch the event to the state machines
   *
   * @param event the event to dispatch
   */
  void dispatch(Event event) {
    // Start with the current state; each handler returns its parent to pass the event up, or an
    // invalid handler to consume it.
    targetState.copyFrom(currentState);

    do {
      // targetState is updated only after the handler returns, so transitionTo inside a handler
      // still sees the handling state.
      this.targetState.copyFrom(this.targetState.invoke(this, event));
    } while (this.targetState.isValid());
  }


  /**
   * Initialize the state machine
   */
  void init() {
    StateHandler sHandler = new StateHandler();

    // The initial state's event 1 handler is expected to set currentState, which is then entered
    // with event 2.
    targetState.invoke(this, new Event(1, "smInit"));
    currentState.invoke(this, new Event(2, "smInit"));

    // keep entering while the current state has an initial transition
    while (currentState.invoke(this, new Event(1, "smInit")).equals(stateNone)) {
      // Same drilling rule as in transitionTo: an event 1 handler that returns invalid must have
      // moved currentState.
      targetState.copyFrom(currentState);
      currentState.invoke(this, new Event(2, "smInit"));
    }
  }
}
