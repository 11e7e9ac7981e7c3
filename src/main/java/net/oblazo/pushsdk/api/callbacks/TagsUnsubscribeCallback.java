package net.oblazo.pushsdk.api.callbacks;

import java.io.IOException;

import net.oblazo.pushsdk.listeners.TagsListener;

/**
 * Tells the listener whether the unsubscription succeeded. Transport failures never reach it.
 */
public class TagsUnsubscribeCallback extends BaseCallback {

    TagsListener listener;

    public TagsUnsubscribeCallback(TagsListener tagsListener) {
        this.listener = tagsListener;
    }

    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {
        if (listener != null) {
            listener.onUnsubscribe(code == 200);
        }
    }
}
