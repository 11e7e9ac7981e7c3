/*
 * Holds one tag with its id, name, parent string and a subscribe flag, and carries it through an
 * Android Parcel. writeToParcel and the Parcel constructor pass id, name and parent in that order.
 * subscribe is not written, so a copy read back from a Parcel has subscribe false.
 */
package net.oblazo.pushsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TagModel implements Parcelable {
    private String id;
    private String name;
    private String parent;
    private boolean subscribe;

    /**
     * Leaves every string null and subscribe false for the setters to fill.
     */
    public TagModel(){

    }

    public TagModel(String id, String name, String parent) {
        this.id = id;
        this.name = name;
        this.parent = parent;
    }

    /**
     * Must read in the order writeToParcel writes, id then name then parent; subscribe keeps its
     * default false.
     */
    public TagModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        parent = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(parent);
    }

    public static final Parcelable.Creator<TagModel> CREATOR = new Parcelable.Creator<TagModel>() {
        public TagModel[] newArray(int size) {
            return new TagModel[size];
        }

        public TagModel createFromParcel(Parcel p) {
            return new TagModel(p);
        }
    };
}
