/*
 * Lets the user type a project address or pick one from SelectAddressWithPoiActivity, then returns
 * it to the caller. Saving rejects an empty or whitespace-only address. Otherwise the result
 * carries the text, the checkbox state as addressAsProjectName and, if a place was picked, that
 * place's JSON.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectAddressActivity extends ToolBarActivity implements View.OnClickListener {

	@InjectView(R.id.checkbox_txt)
	private TextView checkBoxText;

	@InjectView(R.id.checkbox)
	private CheckBox checkBox;

	@InjectView(R.id.txtAddress)
	private EditText addressEdit;

	@InjectView(R.id.btnHouseAddress)
	private Button houseAddressButton;

	/**
	 * Prefills the edit field; when absent the field starts empty.
	 */
	@InjectExtra(value = "defaultAddress", optional = true)
	private String defaultAddress;

	/**
	 * Set only by a pick whose JSON parses; a later pick replaces it, and a pick that fails to
	 * parse keeps the earlier value.
	 */
	private JSONObject selectedAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_address);
		showBackButton();
		setTitle("工程地址");
		setRightText(getString(R.string.save));
		addressEdit.setText(defaultAddress);

		// Tapping the label toggles the checkbox too, so the text works as part of the control.
		checkBoxText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBox.setChecked(!checkBox.isChecked());
			}
		});
		houseAddressButton.setOnClickListener(this);
	}

	@Override
	protected void onRightTextClicked() {
		super.onRightTextClicked();

		if (addressEdit.getText().toString().trim().equals("")) {
			DialogUtils.showToast(this, "项目地址不能为空!");
		} else {
			Intent returnIntent = new Intent();
			// The untrimmed text is returned; trimming is used only for the empty check.
			returnIntent.putExtra("resultText", addressEdit.getText().toString());
			returnIntent.putExtra("addressAsProjectName", checkBox.isChecked());
			if (selectedAddress != null) {
				returnIntent.putExtra("address", selectedAddress.toString());
			}
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String picked = data.getStringExtra("selectAddress");
			try {
				selectedAddress = new JSONObject(picked);
				// The picked place's name replaces the typed text, with "" passed as the fallback.
				addressEdit.setText(JsonUtils.optNonEmptyString(selectedAddress, "name", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == houseAddressButton) {
			Intent intent = new Intent(this, SelectAddressWithPoiActivity.class);
			intent.putExtra("titleText", "完善工程地址");
			startActivityForResult(intent, 1);
		}
	}
}
