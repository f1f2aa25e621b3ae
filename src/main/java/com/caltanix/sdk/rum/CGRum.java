/*
 * Posts a JSON event to the RUM endpoint in the runtime settings, as a signed request on the
 * shared Volley queue. The singleton keeps no state of its own and reads the endpoint again on
 * each call. An event sent before RuntimeConstantsUtils.init has run finds an empty endpoint and
 * is dropped. The answer and any error are only logged, so the caller never gets a result back.
 */
package com.caltanix.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends events to the RUM endpoint of the settings; without one, events are dropped.
 */
public class CGRum {

    private static final String LOG_TAG = "CGRum";

    private static final CGRum instance = new CGRum();

    private CGRum() {

    }

    public static CGRum getInstance() {
        return instance;
    }

    public void sendEventAction(JSONObject event, RumChannel channel) {
        String url = RuntimeConstantsUtils.getRumEndpoint();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("channel", channel.name());
        params.put("event", event.toString());
        CGJsonRequest request = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "sendEventAction response:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "sendEventAction failed:" + error);
            }
        });
        // The signature covers exactly the channel and event entries of this map, sorted by key,
        // so the map has to be complete before this call.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }
}
