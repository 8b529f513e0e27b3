/*
 * Shows the signed-in user's company profile and handles leaving or deregistering that company. On
 * create, and again on each MODIFY_COMPANY event, LoadCompanyTask fetches the company JSON for the
 * session's company id; showCompanyInfo renders it, and the parsed object is kept in companyObject
 * for the settings and auth screens. The deregister path is a chain: confirm dialog, password
 * dialog, RemoveMemberTask to check the password, then ExitCompanyTask to delete the company.
 * After the delete it clears chats, logs in again with the cached credentials, reloads the cached
 * lists, clears the session's company and reopens MainActivity. Every network step shows
 * loadingDialog, and each success or error callback dismisses it.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.api.UserApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.service.impl.UserServiceImpl;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;
import com.calbelio.decorationmate.app.util.UserService;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * One onClick serves all three clickable rows and tells them apart by comparing the view reference
 * with the injected fields.
 */
public class CompanyInfoActivity extends ToolBarActivity implements
		View.OnClickListener {

	@InjectView(R.id.txtCompanyName)
	private TextView companyNameView;
	@InjectView(R.id.txtCompanyNo)
	private TextView companyNoView;
	@InjectView(R.id.txtCount)
	private TextView countView;
	@InjectView(R.id.txtActivateCount)
	private TextView activateCountView;
	@InjectView(R.id.txtOtherCount)
	private TextView otherCountView;

	@InjectView(R.id.layCompanySetting)
	private View settingLayout;
	@InjectView(R.id.layCompanyAuth)
	private View authLayout;
	@InjectView(R.id.txtAuthStatus)
	private TextView authStatusView;
	@InjectView(R.id.layExitCompany)
	private View exitLayout;

	@InjectView(R.id.layCount)
	private View countLayout;

	@InjectView(R.id.companyLogo)
	private RoundedImageView logoView;
	@InjectView(R.id.txtExitCompany)
	private TextView exitCompanyView;

	@InjectView(R.id.authArrow)
	private ImageView authArrowView;

	/**
	 * Used only to verify the password before a deregister.
	 */
	private UserApi companyService;
	/**
	 * Used both to load the company (getUserById) and to delete it (deleteCompany).
	 */
	private ProjectApi companyRestApi;

	private LoadingDialog loadingDialog;

	/**
	 * The last started task is kept so that a new request can cancel the previous one before
	 * replacing it.
	 */
	private LoadCompanyTask loadCompanyTask;
	private CompanyInfoActivity.ExitCompanyTask exitCompanyTask;

	/**
	 * Holds the last successfully parsed company response and stays null until the first load
	 * succeeds. Its string form is passed as the "companyObject" extra to the settings and auth
	 * screens.
	 */
	private JSONObject companyObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_info);

		showBackButton();
		setTitle("企业信息");
		settingLayout.setOnClickListener(this);
		authLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);
		loadingDialog = new LoadingDialog(this);
		companyRestApi = new ProjectRestClient();
		companyService = new UserServiceImpl();

		// The first load starts before EventBus registration, so reloads triggered by events only
		// begin once this activity is registered. onDestroy unregisters it.
		loadCompanyInfo();
		EventBus.getDefault().register(this);
	}

	/**
	 * Shows the loading dialog and cancels any load still running, so only the newest response
	 * reaches showCompanyInfo. The company id comes from the cached login result.
	 */
	private void loadCompanyInfo() {
		loadingDialog.show();
		TaskUtils.cancelTask(loadCompanyTask);
		loadCompanyTask = null;

		loadCompanyTask = new CompanyInfoActivity.LoadCompanyTask();
		loadCompanyTask.execute(new String[] { SessionCache.getInstance()
				.getLoginResult().getCompany_id() });
	}

	private void showCompanyInfo(JSONObject object) {

		// All sections are made visible first so that a reload undoes an earlier hide. The empty
		// "users" check further down may hide some of them again.
		countLayout.setVisibility(View.VISIBLE);
		settingLayout.setVisibility(View.VISIBLE);
		authLayout.setVisibility(View.VISIBLE);
		exitLayout.setVisibility(View.VISIBLE);

		companyNameView.setText(JsonUtils.optNonEmptyString(object, "name", ""));
		companyNoView.setText("示例企业号：" + JsonUtils.optNonEmptyString(object, "uuid", ""));
		try {
			// getJSONObject throws if "users" is missing or is not an object. The catch only logs,
			// so the three counters keep whatever text they had before.
			JSONObject jsonObject = object.getJSONObject("users");
			countView.setText("" + JsonUtils.optInt(jsonObject, "total", 0));
			activateCountView.setText(""
					+ JsonUtils.optInt(jsonObject, "active", 0));
			otherCountView.setText(""
					+ JsonUtils.optInt(jsonObject, "no_active", 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The logo is fetched only when logo_url is non-empty. It is cropped to 200x200 with a
		// colour placeholder, and both Picasso callbacks do nothing.
		String logoUrl = JsonUtils.optNonEmptyString(object, "logo_url", "");
		if (!Strings.isEmpty(logoUrl))
			Picasso.with(this).load(logoUrl)
					.placeholder(R.color.user_header_default_background)
					.resize(200, 200).centerCrop()
					.into(logoView, new Callback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
						}
					});

		// 企业认证状态
		UserInfo info = SessionCache.getInstance().getUserInfo();
		// The verification status comes from the cached session UserInfo, not from the response
		// just loaded. Status 1, 2, 3 and 4 select the four badge styles, and any other value
		// leaves the badge text unchanged.
		if (info != null) {
			UserInfo.Company company = info.getCompany();
			if (company != null) {
				int status = company.getStatus();
				authStatusView.setVisibility(View.VISIBLE);
				if (status == 1) {
					// 未认证
					authStatusView.setText("未认证");
					authStatusView
							.setBackgroundResource(R.drawable.companyauth_none_bg);
					authStatusView.setTextColor(getResources().getColor(
							R.color.DEFAULT_GRAY));
				} else if (status == 2) {
					// 审核中
					authStatusView.setText("认证审核中");
					authStatusView
							.setBackgroundResource(R.drawable.companyauth_ing_bg);
					authStatusView.setTextColor(getResources().getColor(
							R.color.DEFAULT_GRAY));
					// For status 2 and 3 the arrow is hidden and the badge gets a 10dp right
					// margin to take the arrow's place. The row's click listener is also removed,
					// so the auth screen cannot be opened from here.
					authArrowView.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, DisplayUtils.dpToPx(this, 10), 0);
					authStatusView.setLayoutParams(params);
					authLayout.setOnClickListener(null);
				} else if (status == 3) {
					// 已认证
					authStatusView.setText("已认证");
					authStatusView
							.setBackgroundResource(R.drawable.companyauth_success_bg);
					authStatusView.setTextColor(getResources().getColor(
							R.color.authSuccessColor));
					authArrowView.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, DisplayUtils.dpToPx(this, 10), 0);
					authStatusView.setLayoutParams(params);
					authLayout.setOnClickListener(null);
				} else if (status == 4) {
					// 认证失败
					authStatusView.setText("认证失败");
					authStatusView
							.setBackgroundResource(R.drawable.companyauth_fail_bg);
					authStatusView.setTextColor(getResources().getColor(
							R.color.red));
				}

				// Only an admin of a company that is not at status 3 gets the deregister label;
				// everyone else gets the exit label. onClick chooses its path by comparing this
				// exact text, so the two strings must stay in step.
				if (SessionCache.getInstance().getUserInfo().getIs_admin()
						&& status != 3)
					exitCompanyView.setText("注销企业");
				else
					exitCompanyView.setText("退出企业");

				// When "users" is empty, the counts, settings and auth rows are hidden and only
				// the exit row stays. This check runs only when the cached user has a company.
				if (Strings
						.isEmpty(JsonUtils.optNonEmptyString(object, "users",
								""))) {
					countLayout.setVisibility(View.GONE);
					settingLayout.setVisibility(View.GONE);
					authLayout.setVisibility(View.GONE);
				}

			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == settingLayout) {
			Intent intent = new Intent(this, CompanySettingsActivity.class);
			intent.putExtra("companyObject", companyObject.toString());
			startActivity(intent);
		} else if (view == authLayout) {
			Intent intent = new Intent(this, CompanyAuthActivity.class);
			intent.putExtra("companyObject", companyObject.toString());
			startActivity(intent);
		}
		// This is a separate if, not part of the chain above, but the views are distinct so at
		// most one branch runs. The exit label opens ClearCompanyActivity; any other label starts
		// the confirm-then-password chain.
		if (view == exitLayout) {
			if (exitCompanyView.getText().toString().equals("退出企业"))
				startActivity(new Intent(this, ClearCompanyActivity.class));
			else
				showExitDialog();
		}
	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系统提示");
		builder.setMessage("企业注销过后将不可恢复，确认继续吗？");

		builder.setPositiveButton("继续",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showPasswordDialog();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Builds the password prompt from the alert_input layout and masks its text field. The
	 * positive button checks the trimmed input: an empty value only shows a toast, while a
	 * non-empty one goes on to server verification.
	 */
	private void showPasswordDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.alert_input, null);
		final EditText passwordInput = (EditText) layout
				.findViewById(R.id.txt_input);
		passwordInput.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("退出企业我们需要对你密码进行验证,请输入密码");
		builder.setTitle("请输入原密码").setView(layout)
				.setNegativeButton("取消", null);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String password = passwordInput.getText().toString().trim();
				if (TextUtils.isEmpty(password))
					DialogUtils.showToast(CompanyInfoActivity.this, "请输入原密码");
				else
					verifyPassword(password);
			}
		});
		// The soft keyboard is requested through post so that it opens after the dialog's input
		// view is attached and laid out.
		DisplayUtils.focusInput(passwordInput);
		builder.show();
		passwordInput.post(new Runnable() {
			@Override
			public void run() {
				KeyboardUtils.showSoftInput(CompanyInfoActivity.this,
						passwordInput);
			}
		});

	}

	private void verifyPassword(String password) {
		// The password is the only parameter handed to RemoveMemberTask. Deletion starts only from
		// that task's success callback.
		this.loadingDialog.executeTask(new RemoveMemberTask(),
				new String[] { password });
	}

	/**
	 * Reached only after the password check succeeds. The previous delete task is cancelled before
	 * a new one starts, and the empty parameter array is ignored by doRequest.
	 */
	private void exitCompany() {
		loadingDialog.show();
		TaskUtils.cancelTask(exitCompanyTask);
		exitCompanyTask = null;
		exitCompanyTask = new CompanyInfoActivity.ExitCompanyTask();
		exitCompanyTask.execute(new String[] {});
	}

	/**
	 * MODIFY_COMPANY reloads in place, while SUBMIT_COMPANY_AUTH and CLEAR_COMPANY close this
	 * screen. Any other event name is ignored.
	 */
	@Subscribe
	public void onEvent(Event event) {
		if (event.getName().equals(Event.MODIFY_COMPANY)) {
			loadCompanyInfo();
		} else if (event.getName().equals(Event.SUBMIT_COMPANY_AUTH)) {
			finish();
		} else if (event.getName().equals(Event.CLEAR_COMPANY)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/* =========================RestApi========================= */
	class LoadCompanyTask extends HttpAsyncTask<String, Integer, String> {

		@Override
		protected String doRequest(String... params) throws Exception {
			// params[0] is the company id passed in by loadCompanyInfo.
			String companyId = params[0];
			return companyRestApi.getUserById(companyId);
		}

		@Override
		protected void onSuccess(String json) {
			loadingDialog.dismiss();
			try {

				// If parsing throws, nothing is shown and companyObject keeps its previous value.
				// companyObject is assigned only after the view has been filled.
				JSONObject object = new JSONObject(json);
				showCompanyInfo(object);
				companyObject = object;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onError(HttpResponse<String> response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(CompanyInfoActivity.this, e);
		}

	}

	class ExitCompanyTask extends HttpAsyncTask<String, Integer, String> {

		@Override
		protected String doRequest(String... params) throws Exception {
			// Deletes the company recorded in the login result; the task parameters are not used.
			return companyRestApi.deleteCompany(SessionCache.getInstance()
					.getLoginResult().getCompany_id());
		}

		/**
		 * The order here is: clear local group, private and system conversations without waiting
		 * for the result, then log in again with the cached account and password to refresh the
		 * session. Only after that login finishes does this screen close.
		 */
		@Override
		protected void onSuccess(String json) {

			// 清除本地已有的聊天记录
			RongIM.getInstance().clearConversations(
					new RongIMClient.ResultCallback() {
						@Override
						public void onSuccess(Object o) {
							System.out.println("清除消息成功");
						}
						@Override
						public void onError(RongIMClient.ErrorCode errorCode) {
							System.out.println("清除消息失败");
						}
					}, Conversation.ConversationType.GROUP,
					Conversation.ConversationType.PRIVATE,
					Conversation.ConversationType.SYSTEM);

			// 重新登录以刷新账号数据
			String userAccount = SessionCache.getInstance().getLoginResult()
					.getUser_account();
			String userPwd = SessionCache.getInstance().getLoginResult()
					.getUser_pwd();
			new UserService().login(userAccount, userPwd,
					new UserService.ResultCallback() {
						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(Object o) {

							// After re-login the cached employee, talent, group and user-info
							// lists are reloaded. A broadcast closes MainActivity, DELETE_COMPANY
							// is posted, and the cached UserInfo has its company cleared before
							// this screen finishes and MainActivity is started again.
							new UserService().loadEmployees(null);// 加载员工
							new UserService().loadSysUsers();// 加载人才库
							new UserService().loadGroups(null);// 加载群组
							new UserService().loadGroupsAndEmployees(null);// 加载群组和员工
							new UserService().loadUserInfo(null);
							// 关闭MainActivity
							Intent intent2 = new Intent();
							intent2.setAction(Event.BROADCAST_CLOSE_MAIN);
							sendBroadcast(intent2);
							Event event = new Event(Event.DELETE_COMPANY);
							EventBus.getDefault().post(event);
							// 更新UserInfo
							UserInfo info = SessionCache.getInstance()
									.getUserInfo();
							info.setCompany(null);
							SessionCache.getInstance().setUserInfo(info);
							finish();

							loadingDialog.dismiss();
							DialogUtils.displayToast(
									CompanyInfoActivity.this, "企业注销成功", true);

							startMainActivity();
						}

						// The server-side delete has already succeeded, so the local company is
						// cleared even when re-login fails. The screen stays open and shows the
						// error.
						@Override
						public void onError(Exception e) {
							// 更新UserInfo
							UserInfo info = SessionCache.getInstance()
									.getUserInfo();
							info.setCompany(null);
							SessionCache.getInstance().setUserInfo(info);
							loadingDialog.dismiss();
							DialogUtils.handleError(CompanyInfoActivity.this, e);
						}
					});

		}

		@Override
		protected void onError(HttpResponse<String> response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(CompanyInfoActivity.this, e);
		}

	}

	/**
	 * doRequest returns null whenever verifyPassword returns without throwing, so onSuccess fires
	 * and moves on to exitCompany. Any exception goes to onError instead.
	 */
	class RemoveMemberTask extends HttpAsyncTask<String, Void, Void> {

		@Override
		protected Void doRequest(String... params) throws Exception {
			String password = params[0];
			companyService.verifyPassword(password);
			return null;
		}

		@Override
		protected void onSuccess(Void result) {
			loadingDialog.dismiss();
			exitCompany();
		}

		@Override
		protected void onError(HttpResponse<Void> response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(CompanyInfoActivity.this, e);
		}
	}

	/**
	 * Used after deregistration to reopen the main screen, which was closed by the
	 * BROADCAST_CLOSE_MAIN broadcast.
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

}
