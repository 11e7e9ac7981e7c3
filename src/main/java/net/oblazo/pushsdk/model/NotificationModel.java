/*
 * Gathers a notification's values through plain getters and setters. Every field except
 * destructive and buttons stays null or 0 until its setter runs, so readers must allow for unset
 * texts and URLs. Java serialization can write a whole model with its buttons because ArrayList
 * and NotificationButtonModel are both Serializable.
 */
package net.oblazo.pushsdk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a shown notification holds: texts, images, colour, its default action and its buttons.
 */
public class NotificationModel implements Serializable {
    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String title;
    private String body;
    private String iconURL;
    private String imageURL;
    private String gifURL;
    private String smallIconBackground;
    private String action;
    private String data;
    /**
     * Starts true and no member of this class changes it, so isDestructive always returns true.
     */
    private boolean destructive = true;
    /**
     * Starts as an empty list, so getButtons can be added to without a null check unless
     * setButtons has stored null.
     */
    private ArrayList<NotificationButtonModel> buttons = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getGifURL() {
        return gifURL;
    }

    public void setGifURL(String gifURL) {
        this.gifURL = gifURL;
    }

    public String getSmallIconBackground() {
        return smallIconBackground;
    }

    public void setSmallIconBackground(String smallIconBackground) {
        this.smallIconBackground = smallIconBackground;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isDestructive() {
        return destructive;
    }

    /**
     * Returns the held list itself: adding a button to it changes this model.
     */
    public ArrayList<NotificationButtonModel> getButtons() {
        return buttons;
    }

    /**
     * Replaces the list as given; a null here makes getButtons return null.
     */
    public void setButtons(ArrayList<NotificationButtonModel> buttons) {
        this.buttons = buttons;
    }
}
