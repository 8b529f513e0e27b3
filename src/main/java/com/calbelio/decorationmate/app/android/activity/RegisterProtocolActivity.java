/*
 * Shows the static registration-notice layout under a toolbar with a back button and a title, and
 * holds no other logic.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;

public class RegisterProtocolActivity extends ToolBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_protocol);
        showBackButton();
        setTitle("注册须知");
    }
}
