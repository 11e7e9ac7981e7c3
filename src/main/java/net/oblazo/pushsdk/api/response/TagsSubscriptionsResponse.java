package net.oblazo.pushsdk.api.response;

import java.util.ArrayList;

import net.oblazo.pushsdk.model.TagModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class with the ModelTag from the subscribe callback response.
 *
 */
public class TagsSubscriptionsResponse extends BaseResponse<ArrayList<TagModel>> {

    public TagsSubscriptionsResponse(String body) throws JSONException {
        super(body);
    }

    @Override
    public void parseData(JSONObject response) {
        super.parseData(response);
        // Read like the tag list, with the id under tag_id. data is never null here.
        ArrayList<TagModel> tags = TagsListResponse.parseTags(response, TAG_ID_KEY);
        // Every tag in this response is marked subscribed, whatever the JSON holds.
        for (TagModel tagModel : tags) {
            tagModel.setSubscribe(true);
        }
        this.data = tags;
    }

}
