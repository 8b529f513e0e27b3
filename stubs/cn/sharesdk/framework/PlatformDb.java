/*
 * Stand-in for the ShareSDK share and sign-in SDK, which can't be had here:
 * the account a platform holds after a sign-in.
 */
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    void set(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }
}
