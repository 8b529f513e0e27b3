/*
 * Reports whether an exception, or any cause further down its getCause chain, is a Volley error;
 * the walk stops at the first match or at a null cause.
 */
package com.calbelio.decorationmate.net;

import com.android.volley.VolleyError;

/**
 * 异常辅助函数
 */
public class ExceptionHelper {

    /**
     * 判断异常或其原因链中是否含有Volley异常
     */
    public static boolean isVolleyError(Exception e) {
        Throwable ex = e;
        // A null argument skips the loop and returns false.
        while(ex != null) {
            if (ex instanceof VolleyError)
                return true;
            ex = getCause(ex);
        }
        return false;
    }

    /**
     * 获取异常原因
     */
    private static Throwable getCause(Throwable e) {
        return e.getCause();
    }
}
