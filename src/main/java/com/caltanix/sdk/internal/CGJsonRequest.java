/*
 * Volley request that sends its parameters as a form-encoded POST body and delivers the answer as
 * a JSONObject. The Authorization header and the module names used for logging are set after
 * construction, before the request is queued. Parsing turns any body that is not JSON into a
 * ParseError for the error listener.
 */
package com.caltanix.sdk.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * POSTs its parameters as a form and reads the answer as a JSON object.
 */
public class CGJsonRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    /**
     * Empty unless setAuth has run, in which case it holds only Authorization.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * A default instance, so the logs show null/null until setNetworkExtendedParameters supplies
     * names.
     */
    private NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();

    public CGJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
        // Each call carries a fresh request id; an answer is never served from the cache.
        setShouldCache(false);
    }

    /**
     * The signature of the parameters, sent as the Authorization header.
     */
    public void setAuth(String signature) {
        headers.put("Authorization", signature);
    }

    public void setNetworkExtendedParameters(NetworkExtendedParameters parameters) {
        extendedParameters = parameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the POST body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to UTF-8.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, StandardCharsets.UTF_8.name()));
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // A body that is not a JSON object goes to the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest", String.format("%s/%s %s answer:%s",
                extendedParameters.moduleName, extendedParameters.subModuleName, getUrl(), response));
        // Logged before the listener runs, e.g. payment/xsolla <url> answer:{...}.
        listener.onResponse(response);
    }
}
