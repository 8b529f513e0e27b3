/*
 * Sets up one EditText entirely from intent extras in onCreate and keeps only the validation
 * extras in fields. On the right-hand button it trims the text and checks it. It then either shows
 * a toast and stays open, or returns the trimmed text with RESULT_OK.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;

import roboguice.inject.InjectView;

/**
 * Single-line text input. The caller passes "title", "hint", "text" (the current value),
 * "message" (a note under the field), "rightText" (the done label), "keyboardType"
 * ("number_decimal" or "number_integer"), "required", and "regex" with "regexError"; the entered
 * text comes back in "resultText".
 */
public class InputActivity extends ToolBarActivity {

    @InjectView(R.id.edit_input)
    private EditText inputEdit;

    @InjectView(R.id.txt_message)
    private TextView messageText;

    /**
     * Validation settings copied from the intent in onCreate and read on save; regex and
     * regexError may be null.
     */
    private boolean required;
    private String regex;
    private String regexError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        showBackButton();

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        String rightText = intent.getStringExtra("rightText");
        // With no rightText extra, the button reads the save string.
        setRightText(TextUtils.isEmpty(rightText) ? getString(R.string.save) : rightText);

        inputEdit.setHint(intent.getStringExtra("hint"));
        String keyboardType = intent.getStringExtra("keyboardType");
        // Any other keyboardType, including none, keeps the input type set in the layout.
        if ("number_decimal".equals(keyboardType)) {
            inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if ("number_integer".equals(keyboardType)) {
            inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Read as a CharSequence, so a plain String extra works as well as styled text.
        CharSequence text = intent.getCharSequenceExtra("text");
        if (text != null) {
            inputEdit.setText(text);
            // Puts the cursor after the existing text.
            inputEdit.setSelection(inputEdit.getText().length());
        }

        String message = intent.getStringExtra("message");
        if (TextUtils.isEmpty(message)) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        }

        // required defaults to false, so an empty answer is accepted unless the caller asks
        // otherwise.
        required = intent.getBooleanExtra("required", false);
        regex = intent.getStringExtra("regex");
        regexError = intent.getStringExtra("regexError");
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // The text is trimmed before both checks and before it is returned, so leading and
        // trailing spaces never reach the caller.
        String text = inputEdit.getText().toString().trim();
        if (required && text.equals("")) {
            DialogUtils.showToast(this, "内容不能为空");
        } else if (!TextUtils.isEmpty(regex) && !text.equals("") && !text.matches(regex)) {
            DialogUtils.showToast(this, TextUtils.isEmpty(regexError) ? "格式不正确" : regexError);
        } else {
            Intent data = new Intent();
            data.putExtra("resultText", text);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
