/*
 * Shows a chat screen whose title comes from the "title" query parameter of the intent's data URI,
 * after logging every query parameter name.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.util.AppLogger;

import java.util.Arrays;

/**
 * 会话界面
 */
public class ConversationActivity extends ToolBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        AppLogger.logInfo("qps:" + Arrays.toString(getIntent().getData().getQueryParameterNames().toArray()));
        // A URI without "title" gives null, so the toolbar gets a null title.
        String title = getIntent().getData().getQueryParameter("title");
        showBackButton();
        setTitle(title);
    }
}
