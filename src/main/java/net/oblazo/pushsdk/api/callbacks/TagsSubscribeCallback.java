package net.oblazo.pushsdk.api.callbacks;

import java.io.IOException;

import net.oblazo.pushsdk.listeners.TagsListener;

/**
 * Tells the listener whether the subscription succeeded. Transport failures never reach it.
 */
public class TagsSubscribeCallback extends BaseCallback {

    TagsListener listener;

    public TagsSubscribeCallback(TagsListener tagsListener) {
        this.listener = tagsListener;
    }

    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {
        if (listener != null) {
            listener.onSubscribe(code == 200);
        }
    }
}
