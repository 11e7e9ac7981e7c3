package net.oblazo.pushsdk.listeners;

/**
 * Interface to receive the push token once the SDK has it.
 */
public interface IDL {

    /**
     * Method called when the push token is stored.
     * @param pushToken Push token.
     */
    void onGetPToken(String pushToken);
}
