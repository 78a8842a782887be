package galmerio;

/**
 * Named object interface.
 */
public interface Named {

    /**
     * Every device interface here extends this; DeviceOps.setDeviceName takes one.
     */
    String getName();
}
