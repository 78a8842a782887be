package galmerio;

/**
 * Device operations.
 */
public interface DeviceOps {

    /**
     * Configure the device.
     * @return error code from configuration results
     */
    int configure(final SummaryDevice device, final int major,
                  final int minor, final int subject, final boolean noEcg);

    /**
     * Name the device.
     * @param device to name
     * @param name to give device
     * @return error code of function
     */
    int setDeviceName(final Named device, final String name);

    /**
     * Attach status device.
     * @return error code of function
     */
    int attachStatusDevice(final StatusDevice device, final int major,
                           final int minor, final boolean noEcg);

    /**
     * Attach state device.
     * @return error code of function
     */
    int attachStateDevice(final StateDevice device, final int major,
                          final boolean noEcg);

    /**
     * Attach totals device.
     * @return error code of function
     */
    int attachTotalsDevice(final TotalsDevice device, final int major,
                           final boolean noEcg);

    /**
     * Reset device.
     */
    void reset();

    /**
     * Retrieve the state of the device.
     * @return device state
     */
    int getState();

    /**
     * Disconnect from the device.
     */
    void disconnect();

    /**
     * Check if the device is currently connected.
     * @return true if connected
     */
    boolean isConnected();
}
