/*
 * A generic one-field text editor whose title, hint, done label and line mode come from required
 * extras, with optional starting text. Pressing the right toolbar text returns the trimmed text as
 * "resultText" with RESULT_OK. Going back finishes without setting a result, so the caller gets
 * RESULT_CANCELED.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class EditActivity extends ToolBarActivity {
    @InjectExtra("title")
    private String titleText;
    @InjectExtra("hint")
    private String hintText;
    @InjectExtra("doneTitle")
    private String doneTitle;
    @InjectExtra("multipleLines")
    private boolean multipleLines;
    /**
     * Only this extra is optional; the four above must be present or the injection fails.
     */
    @InjectExtra(value = "defaultText", optional = true)
    private String defaultText;

    @InjectView(R.id.edit_content)
    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        setTitle(titleText);
        showBackButton();
        setRightText(doneTitle);

        contentEdit.setHint(hintText);
        // The field is single-line, or six lines tall when multipleLines is set.
        if (!multipleLines) {
            contentEdit.setSingleLine();
        } else {
            contentEdit.setLines(6);
        }
        contentEdit.setText(defaultText);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // Leading and trailing spaces are trimmed, so input of only spaces returns "".
        String text = contentEdit.getText().toString().trim();
        Intent data = new Intent();
        data.putExtra("resultText", text);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onBackClicked() {
        // Going back skips setResult, which leaves the default cancelled result.
        finish();
    }
}
