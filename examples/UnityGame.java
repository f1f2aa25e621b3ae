/*
 * Plays the Unity game's part, which can't run here, with Robolectric as the Android host: starts
 * the stand-in server (stubs/), starts the SDK with a settings file (-Dconfig, default
 * examples/config.json, {server} filled in with the server's address), prints every message that
 * reaches Unity, and plays a calls file (-Dcalls, default examples/calls.txt), one call a line:
 *   Wrapper.method arg...          a wrapper's static method with its string arguments ("" is empty)
 *   login <uid> <session key>      logout     resume
 *   paystation                     hands the open pay station's result back to the SDK: unpaid,
 *                                  as the billing stand-in answers
 * It holds no logic of the SDK. Run: mvn -q test -Dtest=UnityGame [-Dcalls=FILE] [-Dconfig=FILE]
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.caltanix.sdk.CGSDK;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.xsolla.unity3d.CGXsollaPayWrapper;
import com.caltanix.sdk.unity3d.CGMinorprivacyWrapper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UnityGame {

    private volatile long lastMessageAt;

    @Test
    public void play() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config", "examples/config.json"))), StandardCharsets.UTF_8);
        JSONObject game = new JSONObject(config);
        StubServer server = new StubServer(0, game.getString("game_id"), game.getString("game_key"), "stubs/products.json");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CGSDK.initialize(activity, new JSONObject(config.replace("{server}", server.url(""))));

        CGSDKUnityCallBack unity = new CGSDKUnityCallBack() {
            @Override
            public void onCommonResult(String message) {
                lastMessageAt = System.currentTimeMillis();
                System.out.println("  unity <- " + message);
            }
        };
        CGMinorprivacyWrapper.setDelegate(unity);
        CGXsollaPayWrapper.setDelegate(unity);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            long calledAt = System.currentTimeMillis();
            if (words[0].equals("login")) {
                CGSDK.onUserLogin(new UserInfo(words[1], words[2]));
            } else if (words[0].equals("logout")) {
                CGSDK.onUserLogout();
            } else if (words[0].equals("resume")) {
                CGSDK.onResume();
            } else if (words[0].equals("paystation")) {
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                if (started == null) {
                    System.out.println("  no pay station is open");
                } else {
                    CGSDK.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, new Intent());
                }
            } else {
                callWrapper(words);
            }
            // The call's answers have arrived once nothing has come for half a second; ten at most.
            while (System.currentTimeMillis() - Math.max(calledAt, lastMessageAt) < 500
                    && System.currentTimeMillis() - calledAt < 10000) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        server.stop();
    }

    /** Calls Wrapper.method with string arguments by reflection, as Unity's CallStatic does. */
    private static void callWrapper(String[] words) throws Exception {
        String[] name = words[0].split("\\.");
        Class<?> wrapper = name[0].equals("CGXsollaPayWrapper") ? CGXsollaPayWrapper.class : CGMinorprivacyWrapper.class;
        Object[] args = Arrays.copyOfRange(words, 1, words.length);
        for (int i = 0; i < args.length; i++) {
            args[i] = "\"\"".equals(args[i]) ? "" : args[i];
        }
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = wrapper.getMethod(name[1], types);
        Object result = method.invoke(null, args);
        if (method.getReturnType() != void.class) {
            System.out.println("  returns " + result);
        }
    }
}
