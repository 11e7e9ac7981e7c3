/*
 * Holds one notification button's values. The five set by the constructor have no setters, while
 * the tag list is set on its own and stays null until setTagsToSubscribe runs. Being Serializable
 * lets it be written along with a NotificationModel, whose list of buttons Java serialization must
 * also write.
 */
package net.oblazo.pushsdk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Button of a shown notification: id, icon resource, text, action with its data and the tags to
 * subscribe when it is tapped.
 */
public class NotificationButtonModel implements Serializable {
    private int id;
    private int icon;
    private String text;
    private String data;
    private String action;
    /**
     * Starts true and no member here changes it, so isDestructive always returns true.
     */
    private boolean destructive = true;
    private ArrayList<String> tagsToSubscribe;

    public NotificationButtonModel(int id, int icon, String text, String data, String action) {
        this.id = id;
        this.icon = icon;
        this.text = text;
        this.data = data;
        this.action = action;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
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
     * Returns the held list itself, not a copy, or null when it was never set.
     */
    public ArrayList<String> getTagsToSubscribe() {
        return tagsToSubscribe;
    }

    public void setTagsToSubscribe(ArrayList<String> tagsToSubscribe) {
        this.tagsToSubscribe = tagsToSubscribe;
    }
}
