/*
 * Delivers the tags the device is subscribed to through TagsListener.onGetSubscriptions. Every
 * status code is parsed the same way, and if parsing throws, the listener gets the empty list
 * created beforehand.
 */
package net.oblazo.pushsdk.api.callbacks;

import java.io.IOException;
import java.util.ArrayList;

import net.oblazo.pushsdk.api.response.TagsSubscriptionsResponse;
import net.oblazo.pushsdk.listeners.TagsListener;
import net.oblazo.pushsdk.model.TagModel;

import org.json.JSONException;

public class TagsSubscriptionsCallback extends BaseCallback {

    TagsListener listener;

    public TagsSubscriptionsCallback(TagsListener tagsSubscriptionsListener) {
        this.listener = tagsSubscriptionsListener;
    }

    /**
     * When the request itself fails, nothing is reported to the listener.
     */
    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {
        ArrayList<TagModel> list = new ArrayList<>();
        try {
            TagsSubscriptionsResponse response = new TagsSubscriptionsResponse(body);
            list = response.getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With a null listener the result is simply dropped.
        if(listener != null){
            listener.onGetSubscriptions(list);
        }
    }
}
