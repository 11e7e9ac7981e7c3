package net.oblazo.pushsdk.listeners;

/**
 * Interface to receive the device status (enabled / disabled) from the server.
 */
public interface DeviceStatusListener {

    /**
     * Method called whenever the server returns the device status.
     * @param disabled true if the device is disabled, false if it is enabled.
     */
    void onChangeDeviceStatus(boolean disabled);
}
