/*
 * Project search screen that hands a choice back to its caller through setResult and then
 * finishes. Typing a name and tapping the search button returns that name as projectName. Tapping
 * one of the tagged buttons in ll_buttons returns a JSON filter string as statusObject. The
 * incoming status extra highlights the button whose tag matches it.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectSearchActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectView(R.id.tv_search)
    private TextView searchButton;
    @InjectView(R.id.et_project_name)
    private EditText projectNameInput;
    /**
     * Compared with each button's tag to highlight the filter that is currently applied.
     */
    @InjectExtra(value = "status", optional = true)
    private String statusFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_search);

        // View.setElevation exists only from API 21, so older devices keep the app bar flat.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById(R.id.appbar).setElevation(15F);
        }

        findViewById(R.id.v_line).setVisibility(View.GONE);

        toolbar.setBackgroundResource(R.color.DEFAULT_BLUE_NORMAL);
        ((TextView) toolbar.findViewById(R.id.title)).setTextColor(Color.WHITE);
        ((TextView) toolbar.findViewById(R.id.title)).setText("项目搜索");
        showBackButton();

        setupFilterButtons();

        // Posting defers hiding the keyboard until after onCreate has returned and the view
        // hierarchy is attached.
        searchButton.post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.hideSoftInput(ProjectSearchActivity.this, projectNameInput);
            }
        });
    }

    private void setupFilterButtons() {
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.ll_buttons);
        int count = buttonLayout.getChildCount();

        for (int i = 0; i < count; i++) {
            View v = buttonLayout.getChildAt(i);

            // Only TextView children that carry a tag act as filter buttons; other children get no
            // listener.
            if (v.getTag() != null && v instanceof TextView) {
                if (!TextUtils.isEmpty(statusFilter) && statusFilter.equals(v.getTag())) {
                    ((TextView) v).setTextColor(Color.BLUE);
                }

                v.setOnClickListener(this);
            }
        }
        searchButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == searchButton) {
                // A name made only of whitespace is rejected with a toast; a valid name is
                // returned untrimmed.
                if (projectNameInput.getText().toString().trim().length() == 0) {
                    DialogUtils.showToast(this, "查询名称不能为空");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("projectName", projectNameInput.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // Any clicked view other than the search button is a filter button, and its tag
                // selects the filter object built below.
                String status = v.getTag() == null ? "" : v.getTag().toString();
                Intent intent = new Intent();
                JSONObject obj = new JSONObject();

                if (status.equals("0")) {
                    obj.put("value", "all");
                }
                // Tags 1 to 6 all map to draft and also pass the tag on as sale_status, so "3"
                // gives {"value":"draft","sale_status":"3"}; a tag that matches no branch returns
                // "{}".
                if (status.equals("1") || status.equals("2") || status.equals("3") || status.equals("4") || status.equals("5") || status.equals("6")) {
                    obj.put("value", "draft");
                    obj.put("sale_status", status);
                }
                if (status.equals("7")) {
                    obj.put("value", "auditing");
                }
                if (status.equals("8")) {
                    obj.put("value", "rejected");
                }
                if (status.equals("9")) {
                    obj.put("value", "passed");
                }
                if (status.equals("10")) {
                    obj.put("value", "doing");
                }
                if (status.equals("11")) {
                    obj.put("value", "done");
                }
                if (status.equals("12")) {
                    obj.put("value", "stopped");
                }

                intent.putExtra("statusObject", obj.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
