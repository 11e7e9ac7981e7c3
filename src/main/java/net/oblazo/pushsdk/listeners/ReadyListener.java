package net.oblazo.pushsdk.listeners;

import net.oblazo.pushsdk.model.DataModel;

/**
 * Interface to know when the SDK is ready, that is, when the device data has been sent.
 */
public interface ReadyListener {

    /**
     * Method called once the device data has been sent to the server.
     * @param dataModel Device data.
     */
    void onReady(DataModel dataModel);
}
