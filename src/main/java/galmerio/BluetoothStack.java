/*
 * Picks the Bluetooth stack once, during enum initialisation, by trying Class.forName on each
 * constant's class name in declaration order. current holds the first constant whose class loads,
 * or None if every attempt throws.
 */
package galmerio;

import com.telnonex.support.Logger;

public enum BluetoothStack {
    Android ("android.bluetooth.BluetoothGatt"),
    None("");

    private static final Logger log = Logger.forClass(BluetoothStack.class);
    public static BluetoothStack current = detect();
    private final String className;

    private BluetoothStack(String clazz) {
        className = clazz;
    }

    private String getClassName() {
        return className;
    }

    private static BluetoothStack detect() {
        BluetoothStack requestedStack = None;
        for (BluetoothStack stack : BluetoothStack.values()) {
            try {
                Class.forName(stack.getClassName());
            }catch (Exception e) {
                continue;
            }
            return stack;
        }
        return requestedStack;
    }

}
