package net.oblazo.pushsdk.api.callbacks;

import java.io.IOException;

/**
 * The push status report needs no answer: its result is only logged by BaseCallback.
 */
public class PushStatusCallback extends BaseCallback {

    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {

    }
}
