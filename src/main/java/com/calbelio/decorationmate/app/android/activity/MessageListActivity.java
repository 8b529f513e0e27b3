/*
 * Shows a paged list of one category of notifications, picked by the typeName extra; that single
 * string chooses the row adapter, the endpoint to page through and what a tap on a row opens.
 * onCreate builds the list and requests the first page. Scrolling back to the top while idle
 * requests the next page through MessageListTask, which appends the rows to the shared messages
 * list, sorts it by created_at and notifies the adapter. All six adapters and the item click
 * handler read that same list by position. Tapping a 项目说说 row first fetches the journal through
 * JournalDetailTask before opening it.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class MessageListActivity extends ToolBarActivity {

	/**
	 * Views and extras are filled in by RoboGuice injection, so they can only be used from
	 * onCreate onward, after setContentView.
	 */
	@InjectView(R.id.listView)
	private ListView listView;

	@InjectView(R.id.layProgress)
	private View layProgress;

	/**
	 * JSON text of the category, parsed into categoryObject in onCreate; the field keeps its empty
	 * object when parsing fails.
	 */
	@InjectExtra(value = "messageCategoryObject", optional = true)
	private String categoryJson;

	/**
	 * Chinese category label; every branch in initList, the click handler and loadMessages
	 * compares against it, so a label matching none leaves no adapter and sends no request.
	 */
	@InjectExtra(value = "typeName", optional = true)
	private String typeName;
	
	private LayoutInflater inflater;
	
	private JSONObject categoryObject = new JSONObject();
	
	private LoadingDialog loadingDialog;
	/**
	 * One REST client serves both the page requests and the journal lookup.
	 */
	private ProjectApi messageApi;
	/**
	 * At most one journal lookup is kept; openJournal hands the previous one to
	 * TaskUtils.cancelTask before replacing it.
	 */
	private JournalDetailTask journalTask;
	
	private MessageListTask messageTask;
	/**
	 * Rows shared by whichever adapter is active and by the click handler; a row's index here
	 * equals its ListView position.
	 */
	private List<JSONObject> messages = new ArrayList<JSONObject>();

	private BaseAdapter adapter = null;
	/**
	 * Page size sent to the server and also the threshold for reachedEnd: a page with fewer rows
	 * than this ends paging.
	 */
	private int pageSize = 5;
	/**
	 * 1-based page number; it is read when a request is built and advanced only after a successful
	 * response.
	 */
	private int pageIndex = 1;
	private boolean loading = false;
	/**
	 * Once true, the scroll listener stops asking for further pages.
	 */
	private boolean reachedEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		loadingDialog = new LoadingDialog(this);
		messageApi = new ProjectRestClient();
		// A JSONException here is only logged, and the screen still builds from typeName alone.
		try {
			categoryObject = new JSONObject(categoryJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setTitle(typeName);
		showBackButton();
		inflater = LayoutInflater.from(this);
		// initList must run before loadMessages, since showMessages calls
		// adapter.notifyDataSetChanged on the adapter chosen here.
		initList();
		// The first load replaces the list and shows the modal loading dialog; later loads from
		// scrolling pass false for both.
		loadMessages(true, true);
	}

	/**
	 * Picks the adapter once from typeName and wires the scroll and click listeners; 公告通知 and 系统消息
	 * share one adapter, so six adapters cover seven labels.
	 */
	private void initList() {
		
		if (typeName.equals("公告通知") || typeName.equals("系统消息")) {
			adapter = new PublicMessageAdapter();
		} else if (typeName.equals("人员变更")) {
			adapter = new MemberChangeAdapter();
		} else if (typeName.equals("工程附件")) {
			adapter = new AttachmentAdapter();
		} else if (typeName.equals("项目说说")) {
			adapter = new ProjectMessageAdapter();
		} else if (typeName.equals("工程验收")) {
			adapter = new ProjectCheckAdapter();
		} else if (typeName.equals("工程图片")) {
			adapter = new ProjectPhotoAdapter();
		}
		
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// 停在列表顶部时加载下一页
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a scroll that comes to rest with row 0 visible triggers a load, so merely
				// passing the top during a fling does not.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& listView.getFirstVisiblePosition() == 0
						&& !loading && !reachedEnd) {
					// The inline progress view is hidden again by showMessages after a delay, or
					// at once by onError.
					layProgress.setVisibility(View.VISIBLE);
					// refresh false keeps the rows already shown and appends the new page;
					// showDialog false skips the modal dialog in favour of the inline progress
					// view.
					loadMessages(false, false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Safe to index directly because the list has no header rows, so position maps
				// one-to-one to messages.
				JSONObject message = messages.get(position);
				if (typeName.equals("公告通知") || typeName.equals("系统消息")) {
					Intent intent = new Intent(MessageListActivity.this, TextMessageInfoActivity.class);
					intent.putExtra("typeName", typeName);
					intent.putExtra("messageObject", message.toString());
					MessageListActivity.this.startActivity(intent);
				} else if (typeName.equals("工程附件")) {
				    // A missing or empty attachment_type falls back to "1", so such a row opens
				    // the 工程预算 list; a value outside 1 to 4 opens it with an empty title.
				    String attachmentType = JsonUtils.optNonEmptyString(message, "attachment_type", "1");
				    String title = "";
				    if (attachmentType.equals("1")) {
				    	title = "工程预算";
				    } else if (attachmentType.equals("2")) {
				    	title = "施工图纸";
				    } else if (attachmentType.equals("3")) {
				    	title = "效果图";
				    } else if (attachmentType.equals("4")) {
				    	title = "合同附件";
				    }
				    
				    // AttachmentListActivity and ProjectCheckActivity take a project object, so
				    // only the id is copied from the message into a fresh object.
				    JSONObject projectObj = new JSONObject();
				    try {
						projectObj.put("id", JsonUtils.optNonEmptyString(message, "project_id", ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				    
				    Intent intent = new Intent(MessageListActivity.this, AttachmentListActivity.class);
				    intent.putExtra("title", title);
				    intent.putExtra("type", attachmentType);
				    intent.putExtra("projectObject", projectObj.toString());
				    MessageListActivity.this.startActivity(intent);
				} else if (typeName.equals("项目说说")) {
					openJournal(message);
				} else if (typeName.equals("工程验收")) {
					Intent intent = new Intent(MessageListActivity.this, ProjectCheckActivity.class);
					JSONObject projectObj = new JSONObject();
					try {
						projectObj.put("id", JsonUtils.optNonEmptyString(message, "project_id", ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					intent.putExtra("projectObject", projectObj.toString());
					MessageListActivity.this.startActivity(intent);
				} else if (typeName.equals("工程图片")) {
					// The null defaults let the next check tell a missing album apart; the object
					// built afterwards reads the same keys with "" fallbacks.
					String albumId = JsonUtils.optNonEmptyString(message, "album_id", null);
					String albumName = JsonUtils.optNonEmptyString(message, "album_name", null);
					if (albumId != null && albumName != null) {
						Intent intent = new Intent(MessageListActivity.this, ProjectImagesActivity.class);
						JSONObject albumObj = new JSONObject();
						try {
							albumObj.put("id", JsonUtils.optNonEmptyString(message, "album_id", ""));
							albumObj.put("name", JsonUtils.optNonEmptyString(message, "album_name", ""));
							albumObj.put("description", JsonUtils.optNonEmptyString(message, "description", ""));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						intent.putExtra("albumObject", albumObj.toString());
						MessageListActivity.this.startActivity(intent);
					} else {
						DialogUtils.showToast(MessageListActivity.this, "该相册已经不存在了");
					}
				}
				
			}
		});
	}

	/**
	 * Maps each category label to its paging endpoint; 系统消息 shares the 公告通知 adapter but has its
	 * own path.
	 */
	private void loadMessages(boolean refresh, boolean showDialog) {
		if (typeName.equals("公告通知")) {
			requestMessages("api/v1/messages/company", refresh, showDialog);
		} else if (typeName.equals("人员变更")) {
			requestMessages("api/v1/messages/users", refresh, showDialog);
		} else if (typeName.equals("工程附件")) {
			requestMessages(ApiConfig.messageAttachmentsPath, refresh, showDialog);
		} else if (typeName.equals("系统消息")) {
			requestMessages(ApiConfig.messageSystemPath, refresh, showDialog);
		} else if (typeName.equals("项目说说")) {
			requestMessages(ApiConfig.messageJournalsPath, refresh, showDialog);
		} else if (typeName.equals("工程验收")) {
			requestMessages(ApiConfig.messageChecksPath, refresh, showDialog);
		} else if (typeName.equals("工程图片")){
			requestMessages(ApiConfig.messageImagesPath, refresh, showDialog);
		}
	}
	
	/**
	 * Shows the dialog if asked, then replaces any running page task with a new one.
	 */
	private void requestMessages(String url, boolean refresh, boolean showDialog) {
		if (showDialog)
			loadingDialog.show();

		// Cancelling before replacing keeps a late reply from an earlier request from also
		// reaching showMessages.
		TaskUtils.cancelTask(messageTask);
		messageTask = null;
		messageTask = new MessageListTask();
		// Argument order is relied upon: fetchPage reads the path from index 0 and casts indexes 1
		// and 2 to Boolean.
		messageTask.execute(url, refresh, showDialog);
	}

	/**
	 * Looks up the journal named by the row and opens it in JournalDetailTask.onSuccess; missing
	 * ids are sent as empty strings.
	 */
	private void openJournal(JSONObject message) {			
		loadingDialog.show();
		
		TaskUtils.cancelTask(journalTask); 
		journalTask = null;
		journalTask = new JournalDetailTask();
		
		String projectId = JsonUtils.optNonEmptyString(message, "project_id",
				"");
		String journalId = JsonUtils.optNonEmptyString(message, "journal_id",
				"");
		journalTask.execute(projectId, journalId);
	}

	// 查询项目说说详情并打开
	class JournalDetailTask extends HttpAsyncTask<String, Integer, String> {
		@Override
		protected String doRequest(String... params) throws Exception {
			return messageApi.searchJournals(params[0], params[1]);
		}

		@Override
		protected void onSuccess(String json) {
			// Dismissed before parsing, so the dialog closes even when the reply is malformed and
			// the JSONException is only logged.
			loadingDialog.dismiss();
			
			try {
				JSONArray jsonArray = new JSONObject(json).getJSONArray("journals");
				// An empty journals array means the entry no longer exists, so a toast is shown
				// instead of opening anything.
				if (jsonArray.length() == 0) {
					DialogUtils.showToast(MessageListActivity.this, "留言已经不存在了");
				} else {
					// Only the first match is opened, passed on as JSON text under messageObject.
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					Intent intent = new Intent(MessageListActivity.this, ProjectMessageViewInfoActivity.class);
					intent.putExtra("messageObject", jsonObject.toString());
					MessageListActivity.this.startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onError(HttpResponse<String> response, Exception e) {
			loadingDialog.dismiss();
			
			DialogUtils.handleError(MessageListActivity.this, e);
		}
	}

	// 显示公共消息(公告、系统)
	class PublicMessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; the click handler indexes messages by position,
			// not by this id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject message = messages.get(position);
			// Holder pattern: a row view is inflated once, its holder stored as the tag, and a
			// recycled view reuses that holder.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.public_message_cell_item, parent, false);
				convertView.setTag(new PublicMessageHolder(convertView));
			}

			PublicMessageHolder holder = (PublicMessageHolder) convertView
					.getTag();
			holder.title.setText(JsonUtils.optNonEmptyString(message, "name",
					""));
			holder.content.setText(JsonUtils.optNonEmptyString(message,
					"content", ""));
			String userName = JsonUtils.optNonEmptyString(message,
					"created_user", "");
			String dataTime = JsonUtils.getFormattedDate(message, "created_at",
					"", "yyyy-MM-dd HH:mm");
			// Author and time share one text field; with no created_user the text starts with the
			// separating space, e.g. " " followed by the formatted time.
			holder.userName.setText(userName + " " + dataTime);
			
			return convertView;
		}

		class PublicMessageHolder {
			TextView title;
			TextView content;
			TextView userName;

			PublicMessageHolder(View itemView) {
				title = (TextView) itemView.findViewById(R.id.txtTitle);
				content = (TextView) itemView.findViewById(R.id.txtContent);
				userName = (TextView) itemView.findViewById(R.id.txtUserName);
				
			}
		}

	}
	
	// 人员变更
	class MemberChangeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject message = messages.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.memberchange_message_cell_item, parent, false);
				convertView.setTag(new MemberChangeHolder(convertView));
			}

			MemberChangeHolder holder = (MemberChangeHolder) convertView
					.getTag();
			holder.projectName.setText(JsonUtils.optNonEmptyString(message, "project_name",
					""));
			holder.role.setText(JsonUtils.optNonEmptyString(message,
					"role", ""));
			holder.reason.setText(JsonUtils.optNonEmptyString(message,
					"notes", ""));
			// old_value and value are read with getJSONObject, which throws if either is absent.
			// The before/after fields are reset to "--" first, so the catch leaves them at that.
			holder.beforeName.setText("--");
			holder.beforePhone.setText("--");
			holder.afterName.setText("--");
			holder.afterPhone.setText("--");
			// If old_value exists but value does not, the before fields are filled and the
			// exception leaves the after fields at "--".
			try {
				String beforeName = JsonUtils.optNonEmptyString(message.getJSONObject("old_value"),
						"name", "--");
				String beforePhone = JsonUtils.optNonEmptyString(message.getJSONObject("old_value"),
						"mobile", "--");
				holder.beforeName.setText(beforeName);
				holder.beforePhone.setText(beforePhone);
				
				String afterName = JsonUtils.optNonEmptyString(message.getJSONObject("value"),
						"name", "--");
				String afterPhone = JsonUtils.optNonEmptyString(message.getJSONObject("value"),
						"mobile", "--");

				holder.afterName.setText(afterName);
				holder.afterPhone.setText(afterPhone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			holder.userName.setText(JsonUtils.optNonEmptyString(message, "create_user", ""));
			holder.dateTime.setText(JsonUtils.getFormattedDate(message, "created_at", 
					"", "yyyy-MM-dd HH:mm"));
			
			return convertView;
		}

		class MemberChangeHolder {
			TextView projectName;
			TextView role;
			TextView reason;
			TextView beforeName;
			TextView beforePhone;
			TextView afterName;
			TextView afterPhone;
			TextView userName;
			TextView dateTime;
			
			MemberChangeHolder(View itemView) {
				projectName = (TextView) itemView.findViewById(R.id.txtProjectName);
				role = (TextView) itemView.findViewById(R.id.txtRole);
				reason = (TextView) itemView.findViewById(R.id.txtReason);
				beforeName = (TextView) itemView.findViewById(R.id.txtBeforeName);
				beforePhone = (TextView) itemView.findViewById(R.id.txtBeforePhone);
				afterName = (TextView) itemView.findViewById(R.id.txtAfterName);
				afterPhone = (TextView) itemView.findViewById(R.id.txtAfterPhone);
				userName = (TextView) itemView.findViewById(R.id.txtUserName);
				dateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
				
			}
		}

	}
	
	// 工程附件
	class AttachmentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject message = messages.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.project_attachment_message_cell_item, parent, false);
				convertView.setTag(new AttachmentHolder(convertView));
			}

			AttachmentHolder holder = (AttachmentHolder) convertView
					.getTag();
			holder.projectName.setText(JsonUtils.optNonEmptyString(message, "project_name",
					""));
			holder.userName.setText(JsonUtils.optNonEmptyString(message, "created_user", ""));
			holder.dateTime.setText(JsonUtils.getFormattedDate(message, "created_at", 
					"", "yyyy-MM-dd HH:mm"));
			// Read as an int with default 0, so a row lacking attachment_type shows empty content
			// while a tap on it still opens 工程预算.
			int attachmentType = JsonUtils.optInt(message, "attachment_type", 0);
			int count = JsonUtils.optInt(message, "count", 0);
			
			String content = "";
			// Worked example: type 2 with count 3 gives 上传了3个附件到<施工图纸>.
			if (attachmentType == 1) {
				content = "上传了" + count + "个附件到<工程预算>";
			} else if (attachmentType == 2) {
				content = "上传了" + count + "个附件到<施工图纸>";
			} else if (attachmentType == 3) {
				content = "上传了" + count + "个附件到<效果图>";
			} else if (attachmentType == 4) {
				content = "上传了" + count + "个附件到<合同附件>";
			}

			holder.content.setText(content);
			
			return convertView;
		}

		class AttachmentHolder {
			TextView projectName;
			TextView userName;
			TextView dateTime;
			TextView content;
			
			AttachmentHolder(View itemView) {
				projectName = (TextView) itemView.findViewById(R.id.txtProjectName);
				userName = (TextView) itemView.findViewById(R.id.txtUserName);
				dateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
				content = (TextView) itemView.findViewById(R.id.txtContent);
				
			}
		}

	}
	
	// 项目说说
	class ProjectMessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject message = messages.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.projectmsg_message_cell_item, parent, false);
				convertView.setTag(new ProjectMessageHolder(convertView));
			}

			ProjectMessageHolder holder = (ProjectMessageHolder) convertView
					.getTag();
			holder.projectName.setText(JsonUtils.optNonEmptyString(message, "project_name",
					""));
			holder.userName.setText(JsonUtils.optNonEmptyString(message, "created_user", ""));
			holder.dateTime.setText(JsonUtils.getFormattedDate(message, "created_at", 
					"", "yyyy-MM-dd HH:mm"));
			
			// A missing type counts as 16, a new post; any other value is shown as a reply.
			int type = JsonUtils.optInt(message, "type", 16);
			if (type == 16) {
				holder.content.setText("新发表了项目说说");
			} else {
				holder.content.setText("回复了项目说说");
			}

			return convertView;
		}

		class ProjectMessageHolder {
			TextView projectName;
			TextView userName;
			TextView dateTime;
			TextView content;
			
			ProjectMessageHolder(View itemView) {
				projectName = (TextView) itemView.findViewById(R.id.txtProjectName);
				userName = (TextView) itemView.findViewById(R.id.txtUserName);
				dateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
				content = (TextView) itemView.findViewById(R.id.txtContent);
				
			}
		}

	}
	
	// 工程验收
	class ProjectCheckAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject message = messages.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.projectcheck_message_cell_item, parent, false);
				convertView.setTag(new ProjectCheckHolder(convertView));
			}

			ProjectCheckHolder holder = (ProjectCheckHolder) convertView
					.getTag();
			holder.projectName.setText(JsonUtils.optNonEmptyString(message, "project_name",
					""));
			holder.itemName.setText(JsonUtils.optNonEmptyString(message, "check_node", ""));
			holder.dateTime.setText(JsonUtils.getFormattedDate(message, "created_at", 
					"", "yyyy-MM-dd HH:mm"));
			holder.userName.setText(JsonUtils.optNonEmptyString(message, "created_user", ""));
			// ok_rate is displayed as received, with no number formatting.
			holder.rate.setText(JsonUtils.optNonEmptyString(message, "ok_rate", ""));
			
			return convertView;
		}

		class ProjectCheckHolder {
			TextView projectName;
			TextView itemName;
			TextView userName;
			TextView dateTime;
			TextView rate;
			
			ProjectCheckHolder(View itemView) {
				projectName = (TextView) itemView.findViewById(R.id.txtProjectName);
				itemName = (TextView) itemView.findViewById(R.id.txtItemName);
				userName = (TextView) itemView.findViewById(R.id.txtUserName);
				dateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
				rate = (TextView) itemView.findViewById(R.id.txtRate);
				
			}
		}

	}
	
	// 工程图片
	class ProjectPhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject message = messages.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.project_photo_message_cell_item, parent, false);
				convertView.setTag(new ProjectPhotoHolder(convertView));
			}

			ProjectPhotoHolder holder = (ProjectPhotoHolder) convertView
					.getTag();
			holder.projectName.setText(JsonUtils.optNonEmptyString(message, "project_name",
					""));
			holder.userName.setText(JsonUtils.optNonEmptyString(message, "created_user", ""));
			holder.dateTime.setText(JsonUtils.getFormattedDate(message, "created_at", 
					"", "yyyy-MM-dd HH:mm"));
			String albumName = JsonUtils.optNonEmptyString(message, "album_name", "");
			int count = JsonUtils.optInt(message, "count", 0);
			
			// For count 4 and album name A this reads 上传了4张图片到<A>; a missing album name leaves
			// empty brackets.
			String content = "上传了" + count + "张图片到" + "<" + albumName + ">";

			holder.content.setText(content);
			
			return convertView;
		}

		class ProjectPhotoHolder {
			TextView projectName;
			TextView userName;
			TextView dateTime;
			TextView content;
			
			ProjectPhotoHolder(View itemView) {
				projectName = (TextView) itemView.findViewById(R.id.txtProjectName);
				userName = (TextView) itemView.findViewById(R.id.txtUserName);
				dateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
				content = (TextView) itemView.findViewById(R.id.txtContent);
				
			}
		}

	}

	/**
	 * Raw HttpAsyncTask: each task carries the refresh and showDialog flags of its own request
	 * from fetchPage to showMessages.
	 */
	class MessageListTask extends HttpAsyncTask {
		boolean refresh;
		boolean showDialog;
		@Override
		protected Object doRequest(Object[] params) throws Exception {
			return fetchPage(params);
		}
		
		@Override
		protected void onSuccess(Object json) {
			showMessages((String) json);
		}

		/**
		 * Stores the flags on the task and requests the page at the current pageIndex, read at
		 * this point rather than when the task was made.
		 */
		protected String fetchPage(Object... params) throws Exception {
			refresh = (Boolean) params[1];
			showDialog = (Boolean) params[2];
			return messageApi.getPagedList(params[0].toString(), pageIndex, pageSize);
		}

		protected void showMessages(String json) {
			// Clears the flag so the scroll listener may ask for another page.
			loading = false;
			loadingDialog.dismiss();
			// A refresh drops the old rows before the new page is added, so the list holds only
			// this page.
			if (refresh) {
				messages.clear();
			}

			JSONArray array = null;
			try {
				array = new JSONObject(json).getJSONArray("messages");
				// With pageSize 5, a reply of 3 rows sets reachedEnd and stops further scroll
				// loads; a reply of exactly 5 leaves paging open.
				if (array.length() < pageSize) {
					reachedEnd = true;
				} else {
					reachedEnd = false;
				}

				for (int i = 0; i < array.length(); i++) {
					messages.add(array.getJSONObject(i));
				}
				
				// Re-sorts the whole list, old and new rows, after each append, so row order comes
				// from created_at and not from arrival order.
				Collections.sort(messages, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						return compareCreatedAt((JSONObject)o1, (JSONObject)o2);
					}
					
					public int compareCreatedAt(JSONObject o1, JSONObject o2) {
						String createdAt1 = JsonUtils.optNonEmptyString(o1, "created_at", "");
						String createdAt2 = JsonUtils.optNonEmptyString(o2, "created_at", "");
						// Plain string comparison puts rows in ascending order; this matches time
						// order only while every timestamp uses the same fixed-width format, and
						// rows without created_at sort first.
						return createdAt1.compareTo(createdAt2);
					}

				});

				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				// The adapter is notified on failure too, so a refresh that already cleared the
				// list shows it empty.
				adapter.notifyDataSetChanged();
			}
			
			// The first load jumps to a fixed position; a paging load selects the count of new
			// rows, which, if the new rows are older and sorted to the front, is the row that was
			// at the top before.
			if (showDialog) {
				listView.setSelection(130);
			} else {
				listView.setSelection(array != null ? array.length() : 0);
			}
			
			// Advanced after every successful reply, including one whose body failed to parse;
			// onError leaves it alone, so the next scroll retries the same page.
			pageIndex++;
			
			// Hides the inline progress view 500 ms later on the thread that created this Handler.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					layProgress.setVisibility(View.GONE);
				}
			}, 500);

		}

		@Override
		protected void onError(HttpResponse response, Exception ex) {
			// Resets the same state as showMessages but hides the progress view at once and keeps
			// pageIndex and the rows unchanged.
			loading = false;
			loadingDialog.dismiss();
			layProgress.setVisibility(View.GONE);
			
			DialogUtils.handleError(MessageListActivity.this, ex);
		}

	}
}
