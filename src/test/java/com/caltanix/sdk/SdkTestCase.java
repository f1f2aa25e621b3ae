/*
 * Gives each SDK test a running server, an Activity and a record of Unity messages. Before each
 * test it reads examples/config.json, starts a StubServer on a free port with the config's game_id
 * and game_key, and builds an Activity; after each test it stops that server. Every string the SDK
 * passes to the Unity callback is parsed and kept in messages, and awaitMessage takes them out one
 * at a time while waitFor runs the main looper. settings() needs server, so it only works after
 * startServer has run.
 */
package com.caltanix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Plays the game's part: the stand-in server, an Activity, the shipped settings pointed at the
 * server, and a Unity callback that keeps every message.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected StubServer server;
    protected Activity activity;
    /**
     * Iteration walks a snapshot of this list, so awaitMessage can remove an entry while it loops
     * without a ConcurrentModificationException.
     */
    protected final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    protected final CGSDKUnityCallBack unity = new CGSDKUnityCallBack() {
        @Override
        public void onCommonResult(String message) {
            try {
                messages.add(new JSONObject(message));
            } catch (Exception e) {
                // A message that is not JSON fails the test: the AssertionError is thrown inside
                // the SDK's own call.
                throw new AssertionError(message, e);
            }
        }
    };

    @Before
    public void startServer() throws Exception {
        JSONObject config = new JSONObject(readConfig());
        // Port 0 lets the system pick a free port; url() later reads the port that was actually
        // bound.
        server = new StubServer(0, config.getString("game_id"), config.getString("game_key"), "stubs/products.json");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String readConfig() throws Exception {
        return new String(Files.readAllBytes(Paths.get("examples/config.json")), StandardCharsets.UTF_8);
    }

    /** The shipped settings, with the server's address filled in. */
    protected JSONObject settings() throws Exception {
        return new JSONObject(readConfig().replace("{server}", server.url("")));
    }

    protected void login(String uid) {
        CGSDK.onUserLogin(new UserInfo(uid, "session-" + uid));
    }

    /** Runs the main looper until the call gives a non-null value, for ten seconds at most. */
    protected static <T> T waitFor(Callable<T> call) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = call.call();
            // Boolean.FALSE counts as not ready, so a Callable<Boolean> condition can be polled;
            // any other non-null value ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below is never reached.
        fail("timed out: " + call);
        return null;
    }

    /** Lets answers that no message tells of arrive. */
    protected static void settle() throws Exception {
        // Only answers that arrive within 300 ms are handled by this single idle pass; later ones
        // stay queued.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next Unity message to the function and takes it. */
    protected JSONObject awaitMessage(final String function) throws Exception {
        return waitFor(new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                for (JSONObject message : messages) {
                    if (function.equals(message.optString(CGWrapperUtils.CALLBACK_FUNCTION_NAME))) {
                        // The oldest matching message is taken, so a second call for the same
                        // function waits for a newer one.
                        messages.remove(message);
                        return message;
                    }
                }
                return null;
            }

            @Override
            public String toString() {
                return function + " among " + messages;
            }
        });
    }

    protected static int errorCode(JSONObject message) throws Exception {
        // The ERROR field holds JSON as a string, so it is parsed a second time to read code.
        return new JSONObject(message.getString(CGWrapperUtils.ERROR)).getInt("code");
    }
}
