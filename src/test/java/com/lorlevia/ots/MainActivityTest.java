/*
 * Robolectric tests that drive MainActivity through the same JavaScript bridge the web app uses,
 * posting WebAuth messages and reading back the JavaScript the bridge evaluates in reply. Each
 * test builds a fresh activity, starts a login, and checks the browser intent, the rejections, or
 * the callback URL returned when a redirect intent arrives.
 */
package com.lorlevia.ots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.getcapacitor.MessageHandler;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * org.json accepts single-quoted strings, so this parses as start options; the scheme matches
     * the redirect used in callbackResolvesLogin.
     */
    private static final String LOGIN = "{'url':'https://login.test/','callbackScheme':'com.lorlevia.ots'}";

    /**
     * setup() runs the activity through create, start and resume, so the bridge and web view exist
     * before any call.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    // The web app's call through the androidBridge interface; returns the last answer, fromNative({...}).
    private JSONObject call(String id, String method, String options) throws Exception {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{'callbackId':'" + id + "','pluginId':'WebAuth','methodName':'" + method + "','options':" + options + "}");
        return answer();
    }

    private JSONObject answer() throws Exception {
        // Two passes over every looper let work that one looper queues on another, already idled,
        // still run before reading the reply.
        for (int i = 0; i < 2; i++) for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Strips the fromNative( prefix and closing parenthesis to parse the argument; null means
        // nothing has been evaluated yet.
        return js == null ? null : new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    private static String rejection(JSONObject answer) throws Exception {
        return answer.getString("callbackId") + " " + answer.getJSONObject("error").getString("message");
    }

    @Test
    public void startsWithWebAuthRegistered() {
        assertTrue(activity.getBridge().getPlugin("WebAuth").getInstance() instanceof WebAuthPlugin);
    }

    @Test
    public void pingAnswersOk() throws Exception {
        assertTrue(call("1", "ping", "{}").getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void startOpensBrowserAndWaits() throws Exception {
        // No reply means start keeps the call pending while the browser is open.
        assertNull(call("1", "start", LOGIN));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://login.test/", browser.getDataString());
        assertTrue(browser.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void startRejections() throws Exception {
        assertEquals("1 thiếu url hoặc callbackScheme", rejection(call("1", "start", "{'url':'https://login.test/'}")));
        call("2", "start", LOGIN);
        // The pending call 2, not the new call 3, is rejected when a second start arrives.
        assertEquals("2 đã mở phiên đăng nhập mới", rejection(call("3", "start", LOGIN)));
        // Unresolvable intents now fail, so starting a browser fails as if none is installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("4 máy không có trình duyệt để đăng nhập", rejection(call("4", "start", LOGIN)));
        assertNull(activity.getBridge().getSavedCall("4"));
    }

    @Test
    public void callbackResolvesLogin() throws Exception {
        call("1", "start", LOGIN.replace("com.lorlevia.ots", "COM.Lorlevia.OTS"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.test/")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        // A foreign URL and an intent without data leave the pending login unanswered.
        assertNull(answer());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorlevia.ots://done?code=7"));
        // Confirms the manifest routes the callback scheme back to MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        controller.newIntent(back);
        assertEquals("com.lorlevia.ots://done?code=7", answer().getJSONObject("data").getString("callbackUrl"));
        assertNull(activity.getBridge().getSavedCall("1"));
    }
}
