/*
 * Robolectric tests of SessionCache, which keeps values both in SparseCache memory and in a disk
 * cache under the directory passed to init. Each test points it at a new directory and writes
 * through SessionCache. It then simulates a new process by removing keys from SparseCache and
 * calling init again, so any later read must come from disk. A value put straight into SparseCache
 * changes memory only, which the second test uses to plant an incomplete login.
 */
package com.calbelio.decorationmate.app.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.cache.SparseCache;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The session store: values survive a restart through the disk cache; an incomplete login in
 * memory gives way to the stored one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionCacheTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The directory name carries System.nanoTime(), so each test reads only what it wrote.
        dir = new File(app.getCacheDir(), "session-" + System.nanoTime());
        SessionCache.init(dir, 1);
    }

    private static LoginResult login(String token, String companyName) {
        // Only the token and the company name vary between logins; the rest of the JSON is fixed.
        return new Gson().fromJson("{\"token\":\"" + token + "\",\"user_id\":\"u1\",\"cuser_id\":\"cu1\","
                + "\"company_id\":\"c1\",\"auth\":[\"create_project\"],"
                + "\"company\":{\"name\":\"" + companyName + "\",\"shortname\":\"装修\"}}", LoginResult.class);
    }

    /** A new process: the memory level is empty, the cache is opened again on the same directory. */
    private void restart() throws Exception {
        // Clears keys 1 through 7 from memory. A key outside that range would keep its memory
        // value and hide whether the disk read works.
        for (int key = 1; key <= 7; key++) {
            SparseCache.getInstance().remove(key);
        }
        // init must be given the same directory again so the stored values can be found.
        SessionCache.init(dir, 1);
    }

    @Test
    public void valuesSurviveRestartAndRemoveClearsBothLevels() throws Exception {
        SessionCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, login("tok-9", "装修公司"));
        List<Employee> users = new ArrayList<>();
        Employee e = new Employee();
        e.setName("张三");
        e.setMobileNumber("13800000002");
        users.add(e);
        SessionCache.getInstance().put(SessionCache.KEY_USERS, users);

        restart();

        LoginResult lr = SessionCache.getInstance().getCompanyUser();
        assertEquals("tok-9", lr.getToken());
        assertEquals("装修公司", lr.getCompanyName());
        List<Employee> read = SessionCache.getInstance().get(SessionCache.KEY_USERS);
        assertEquals("13800000002", read.get(0).getMobileNumber());

        // remove is checked at both levels: after a restart the users read as null while the login
        // is still read from disk.
        SessionCache.getInstance().remove(SessionCache.KEY_USERS);
        restart();
        assertNull(SessionCache.getInstance().get(SessionCache.KEY_USERS));
        assertEquals("tok-9", SessionCache.getInstance().getLoginResult().getToken());
    }

    @Test
    public void incompleteLoginInMemoryGivesWayToStoredOne() throws Exception {
        SessionCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, login("tok-1", "装修公司"));
        // memory only: a login without company name
        SparseCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, login("tok-2", ""));

        // getLoginResult passes over the memory copy and returns the disk copy, tok-1, which the
        // put through SessionCache had written.
        assertEquals("tok-1", SessionCache.getInstance().getLoginResult().getToken());
    }
}
