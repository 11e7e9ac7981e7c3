package net.oblazo.pushsdk.listeners;

import net.oblazo.pushsdk.model.DataModel;

/**
 * Interface to receive the device data once the SDK has it.
 */
public interface IDataListener {

    /**
     * Method called when the device data is complete (device ID and push token stored).
     * @param dataModel Device data.
     */
    void onGetDeviceData(DataModel dataModel);

    /**
     * Method called when the device ID is stored.
     * @param deviceID Device ID.
     */
    void onGetDeviceID(String deviceID);
}
