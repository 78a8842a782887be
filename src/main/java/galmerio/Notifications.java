package galmerio;

import com.telnonex.support.Logger;
import java.util.ArrayList;

/**
 * Keeps a static list of listener entries. init must run first, because register and dispatch
 * iterate the list, and the list is null before that.
 */
class Notifications {
  private static ArrayList<Notifications> listeners;
  
  private static final Logger log = Logger.forClass(Notifications.class);
  

  public static int defaultMask = 2;
  
  public static int maxListeners = 256;
  
  private int flags = 0;
  
  private Notifications.Listener listener = null;
  
  public static void init() {
    log.debug("EMIL DEBUG Notification::init()");
    listeners = new ArrayList<>();
  }
  

  public Notifications() {}
  

  public void setListener(Listener l)
  {
    listener = l;
  }
  

  public void setFlags(int flags)
  {
    this.flags = flags;
  }
  

  // Adds n unless an entry with the same flags and listener is already registered.
  public static void register(Notifications n)
  {
    // Duplicates are matched on both equal flags and the same listener object. The same listener
    // with other flags gets a second entry.
    for (Notifications e : listeners) {
      if ((e.flags == n.flags) && (e.listener == n.listener)) {
        return;
      }
    }
    
    listeners.add(n);
  }
  

  // Notifies every registered listener whose flags overlap the trigger mask.
  public static void dispatch(int trigger, int codes)
  {
    for (Notifications n : listeners) {
      // Entries without a listener, or whose flags share no bit with trigger, are skipped.
      if (((n.flags & trigger) != 0) && (n.listener != null)) {
        n.listener.onNotify(trigger, codes);
      }
    }
  }
  

  public static abstract interface Listener
  {
    public abstract void onNotify(int trigger, int code);
  }
}
