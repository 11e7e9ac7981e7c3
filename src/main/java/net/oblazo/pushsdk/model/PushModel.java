/*
 * Holds one push notification and moves it between four forms: an incoming push payload, a compact
 * JSON form, an Android Parcel and a multi-line debug string. A notification is built either by
 * the local constructor or from a payload string. The local constructor derives type and subtype
 * through NotificationUtils.parseType and picks a first action button. The payload path runs
 * parseFromJson on top of the default values. toJson and fromJson share the uppercase keys, and
 * writeToParcel and the Parcel constructor share one fixed field order. The nested PushButtonModel
 * carries each entry of the buttons list through the same JSON and Parcel paths.
 */
package net.oblazo.pushsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.oblazo.pushsdk.utils.NotificationUtils;
import net.oblazo.pushsdk.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushModel implements Parcelable {

    public final static String PUSH_EXTRA = "net.oblazo.pushsdk.model.PUSH_EXTRA";
    /**
     * type and subtype come from the payload's "type" and "buttonIcon" entries, or from
     * NotificationUtils.parseType in the local constructor, where subtypes 7, 5 and 1 and type 5
     * choose the label of button slot 1.
     */
    int type, subtype, id;
    String appToken, title, body, iconUrl, imageUrl, gifUrl, data, action;
    boolean destructive;
    /**
     * Tags are appended by parseFromJson and fromJson and never cleared in this class, so parsing
     * twice into one object repeats them.
     */
    ArrayList<String> tagsToSubscribe;
    /**
     * Rich buttons from the payload's "buttons" array, kept apart from the two fixed button slots
     * below.
     */
    ArrayList<PushButtonModel> buttons;
    /**
     * Two fixed button slots: the local constructor fills only slot 1, while parseFromJson fills
     * slot 1 from "text"/"url1" and slot 2 from "button"/"url2".
     */
    String textButton1, textButton2, dataButton1, dataButton2;
    /**
     * launch is read from the payload's "abrir" entry; local is never set by parseFromJson, only
     * by the local constructor, fromJson or a Parcel.
     */
    boolean launch, silent, local;

    /**
     * Keys of the incoming push payload, read only by parseFromJson; "u" and "push" locate the
     * object that holds all the others.
     */
    private static final String ROOT_KEY = "u";
    private static final String PUSH_KEY = "push";
    private static final String ID_KEY = "id";
    private static final String TYPE_KEY = "type";
    private static final String APP_TOKEN_KEY = "app_token";
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String TEXT_KEY = "text";
    private static final String ICON_KEY = "icon";
    private static final String IMAGE_KEY = "image";
    private static final String GIF_URL_KEY = "gif_url";
    private static final String DATA_KEY = "data";
    private static final String ACTION_KEY = "action";
    private static final String DESTRUCTIVE_KEY = "destructive";
    private static final String TAGS_KEY = "tags";
    private static final String BUTTONS_KEY = "buttons";
    //Alternative Keys
    private static final String MESSAGE_ID_KEY = "message_id";
    /**
     * Holds the same string as TYPE_KEY, so both type blocks in parseFromJson read one and the
     * same entry.
     */
    private static final String TYPE_ALT_KEY = "type";
    private static final String BUTTON_ICON_KEY = "buttonIcon";
    private static final String DESCRIPTION_KEY = "description";
    private static final String WALLPAPER_THUMB_KEY = "wallpaperThumb";
    private static final String URI_KEY = "uri";
    /**
     * Same string as TEXT_KEY: TEXT_KEY is read inside each button object, this one at the top
     * level for the label of slot 1.
     */
    private static final String TEXT_ALT_KEY = "text";
    private static final String BUTTON_KEY = "button";
    private static final String URL1_KEY = "url1";
    private static final String URL2_KEY = "url2";
    private static final String ABRIR_KEY = "abrir";
    private static final String SILENT_KEY = "silent";

    private static final String LOG_TAG = "PushModel";


    /**
     * Keys of the compact JSON form written by toJson and read back by fromJson; toString labels
     * its lines with them too.
     */
    private static final String TYPE_JSON = "TYPE";
    private static final String SUBTYPE_JSON = "SUBTYPE";
    private static final String ID_JSON = "ID";
    private static final String APP_TOKEN_JSON = "APP_TOKEN";
    private static final String TITLE_JSON = "TITLE";
    private static final String BODY_JSON = "BODY";
    private static final String ICON_URL_JSON = "ICON_URL";
    private static final String IMAGE_URL_JSON = "IMAGE_URL";
    private static final String GIF_URL_JSON = "GIF_URL";
    private static final String DATA_JSON = "DATA";
    private static final String ACTION_JSON = "ACTION";
    private static final String DESTRUCTIVE_JSON = "DESTRUCTIVE";
    private static final String TAG_JSON = "TAG";
    private static final String BUTTONS_JSON = "BUTTONS";
    private static final String BUTTON_JSON = "BUTTON";
    private static final String TEXT_BUTTON_1_JSON = "TEXT_BUTTON_1";
    private static final String TEXT_BUTTON_2_JSON = "TEXT_BUTTON_2";
    private static final String DATA_BUTTON_1_JSON = "DATA_BUTTON_1";
    private static final String DATA_BUTTON_2_JSON = "DATA_BUTTON_2";
    private static final String LAUNCH_JSON = "LAUNCH";
    private static final String SILENT_JSON = "SILENT";
    private static final String LOCAL_JSON = "LOCAL";
    /**
     * Keys used only by PushButtonModel.toJson and fromJson for a single button object.
     */
    private static final String BUTTON_ID_JSON = "BUTTON_ID";
    private static final String BUTTON_TEXT_JSON = "BUTTON_TEXT";
    private static final String BUTTON_ICON_JSON = "BUTTON_ICON";
    private static final String BUTTON_ACTION_JSON = "BUTTON_ACTION";
    private static final String BUTTON_DATA_JSON = "BUTTON_DATA";
    private static final String BUTTON_DESTRUCTIVE_JSON = "BUTTON_DESTRUCTIVE";
    private static final String BUTTON_TAGS_JSON = "BUTTON_TAGS";

    /**
     * One action button with its own id, label, icon, action, data, destructive flag and tags. Its
     * setters are protected, so code outside the package and subclasses fills it only through
     * parsing, fromJson or a Parcel.
     */
    public static class PushButtonModel implements Parcelable {

        int id;
        String text, icon;
        String action, data;
        boolean destructive;
        ArrayList<String> tagsToSubscribe;

        public int getId() {
            return id;
        }

        protected void setId(int id) {
            this.id = id;
        }

        public String getText() {
            return text;
        }

        protected void setText(String text) {
            this.text = text;
        }

        public String getIcon() {
            return icon;
        }

        protected void setIcon(String icon) {
            this.icon = icon;
        }

        public String getAction() {
            return action;
        }

        protected void setAction(String action) {
            this.action = action;
        }

        public String getData() {
            return data;
        }

        protected void setData(String data) {
            this.data = data;
        }

        public boolean isDestructive() {
            return destructive;
        }

        protected void setDestructive(boolean destructive) {
            this.destructive = destructive;
        }

        public ArrayList<String> getTagsToSubscribe() {
            return tagsToSubscribe;
        }

        protected void setTagsToSubscribe(ArrayList<String> tagsToSubscribe) {
            this.tagsToSubscribe = tagsToSubscribe;
        }

        /**
         * Defaults are id 0, null strings, destructive true and an empty tag list; fromJson
         * depends on that list being non-null when it appends tags.
         */
        public PushButtonModel() {
            id = 0;
            text = null;
            icon = null;
            action = null;
            data = null;
            destructive = true;
            tagsToSubscribe = new ArrayList<>();
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so reordering either
         * side shifts every later value. An exception is printed and ends reading, and the fields
         * not yet read keep Java's defaults.
         */
        public PushButtonModel(Parcel in) {
            try {
                id = in.readInt();
                text = in.readString();
                icon = in.readString();
                action = in.readString();
                data = in.readString();
                destructive = (in.readByte() != 0);
                tagsToSubscribe = new ArrayList<>();
                // readArrayList returns a new list, which replaces the empty one made on the line
                // above.
                tagsToSubscribe = in.readArrayList(String.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The write order here must match the read order of the Parcel constructor; the boolean
         * goes as one byte, 1 or 0.
         */
        public void writeToParcel(Parcel dest, int flags) {
            try {
                dest.writeInt(id);
                dest.writeString(text);
                dest.writeString(icon);
                dest.writeString(action);
                dest.writeString(data);
                dest.writeByte((byte) (destructive ? 1 : 0));
                dest.writeList(tagsToSubscribe);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Android's JSONObject.put drops a key whose value is null, so unset strings are left out
         * and a later fromJson keeps its defaults for them. A null tag list still yields an empty
         * BUTTON_TAGS array.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put(BUTTON_ID_JSON, this.id);
                object.put(BUTTON_TEXT_JSON, this.text);
                object.put(BUTTON_ICON_JSON, this.icon);
                object.put(BUTTON_ACTION_JSON, this.action);
                object.put(BUTTON_DATA_JSON, this.data);
                object.put(BUTTON_DESTRUCTIVE_JSON, this.destructive);
                JSONArray array = new JSONArray();
                if (this.tagsToSubscribe != null) {
                    for (String tag : this.tagsToSubscribe) {
                        array.put(tag);
                    }
                }
                object.put(BUTTON_TAGS_JSON, array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        /**
         * Overwrites only the fields whose keys are present and appends tags to the current list,
         * then returns this so a caller can chain on a new button. A JSONException stops reading,
         * and the fields already set keep their new values.
         */
        public PushButtonModel fromJson(JSONObject json) {
            try {
                if (json.has(BUTTON_ID_JSON))
                    this.id = json.getInt(BUTTON_ID_JSON);
                if (json.has(BUTTON_TEXT_JSON))
                    this.text = json.getString(BUTTON_TEXT_JSON);
                if (json.has(BUTTON_ICON_JSON))
                    this.icon = json.getString(BUTTON_ICON_JSON);
                if (json.has(BUTTON_ACTION_JSON))
                    this.action = json.getString(BUTTON_ACTION_JSON);
                if (json.has(BUTTON_DATA_JSON))
                    this.data = json.getString(BUTTON_DATA_JSON);
                if (json.has(BUTTON_DESTRUCTIVE_JSON))
                    this.destructive = json.getBoolean(BUTTON_DESTRUCTIVE_JSON);

                if (json.has(BUTTON_TAGS_JSON)) {
                    // The value must be a JSON array, because the cast is not covered by the
                    // JSONException catch.
                    JSONArray tagJson = (JSONArray) json.get(BUTTON_TAGS_JSON);
                    if (tagJson != null) {
                        for (int i = 0; i < tagJson.length(); i++) {
                            this.tagsToSubscribe.add(tagJson.get(i).toString());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }


        /**
         * Returns 0 because no file descriptors are written into the Parcel.
         */
        public int describeContents() {
            return 0;
        }

        /**
         * Named BUTTON_CREATOR rather than CREATOR, so the PushModel Parcel constructor passes it
         * to readTypedList explicitly.
         */
        static final Parcelable.Creator<PushButtonModel> BUTTON_CREATOR = new Parcelable.Creator<PushButtonModel>() {
            public PushButtonModel createFromParcel(Parcel in) {
                return new PushButtonModel(in);
            }

            public PushButtonModel[] newArray(int size) {
                return new PushButtonModel[size];
            }
        };
    }

    /**
     * Defaults used before parsing: zero numbers, null strings, destructive true, empty tag and
     * button lists and all other flags false; gifUrl keeps Java's null default.
     */
    public PushModel() {
        type = 0;
        subtype = 0;
        id = 0;
        appToken = null;
        title = null;
        body = null;
        iconUrl = null;
        imageUrl = null;
        data = null;
        action = null;
        destructive = true;
        tagsToSubscribe = new ArrayList<>();
        buttons = new ArrayList<>();
        textButton1 = null;
        textButton2 = null;
        dataButton1 = null;
        dataButton2 = null;
        launch = false;
        silent = false;
        local = false;
    }

    /**
     * Builds a notification locally. target becomes the action and is passed to
     * NotificationUtils.parseType together with whether an image URL was given. url becomes both
     * the data and the data of button slot 1 when a label is chosen.
     */
    public PushModel(int id, String title, String body, String imgUrl, String target, String url, boolean local) {
        int[] parsed;
        // parseType must return at least two ints: index 0 is used as the type and index 1 as the
        // subtype.
        if (imgUrl != null){
            parsed = NotificationUtils.parseType(target, true);
            this.type = parsed[0];
            this.subtype = parsed[1];
        } else {
            parsed = NotificationUtils.parseType(target, false);
            this.type = parsed[0];
            this.subtype = parsed[1];
        }
        this.id = id;
        this.appToken = null;
        this.title = title;
        this.body = body;
        this.iconUrl = null;
        this.imageUrl = imgUrl;
        this.data = url;
        this.action = target;
        this.destructive = true;
        this.tagsToSubscribe = new ArrayList<>();
        this.buttons = new ArrayList<>();
        this.textButton1 = null;
        this.textButton2 = null;
        this.dataButton1 = null;
        this.dataButton2 = null;
        // Share takes precedence, then video (type or subtype 5), then call
        if (subtype == 7) {
            this.textButton1 = "Share";
            this.dataButton1 = url;
        } else if (type != 5 && subtype != 5) {
            if (subtype == 1) {
                this.textButton1 = "Call";
                this.dataButton1 = url;
            }
        } else {
            this.textButton1 = "Video";
            this.dataButton1 = url;
        }
        this.launch = false;
        this.silent = false;
        this.local = local;
    }

    /**
     * Starts from the default values, so any key missing from the payload, or left unread after a
     * parse error, keeps its default.
     */
    public PushModel(String pushMessage) {
        this();
        this.parseFromJson(pushMessage);
    }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public int getId() {
        return id;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIconURL() {
        return iconUrl;
    }

    public String getImageURL() {
        return imageUrl;
    }

    public String getGifURL() {
        return gifUrl;
    }

    public String getData() {
        return data;
    }

    public String getAction() {
        return action;
    }

    public boolean isDestructive() {
        return destructive;
    }

    /**
     * Returns the live list, so a caller's changes show up in toJson, toString and the Parcel.
     */
    public ArrayList<String> getTagsToSubscribe() {
        return tagsToSubscribe;
    }

    /**
     * Also the live list, so additions by a caller are written by toJson and writeToParcel.
     */
    public ArrayList<PushButtonModel> getButtons() {
        return buttons;
    }

    public String getTextButton1() {
        return textButton1;
    }

    public String getTextButton2() {
        return textButton2;
    }

    public String getDataButton1() {
        return dataButton1;
    }

    public String getDataButton2() {
        return dataButton2;
    }

    public boolean isLaunch() {
        return launch;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Fills fields from a push payload whose content sits under {"u":{"push":{...}}} or
     * {"push":{...}}. Fields whose keys are absent keep their current values. A JSONException or
     * a number that does not parse stops parsing, and fields set before it keep their new values.
     */
    public void parseFromJson(String pushMessage) {
        try {
            JSONObject messageJson = new JSONObject(pushMessage);
            JSONObject pushJson = null;

            // "u" takes precedence: when it exists, a top-level "push" is not looked at, and a "u"
            // without "push" leaves every field unchanged. A payload with neither key changes
            // nothing either.
            if (messageJson.has(ROOT_KEY)) {
                if (messageJson.getJSONObject(ROOT_KEY).has(PUSH_KEY))
                    pushJson = messageJson.getJSONObject(ROOT_KEY).getJSONObject(PUSH_KEY);
            } else if (messageJson.has(PUSH_KEY))
                pushJson = messageJson.getJSONObject(PUSH_KEY);

            if (pushJson != null) {

                if (pushJson.has(MESSAGE_ID_KEY)) {
                    // Numeric fields accept either a JSON integer or a numeric string. A string
                    // that is not an int, such as "12a" or "3.5", throws NumberFormatException,
                    // which stops parsing like a JSONException.
                    if (pushJson.get(MESSAGE_ID_KEY) instanceof Integer) {
                        id = pushJson.getInt(MESSAGE_ID_KEY);
                    } else if (Utils.isset(pushJson.getString(MESSAGE_ID_KEY))) {
                        id = Integer.valueOf(pushJson.getString(MESSAGE_ID_KEY));
                    }
                }
                // "id" is read after "message_id", so when both are present "id" decides the
                // value.
                if (pushJson.has(ID_KEY)) {
                    if (pushJson.get(ID_KEY) instanceof Integer) {
                        id = pushJson.getInt(ID_KEY);
                    } else if (Utils.isset(pushJson.getString(ID_KEY))) {
                        id = Integer.valueOf(pushJson.getString(ID_KEY));
                    }
                }
                if (pushJson.has(TYPE_ALT_KEY)) {
                    if (pushJson.get(TYPE_ALT_KEY) instanceof Integer) {
                        type = pushJson.getInt(TYPE_ALT_KEY);
                    } else if (Utils.isset(pushJson.getString(TYPE_ALT_KEY))) {
                        type = Integer.valueOf(pushJson.getString(TYPE_ALT_KEY));
                    }
                }
                if (pushJson.has(TYPE_KEY)) {
                    if (pushJson.get(TYPE_KEY) instanceof Integer) {
                        type = pushJson.getInt(TYPE_KEY);
                    } else if (Utils.isset(pushJson.getString(TYPE_KEY))) {
                        type = Integer.valueOf(pushJson.getString(TYPE_KEY));
                    }
                }
                // subtype is taken from the payload's "buttonIcon" entry, with the same
                // integer-or-numeric-string handling.
                if (pushJson.has(BUTTON_ICON_KEY)) {
                    if (pushJson.get(BUTTON_ICON_KEY) instanceof Integer) {
                        subtype = pushJson.getInt(BUTTON_ICON_KEY);
                    } else if (Utils.isset(pushJson.getString(BUTTON_ICON_KEY))) {
                        subtype = Integer.valueOf(pushJson.getString(BUTTON_ICON_KEY));
                    }
                }

                if (pushJson.has(APP_TOKEN_KEY))
                    appToken = pushJson.getString(APP_TOKEN_KEY);
                if (pushJson.has(TITLE_KEY))
                    title = pushJson.getString(TITLE_KEY);
                // A later key overwrites an earlier one: "body" beats "description", "image" beats
                // "wallpaperThumb" and "data" beats "uri".
                if (pushJson.has(DESCRIPTION_KEY))
                    body = pushJson.getString(DESCRIPTION_KEY);
                if (pushJson.has(BODY_KEY))
                    body = pushJson.getString(BODY_KEY);
                if (pushJson.has(ICON_KEY))
                    iconUrl = pushJson.getString(ICON_KEY);
                if (pushJson.has(WALLPAPER_THUMB_KEY))
                    imageUrl = pushJson.getString(WALLPAPER_THUMB_KEY);
                if (pushJson.has(IMAGE_KEY))
                    imageUrl = pushJson.getString(IMAGE_KEY);
                if (pushJson.has(GIF_URL_KEY))
                    gifUrl = pushJson.getString(GIF_URL_KEY);
                if (pushJson.has(URI_KEY))
                    data = pushJson.getString(URI_KEY);
                if (pushJson.has(DATA_KEY))
                    data = pushJson.getString(DATA_KEY);
                if (pushJson.has(ACTION_KEY))
                    action = pushJson.getString(ACTION_KEY);
                // A string counts as true unless it is exactly "false", so "False" or "no" gives
                // true; a JSON boolean is used as it is.
                if (pushJson.has(DESTRUCTIVE_KEY)) {
                    if (pushJson.get(DESTRUCTIVE_KEY) instanceof Boolean) {
                        destructive = pushJson.getBoolean(DESTRUCTIVE_KEY);
                    } else if (Utils.isset(pushJson.getString(DESTRUCTIVE_KEY))) {
                        destructive = !pushJson.getString(DESTRUCTIVE_KEY).equals("false");
                    }
                }

                // getJSONArray throws when the value is not an array, which ends the parse;
                // getString turns a non-string element into its text, for example the number 5
                // into "5".
                if (pushJson.has(TAGS_KEY)) {
                    JSONArray jsonArray = pushJson.getJSONArray(TAGS_KEY);
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            tagsToSubscribe.add(jsonArray.getString(i));
                        }
                    }
                }

                if (pushJson.has(BUTTONS_KEY)) {
                    JSONArray jsonArray = pushJson.getJSONArray(BUTTONS_KEY);
                    if (jsonArray != null) {
                        for (int j = 0; j < jsonArray.length(); j++) {
                            // Only id, text and icon come from the payload, so each button keeps a
                            // null action and data, destructive true and no tags.
                            PushButtonModel button = new PushButtonModel();
                            // Each entry must be an object; any other value throws JSONException
                            // and ends the parse after the earlier buttons were added.
                            JSONObject jsonBtn = jsonArray.getJSONObject(j);
                            if (jsonBtn.has(ID_KEY)) {
                                if (jsonBtn.get(ID_KEY) instanceof Integer) {
                                    button.setId(jsonBtn.getInt(ID_KEY));
                                } else if (Utils.isset(jsonBtn.getString(ID_KEY))) {
                                    button.setId(Integer.valueOf(jsonBtn.getString(ID_KEY)));
                                }
                            }
                            if (jsonBtn.has(TEXT_KEY))
                                button.setText(jsonBtn.getString(TEXT_KEY));
                            if (jsonBtn.has(ICON_KEY))
                                button.setIcon(jsonBtn.getString(ICON_KEY));
                            buttons.add(button);
                        }
                    }
                }

                if (pushJson.has(TEXT_ALT_KEY))
                    textButton1 = pushJson.getString(TEXT_ALT_KEY);
                if (pushJson.has(BUTTON_KEY))
                    textButton2 = pushJson.getString(BUTTON_KEY);
                if (pushJson.has(URL1_KEY))
                    dataButton1 = pushJson.getString(URL1_KEY);
                if (pushJson.has(URL2_KEY))
                    dataButton2 = pushJson.getString(URL2_KEY);
                // Unlike destructive, a string here is true only when it is exactly "true", so
                // "TRUE" gives false.
                if (pushJson.has(ABRIR_KEY)) {
                    if (pushJson.get(ABRIR_KEY) instanceof Boolean) {
                        launch = pushJson.getBoolean(ABRIR_KEY);
                    } else if (Utils.isset(pushJson.getString(ABRIR_KEY))) {
                        launch = pushJson.getString(ABRIR_KEY).equals("true");
                    }
                }
                if (pushJson.has(SILENT_KEY)) {
                    if (pushJson.get(SILENT_KEY) instanceof Boolean) {
                        silent = pushJson.getBoolean(SILENT_KEY);
                    } else if (Utils.isset(pushJson.getString(SILENT_KEY))) {
                        silent = pushJson.getString(SILENT_KEY).equals("true");
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String pushModelStr = "PushModel: \n";
        pushModelStr += TYPE_JSON + ": " + type + "\n";
        pushModelStr += SUBTYPE_JSON + ": " + subtype + "\n";
        pushModelStr += ID_JSON + ": " + id + "\n";
        pushModelStr += APP_TOKEN_JSON + ": " + appToken + "\n";
        pushModelStr += TITLE_JSON + ": " + title + "\n";
        pushModelStr += BODY_JSON + ": " + body + "\n";
        pushModelStr += ICON_URL_JSON + ": " + iconUrl + "\n";
        pushModelStr += IMAGE_URL_JSON + ": " + imageUrl + "\n";
        pushModelStr += GIF_URL_JSON + ": " + gifUrl + "\n";
        pushModelStr += DATA_JSON + ": " + data + "\n";
        pushModelStr += ACTION_JSON + ": " + action + "\n";
        pushModelStr += DESTRUCTIVE_JSON + ": " + (destructive ? "true" : "false") + "\n";
        if (tagsToSubscribe != null) {
            for (String tag : tagsToSubscribe) {
                pushModelStr += TAG_JSON + ": " + tag + "\n";
            }
        }
        if (buttons != null) {
            for (PushButtonModel button : buttons) {
                // PushButtonModel has no toString of its own, so each button prints as Object's
                // class name and hash code.
                pushModelStr += BUTTON_JSON + ": " + button.toString() + "\n";
            }
        }
        pushModelStr += TEXT_BUTTON_1_JSON + ": " + textButton1 + "\n";
        pushModelStr += TEXT_BUTTON_2_JSON + ": " + textButton2 + "\n";
        pushModelStr += DATA_BUTTON_1_JSON + ": " + dataButton1 + "\n";
        pushModelStr += DATA_BUTTON_2_JSON + ": " + dataButton2 + "\n";
        pushModelStr += LAUNCH_JSON + ": " + (launch ? "true" : "false") + "\n";
        pushModelStr += SILENT_JSON + ": " + (silent ? "true" : "false") + "\n";
        pushModelStr += LOCAL_JSON + ": " + (local ? "true" : "false") + "\n";
        return pushModelStr;
    }

    /**
     * Writes every field under the uppercase keys and nests buttons through
     * PushButtonModel.toJson. put drops null strings, so fromJson keeps its current values for
     * them.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put(TYPE_JSON, this.type);
            object.put(SUBTYPE_JSON, this.subtype);
            object.put(ID_JSON, this.id);
            object.put(APP_TOKEN_JSON, this.appToken);
            object.put(TITLE_JSON, this.title);
            object.put(BODY_JSON, this.body);
            object.put(ICON_URL_JSON, this.iconUrl);
            object.put(IMAGE_URL_JSON, this.imageUrl);
            object.put(GIF_URL_JSON, this.gifUrl);
            object.put(DATA_JSON, this.data);
            object.put(ACTION_JSON, this.action);
            object.put(DESTRUCTIVE_JSON, this.destructive);
            JSONArray array = new JSONArray();
            if (this.tagsToSubscribe != null) {
                for (String tag : this.tagsToSubscribe) {
                    array.put(tag);
                }
            }
            object.put(TAG_JSON, array);
            JSONArray buttonsArray = new JSONArray();
            // buttons must be non-null here: unlike the tag list it is not checked.
            for (PushButtonModel button : this.buttons) {
                buttonsArray.put(button.toJson());
            }
            object.put(BUTTONS_JSON, buttonsArray);
            object.put(TEXT_BUTTON_1_JSON, this.textButton1);
            object.put(TEXT_BUTTON_2_JSON, this.textButton2);
            object.put(DATA_BUTTON_1_JSON, this.dataButton1);
            object.put(DATA_BUTTON_2_JSON, this.dataButton2);
            object.put(LAUNCH_JSON, this.launch);
            object.put(SILENT_JSON, this.silent);
            object.put(LOCAL_JSON, this.local);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Reads the form that toJson writes. Present keys overwrite fields, but tags and buttons are
     * appended, so calling it on a populated object adds to both lists. A JSONException stops
     * reading and keeps the fields already set.
     */
    public void fromJson(JSONObject json) {
        try {
            if (json.has(TYPE_JSON))
                this.type = json.getInt(TYPE_JSON);
            if (json.has(SUBTYPE_JSON))
                this.subtype = json.getInt(SUBTYPE_JSON);
            if (json.has(ID_JSON))
                this.id = json.getInt(ID_JSON);
            if (json.has(APP_TOKEN_JSON))
                this.appToken = json.getString(APP_TOKEN_JSON);
            if (json.has(TITLE_JSON))
                this.title = json.getString(TITLE_JSON);
            if (json.has(BODY_JSON))
                this.body = json.getString(BODY_JSON);
            if (json.has(ICON_URL_JSON))
                this.iconUrl = json.getString(ICON_URL_JSON);
            if (json.has(IMAGE_URL_JSON))
                this.imageUrl = json.getString(IMAGE_URL_JSON);
            if (json.has(GIF_URL_JSON))
                this.gifUrl = json.getString(GIF_URL_JSON);
            if (json.has(DATA_JSON))
                this.data = json.getString(DATA_JSON);
            if (json.has(ACTION_JSON))
                this.action = json.getString(ACTION_JSON);
            if (json.has(DESTRUCTIVE_JSON))
                this.destructive = json.getBoolean(DESTRUCTIVE_JSON);

            if (json.has(TAG_JSON)) {
                // The value must be a JSON array, because the cast is not covered by the
                // JSONException catch.
                JSONArray tagJson = (JSONArray) json.get(TAG_JSON);
                if (tagJson != null) {
                    for (int i = 0; i < tagJson.length(); i++) {
                        this.tagsToSubscribe.add(tagJson.get(i).toString());
                    }
                }
            }

            if (json.has(BUTTONS_JSON)) {
                JSONArray buttonsJson = (JSONArray) json.get(BUTTONS_JSON);
                JSONObject buttonJson;
                PushButtonModel button;
                if (buttonsJson != null) {
                    for (int i = 0; i < buttonsJson.length(); i++) {
                        // Each entry is cast to JSONObject, so an entry that is not an object
                        // throws ClassCastException, which the JSONException catch does not cover.
                        buttonJson = (JSONObject) buttonsJson.get(i);
                        button = new PushButtonModel();
                        button.fromJson(buttonJson);
                        this.buttons.add(button);
                    }
                }
            }

            if (json.has(TEXT_BUTTON_1_JSON))
                this.textButton1 = json.getString(TEXT_BUTTON_1_JSON);
            if (json.has(TEXT_BUTTON_2_JSON))
                this.textButton2 = json.getString(TEXT_BUTTON_2_JSON);
            if (json.has(DATA_BUTTON_1_JSON))
                this.dataButton1 = json.getString(DATA_BUTTON_1_JSON);
            if (json.has(DATA_BUTTON_2_JSON))
                this.dataButton2 = json.getString(DATA_BUTTON_2_JSON);
            if (json.has(LAUNCH_JSON))
                this.launch = json.getBoolean(LAUNCH_JSON);
            if (json.has(SILENT_JSON))
                this.silent = json.getBoolean(SILENT_JSON);
            // local is restored here, while parseFromJson never touches it.
            if (json.has(LOCAL_JSON))
                this.local = json.getBoolean(LOCAL_JSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeInt(type);
            dest.writeInt(subtype);
            dest.writeInt(id);
            dest.writeString(appToken);
            dest.writeString(title);
            dest.writeString(body);
            dest.writeString(iconUrl);
            dest.writeString(imageUrl);
            dest.writeString(gifUrl);
            dest.writeString(data);
            dest.writeString(action);
            dest.writeByte((byte) (destructive ? 1 : 0));
            dest.writeList(tagsToSubscribe);
            // writeTypedList stores each button through its own writeToParcel, so the reader has
            // to pass PushButtonModel.BUTTON_CREATOR.
            dest.writeTypedList(buttons);
            dest.writeString(textButton1);
            dest.writeString(textButton2);
            dest.writeString(dataButton1);
            dest.writeString(dataButton2);
            dest.writeByte((byte) (launch ? 1 : 0));
            dest.writeByte((byte) (silent ? 1 : 0));
            dest.writeByte((byte) (local ? 1 : 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the order writeToParcel wrote. An exception is printed and ends reading, leaving the
     * later fields at Java defaults, lists included as null.
     */
    public PushModel(Parcel in) {
        try {
            type = in.readInt();
            subtype = in.readInt();
            id = in.readInt();
            appToken = in.readString();
            title = in.readString();
            body = in.readString();
            iconUrl = in.readString();
            imageUrl = in.readString();
            gifUrl = in.readString();
            data = in.readString();
            action = in.readString();
            destructive = (in.readByte() != 0);
            tagsToSubscribe = new ArrayList<>();
            // readArrayList returns a fresh list that replaces the empty one made above.
            tagsToSubscribe = in.readArrayList(String.class.getClassLoader());
            buttons = new ArrayList<>();
            in.readTypedList(buttons, PushButtonModel.BUTTON_CREATOR);
            textButton1 = in.readString();
            textButton2 = in.readString();
            dataButton1 = in.readString();
            dataButton2 = in.readString();
            launch = (in.readByte() != 0);
            silent = (in.readByte() != 0);
            local = (in.readByte() != 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CREATOR is the field name Android looks up to rebuild a PushModel from a Parcel, for
     * instance from an Intent extra.
     */
    public static final Creator<PushModel> CREATOR = new Creator<PushModel>() {
        public PushModel createFromParcel(Parcel in) {
            return new PushModel(in);
        }

        public PushModel[] newArray(int size) {
            return new PushModel[size];
        }
    };
}
