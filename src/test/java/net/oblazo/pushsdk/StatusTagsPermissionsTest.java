/*
 * Tests device status, tags and permissions against a local server on which setUp has already
 * registered a device and set both listeners. Answers come back on other threads. They are stored
 * in lists in arrival order, and each test waits for an answer by its count. Each test sends its
 * next call only after the previous answer has arrived, so the position in the list tells which
 * call the answer belongs to.
 */
package net.oblazo.pushsdk;

import static net.oblazo.pushsdk.TestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.oblazo.pushsdk.api.response.CheckDisabledResponse;
import net.oblazo.pushsdk.api.response.TagsListResponse;
import net.oblazo.pushsdk.api.response.TagsSubscriptionsResponse;
import net.oblazo.pushsdk.listeners.TagsListener;
import net.oblazo.pushsdk.model.PermissionEnum;
import net.oblazo.pushsdk.model.TagModel;
import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pushapi.PushApiServer;

/**
 * The class-level shadow applies to every test, so registration in setUp can schedule its job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServicesAvailable.class)
public class StatusTagsPermissionsTest {

    private PushApiServer server;
    private Oblazo oblazo;
    /**
     * Each value given to onChangeDeviceStatus, in order. statuses::add serves as the
     * DeviceStatusListener.
     */
    private final List<Boolean> statuses = new ArrayList<>();
    private final Tags tags = new Tags();

    static class Tags implements TagsListener {
        /**
         * All four tag callbacks go into this one list, so answer n is the n-th answer of any
         * kind.
         */
        final List<Object> heard = new ArrayList<>();

        @Override
        public void onGetTagsList(ArrayList<TagModel> list) {
            heard.add(list);
        }

        @Override
        public void onGetSubscriptions(ArrayList<TagModel> list) {
            heard.add(list);
        }

        @Override
        public void onSubscribe(boolean success) {
            heard.add(success);
        }

        @Override
        public void onUnsubscribe(boolean success) {
            heard.add(success);
        }

        /** Waits for the answer number n (from 1) and returns it. */
        Object answer(int n) {
            await(() -> heard.size() >= n);
            // n counts from 1, so answer n sits at index n - 1.
            return heard.get(n - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        oblazo = register(server);
        oblazo.setDeviceStatusListener(statuses::add);
        oblazo.setTagsListener(tags);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String deviceId() {
        return PreferenceUtils.getDeviceID(app());
    }

    private static List<String> ids(Object list) {
        List<String> ids = new ArrayList<>();
        // The list is cast without a check: it must hold TagModel items, or the loop fails with
        // ClassCastException.
        for (TagModel tag : (List<TagModel>) list) {
            ids.add(tag.getId());
        }
        return ids;
    }

    @Test
    public void deviceStatus() {
        oblazo.disableDevice(app());
        await(() -> statuses.size() == 1);
        assertTrue(server.isDisabled(deviceId()));
        oblazo.checkDeviceStatus(app());
        await(() -> statuses.size() == 2);
        // The check reports true again because the server still holds the device as disabled.
        assertEquals(Arrays.asList(true, true), statuses);
        assertTrue(PreferenceUtils.getDeviceIsDisabled(app()));

        oblazo.enableDevice(app());
        await(() -> statuses.size() == 3);
        assertFalse(statuses.get(2));
        assertFalse(PreferenceUtils.getDeviceIsDisabled(app()));

        oblazo.disable(app());
        await(() -> statuses.size() == 4);
        oblazo.checkDisabled(app());
        await(() -> statuses.size() == 5);
        oblazo.enable(app());
        await(() -> statuses.size() == 6);
        // The older disable, checkDisabled and enable calls must give the same true, true, false
        // sequence, at positions 3 to 5.
        assertEquals(Arrays.asList(true, true, false), statuses.subList(3, 6));
    }

    @Test
    public void tags() {
        oblazo.tagsList(app());
        List<TagModel> all = (List<TagModel>) tags.answer(1);
        assertEquals(Arrays.asList("1", "2", "3"), ids(all));
        assertEquals("Football", all.get(1).getName());
        assertEquals("1", all.get(1).getParent());

        // The API takes an ArrayList, and subList gives only a view, so the tags are copied.
        oblazo.tagsSubscribe(app(), new ArrayList<>(all.subList(0, 2)));
        assertEquals(true, tags.answer(2));
        oblazo.tagsSubscriptions(app());
        List<TagModel> mine = (List<TagModel>) tags.answer(3);
        assertEquals(Arrays.asList("1", "2"), ids(mine));
        // Tags read back as subscriptions are marked as subscribed.
        assertTrue(mine.get(0).isSubscribe());

        oblazo.tagsUnsubscribe(app(), new ArrayList<>(all.subList(0, 1)));
        assertEquals(true, tags.answer(4));
        oblazo.tagsSubscriptions(app());
        assertEquals(Arrays.asList("2"), ids(tags.answer(5)));
    }

    @Test
    public void deprecatedTagCalls() {
        oblazo.getAllSubscriptions(app());
        assertEquals(3, ((List<?>) tags.answer(1)).size());
        // The older calls take tag ids as strings instead of TagModel items.
        oblazo.subscribe(app(), new ArrayList<>(Arrays.asList("1", "3")));
        assertEquals(true, tags.answer(2));
        oblazo.unsubscribe(app(), new ArrayList<>(Arrays.asList("1")));
        assertEquals(true, tags.answer(3));
        oblazo.getMySubscriptions(app());
        assertEquals(Arrays.asList("3"), ids(tags.answer(4)));
    }

    @Test
    public void serverErrorsReachTheTagsListener() {
        PreferenceUtils.setAppToken(app(), "unknown-token");
        oblazo.tagsList(app());
        // A server error still reaches the listener, as an empty list, not null.
        assertEquals(0, ((List<?>) tags.answer(1)).size());
        oblazo.tagsSubscribe(app(), new ArrayList<>(Arrays.asList(new TagModel("1", "Sports", ""))));
        assertEquals(false, tags.answer(2));
        oblazo.tagsUnsubscribe(app(), new ArrayList<>(Arrays.asList(new TagModel("1", "Sports", ""))));
        assertEquals(false, tags.answer(3));
        // Both failed calls report false and the server stores no subscription.
        assertTrue(server.subscriptions(deviceId()).isEmpty());
    }

    @Test
    public void permissionsAreRecorded() {
        oblazo.registerPermission(app(), PermissionEnum.location, true);
        oblazo.registerPermission(app(), PermissionEnum.phone, false);
        // The two registrations are sent asynchronously, so this waits until both are recorded.
        await(() -> server.permissions(deviceId()).size() == 2);
        assertEquals(true, server.permissions(deviceId()).get("location"));
        assertEquals(false, server.permissions(deviceId()).get("phone"));
    }

    @Test
    public void responseParsing() throws JSONException {
        assertTrue(new CheckDisabledResponse("{\"status\":200,\"data\":[{\"status\":\"1\"}]}").isDisabled());
        assertFalse(new CheckDisabledResponse("{\"status\":200,\"data\":[{\"status\":\"0\"}]}").isDisabled());
        assertFalse(new CheckDisabledResponse("{\"status\":200,\"data\":[]}").isDisabled());
        // An empty body gives false rather than throwing.
        assertFalse(new CheckDisabledResponse("").isDisabled());

        TagsListResponse list = new TagsListResponse(
                "{\"status\":200,\"data\":[{\"id\":\"4\",\"name\":\"News\"},{\"name\":\"NoId\"},5]}");
        // The entry 5 is not an object, so reading it throws and ends the loop. The two tags read
        // before it are kept, and the one without "id" has a null id.
        assertEquals(2, list.getData().size());
        assertEquals("News", list.getData().get(0).getName());
        assertNull(list.getData().get(1).getId());
        // A data value that is an object, not an array, gives an empty list.
        assertEquals(0, new TagsListResponse("{\"data\":{}}").getData().size());

        // Subscriptions take their id from "tag_id".
        TagsSubscriptionsResponse mine = new TagsSubscriptionsResponse("{\"data\":[{\"tag_id\":\"2\",\"parent\":\"1\"}]}");
        assertEquals("2", mine.getData().get(0).getId());
        assertEquals("1", mine.getData().get(0).getParent());
        // A body with no data gives null here, not the empty list that the tags list gives.
        assertNull(new TagsSubscriptionsResponse("{\"status\":403}").getData());

        try {
            // A malformed body makes the constructor throw JSONException.
            new TagsListResponse("{not json");
            fail("malformed body accepted");
        } catch (JSONException expected) {
            // the callbacks keep their empty list then
        }
    }
}
