/*
 * Joins the body and foot extras into one string, then shows it with its length in characters.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Shows an SMS as the receiver will read it: the template text (body) followed by the fixed
 * footer (foot). Display only.
 */
public class SmsPreviewActivity extends ToolBarActivity {
    @InjectView(R.id.txtBody)
    private TextView bodyText;
    @InjectView(R.id.txtLength)
    private TextView lengthText;

    @InjectExtra(value = "body", optional = true)
    private String body;
    @InjectExtra(value = "foot", optional = true)
    private String foot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_preview);
        showBackButton();
        setTitle("短信预览");
        // A missing extra counts as empty; for example, body "Hi " with no foot gives "Hi " and a
        // count of 3.
        String message = (body == null ? "" : body) + (foot == null ? "" : foot);
        bodyText.setText(message);
        // length() counts UTF-16 units, so each Chinese character counts as one.
        lengthText.setText("共" + message.length() + "字");
    }
}
