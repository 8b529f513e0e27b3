/*
 * Checks two helpers against a stored login. UrlBuilder.appendParams tags a web page URL with the
 * session's parameters, and JsonUtils.getFormattedDate renders a server timestamp in the default
 * time zone, with fallbacks when it can't.
 */
package com.calbelio.decorationmate.app.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.cache.SparseCache;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.TimeZone;

/**
 * Web page URLs get the session's parameters once; server dates are shown in the caller's format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlBuilderJsonUtilsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        // Puts back the zone saved when the instance was built, since the date test changes the
        // JVM-wide default to GMT+08:00.
        TimeZone.setDefault(zone);
        SparseCache.getInstance().remove(SessionCache.KEY_LOGIN_RESULT);
    }

    @Test
    public void urlGetsSessionParamsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionCache.init(new File(app.getCacheDir(), "session-" + System.nanoTime()), 1);
        LoginResult lr = new Gson().fromJson("{\"token\":\"t\",\"user_id\":\"u7\",\"cuser_id\":\"cu1\","
                + "\"company_id\":\"c3\",\"auth\":[\"a\"],\"company\":{\"name\":\"n\",\"shortname\":\"s\"}}",
                LoginResult.class);
        SessionCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, lr);

        // This URL has no query yet, so the parameters start with ?; the next URL already has a=1,
        // so they follow an &.
        assertEquals("http://h/oa/page.html?s=b&user_id=u7&c=c3", UrlBuilder.appendParams("http://h/oa/page.html"));
        String once = UrlBuilder.appendParams("http://h/live/5?a=1");
        assertEquals("http://h/live/5?a=1&s=b&user_id=u7&c=c3", once);
        // A second pass returns the URL unchanged, so the parameters are never added twice.
        assertEquals(once, UrlBuilder.appendParams(once));
    }

    @Test
    public void serverDatesAreFormattedElseShownRaw() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        JSONObject json = new JSONObject()
                .put("created_at", "2016-05-01T10:00:00.000+0800")
                .put("utc", "2016-05-01T02:30:00.000+0000")
                .put("odd", "昨天");

        assertEquals("2016-05-01 10:00", JsonUtils.getFormattedDate(json, "created_at", "-", "yyyy-MM-dd HH:mm"));
        // 02:30 at +0000 is 10:30 in the GMT+08:00 default zone, so the offset written in the
        // string is honoured.
        assertEquals("05-01 10:30", JsonUtils.getFormattedDate(json, "utc", "-", "MM-dd HH:mm"));
        // Text that does not parse comes back as it is; only a missing key gives the default "-".
        assertEquals("昨天", JsonUtils.getFormattedDate(json, "odd", "-", "yyyy-MM-dd"));
        assertEquals("-", JsonUtils.getFormattedDate(json, "missing", "-", "yyyy-MM-dd"));
    }
}
