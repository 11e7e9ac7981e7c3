package net.oblazo.pushsdk.listeners;

import java.util.ArrayList;

import net.oblazo.pushsdk.model.TagModel;

/**
 * Interface to response callbacks for OblazoManager class.
 *
 */
public interface TagsListener {

    /**
     * Method called whenever the tag list are returned from the server.
     * @param tags Tags returned from server.
     */
    void onGetTagsList(ArrayList<TagModel> tags);

    /**
     * Method called whenever the subscriptions are returned from the server.
     * @param tags Subscriptions returned from server.
     */
    void onGetSubscriptions(ArrayList<TagModel> tags);

    /**
     * Method called whenever the subscribe process has been executed and how it was.
     * @param success Success of subscribe process.
     */
    void onSubscribe(boolean success);

    /**
     * Method called whenever the unsubscribe process has been executed and how it was.
     * @param success Success of unsubscribe process.
     */
    void onUnsubscribe(boolean success);

}
