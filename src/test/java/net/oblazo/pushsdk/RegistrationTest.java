package net.oblazo.pushsdk;

import static net.oblazo.pushsdk.TestSupport.*;
import static org.junit.Assert.*;

import java.util.Map;

import net.oblazo.pushsdk.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pushapi.PushApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowPlayServicesAvailable.class)
public class RegistrationTest {

    private PushApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void jobServiceRegistersTheDevice() {
        register(server);

        String deviceId = PreferenceUtils.getDeviceID(app());
        Map<String, Object> device = server.device(deviceId);
        assertNotNull(device);
        assertEquals(APP_TOKEN, device.get("apptoken"));
        assertEquals(PreferenceUtils.getPushID(app()), device.get("pushid"));
        assertEquals("Android", device.get("os_name"));
        assertEquals(Oblazo.OBLAZO_SDK_VERSION, device.get("version"));
        assertEquals(30 * 60 * 1000L, PreferenceUtils.getTimeToAlarm(app()));
    }
}
