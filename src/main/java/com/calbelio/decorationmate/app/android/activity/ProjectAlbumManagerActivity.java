/*
 * Edits or deletes one project album described by a JSON extra. Save sends the album id with the
 * trimmed name and description to ProjectRestClient through UpdateAlbumTask; delete asks for
 * confirmation and then runs DeleteAlbumTask. On success both tasks post REFRESH_PROJECT_ALBUMS
 * and CLOSE_ALBUM_INFO on EventBus and close this screen. On error they dismiss the loading dialog
 * and pass the exception to DialogUtils, leaving the screen open.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectAlbumManagerActivity extends ToolBarActivity implements View.OnClickListener {

	@InjectView(R.id.txtAlbumName)
	private TextView albumNameText;

	@InjectView(R.id.txtDescription)
	private TextView descriptionText;

	@InjectView(R.id.btnDelete)
	private Button deleteButton;

	@InjectExtra(value = "albumObject", optional = true)
	private String albumJson;

	/**
	 * Starts as an empty object, so later lookups return their defaults when no valid extra was
	 * given.
	 */
	private JSONObject album = new JSONObject();

	private LoadingDialog loadingDialog;
	private UpdateAlbumTask updateTask;
	private DeleteAlbumTask deleteTask;
	/**
	 * Created in onCreate; both tasks call it from doRequest.
	 */
	private ProjectApi client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_album_manager);
		try {
			// If the extra is missing or not valid JSON, album stays empty and the fields below
			// fall back to "".
			if (albumJson != null) {
				album = new JSONObject(albumJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showBackButton();
		setTitle("相册管理");

		setRightText("保存");
		albumNameText.setText(JsonUtils.optNonEmptyString(album, "name", ""));
		descriptionText.setText(JsonUtils.optNonEmptyString(album, "description", ""));
		deleteButton.setOnClickListener(this);

		loadingDialog = new LoadingDialog(this);
		client = new ProjectRestClient();
	}

	/**
	 * Shows the dialog, passes any earlier update task to TaskUtils.cancelTask, and then starts a
	 * new one, so updateTask always refers to the latest request.
	 */
	private void updateAlbum(String id, String name, String description) {
		loadingDialog.show();
		TaskUtils.cancelTask(updateTask);
		updateTask = null;
		updateTask = new UpdateAlbumTask();
		updateTask.execute(id, name, description);
	}

	/**
	 * Follows the same pattern as updateAlbum but keeps its own field, so an update and a delete
	 * are tracked separately.
	 */
	private void deleteAlbum(String id) {
		loadingDialog.show();
		TaskUtils.cancelTask(deleteTask);
		deleteTask = null;
		deleteTask = new DeleteAlbumTask();
		deleteTask.execute(id);
	}

	@Override
	protected void onRightTextClicked() {
		super.onRightTextClicked();

		// Both values are trimmed before sending; an empty name stops the save with a toast, and
		// no request is made.
		String albumName = albumNameText.getText().toString().trim();
		String description = descriptionText.getText().toString().trim();

		if (albumName.equals("")) {
			DialogUtils.showToast(this, "相册名称不能为空");
			return;
		}
		// A missing album id is sent as an empty string.
		updateAlbum(JsonUtils.optNonEmptyString(album, "id", ""), albumName, description);
	}

	@Override
	public void onClick(View v) {
		if (v == deleteButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("系统提示");
			builder.setMessage("确定删除本相册,并清空里面的所有图片?");
			// Deletion runs only from the positive button; the negative button has no listener and
			// only closes the dialog.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteAlbum(JsonUtils.optNonEmptyString(album, "id", ""));
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}

	class UpdateAlbumTask extends HttpAsyncTask<String, Integer, String> {
		@Override
		protected String doRequest(String... p) throws Exception {
			return client.updateProjectAlbum(p[0], p[1], p[2]);
		}

		@Override
		protected void onSuccess(String result) {
			loadingDialog.dismiss();
			// Posts the refresh event and the close-info event, then finishes; DeleteAlbumTask
			// ends the same way.
			Event ev = new Event(Event.REFRESH_PROJECT_ALBUMS);
			EventBus.getDefault().post(ev);
			Event ev2 = new Event(Event.CLOSE_ALBUM_INFO);
			EventBus.getDefault().post(ev2);
			finish();
		}

		@Override
		protected void onError(HttpResponse<String> arg0, Exception e) {
			loadingDialog.dismiss();
			// The screen stays open after an error, so the user can save again.
			DialogUtils.handleError(ProjectAlbumManagerActivity.this, e);
		}
	}

	class DeleteAlbumTask extends HttpAsyncTask<String, Integer, String> {
		@Override
		protected String doRequest(String... p) throws Exception {
			return client.deleteProjectAlbum(p[0]);
		}

		@Override
		protected void onSuccess(String result) {
			loadingDialog.dismiss();
			Event ev = new Event(Event.REFRESH_PROJECT_ALBUMS);
			EventBus.getDefault().post(ev);
			Event ev2 = new Event(Event.CLOSE_ALBUM_INFO);
			EventBus.getDefault().post(ev2);
			finish();
		}

		@Override
		protected void onError(HttpResponse<String> arg0, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(ProjectAlbumManagerActivity.this, e);
		}
	}
}
