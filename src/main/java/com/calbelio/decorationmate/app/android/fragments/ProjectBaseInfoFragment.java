/*
 * Fills a read-only view of a project's customer and house details from the JSON object assigned
 * to the public project field. Binding happens once, in onActivityCreated after the superclass
 * call, and the initialized flag guards it. Missing text fields are shown as empty strings and
 * missing numbers as 0, and fixed unit suffixes are appended to some values.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.commons.controller.JustifyTextView;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ProjectBaseInfoFragment extends CachedViewFragment {

	public JSONObject project;
	@InjectView(R.id.txtCustomerName)
	private TextView nameView;
	@InjectView(R.id.txtSex)
	private TextView genderView;
	@InjectView(R.id.txtPhone)
	private TextView phoneView;
	@InjectView(R.id.txtAddress)
	private JustifyTextView addressView;
	@InjectView(R.id.txtStartDate)
	private TextView startDateView;
	@InjectView(R.id.txtDuration)
	private TextView durationView;
	@InjectView(R.id.txtSize)
	private TextView sizeView;
	@InjectView(R.id.txtHouseShape)
	private TextView houseShapeView;
	@InjectView(R.id.txtHouseStyle)
	private TextView houseStyleView;
	@InjectView(R.id.txtContractNo)
	private TextView contractNoView;
	@InjectView(R.id.txtTotalPrice)
	private TextView totalPriceView;
	@InjectView(R.id.txtDescription)
	private JustifyTextView descriptionView;
	@InjectView(R.id.txtPhoneResult)
	private TextView bundledStatusView;
	/**
	 * Ensures bindData runs only on the first onActivityCreated of this instance.
	 */
	private boolean initialized = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!initialized) {
			initialized = true;
			bindData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return  createFragmentView(inflater, container,  savedInstanceState,  R.layout.fragment_project_baseinfo);
	}
	private void bindData() {
		nameView.setText(JsonUtils.optNonEmptyString(project, "customer_name", ""));
		// Gender 1 and 2 map to the two labels. Any other value, including a missing one read as
		// 0, sets nothing, so the view keeps its layout text.
		if (JsonUtils.optInt(project, "gender", 0) == 1) {
			genderView.setText("男");
		} else if (JsonUtils.optInt(project, "gender", 0) == 2) {
			genderView.setText("女");
		}
		addressView.setText(JsonUtils.optNonEmptyString(project, "customer_addr", ""));
		startDateView.setText(JsonUtils.optNonEmptyString(project, "start_date", ""));
		// The duration gets a day suffix, so a missing value shows "0天".
		durationView.setText(JsonUtils.optInt(project, "duration", 0) + "天");
		sizeView.setText(JsonUtils.optNonEmptyString(project, "house_size", ""));
		// house_type is a nested object with five counts joined into one label. For example, room
		// 3, hall 2, kitchen 1, bathroom 2 and balcony 1 give "3室2厅1厨2卫1阳台". If the key holds
		// something other than an object, getJSONObject throws, and the label keeps its previous
		// text.
		if (project.has("house_type") && !project.isNull("house_type")) {
			try {
				JSONObject objectType = project.getJSONObject("house_type");
				int room = JsonUtils.optInt(objectType, "room", 0);
				int hall = JsonUtils.optInt(objectType, "hall", 0);
				int kitchen = JsonUtils.optInt(objectType, "kitchen", 0);
				int bathroom = JsonUtils.optInt(objectType, "bathroom", 0);
				int balcony = JsonUtils.optInt(objectType, "balcony", 0);
				houseShapeView.setText(room + "室" + hall + "厅"
						+ kitchen + "厨" + bathroom + "卫" + balcony + "阳台" );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			houseShapeView.setText("");
		}

		houseStyleView.setText(JsonUtils.optNonEmptyString(project, "house_style_name", ""));
		contractNoView.setText(JsonUtils.optNonEmptyString(project, "contract_number", ""));
		// The currency suffix is always appended, so a missing price shows "元" alone.
		totalPriceView.setText(JsonUtils.optNonEmptyString(project, "total_price", "") + "元");
		descriptionView.setText(JsonUtils.optNonEmptyString(project, "description", ""));
		phoneView.setText(JsonUtils.optNonEmptyString(project, "customer_mobile", ""));
		// is_bundled selects both the status text and its colour: green when true, red when false
		// or missing.
		if (JsonUtils.optBoolean(project, "is_bundled", false)) {
			bundledStatusView.setText("已关联业主");
			bundledStatusView.setTextColor(getResources().getColor(R.color.green));
		} else {
			bundledStatusView.setText("未关联业主");
			bundledStatusView.setTextColor(getResources().getColor(R.color.DELETE_NORMAL_RED));
		}
	}
}
