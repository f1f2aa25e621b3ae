/*
 * Tests the minor-privacy calls of the game-facing wrapper against a stub server. Each test
 * initializes the SDK with settings, sets the test's delegate on the wrapper and signs in where
 * needed. It then makes a call and waits for the message named after the game function. Failures
 * carry the error as a JSON string under the error key, which error unpacks. The stub records
 * stored ages by session, sent emails and received calls, so the tests check server state as well
 * as the messages.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.caltanix.sdk.unity3d.CGMinorprivacyWrapper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

public class MinorprivacyTest extends SdkTestCase {

    /**
     * The delegate is set after initialize, so a second start within one test initializes again
     * with the new settings and sets the receiver again.
     */
    private void start(JSONObject settings) {
        CGSDK.initialize(activity, settings);
        CGMinorprivacyWrapper.setDelegate(unity);
    }

    /**
     * The error value is itself a JSON string, so it is parsed a second time to read code and msg.
     */
    private JSONObject error(JSONObject message) throws Exception {
        return new JSONObject(message.getString(CGWrapperUtils.ERROR));
    }

    @Test
    public void setAgeInfoReportsTheAgeOrTheServersError() throws Exception {
        start(settings());
        login("u1");

        CGMinorprivacyWrapper.setAgeInfo("{\"age\":16}");
        assertFalse(awaitMessage("OnSetAgeInfoCallback").has(CGWrapperUtils.ERROR));
        // The stored age shows the call reached the server under u1's session.
        assertEquals(Integer.valueOf(16), server.ages.get("session-u1"));

        // The server's code, and its data.msg rather than its summary msg.
        CGMinorprivacyWrapper.setAgeInfo("{\"age\":-3}");
        JSONObject error = error(awaitMessage("OnSetAgeInfoCallback"));
        assertEquals(1004, error.getInt("code"));
        assertEquals("age out of range", error.getString("msg"));
        // The rejected age leaves the earlier 16 in place.
        assertEquals(Integer.valueOf(16), server.ages.get("session-u1"));
    }

    @Test
    public void setCustomRuleAgeInfoAnswersByTheGamesAdultAge() throws Exception {
        start(settings());
        login("u1");

        CGMinorprivacyWrapper.setCustomRuleAgeInfo("{\"age\":20}");
        // Under the test settings, 20 counts as adult and 15 does not; the lower age is still
        // stored.
        assertTrue(awaitMessage("OnSetCustomRuleAgeInfoSuccess").getBoolean("adultTag"));
        CGMinorprivacyWrapper.setCustomRuleAgeInfo("{\"age\":15}");
        assertFalse(awaitMessage("OnSetCustomRuleAgeInfoSuccess").getBoolean("adultTag"));
        assertEquals(Integer.valueOf(15), server.ages.get("session-u1"));

        CGMinorprivacyWrapper.setCustomRuleAgeInfo("{}");
        // A body without an age fails with 1004, the same code as an out-of-range age, and comes
        // on the Failed callback instead of the Success one.
        assertEquals(1004, errorCode(awaitMessage("OnSetCustomRuleAgeInfoFailed")));
    }

    @Test
    public void sendAccreditEmailReachesTheOutbox() throws Exception {
        start(settings());
        login("u1");

        CGMinorprivacyWrapper.sendAccreditEmail("parent@example.com");
        assertFalse(awaitMessage("OnSendAccreditEmailCallback").has(CGWrapperUtils.ERROR));
        // The outbox holds exactly one address, so exactly one email was sent.
        assertEquals(Collections.singletonList("parent@example.com"), server.outbox);

        CGMinorprivacyWrapper.sendAccreditEmail("");
        // An empty address fails with 1005, and nothing is sent, because the outbox stays at one.
        assertEquals(1005, errorCode(awaitMessage("OnSendAccreditEmailCallback")));
        assertEquals(1, server.outbox.size());
    }

    @Test
    public void requestAgeRuleDataUrlNeedsTheConfiguredUrl() throws Exception {
        start(settings());
        CGMinorprivacyWrapper.requestAgeRuleDataUrl("{\"country\":\"DE\"}");
        Uri url = Uri.parse(awaitMessage("OnRequestAgeRuleDataUrlSuccess").getString("ageRuleURL"));
        // With its query removed, the URL is the stub's /age_rule path. game_id, the country from
        // the call and a non-empty l are added as query parameters.
        assertEquals(server.url("/age_rule"), url.buildUpon().clearQuery().build().toString());
        assertEquals("1001", url.getQueryParameter("game_id"));
        assertEquals("DE", url.getQueryParameter("country"));
        assertFalse(url.getQueryParameter("l").isEmpty());

        JSONObject settings = settings();
        // Removing age_rule_url from minor_privacy makes the same call fail, so the URL comes only
        // from the settings.
        settings.getJSONObject("compliancesuite").getJSONObject("minor_privacy").remove("age_rule_url");
        start(settings);
        CGMinorprivacyWrapper.requestAgeRuleDataUrl("{\"country\":\"DE\"}");
        assertTrue(awaitMessage("OnRequestAgeRuleDataUrlFailed").has(CGWrapperUtils.ERROR));
    }

    @Test
    public void anAgeSetBeforeSignInIsReportedOnLoginOnly() throws Exception {
        // An adapter without a helper class is skipped; minor_privacy still registers.
        JSONObject settings = settings();
        JSONObject suite = settings.getJSONObject("compliancesuite");
        // age_gate is listed first with an empty section, and minor_privacy must still work after
        // it.
        suite.put("adapters", new JSONArray("[\"age_gate\",\"minor_privacy\"]")).put("age_gate", new JSONObject());
        start(settings);
        // Signing out first means the next age is set with no session.
        CGSDK.onUserLogout();

        CGMinorprivacyWrapper.setAgeInfo("{\"age\":16}");
        // With no user, the call fails at once with 1003, but the age is kept and reported at the
        // next login.
        assertEquals(1003, errorCode(awaitMessage("OnSetAgeInfoCallback")));

        login("u2");
        // Polls until the stub stores an age for u2's session, which can only come from the report
        // made at login.
        waitFor(new Callable<Integer>() {
            @Override
            public Integer call() {
                return server.ages.get("session-u2");
            }
        });
        // Lets the login report's answer arrive before the resume.
        settle();
        // The call log must then hold exactly two passport reporting_age calls and nothing else,
        // so the resume adds none.
        CGSDK.onResume();
        settle();
        assertEquals(Collections.nCopies(2, StubServer.PASSPORT + " reporting_age"), server.calls);
    }

    @Test
    public void requestErrorsReachTheCallback() throws Exception {
        start(settings());
        login("u1");
        // With the stub stopped the request cannot connect. The callback then receives
        // FailedToConnectToAccountServer's code, not an exception.
        server.stop();
        CGMinorprivacyWrapper.sendAccreditEmail("parent@example.com");
        assertEquals(CGError.FailedToConnectToAccountServer.getErrCode(), errorCode(awaitMessage("OnSendAccreditEmailCallback")));
    }
}
