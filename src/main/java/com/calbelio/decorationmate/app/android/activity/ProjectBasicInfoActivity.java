/*
 * Shows one project's basic details, lets permitted users edit them field by field, and saves each
 * change to the server. The project arrives as a JSON string in the launching intent and is kept
 * in projectJson, which every screen refresh reads. Tapping an editable row opens an editor screen
 * for a result. onActivityResult turns that result into one HTTP update, and on success the same
 * value is written into projectJson, the views and permissions are rebuilt, and EventBus events
 * tell other screens to refresh. Incoming REFRESH_PROJECT_BASE_INFO events replace projectJson and
 * redraw the same way.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DatePickerPopup;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;
import com.calbelio.decorationmate.app.util.DateUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Acts as the click listener for every row layout, telling rows apart by comparing view identity
 * in onClick.
 */
public class ProjectBasicInfoActivity extends ToolBarActivity implements View.OnClickListener {

	/**
	 * RoboGuice fills these from the layout once setContentView runs in onCreate, so none of them
	 * may be touched before that call.
	 */
	@InjectView(R.id.txtCustomerName)
	private TextView customerNameText;
	@InjectView(R.id.txtSex)
	private TextView sexText;
	@InjectView(R.id.txtPhone)
	private TextView phoneText;
	@InjectView(R.id.txtPhoneResult)
	private TextView phoneResultText;
	@InjectView(R.id.txtAddress)
	private TextView addressText;
	@InjectView(R.id.txtStartDate)
	private TextView startDateText;
	@InjectView(R.id.txtDuration)
	private TextView durationText;
	@InjectView(R.id.txtSize)
	private TextView sizeText;
	@InjectView(R.id.txtHouseShape)
	private TextView houseShapeText;
	@InjectView(R.id.txtHouseStyle)
	private TextView houseStyleText;
	@InjectView(R.id.txtContractNo)
	private TextView contractNoText;
	@InjectView(R.id.txtTotalPrice)
	private TextView totalPriceText;
	@InjectView(R.id.txtDescription)
	private com.calbelio.decorationmate.commons.controller.JustifyTextView descriptionText;

	/**
	 * Pencil-style markers shown next to a row only while editable is true, so the user can see
	 * which fields can be changed.
	 */
	@InjectView(R.id.imgCustomerNameFlag)
	private ImageView customerNameFlag;
	@InjectView(R.id.imgSexFlag)
	private ImageView sexFlag;
	@InjectView(R.id.imgPhoneFlag)
	private ImageView phoneFlag;
	@InjectView(R.id.imgAddressFlag)
	private ImageView addressFlag;
	@InjectView(R.id.imgStartDateFlag)
	private ImageView startDateFlag;
	@InjectView(R.id.imgSizeFlag)
	private ImageView sizeFlag;
	@InjectView(R.id.imgHouseShapeFlag)
	private ImageView houseShapeFlag;
	@InjectView(R.id.imgHouseStyleFlag)
	private ImageView houseStyleFlag;
	@InjectView(R.id.imgContractNoFlag)
	private ImageView contractNoFlag;
	@InjectView(R.id.imgTotalPriceFlag)
	private ImageView totalPriceFlag;
	@InjectView(R.id.imgDescriptionFlag)
	private ImageView descriptionFlag;


	/**
	 * Row containers; each is a click target whose enabled state refreshPermissions turns off when
	 * the user may not edit.
	 */
	@InjectView(R.id.start_date_layout)
	private View startDateLayout;
	@InjectView(R.id.master_layout)
	private View masterLayout;
	@InjectView(R.id.trem_layout)
	private View termLayout;
	@InjectView(R.id.gender_layout)
	private View genderLayout;
	@InjectView(R.id.style_layout)
	private View styleLayout;
	@InjectView(R.id.desc_layout)
	private View descriptionLayout;
	@InjectView(R.id.address_layout)
	private View addressLayout;
	@InjectView(R.id.area_layout)
	private View areaLayout;
	@InjectView(R.id.binding_layout)
	private View bindingLayout;
	@InjectView(R.id.contract_layout)
	private View contractLayout;
	@InjectView(R.id.contract_price_layout)
	private View contractPriceLayout;
	@InjectView(R.id.shape_layout)
	private View shapeLayout;

	/**
	 * Recomputed from scratch on every refreshPermissions call; onClick checks it before opening
	 * most editors.
	 */
	private boolean editable = false;

	/**
	 * The project being shown. The intent, applyFieldLocally and onEvent all write to it, and
	 * bindProjectInfo and refreshPermissions read it.
	 */
	private JSONObject projectJson;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; each
	 * must stay distinct so results reach the right field.
	 */
	private int requestCustomerName = 1;
	private int requestGender = 2;
	private int requestAddress = 3;
	private int requestSize = 4;
	private int requestHouseType = 5;
	private int requestContractNo = 6;
	private int requestTotalPrice = 7;
	private int requestDescription = 8;
	private int requestStartDate = 9;
	private int requestStyle = 10;
	private int requestMobile = 11;
	private int requestDuration = 12;

	private LoadingDialog loadingDialog;
	private ProjectApi projectApi;
	/**
	 * At most one task of each kind is kept; a new save hands the previous one to
	 * TaskUtils.cancelTask before replacing it.
	 */
	private FieldUpdateTask fieldUpdateTask;
	private DatePickerPopup datePicker;
	private HouseStyleUpdateTask styleTask;

	/**
	 * Optional extra compared against three category labels in refreshPermissions; any other label
	 * leaves the screen read-only.
	 */
	@InjectExtra(value = "displayCategory", optional = true)
	private String displayCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_basic_info);

		projectApi = new ProjectRestClient();
		loadingDialog = new LoadingDialog(this);


		showBackButton();
		setTitle("基本信息");

		datePicker = new DatePickerPopup(this);
		// A picked date is formatted by DateUtils and saved straight away as start_date, with no
		// intermediate screen.
		datePicker.setListener(new DatePickerPopup.OnDateSelectedListener() {

			@Override
			public void onDateSelected(Date date) {
				String start_date = DateUtils.formatDate(date);

				saveField(requestStartDate, start_date, "start_date", false, null);

			}
		});
		// Every row is wired here. Whether a tap does anything is decided later in onClick and by
		// the enabled state set in refreshPermissions.
		startDateLayout.setOnClickListener(this);
		masterLayout.setOnClickListener(this);
		termLayout.setOnClickListener(this);
		genderLayout.setOnClickListener(this);
		styleLayout.setOnClickListener(this);
		descriptionLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		bindingLayout.setOnClickListener(this);
		contractLayout.setOnClickListener(this);
		contractPriceLayout.setOnClickListener(this);
		areaLayout.setOnClickListener(this);
		shapeLayout.setOnClickListener(this);

		try {
			// If the extra is not valid JSON, the exception is only printed and projectJson stays
			// null.
			projectJson = new JSONObject(getIntent().getStringExtra("projectObject"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Fields must be bound before permissions are computed, because refreshPermissions reads
		// the same projectJson. Registering with EventBus comes last, so events never arrive
		// before the views are filled.
		bindProjectInfo();
		refreshPermissions();
		EventBus.getDefault().register(this);
	}

	/**
	 * Copies projectJson into the text views. It runs again after each local update and each
	 * refresh event, so every view is overwritten each time.
	 */
	private void bindProjectInfo() {
		customerNameText.setText(JsonUtils.optNonEmptyString(projectJson, "customer_name", ""));
		// Gender codes 1 and 2 map to the two labels; any other value leaves sexText as it was
		// rather than clearing it.
		if (JsonUtils.optInt(projectJson, "gender", 0) == 1) {
			sexText.setText("男");
		} else if (JsonUtils.optInt(projectJson, "gender", 0) == 2) {
			sexText.setText("女");
		}
		addressText.setText(JsonUtils.optNonEmptyString(projectJson, "customer_addr", ""));
		startDateText.setText(JsonUtils.optNonEmptyString(projectJson, "start_date", ""));
		// A missing duration shows as 0 followed by the day unit, never as blank.
		durationText.setText(JsonUtils.optInt(projectJson, "duration", 0) + "天");
		sizeText.setText(JsonUtils.optNonEmptyString(projectJson, "house_size", ""));
		// house_type is an object of counts. When it is absent or JSON null, the shape text is
		// cleared.
		if (projectJson.has("house_type") && !projectJson.isNull("house_type")) {
			try {
				JSONObject jsonHouseType = projectJson.getJSONObject("house_type");

				int room = JsonUtils.optInt(jsonHouseType, "room", 0);
				int hall = JsonUtils.optInt(jsonHouseType, "hall", 0);
				int kitchen = JsonUtils.optInt(jsonHouseType, "kitchen", 0);
				int bathroom = JsonUtils.optInt(jsonHouseType, "bathroom", 0);
				int balcony = JsonUtils.optInt(jsonHouseType, "balcony", 0);

				// For example, room 3, hall 2, kitchen 1, bathroom 2 and balcony 1 give
				// "3室2厅1厨2卫1阳台"; each missing count shows as 0.
				houseShapeText.setText(room + "室" + hall + "厅" + kitchen + "厨" + bathroom + "卫" + balcony + "阳台");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			houseShapeText.setText("");
		}
		houseStyleText.setText(JsonUtils.optNonEmptyString(projectJson, "house_style_name", ""));
		contractNoText.setText(JsonUtils.optNonEmptyString(projectJson, "contract_number", ""));
		// The currency unit is always appended, so an empty price shows only the unit; for that
		// reason the price editor reads the raw JSON value instead of this label.
		totalPriceText.setText(JsonUtils.optNonEmptyString(projectJson, "total_price", "") + "元");
		descriptionText.setText(JsonUtils.optNonEmptyString(projectJson, "description", ""));
		phoneText.setText(JsonUtils.optNonEmptyString(projectJson, "customer_mobile", ""));
		// The bundled flag picks both the label and its colour, and onClick later compares against
		// this exact label text.
		if (JsonUtils.optBoolean(projectJson, "is_bundled", false)) {
			phoneResultText.setText("已关联业主");
			phoneResultText.setTextColor(getResources().getColor(R.color.green));
		} else {
			phoneResultText.setText("未关联业主");
			phoneResultText.setTextColor(getResources().getColor(R.color.DELETE_NORMAL_RED));
		}

	}

	/**
	 * Decides editable from the project status, the display category and the user's permissions,
	 * then shows or hides the flags and disables rows to match.
	 */
	private void refreshPermissions() {
		int state = JsonUtils.optInt(projectJson, "status", 0);
		// Reset first, so a category that matches none of the labels below ends up read-only.
		editable = false;

		// In statuses 1 and 7, "my" projects also accept the create permission; department and
		// company projects need the matching update permissions.
		if (state == CheckUtils.STATE_1 || state == CheckUtils.STATE_7) {
			if (displayCategory.equals("我的项目")) {
				if (Permissions.getInstance().hasPermission(Permissions.createProject) || Permissions.getInstance().hasPermission(Permissions.updateDepartmentProject) || Permissions.getInstance().hasPermission(
						Permissions.updateAllProject)) {
					editable = true;
				} else {
					editable = false;
				}
			} else if (displayCategory.equals("部门项目")) {
				if (Permissions.getInstance().hasPermission(Permissions.updateDepartmentProject) || Permissions.getInstance().hasPermission(Permissions.updateAllProject)) {
					editable = true;
				} else {
					editable = false;
				}
			} else if (displayCategory.equals("公司项目")) {
				if (Permissions.getInstance().hasPermission(Permissions.updateAllProject)) {
					editable = true;
				} else {
					editable = false;
				}
			}
		} else if (state != CheckUtils.STATE_5 && state != CheckUtils.STATE_1 && state != CheckUtils.STATE_7) {
			if (displayCategory.equals("我的项目")) {
				// Same rules as above, except that "my" projects need updateProject here instead
				// of createProject.
				if (Permissions.getInstance().hasPermission(Permissions.updateProject) || Permissions.getInstance().hasPermission(Permissions.updateDepartmentProject) || Permissions.getInstance().hasPermission(
						Permissions.updateAllProject)) {
					editable = true;
				} else {
					editable = false;
				}
			} else if (displayCategory.equals("部门项目")) {
				if (Permissions.getInstance().hasPermission(Permissions.updateDepartmentProject) || Permissions.getInstance().hasPermission(Permissions.updateAllProject)) {
					editable = true;
				} else {
					editable = false;
				}
			} else if (displayCategory.equals("公司项目")) {
				if (Permissions.getInstance().hasPermission(Permissions.updateAllProject)) {
					editable = true;
				} else {
					editable = false;
				}
			}
		}
		if (editable) {
			customerNameFlag.setVisibility(View.VISIBLE);
			sexFlag.setVisibility(View.VISIBLE);
			// The phone flag appears only while no owner is linked, which matches the
			// bindingLayout check in onClick.
			if (!JsonUtils.optBoolean(projectJson, "is_bundled", false)) {
				phoneFlag.setVisibility(View.VISIBLE);
			}
			addressFlag.setVisibility(View.VISIBLE);
			// Start date is editable only in statuses 1 and 7; in other editable statuses its row
			// is disabled.
			if (state == CheckUtils.STATE_1 || state == CheckUtils.STATE_7) {

				startDateFlag.setVisibility(View.VISIBLE);
				startDateLayout.setVisibility(View.VISIBLE);
			} else {

				startDateFlag.setVisibility(View.GONE);
				startDateLayout.setEnabled(false);
			}
			sizeFlag.setVisibility(View.VISIBLE);
			houseShapeFlag.setVisibility(View.VISIBLE);
			houseStyleFlag.setVisibility(View.VISIBLE);
			contractNoFlag.setVisibility(View.VISIBLE);
			totalPriceFlag.setVisibility(View.VISIBLE);
			descriptionFlag.setVisibility(View.VISIBLE);


		} else {
			// Read-only mode: each flag is hidden and its row disabled, so taps are ignored even
			// before onClick's editable check.
			customerNameFlag.setVisibility(View.GONE);
			masterLayout.setEnabled(false);

			sexFlag.setVisibility(View.GONE);
			genderLayout.setEnabled(false);

			phoneFlag.setVisibility(View.GONE);
			bindingLayout.setEnabled(false);

			addressFlag.setVisibility(View.GONE);
			addressLayout.setEnabled(false);

			startDateFlag.setVisibility(View.GONE);
			startDateLayout.setEnabled(false);

			sizeFlag.setVisibility(View.GONE);
			areaLayout.setEnabled(false);

			houseShapeFlag.setVisibility(View.GONE);
			shapeLayout.setEnabled(false);

			houseStyleFlag.setVisibility(View.GONE);
			styleLayout.setEnabled(false);

			contractNoFlag.setVisibility(View.GONE);
			contractLayout.setEnabled(false);

			totalPriceFlag.setVisibility(View.GONE);
			contractPriceLayout.setEnabled(false);

			descriptionFlag.setVisibility(View.GONE);
			descriptionLayout.setEnabled(false);

		}
	}


	@Override
	protected void onBackClicked() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null data intent, such as an editor closed without returning anything, is ignored
		// entirely.
		if (data != null) {
			String resultText = data.getStringExtra("resultText");
			// Each request code maps to the server field name that saveField sends. Only RESULT_OK
			// results are saved.
			if (resultCode == RESULT_OK && requestCode == requestCustomerName) {
				saveField(requestCustomerName, resultText, "customer_name", false, null);
			} else if (resultCode == RESULT_OK && requestCode == requestSize) {
				saveField(requestSize, resultText, "house_size", false, null);
			} else if (resultCode == RESULT_OK && requestCode == requestHouseType) {

				// The house type editor returns a JSON string; it is sent under
				// house_type_attributes and later stored locally as house_type.
				saveField(requestHouseType, resultText, "house_type_attributes", false, null);
			} else if (resultCode == RESULT_OK && requestCode == requestContractNo) {

				saveField(requestContractNo, resultText, "contract_number", false, null);
			} else if (resultCode == RESULT_OK && requestCode == requestTotalPrice) {

				saveField(requestTotalPrice, resultText, "total_price", false, null);
			} else if (resultCode == RESULT_OK && requestCode == requestGender) {
				// Gender comes back as a serialized Gender, and its getValue result is what gets
				// saved.
				Gender gender = (Gender) data.getSerializableExtra("resultGender");

				saveField(requestGender, gender.getValue(), "gender", false, null);
			} else if (resultCode == RESULT_OK && requestCode == requestAddress) {

				resultText = data.getStringExtra("resultText");
				// The address editor also returns whether the address should become the project
				// name, plus a JSON string whose point gives the coordinates.
				boolean addressAsProjectName = data.getBooleanExtra("addressAsProjectName", false);
				String addressPoint = data.getStringExtra("address");
				saveField(requestAddress, resultText, "customer_addr", addressAsProjectName, addressPoint);
			} else if (resultCode == RESULT_OK && requestCode == requestDescription) {
				resultText = data.getStringExtra("resultText");
				saveField(requestDescription, resultText, "description", false, null);
			} else if (resultCode == RESULT_OK && requestCode == requestStyle) {
				resultText = data.getStringExtra("resultText");

				try {
					// The style picker returns JSON with id and name. The id goes to the server,
					// and the name is kept only for local display.
					JSONObject styleJson = new JSONObject(resultText);

					saveHouseStyle(styleJson.getString("id"), styleJson.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}else if (resultCode == RESULT_OK && requestCode == requestMobile) {
				resultText = data.getStringExtra("resultText");
				saveField(requestMobile, resultText, "customer_mobile", false, null);
			}else if (resultCode == RESULT_OK && requestCode == requestDuration) {
				resultText = data.getStringExtra("resultText");
				saveField(requestDuration, resultText, "duration", false, null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == startDateLayout) {
			if (editable) {
				datePicker.show();
			}
		} else if (v == masterLayout) {
			if (editable) {
				Intent intent = new Intent(this, InputActivity.class);
				intent.putExtra("title", "业主姓名");
				intent.putExtra("text", customerNameText.getText().toString());
				intent.putExtra("hint", "请输入业主姓名");
				intent.putExtra("message", "建议输入真实姓名");
				startActivityForResult(intent, requestCustomerName);

			}

		} else if (v == termLayout){

				Intent intent = new Intent(this, ProjectTermActivity.class);
				intent.putExtra("projectObject", projectJson.toString());
				intent.putExtra("displayCategory", displayCategory);
				startActivityForResult(intent, requestDuration);


		} else if (v == genderLayout) {
			if (editable) {
				Intent intent = new Intent(this, GenderSelectorActivity.class);

				// Preselects the current gender in the selector; for codes other than 1 or 2, no
				// extra is sent.
				int resultGender = JsonUtils.optInt(projectJson, "gender", 0);
				if (resultGender == 1) {
					intent.putExtra("gender", Gender.male);
				} else if (resultGender == 2) {
					intent.putExtra("gender", Gender.famale);
				}

				startActivityForResult(intent, requestGender);
			}

		} else if (v == styleLayout) {
			if (editable) {
				Intent intent = new Intent(this, ProjectStyleSelectorActivity.class);
				// Passes the current style id so the picker can mark it; an empty string means
				// none.
				intent.putExtra("defaultStyleId", JsonUtils.optNonEmptyString(projectJson, "house_style_id", ""));
				startActivityForResult(intent, requestStyle);
			}
		} else if (v == descriptionLayout) {
			if (editable) {
				Intent intent = new Intent(this, EditActivity.class);
				intent.putExtra("title", "特殊说明");
				intent.putExtra("hint", "请输入特殊说明");
				intent.putExtra("doneTitle", "保存");
				intent.putExtra("defaultText", descriptionText.getText()
						.toString());
				intent.putExtra("multipleLines", true);

				startActivityForResult(intent, requestDescription);
			}

		}else if (v == addressLayout) {
			if (editable) {
				Intent intent = new Intent(this, ProjectAddressActivity.class);

				intent.putExtra("defaultAddress", addressText.getText().toString());
				startActivityForResult(intent, requestAddress);
			}
		} else if (v == bindingLayout) {
			if (editable) {
				// Once an owner is linked, the mobile cannot be edited. A customer name is also
				// required first, and a toast explains this when it is blank.
				if (!phoneResultText.getText().toString().equals("已关联业主")) {
					if (customerNameText.getText().toString().trim().equals("")) {
						DialogUtils.displayToast(this, "编辑业主号码时,请先填写业主姓名!", true);
					} else {
						Intent intent = new Intent(this, ProjectBindingMobileActivity.class);
						intent.putExtra("defaultPhone", phoneText.getText().toString());
						intent.putExtra("projectObject", projectJson.toString());
						startActivityForResult(intent, requestMobile);
					}
				}
			}

		} else if (v == contractLayout) {

			if (editable) {
				Intent intent = new Intent(this, InputActivity.class);
				intent.putExtra("title", "合同号");
				intent.putExtra("hint", "请输入合同号");
				intent.putExtra("text", contractNoText.getText().toString());
				startActivityForResult(intent, requestContractNo);
			}
		} else if (v == contractPriceLayout) {
			if (editable) {
				Intent intent = new Intent(this, InputActivity.class);
				intent.putExtra("title", "合同价");
				intent.putExtra("hint", "请输入合同价");
				// Uses the raw JSON price, not totalPriceText, because the label carries the
				// appended unit.
				intent.putExtra("text", JsonUtils.optNonEmptyString(projectJson, "total_price", ""));
				intent.putExtra("keyboardType", "number_decimal");
				startActivityForResult(intent, requestTotalPrice);
			}

		} else if (v == areaLayout) {
			if (editable) {
				Intent intent = new Intent(this, InputActivity.class);
				intent.putExtra("title", "面积");
				intent.putExtra("hint", "请输入面积");
				intent.putExtra("text", sizeText.getText().toString());
				intent.putExtra("keyboardType", "number_decimal");
				startActivityForResult(intent, requestSize);
			}

		} else if (v == shapeLayout) {
			if (editable) {
				Intent intent = new Intent(this, HouseTypeEditActivity.class);
				// The house type editor receives the full project JSON rather than a single value.
				intent.putExtra("projectObject", projectJson.toString());
				startActivityForResult(intent, requestHouseType);
			}

		}
	}

	/**
	 * Shows the loading dialog and starts a new style update, after handing any earlier one to
	 * TaskUtils.cancelTask.
	 */
	private void saveHouseStyle(String styleId, String styleName) {
		loadingDialog.show();
		TaskUtils.cancelTask(styleTask);
		styleTask = null;
		styleTask = new HouseStyleUpdateTask();
		styleTask.execute(styleId, styleName);
	}


	/**
	 * Single entry point for saving one field. The loading dialog stays up until the task's
	 * onSuccess or onError dismisses it. The arguments are read by position in
	 * FieldUpdateTask.doRequest, so their order must match.
	 */
	private void saveField(int requestCode, Object fieldValue, String fieldName, boolean updateName, String addressPoint) {
		loadingDialog.show();
		TaskUtils.cancelTask(fieldUpdateTask);
		fieldUpdateTask = null;
		fieldUpdateTask = new FieldUpdateTask();
		fieldUpdateTask.execute(requestCode, fieldValue, fieldName, updateName, addressPoint);// 启动多线程
	}

	/**
	 * Its fields hold the request's values so that onSuccess can apply the same name and value to
	 * projectJson after the server accepts them.
	 */
	class FieldUpdateTask extends HttpAsyncTask {

		int requestCode;
		Object fieldValue;
		String fieldName;
		boolean updateName;
		String address;

		@Override
		protected String doRequest(Object... params) throws Exception {
			requestCode = (Integer) params[0];
			// The value is kept as a String, so a gender value is also sent and stored locally in
			// its string form.
			fieldValue = params[1].toString();
			fieldName = params[2].toString();
			updateName = (Boolean) params[3];
			String projectId = JsonUtils.optNonEmptyString(projectJson, "id",
					"");
			JSONObject jsonObject = new JSONObject();
			// The house type arrives as text and is sent as a nested JSON object rather than as a
			// string.
			if (fieldName.equals("house_type_attributes")) {
				jsonObject.put(fieldName, new JSONObject(fieldValue.toString()));
			} else {
				jsonObject.put(fieldName, fieldValue);
			}

			// When the address is chosen as the project name, the same value is also sent as name.
			if (updateName) {
				jsonObject.put("name", fieldValue);
			}

			if (params[4] != null) {
				String addressPoint = params[4].toString();
				address = addressPoint;
			}

			// The point's x and y are joined as "x,y"; for example, x 121.47 and y 31.23 give
			// "121.47,31.23". A missing coordinate leaves that side empty.
			if (address != null) {
				JSONObject addressJsonObject = new JSONObject(address);
				JSONObject pointObject = addressJsonObject.getJSONObject("point");
				String longitude = JsonUtils.optNonEmptyString(pointObject, "x", "");
				String latitude = JsonUtils.optNonEmptyString(pointObject, "y", "");
				jsonObject.put("locate_addr", longitude + "," + latitude);

			}
			return projectApi.updateProject(projectId, jsonObject);
		}

		@Override
		protected void onSuccess(Object result) {
			loadingDialog.dismiss();
			DialogUtils.showToast(ProjectBasicInfoActivity.this, "保存成功");
			// The local update happens before the notification, so the detail event carries the
			// new project JSON.
			applyFieldLocally(fieldName, fieldValue);
			notifyProjectChanged();

		}

		@Override
		protected void onError(HttpResponse resp, Exception ex) {
			loadingDialog.dismiss();
			DialogUtils.handleError(ProjectBasicInfoActivity.this, ex);

		}

	}

	/**
	 * Sends only house_style_id to the server; styleName is kept so the displayed name can be
	 * updated locally without reloading.
	 */
	class HouseStyleUpdateTask extends HttpAsyncTask {
		String styleId;
		String styleName;

		@Override
		protected String doRequest(Object... params) throws Exception {
			styleId = params[0].toString();
			styleName = params[1].toString();

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("house_style_id", styleId);

			String projectId = JsonUtils.optNonEmptyString(projectJson, "id", "");
			return projectApi.updateProject(projectId, jsonObject);
		}

		@Override
		protected void onSuccess(Object result) {
			loadingDialog.dismiss();

			// Both keys are written, but each call rebinds the views and recomputes permissions,
			// so this refresh happens twice.
			applyFieldLocally("house_style_id", styleId);
			applyFieldLocally("house_style_name", styleName);

			notifyProjectChanged();

		}

		@Override
		protected void onError(HttpResponse resp, Exception ex) {
			loadingDialog.dismiss();
			DialogUtils.handleError(ProjectBasicInfoActivity.this, ex);

		}

	}

	/**
	 * Mirrors a successful save into projectJson and redraws. house_type_attributes is stored back
	 * under house_type, because that is the key bindProjectInfo reads.
	 */
	private void applyFieldLocally(String fieldName, Object fieldValue) {
		try {
			if (fieldName.equals("house_type_attributes")) {
				projectJson.put("house_type", new JSONObject(fieldValue.toString()));
			} else {
				projectJson.put(fieldName, fieldValue);
			}
			bindProjectInfo();
			refreshPermissions();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts two events: one asking lists to refresh, and one carrying the updated project JSON for
	 * detail screens.
	 */
	private void notifyProjectChanged() {
		Event projectChanged = new Event(Event.REFRESH_PROJECT_LIST);
		Event projectDetailChanged = new Event(Event.REFRESH_PROJECT_DETAIL, projectJson.toString());
		EventBus.getDefault().post(projectChanged);
		EventBus.getDefault().post(projectDetailChanged);
	}

	/**
	 * Only REFRESH_PROJECT_BASE_INFO is handled. The JSON is parsed where the event is delivered,
	 * and the redraw is moved onto the UI thread.
	 */
	@Subscribe
	public void onEvent(Event event) {
		if (event.getName().equals(Event.REFRESH_PROJECT_BASE_INFO)) {
			try {

				// If the data does not parse, the old projectJson is kept and the screen is
				// redrawn from it.
				projectJson = new JSONObject(event.getData().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					bindProjectInfo();
					refreshPermissions();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the destroyed activity stops receiving
		// events.
		EventBus.getDefault().unregister(this);
	}

}
