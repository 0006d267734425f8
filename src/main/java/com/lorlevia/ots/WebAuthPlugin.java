/*
 * Lets the web layer open a login URL in an external browser and keeps the JavaScript call pending
 * until the app is reopened with a matching URI. start saves the call on the bridge and records
 * its id and scheme. handleOnNewIntent checks the incoming URI against that scheme, resolves the
 * saved call with the full URL, and releases it. Only one call waits at a time, because a new
 * start rejects the previous one.
 */
package com.lorlevia.ots;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Mở trang đăng nhập trong trình duyệt và trả về URL callback khi app được
// mở lại qua custom URL scheme.
@CapacitorPlugin(name = "WebAuth")
public class WebAuthPlugin extends Plugin {

    /**
     * The presence of this extra in a VIEW intent marks it as a Custom Tabs request.
     */
    private static final String CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    /**
     * Set together after a call is saved and cleared together, so a non-null id implies a non-null
     * scheme.
     */
    private String pendingCallId;
    private String pendingScheme;

    @PluginMethod
    public void ping(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url");
        String callbackScheme = call.getString("callbackScheme");

        if (url == null || callbackScheme == null) {
            call.reject("thiếu url hoặc callbackScheme");
            return;
        }

        // Huỷ lời gọi đang chờ trước đó (nếu có)
        rejectPending("đã mở phiên đăng nhập mới");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Thêm extra SESSION của Custom Tabs với giá trị null
        Bundle session = new Bundle();
        session.putBinder(CUSTOM_TABS_SESSION, null);
        intent.putExtras(session);

        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            call.reject("máy không có trình duyệt để đăng nhập");
            return;
        }

        // Giữ lời hứa: không resolve ngay, chờ handleOnNewIntent nhận callback
        call.setKeepAlive(true);
        getBridge().saveCall(call);
        pendingCallId = call.getCallbackId();
        pendingScheme = callbackScheme;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri data = intent == null ? null : intent.getData();
        // Intents without data, or arriving when nothing is pending, are ignored.
        if (data == null || pendingCallId == null) return;
        if (!pendingScheme.equalsIgnoreCase(data.getScheme())) return;

        PluginCall call = getBridge().getSavedCall(pendingCallId);
        // State is cleared before resolving, so a repeated callback intent finds nothing pending.
        clearPending();
        if (call == null) return;

        JSObject ret = new JSObject();
        ret.put("callbackUrl", data.toString());
        call.resolve(ret);
        getBridge().releaseCall(call);
    }

    private void rejectPending(String message) {
        // With nothing pending, this does nothing.
        if (pendingCallId == null) return;
        PluginCall call = getBridge().getSavedCall(pendingCallId);
        clearPending();
        if (call == null) return;
        call.reject(message);
        getBridge().releaseCall(call);
    }

    private void clearPending() {
        pendingCallId = null;
        pendingScheme = null;
    }
}
