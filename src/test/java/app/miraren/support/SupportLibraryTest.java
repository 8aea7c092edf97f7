/*
 * Checks the support library's helpers in one Robolectric run: a bundle round trip through bytes,
 * colour names, a private event bus, reading a light colour, writing through the preferences
 * store, and holders that keep the references they are given.
 */
package app.miraren.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;

import app.miraren.core.model.NotificationModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportLibraryTest {

    public static class Subscriber {
        final List<String> received = new ArrayList<>();

        /**
         * EventBus finds subscriber methods by this annotation and needs them public, as the class
         * is too.
         */
        @Subscribe
        public void onEvent(String event) {
            received.add(event);
        }
    }

    @Test
    public void theSupportLibraryHelpersWork() {
        Bundle bundle = new Bundle();
        bundle.putString("lightColor", "#00FF00");
        byte[] bytes = BundleParcels.toBytes(bundle);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end, so it is reset before the bundle is read
        // back.
        parcel.setDataPosition(0);
        assertEquals("#00FF00", parcel.readBundle().getString("lightColor"));
        parcel.recycle();

        // Where colours share a value, the map gives aqua for cyan and grey for gray.
        assertEquals("aqua", ColorNames.colorNames.get(Color.CYAN));
        assertEquals("grey", ColorNames.colorNames.get(Color.GRAY));
        assertEquals("maroon", ColorNames.colorNames.get(0xFF800000));

        Subscriber subscriber = new Subscriber();
        EventBusHolder.register(subscriber);
        // A post to the default bus reaches nothing here, which shows that EventBusHolder keeps a
        // bus of its own.
        EventBus.getDefault().post("elsewhere");
        EventBusHolder.post("here");
        assertEquals(List.of("here"), subscriber.received);

        assertEquals(Integer.valueOf(Color.GREEN), new LightColorReader(bundle).getLightColor());
        // Without a lightColor entry the reader answers null rather than a default.
        assertNull(new LightColorReader(new Bundle()).getLightColor());

        Utils.applicationContext = RuntimeEnvironment.getApplication();
        PreferencesStore.instance.preferences = null;
        PreferencesStore.instance.putInt("count", 3);
        // Utils.applicationContext is set, and the store's preferences are cleared, before any
        // put; the value then lands in that context's file app.miraren.core.
        assertEquals(3, Utils.applicationContext.getSharedPreferences("app.miraren.core", Context.MODE_PRIVATE).getInt("count", 0));

        NotificationModel model = new NotificationModel();
        NotificationPayload payload = new NotificationPayload(model, bundle);
        assertSame(model, payload.model);
        assertSame(bundle, payload.bundle);
        assertEquals("value", new ValueHolder("value").value);
    }
}
