package net.oblazo.pushsdk.api.response;

import java.util.ArrayList;

import net.oblazo.pushsdk.model.TagModel;

import org.json.JSONArray;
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
        // Created before parsing, so data is never null here. A failure keeps the tags parsed so
        // far, and a non-array data value gives an empty list.
        ArrayList<TagModel> tags = new ArrayList<>();

        try {
            JSONArray jsonArray = response.getJSONArray(DATA_KEY);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject childObject = jsonArray.getJSONObject(i);
                TagModel tagModel = new TagModel();
                // A missing key leaves that TagModel field unset instead of dropping the entry.
                if(childObject.has(TAG_ID_KEY)){
                    tagModel.setId(childObject.getString(TAG_ID_KEY));
                }
                if(childObject.has(NAME_KEY)){
                    tagModel.setName(childObject.getString(NAME_KEY));
                }
                if(childObject.has(PARENT_KEY)){
                    tagModel.setParent(childObject.getString(PARENT_KEY));
                }
                // Every tag in this response is marked subscribed, whatever the JSON holds.
                tagModel.setSubscribe(true);

                tags.add(tagModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.data = tags;
    }

}
