package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import server.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test beside the server stand-in, on the port the app's host strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps the roots of its authority for the whole JVM, while each test has its own files dirs.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = StubServer.start(8700);
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(null);
    }

    /** Runs the main looper until the app's worker threads and tasks have brought the condition about. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The device's fix, as Android's LocationManager gives it, near the seed packets. */
    protected static void placeDevice(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A small picture file, as the camera, microphone or gallery leaves one. */
    protected static File file(String name) throws Exception {
        return file(name, 4, 4);
    }

    /** A picture file of this size. */
    protected static File file(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The text of the last CustomMessageDialog shown, or null. */
    protected static String latestMessage() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Signs in as the user of this phone, as LoginActivity would, and stores the session. */
    protected JSONObject signIn(String phone) throws Exception {
        MyHttpURLConnection connection = new MyHttpURLConnection(RuntimeEnvironment.getApplication());
        String host = RuntimeEnvironment.getApplication().getString(R.string.app_host_aip_url);
        connection.postServerReturnString(host + "/sms/send", new JSONObject().put("phone", phone));
        String result = connection.postServerReturnString(host + "/user/login",
                new JSONObject().put("phone", phone).put("code", server.lastCode(phone)));
        JSONObject data = new JSONObject(result).getJSONObject("data");
        MySharedPreferences preferences = new MySharedPreferences(RuntimeEnvironment.getApplication());
        for (String key : new String[]{"passport", "session_key", "user_id", "huanxin_user_id", "huanxin_password"}) {
            preferences.putString(key, data.getString(key));
        }
        preferences.putBoolean("first", false);
        preferences.commit();
        return data;
    }
}
