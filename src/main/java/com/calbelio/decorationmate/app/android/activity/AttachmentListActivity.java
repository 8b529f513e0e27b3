/*
 * Shows a project's attachments of one type in a list and lets the user add images, delete
 * entries, download non-image files and open the profile of whoever uploaded an entry. onCreate
 * parses the optional project JSON and decides whether the add button appears. It then binds
 * AttachmentAdapter and starts LoadAttachmentsTask, which refills the shared attachments list that
 * the adapter renders. Picked images go to UploadAttachmentActivity. A delete runs through a
 * confirmation dialog and DeleteAttachmentTask, then removes the entry from that same list and
 * posts REFRESH_ATTACHMENTS_COUNT. While registered on the EventBus, a REFRESH_ATTACHMENTS event
 * reloads the list.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.ui.ImageBox;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;
import com.calbelio.decorationmate.app.util.UserService;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AttachmentListActivity extends ToolBarActivity implements AdapterView.OnItemClickListener {

	@InjectView(R.id.listView)
	private ListView listView;

	@InjectView(R.id.noneAttachments)
	private View emptyView;

	/**
	 * JSON text of the project; only its "id" and "status" fields are read here.
	 */
	@InjectExtra(value = "projectObject", optional = true)
	private String projectObjectString;

	@InjectExtra(value = "title")
	private String pageTitle;

	@InjectExtra(value = "type")
	private String attachmentType;

	/**
	 * Selects which delete permissions apply in getView; onCreate replaces null with "" so the
	 * equals calls there never see null.
	 */
	@InjectExtra(value = "displayCategory", optional = true)
	private String displayCategory;

	/**
	 * The value "1" hides both the add button and every delete button.
	 */
	@InjectExtra(value = "from", optional = true)
	private String source;

	/**
	 * Starts as an empty object so the JsonUtils lookups still return their defaults when no
	 * project extra was passed.
	 */
	private JSONObject projectObject = new JSONObject();

	private AttachmentAdapter adapter = new AttachmentAdapter();
	/**
	 * Shared by the load and delete tasks, the list adapter and onItemClick; a list-view position
	 * indexes straight into it.
	 */
	private List<JSONObject> attachments = new ArrayList<JSONObject>();

	private ProjectApi attachmentApi;
	private LoadingDialog loadingDialog;

	/**
	 * Kept so the next load can cancel this one before replacing it; deleteTask is handled the
	 * same way.
	 */
	private LoadAttachmentsTask loadTask;

	private DeleteAttachmentTask deleteTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachment_list);
		showBackButton();

		this.setTitle(pageTitle);

		try {
			// projectObjectString is optional. If it is missing or parsing fails, projectObject stays
			// empty and later reads fall back to defaults, such as status 0 and an empty id.
			if (projectObjectString != null) {
				projectObject = new JSONObject(projectObjectString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.attachmentApi = new ProjectRestClient();
		this.loadingDialog = new LoadingDialog(this);

		// Missing status reads as 0, which is treated as "not STATE_5".
		int status = JsonUtils.optInt(projectObject, "status", 0);
		if (displayCategory == null) {
			displayCategory = "";
		}

		// The add button needs all three conditions: status other than STATE_5, upload permission,
		// and source not "1". For example, status 0 with permission and a null source shows it.
		if (status != CheckUtils.STATE_5) {
			if (Permissions.getInstance().hasPermission(Permissions.uploadProjectAttachments) && !"1".equals(source)) {
				showRightImageButton(R.drawable.bar_addbtn_bg);
			}
		}

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		loadAttachments();

		EventBus.getDefault().register(this);
	}

	private void loadAttachments() {
		this.loadingDialog.show();

		TaskUtils.cancelTask(loadTask);
		loadTask = null;

		loadTask = new LoadAttachmentsTask();
		// Argument order matters: doRequest reads params[0] as the project id ("" when absent) and
		// params[1] as the attachment type.
		loadTask.execute(JsonUtils.optNonEmptyString(projectObject, "id", ""), attachmentType);
	}

	private void openImagePicker() {
		Intent intent = new Intent(AttachmentListActivity.this, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		// 最大图片选择数量
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
		// 设置模式 (支持 单选/MultiImageSelectorActivity.MODE_SINGLE 或者 多选/多选/MultiImageSelectorActivity.MODE_MULTI)
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
		// Request code 999 is the one onActivityResult matches.
		startActivityForResult(intent, 999);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored.
		if (requestCode == 999 && resultCode == RESULT_OK) {
			// 获取返回的图片列表
			List<String> paths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			
			Intent intent = new Intent(this, UploadAttachmentActivity.class);
			// getStringArrayListExtra returns an ArrayList, so this cast holds for the extra.
			intent.putExtra("selectPath", (ArrayList<String>)paths);
			intent.putExtra("projectId", JsonUtils.optNonEmptyString(projectObject, "id", ""));
			intent.putExtra("attachment_type", attachmentType);
			startActivity(intent);
		}
	}

	class LoadAttachmentsTask extends HttpAsyncTask<String, Integer, String> {

		@Override
		protected String doRequest(String... params) throws Exception {
			return attachmentApi.getProjectAttachments(params[0], params[1]);
		}

		@Override
		protected void onSuccess(String response) {
			loadingDialog.dismiss();

			// The list is cleared before parsing. A malformed body or a missing "attachments" key
			// leaves it empty, and the empty view is then shown. Entries parsed before a failing
			// element are kept.
			attachments.clear();
			try {
				JSONObject result = new JSONObject(response);

				JSONArray array = result.getJSONArray("attachments");

				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);

					attachments.add(object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			adapter.notifyDataSetChanged();

			if (attachments.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onError(HttpResponse<String> response, Exception error) {
			loadingDialog.dismiss();

			DialogUtils.handleError(AttachmentListActivity.this, error);
		}

	}

	private void deleteAttachment(int position) {
		this.loadingDialog.show();

		TaskUtils.cancelTask(deleteTask);
		deleteTask = null;

		deleteTask = new DeleteAttachmentTask();
		deleteTask.execute(position);

	}

	/**
	 * Sends the delete request for one list position and removes that entry locally once the
	 * request succeeds.
	 */
	class DeleteAttachmentTask extends HttpAsyncTask<Integer, Integer, String> {
		int	position;

		@Override
		protected String doRequest(Integer... params) throws Exception {

			// Stored so onSuccess removes the same index that was sent.
			position = params[0];

			// The id is read from the entry at request time; a missing id is sent as "".
			String attachmentId = JsonUtils.optNonEmptyString(attachments.get(position), "id", "");

			return attachmentApi.deleteUser(attachmentId);
		}

		@Override
		protected void onSuccess(String response) {
			loadingDialog.dismiss();
			
			// The count-refresh event is posted before the local removal.
			Event event = new Event(Event.REFRESH_ATTACHMENTS_COUNT);
			EventBus.getDefault().post(event);

			attachments.remove(position);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onError(HttpResponse<String> response, Exception error) {
			loadingDialog.dismiss();

			DialogUtils.handleError(AttachmentListActivity.this, error);
		}

	}

	@Override
	protected void onRightTextClicked() {
		openImagePicker();
	}

	/**
	 * Renders one row per entry in attachments, reusing recycled rows through
	 * AttachmentViewHolder.
	 */
	class AttachmentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return attachments.size();
		}

		@Override
		public Object getItem(int position) {
			return attachments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final JSONObject object = attachments.get(position);

			// Only a fresh row is inflated; its child views are stored once in a holder tag and
			// reused on later binds.
			if (convertView == null) {
				convertView = LayoutInflater.from(AttachmentListActivity.this).inflate(R.layout.attachment_item,
						parent, false);

				TextView userNameText = (TextView) convertView.findViewById(R.id.txtUserName);
				TextView attachmentNameText = (TextView) convertView.findViewById(R.id.txtAttachmentName);
				ImageBox imageGrid = (ImageBox) convertView.findViewById(R.id.imageBox);
				Button deleteButton = (Button) convertView.findViewById(R.id.btnDelete);
				TextView dateText = (TextView) convertView.findViewById(R.id.txtDate);

				convertView.setTag(new AttachmentViewHolder(userNameText, attachmentNameText, imageGrid, deleteButton,
						dateText));
			}

			AttachmentViewHolder holder = (AttachmentViewHolder) convertView.getTag();

			String category = JsonUtils.optNonEmptyString(object, "category", "");

			// Entries in the "other" category show their name as text. Every other category is
			// treated as a set of images from the "url" array.
			if (category.equals("other")) {
				holder.attachmentNameText.setVisibility(View.VISIBLE);
				holder.attachmentNameText.setText(JsonUtils.optNonEmptyString(object, "name", ""));
				holder.imageGrid.setVisibility(View.GONE);
			} else {
				holder.attachmentNameText.setVisibility(View.GONE);
				holder.imageGrid.setVisibility(View.VISIBLE);

				List<String> uris = new ArrayList<String>();
				// A missing "url" array or a non-string element stops the loop, leaving only the
				// URLs read so far (possibly none) in the grid.
				try {
					JSONArray array = object.getJSONArray("url");

					for (int j = 0; j < array.length(); j++) {
						String url = array.getString(j);
						uris.add(url);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A new grid adapter is built on each bind because a recycled row must show this
				// entry's URLs, not those of the row it last held.
				ImageGridAdapter imageGridAdapter = new ImageGridAdapter(uris);
				holder.imageGrid.setAdapter(imageGridAdapter);
				imageGridAdapter.notifyDataSetChanged();
			}

			String userName = JsonUtils.optNonEmptyString(object, "created_user", "");
			String dateStr = JsonUtils.getFormattedDate(object, "created_at", "", "yyyy-MM-dd HH:mm");

			holder.userNameText.setText(userName);
			holder.dateText.setText(dateStr);


			// Each of the three category labels accepts a narrower set of delete permissions. The
			// first allows own, department or all; the second allows department or all; the third
			// allows only all. Any other value, including "", gives false. For example, the second
			// label with only deleteProjectAttachments yields false.
			boolean hasPermission =
					(displayCategory.equals("我的项目") ?
							(Permissions.getInstance().hasPermission(Permissions.deleteProjectAttachments) || Permissions.getInstance().hasPermission(Permissions.deleteAllProjectAttachments)
									|| Permissions.getInstance().hasPermission(Permissions.deleteDepartmentProjectAttachments)) :
							(displayCategory.equals("部门项目") ?
									(Permissions.getInstance().hasPermission(Permissions.deleteAllProjectAttachments) || Permissions.getInstance().hasPermission(Permissions.deleteDepartmentProjectAttachments)) :
									(displayCategory.equals("公司项目") ?
											Permissions.getInstance().hasPermission(Permissions.deleteAllProjectAttachments) : false)));
			if (hasPermission) {
				// Source "1" hides the button even when the permission check passes.
				if ("1".equals(source)) {
					holder.deleteButton.setVisibility(View.GONE);
				}else {
					holder.deleteButton.setVisibility(View.VISIBLE);
				}
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}

			// The listener is replaced on every bind so the captured position matches the entry
			// this row now shows.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AttachmentListActivity.this);
					builder.setTitle("系统提示");
					builder.setMessage("附件删除后将不可恢复，确认要继续吗？");

					builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteAttachment(position);
						}
					});

					builder.setNegativeButton("取消", null);

					builder.show();
				}
			});

			// Tapping the uploader's name loads the profile for "created_user_id".
			holder.userNameText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String userId = JsonUtils.optNonEmptyString(object, "created_user_id", "");
					showUserInfo(userId);
				}
			});

			return convertView;
		}

		/**
		 * The constructor takes an ImageBox and stores it as a GridView, which compiles because
		 * ImageBox is a GridView subtype.
		 */
		class AttachmentViewHolder {
			TextView userNameText;
			TextView attachmentNameText;
			GridView imageGrid;
			Button deleteButton;
			TextView dateText;

			AttachmentViewHolder(TextView userNameText, TextView attachmentNameText, ImageBox imageGrid,
					Button deleteButton, TextView dateText) {
				this.userNameText = userNameText;
				this.attachmentNameText = attachmentNameText;
				this.imageGrid = imageGrid;
				this.deleteButton = deleteButton;
				this.dateText = dateText;
			}
		}
	}

	/**
	 * Shows one entry's image URLs as square thumbnails; tapping one opens the full set in
	 * GalleryActivity.
	 */
	class ImageGridAdapter extends BaseAdapter {

		/**
		 * The initial empty list is always replaced by the constructor's argument.
		 */
		List<String>	imagePaths	= new ArrayList<String>();

		ImageGridAdapter(List<String> imagePaths) {
			this.imagePaths = imagePaths;
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Thumbnail side is a third of screen width minus 24dp. For example, a 1080px screen
			// at 3x density gives 1080 − 72 = 1008 and a side of 336px.
			int gridWidth = DisplayUtils.getScreenWidth(AttachmentListActivity.this)
					- DisplayUtils.dpToPx(AttachmentListActivity.this, 24);
			int size = gridWidth / 3;

			if (convertView == null) {
				ImageView imageView = new FilterImageView(AttachmentListActivity.this);
				// The width fills the column and the height is fixed to the square side.
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, size);
				imageView.setLayoutParams(param);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView = imageView;
			}

			// A fixed thumbnail query suffix is appended to each URL, and Picasso crops the result
			// to size×size.
			Picasso.with(AttachmentListActivity.this).load(getItem(position).toString() + "?imageView2/1/w/200/h/200")
					.placeholder(R.color.LINE_GRAY)
					.resize(size, size).centerCrop().into((ImageView) convertView);

			// The tag carries the position of the current bind, so the click handler reads the
			// correct index after the view is recycled.
			convertView.setTag(position);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int currentSrcIndex = (Integer) v.getTag();

					Intent intent = new Intent(AttachmentListActivity.this, GalleryActivity.class);
					// The gallery receives every URL of this entry plus the one tapped, as remote
					// full-size images with delete disabled.
					intent.putExtra("images", imagePaths.toArray(new String[imagePaths.size()]));
					intent.putExtra("currentSrc", imagePaths.get(currentSrcIndex));
					intent.putExtra("isLocal", false);
					intent.putExtra("delete", false);
					intent.putExtra("isFullSize", true);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final JSONObject object = attachments.get(position);
		
		String category = JsonUtils.optNonEmptyString(object, "category", "");

		// Only "other" entries react to a row tap; image rows are handled by their grid
		// thumbnails.
		if (category.equals("other")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系统提示");
			builder.setMessage("确认要下载当前附件吗?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					openAttachment(object);
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate.
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEvent(Event event) {
		// Other event names are ignored.
		if (event.getName().equals(Event.REFRESH_ATTACHMENTS)) {
			loadAttachments();
		}
	}

	private void openAttachment(JSONObject object) {
		String url = null;

		try {
			// Only the first URL is used. A missing array, an empty array or a non-string element
			// leaves url null, and the toast is shown instead.
			JSONArray array = object.getJSONArray("url");
			url = array.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (url == null || url.equals("")) {
			DialogUtils.showToast(this, "当前附件无法下载");
		} else {

			String fileName = JsonUtils.optNonEmptyString(object, "name", "");
			if (!fileName.equals("")) {
				// The file name is appended as given, without URL encoding.
				url = url + "?attname=" + fileName;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);

			// Html.fromHtml decodes HTML entities in the stored URL, for example "&amp;" becomes
			// "&", before parsing.
			intent.setData(Uri.parse(Html.fromHtml(url).toString()));

			intent.setPackage("com.google.android.browser");
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// The explicit component set here decides which activity receives the intent.
			intent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));

			startActivity(intent);
		}
	}

	private void showUserInfo(String userId) {
		UserService userService = new UserService();

		// Passes null and the user id. The callback shows the loading dialog on start, dismisses
		// it on either outcome, and parses the result as user JSON.
		userService.resetPassword(null, userId, new UserService.ResultCallback() {

			@Override
			public void onStart() {
				loadingDialog.show();
			}

			@Override
			public void onSuccess(Object success) {

				loadingDialog.dismiss();

				try {
					JSONObject result = new JSONObject(success.toString());

					Employee employee = new Employee();

					boolean disable = JsonUtils.optBoolean(result, "disabled", false);
					// A disabled user only gets a toast and no screen is opened.
					if(disable) {
						DialogUtils.displayToast(AttachmentListActivity.this, "当前人员已离职，无法查看详细信息", true);
					}
					else if (result.has("company") && !result.isNull("company")) {
						JSONObject companyObject = result.getJSONObject("company");

						employee.setName(JsonUtils.optNonEmptyString(companyObject, "name", ""));
						employee.setHeadImage(JsonUtils.optNonEmptyString(result, "head_image", ""));
						employee.setManager_mode(JsonUtils.optInt(companyObject, "manager_mode", 0));
						employee.setMobileNumber(JsonUtils.optNonEmptyString(result, "mobile_number", ""));
						employee.setIntro(JsonUtils.optNonEmptyString(result, "intro", ""));
						employee.setRole(JsonUtils.optNonEmptyString(companyObject, "role", ""));
						employee.setDepartment(JsonUtils.optNonEmptyString(companyObject, "department", ""));
						employee.setUniqId(JsonUtils.optNonEmptyString(result, "uniq_id", ""));

						Intent intent = new Intent(AttachmentListActivity.this, ContactInfoActivity.class);

						intent.putExtra("user", employee);
						startActivity(intent);
					} else {// 业主
						employee.setName("业主" + JsonUtils.optNonEmptyString(result, "nickname", ""));
						employee.setHeadImage(JsonUtils.optNonEmptyString(result, "head_image", ""));
						employee.setMobileNumber(JsonUtils.optNonEmptyString(result, "mobile_number", ""));
						employee.setIntro(JsonUtils.optNonEmptyString(result, "intro", ""));
						employee.setUniqId(JsonUtils.optNonEmptyString(result, "uniq_id", ""));

						Intent intent = new Intent(AttachmentListActivity.this, CustomerInfoActivity.class);

						intent.putExtra("user", employee);
						startActivity(intent);
					}
				} catch (JSONException e) {
					// Malformed JSON is only logged and no screen opens; the dialog is already
					// dismissed by then.
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception error) {
				loadingDialog.dismiss();

				DialogUtils.handleError(AttachmentListActivity.this, error);
			}
		});

	}
}
