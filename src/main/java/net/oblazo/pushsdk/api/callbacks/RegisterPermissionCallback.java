package net.oblazo.pushsdk.api.callbacks;

import java.io.IOException;

/**
 * The permission registration needs no answer: its result is only logged by BaseCallback.
 */
public class RegisterPermissionCallback extends BaseCallback {

    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {

    }
}
