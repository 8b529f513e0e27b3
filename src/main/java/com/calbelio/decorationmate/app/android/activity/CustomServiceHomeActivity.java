/*
 * Customer-service home screen: its only wired control, the wx_btn view, opens
 * CustomServiceDetailActivity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;

import roboguice.inject.InjectView;

public class CustomServiceHomeActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectView(R.id.wx_btn)
    private View wxButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customservicehome);
        showBackButton();
        setTitle("客服中心");

        wxButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the wx_btn view uses this listener, so any click opens the detail screen.
        startActivity(new Intent(this, CustomServiceDetailActivity.class));
    }
}
