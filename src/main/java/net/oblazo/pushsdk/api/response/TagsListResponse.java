package net.oblazo.pushsdk.api.response;

import java.util.ArrayList;

import net.oblazo.pushsdk.model.TagModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TagsListResponse corresponds with the tags list given by server.
 *
 */
public class TagsListResponse extends BaseResponse<ArrayList<TagModel>> {

    public TagsListResponse(String body) throws JSONException {
        super(body);
    }

    @Override
    public void parseData(JSONObject response) {
        super.parseData(response);
        this.data = parseTags(response, ID_FIELD_KEY);
    }

    /**
     * Reads the tag entries of the data array, each with its id under idKey. A missing key leaves
     * that TagModel field unset. A failure keeps the tags read so far, and a non-array data value
     * gives an empty list.
     */
    static ArrayList<TagModel> parseTags(JSONObject response, String idKey) {
        ArrayList<TagModel> tags = new ArrayList<>();

        try {
            JSONArray jsonArray = response.getJSONArray(DATA_KEY);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject childObject = jsonArray.getJSONObject(i);
                TagModel tagModel = new TagModel();
                if (childObject.has(idKey)) {
                    tagModel.setId(childObject.getString(idKey));
                }
                if (childObject.has(NAME_KEY)) {
                    tagModel.setName(childObject.getString(NAME_KEY));
                }
                if (childObject.has(PARENT_KEY)) {
                    tagModel.setParent(childObject.getString(PARENT_KEY));
                }
                tags.add(tagModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tags;
    }

}
