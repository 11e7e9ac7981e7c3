/*
 * Passes the parsed tag list to a TagsListener. The HTTP code is not checked, so any response
 * reaches the listener, with an empty list if parsing throws. A transport failure never calls the
 * listener.
 */
package net.oblazo.pushsdk.api.callbacks;

import java.io.IOException;
import java.util.ArrayList;

import net.oblazo.pushsdk.api.response.TagsListResponse;
import net.oblazo.pushsdk.listeners.TagsListener;
import net.oblazo.pushsdk.model.TagModel;

import org.json.JSONException;

public class TagsListCallback extends BaseCallback {

    TagsListener listener;

    public TagsListCallback(TagsListener tagsListener) {
        this.listener = tagsListener;
    }

    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onResponse(int code, String body) {
        ArrayList<TagModel> list = new ArrayList<>();
        try {
            TagsListResponse response = new TagsListResponse(body);
            list = response.getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(listener != null){
            listener.onGetTagsList(list);
        }

    }
}
