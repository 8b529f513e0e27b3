/*
 * Stand-in for the ShareSDK share and sign-in SDK, which can't be had here:
 * one share/sign-in platform. A sign-in (showUser) answers "not authorised" unless a test has
 * set an authorised account with setAuthorizedAccount; a share always reports completion.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    /** Accounts a test marked as authorised, by platform name: {userId, userName}. */
    private static final Map<String, String[]> authorized = new HashMap<String, String[]>();

    private final Context context;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
    }

    public abstract String getName();

    public static void setAuthorizedAccount(String platformName, String userId, String userName) {
        if (userId == null) {
            authorized.remove(platformName);
        } else {
            authorized.put(platformName, new String[]{userId, userName});
        }
    }

    public Context getContext() {
        return context;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return db.getUserId() != null;
    }

    public boolean isValid() {
        return isAuthValid();
    }

    public void removeAccount(boolean removeCookie) {
        db.set(null, null);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    /**
     * Ignored here. In ShareSDK, passing true turns off sign-in through the platform's own client
     * app.
     */
    public void SSOSetting(boolean disableSSO) {
    }

    /** Signs in and fetches the user's profile. */
    public void showUser(String account) {
        final String[] acct = authorized.get(getName());
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (acct == null) {
                    listener.onError(Platform.this, ACTION_USER_INFOR, new IllegalStateException("not authorised"));
                } else {
                    db.set(acct[0], acct[1]);
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    res.put("openid", acct[0]);
                    res.put("nickname", acct[1]);
                    listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
                }
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
