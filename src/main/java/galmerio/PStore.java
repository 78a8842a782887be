package galmerio;

import com.telnonex.support.Logger;
import com.telnonex.support.PreferenceStore;

abstract class PStore
{
  private static PreferenceStore store;
  private static final Logger log = Logger.forClass(PStore.class);
  

  public static void init()
  {
    log.debug("EMIL DEBUG PStore::init()");
    getStore();
  }
  

  /**
   * Creates the store on first use. The other accessors use the field directly, so init or
   * getStore must run before them.
   */
  public static PreferenceStore getStore()
  {
    if (store == null) {
      store = new PreferenceStore("hareband_pstore");
    }
    return store;
  }
  

  /**
   * Reports only whether the key exists, not a stored boolean.
   */
  public static boolean getBoolean(String parameter)
  {
    return store.hasKey(parameter);
  }
  
  public static int getInt(String parameter, int value) {
    return store.getInt(parameter, value);
  }
  
  public static void putInt(String parameter, int value) {
    store.putInt(parameter, value);
  }
  
  public static void putString(String parameter, String value) {
    store.putString(parameter, value);
  }
  
  public static void remove(String parameter) {
    store.remove(parameter);
  }
}
