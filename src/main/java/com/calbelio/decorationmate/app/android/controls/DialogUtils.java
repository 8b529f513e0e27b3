/*
 * Shared helpers for showing errors and dialogs. Error text is taken from the server's JSON body
 * when the exception carries one.
 */
package com.calbelio.decorationmate.app.android.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.calbelio.decorationmate.commons.http.HttpRequest;
import com.calbelio.decorationmate.commons.http.RequestException;

import org.json.JSONObject;

/**
 * Toasts and simple dialogs shared by every screen.
 */
public class DialogUtils {

    public static void showToast(Context context, String message) {
        displayToast(context, message, false);
    }

    public static void displayToast(Context context, String message, boolean longDuration) {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the reason of a failed request: the "error" text of the server's answer when it has
     * one, else the exception's own message.
     */
    public static void handleError(Context context, Exception e) {
        showToast(context, getErrorMessage(e));
    }

    public static String getErrorMessage(Exception e) {
        // Example: a body of {"error":"no permission"} gives that text. An HTML body fails to
        // parse, and a body without "error" gives an empty string; both fall through to the
        // exception's message.
        if (e instanceof RequestException) {
            HttpRequest request = ((RequestException) e).getResponse();
            String body = request == null ? null : request.getResponse();
            if (!TextUtils.isEmpty(body)) {
                try {
                    String error = new JSONObject(body).optString("error");
                    if (!TextUtils.isEmpty(error)) {
                        return error;
                    }
                } catch (Exception ignored) {
                    // not a JSON answer: fall back to the exception's message
                }
            }
        }
        // When the exception has no message, toString still gives at least its class name, so the
        // toast is never null.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * A null listener still leaves a button that simply closes the dialog.
     */
    public static void showDialog(Context context, String title, String message,
                                  DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", okListener)
                .setNegativeButton("取消", cancelListener)
                .show();
    }

    public static void showConfirm(Context context, String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnClickListener cancelListener) {
        showDialog(context, "系统提示", message, okListener, cancelListener);
    }

    /**
     * A single-button notice; the button only closes the dialog.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("系统提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }
}
