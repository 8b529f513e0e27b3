/*
 * Builds and sends an approval request: the user picks one type from buttons made from a JSON map
 * of type names to ids, enters a title and content, adds approvers from an org picker, and
 * attaches images from a multi-image picker. On submit the inputs are checked first. If there are
 * images, they go to the named uploader, and the request is sent when the uploader reports
 * completion; with no images it is sent at once. The request runs in an HttpAsyncTask that
 * receives approver ids and image URLs as comma-joined strings. The activity registers as upload
 * listener in onCreate and unregisters in finish.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.upload.ImageUploader;
import com.calbelio.decorationmate.app.commons.upload.UploadListener;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class SubmitApprovalActivity extends ToolBarActivity implements View.OnClickListener,UploadListener{
	
	/**
	 * Expected to be a JSON object whose keys are the type labels shown on the buttons and whose
	 * values are the integer type ids; parsed into typesJson in onCreate.
	 */
	@InjectExtra(value="jsonTypes",  optional=true)  private String jsonTypes;
	private JSONObject typesJson;
	@InjectView(R.id.layTypes) private LinearLayout typesLayout;
	@InjectView(R.id.layUsers) private LinearLayout usersLayout;
	@InjectView(R.id.grid_view)   private GridView gridView;
	@InjectView(R.id.txtTitle)    private TextView titleText;
	@InjectView(R.id.txtContent)  private TextView contentText;
	@InjectView(R.id.btnSubmit)   private Button submitButton;
	private LayoutInflater inflater;
	private LoadingDialog loadingDialog;
	
	private ProjectApi approvalApi;
	
	private SubmitApprovalTask submitTask;
	private ApprovalImageAdapter adapter = new ApprovalImageAdapter();
	
	/**
	 * Local file paths returned by the image picker; the grid adapter reads this list directly.
	 */
	private ArrayList<String> selectedImages = new ArrayList<>();
	/**
	 * Filled by onUploadSuccess and cleared before each upload run and on upload error, so a retry
	 * never carries URLs from an earlier run.
	 */
	private ArrayList<String> uploadedUrls = new ArrayList<>();
	private ImageUploader uploadManager = ImageUploader.getInstance("SubmitApproval");
	/**
	 * Stops submit from queuing a second upload run from this screen; reset on upload completion
	 * or error.
	 */
	private  boolean uploading = false;
	/**
	 * 0 means no type chosen; submit refuses to proceed while it is 0.
	 */
	private int selectedTypeId = 0;
	private List<Employee> approvers = new ArrayList<Employee>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_approval);
		showBackButton();
		setTitle("发起审批");
		
		inflater = LayoutInflater.from(this);
		try { typesJson = new JSONObject(this.jsonTypes); } catch (JSONException e) {e.printStackTrace();}
		loadingDialog = new LoadingDialog(this);
		approvalApi = new ProjectRestClient(); 
		submitButton.setOnClickListener(this);
		
		uploadManager.addListener(this);
		
		this.addTypeViews();
		// Passing null adds nobody and only draws the empty approver row with its plus button.
		this.addApprover(null);
		this.adapter = new ApprovalImageAdapter();
		this.gridView.setAdapter(adapter);
	}

	/**
	 * A non-null user whose id is already listed is rejected with a toast, and the row is not
	 * redrawn. Otherwise the user is appended and the whole row is rebuilt: each approver adds an
	 * avatar item followed by a dash line, and a plus button comes last.
	 */
	private void addApprover(Employee user){
		if(user != null){
			for(int i=0; i<approvers.size() ; i++){
				Employee item = approvers.get(i);
				if(user.getId().equals(item.getId())){
					DialogUtils.showToast(this, "所选审批人员已在列表中");
					return;
				}
			}
			approvers.add(user);
		}
		//添加用户
		usersLayout.removeAllViews();
		int imageSize = DisplayUtils.dpToPx(SubmitApprovalActivity.this, 40);
		for(int i=0;i<approvers.size();i++){
			View userView = inflater.inflate(R.layout.approval_user_item, null);
			final TextView txtUserName = (TextView) userView.findViewById(R.id.txtUserName);
			final TextView txtHeadText = (TextView)userView.findViewById(R.id.txtHeadText);
			final RoundedImageView imgHead = (RoundedImageView)userView.findViewById(R.id.imgHead);
			this.usersLayout.addView(userView);
			txtUserName.setVisibility(View.VISIBLE);
		
			Employee item = approvers.get(i);
			
			String userName = item.getRealName().trim();
			txtUserName.setText(userName);
			// The placeholder shows the name's last character, e.g. "张三丰" shows "丰". The image
			// load's success callback clears it so the photo shows instead.
			if (userName.length() > 1) {
				txtHeadText.setText(userName.substring(userName.length() - 1));
			} else {
				txtHeadText.setText(userName);
			}
			String headImgUrl = item.getHeadImage();
			if (!Strings.isEmpty(headImgUrl)&&headImgUrl.length()>0){
				Picasso.with(this).load(headImgUrl).resize(imageSize,imageSize).error(R.color.user_header_default_background).into(imgHead, new Callback() {
					@Override
					public void onSuccess() {
						txtHeadText.setText("");
					}
					
					@Override
					public void onError() {
					}
				});
			}
			// The tag holds the employee id, which the click handler reads back, so tapping an
			// avatar removes that approver.
			imgHead.setTag(item.getId());
			View dashLine = inflater.inflate(R.layout.dash_line, null);
			this.usersLayout.addView(dashLine);
			imgHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeApprover(v.getTag().toString());
				}
			});
		}

		//添加“加号”按钮
		View addUserView = inflater.inflate(R.layout.approval_user_item, null);
		TextView txtUserName = (TextView) addUserView.findViewById(R.id.txtUserName);
		TextView txtAddHead = (TextView)addUserView.findViewById(R.id.txtHeadText);
		RoundedImageView imgAdd = (RoundedImageView)addUserView.findViewById(R.id.imgHead);
		this.usersLayout.addView(addUserView);
		txtUserName.setVisibility(View.GONE);
		txtAddHead.setText("");
		imgAdd.setImageResource(R.mipmap.adduser);
		imgAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openApproverPicker();
			}
		});
		
	}
	
	/**
	 * Removes every entry with this id through the iterator, which avoids a
	 * ConcurrentModificationException, then redraws the row with addApprover(null).
	 */
	private void removeApprover(String userId){
		Iterator<Employee> users = approvers.iterator();
		while (users.hasNext()) {
			Employee item = users.next();
			if(item.getId().equals(userId)){
				users.remove();
			}
		}
		addApprover(null);
	}

	private void openApproverPicker(){
		Intent intent = new Intent(this,OrgManagerActivity.class);
		intent.putExtra("status", OrgManagerActivity.Status.Status_SingleUser);
		intent.putExtra("title", "选择审批人员");
		// Request code 2; onActivityResult handles it only with result code 4 and reads the chosen
		// employee from "selectedUser".
		this.startActivityForResult(intent, 2);
	}
	
	@SuppressWarnings("unchecked")
	private void addTypeViews(){
		// One button per key, with the int value as its tag and 0 as the fallback; a type whose id
		// comes out as 0 cannot be submitted.
		Iterator<String> keys = typesJson.keys();
		while(keys.hasNext()){
			String key = keys.next();
			int value = JsonUtils.optInt(typesJson, key, 0);
			View item = inflater.inflate(R.layout.approval_type_item, null);
			TextView txtType = (TextView) item.findViewById(R.id.txtType);
			txtType.setText(key);
			item.setTag(value);
			this.typesLayout.addView(item);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast works because the tag was set from an int above. Each child is then
					// restyled so that only the tapped one shows the focus style.
					selectedTypeId = (int) v.getTag();
					int childCount = typesLayout.getChildCount();
					for(int i=0;i<childCount;i++){
						View view = typesLayout.getChildAt(i);
						TextView textView = (TextView) view.findViewById(R.id.txtType);
						if(v == view){
							textView.setBackgroundResource(R.drawable.approval_type_focus_bg);
							textView.setTextColor(getResources().getColor(R.color.WHITE));
						}else{
							textView.setBackgroundResource(R.drawable.approval_type_normal_bg);
							textView.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
						}
					}
				}
			});
		}
	}
	
	/**
	 * Request code 1. Earlier selections are passed in so the picker opens with them checked, and
	 * its result replaces the whole list.
	 */
	private void openImagePicker(){
		Intent intent = new Intent(this, MultiImageSelectorActivity.class);
		// whether show camera
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		// max select image amount
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
		// select mode (MultiImageSelectorActivity.MODE_SINGLE OR
		// MultiImageSelectorActivity.MODE_MULTI)
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE,
				MultiImageSelectorActivity.MODE_MULTI);
		// default select images (support array list)
		if (selectedImages != null && selectedImages.size() > 0) {
			intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST,
					selectedImages);
		}
		startActivityForResult(intent, 1);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 if (requestCode == 1 && resultCode == RESULT_OK) {
			// Get the result list of select image paths
			selectedImages = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			// The adapter reads selectedImages on demand, so notifying it is enough to show the
			// new list.
			adapter.notifyDataSetChanged();
		}else if(requestCode == 2 && resultCode == 4){
			Employee user = (Employee)data.getSerializableExtra("selectedUser");
			addApprover(user);
		}
	}
	
	/**
	 * Checks run in this order: type, title, content, approvers. The first failure shows a toast
	 * and stops.
	 */
	private void submit(){
		if(selectedTypeId == 0){
			DialogUtils.showToast(this, "请选择审批类型");
		}else{
			String title = titleText.getText().toString();
			String content = contentText.getText().toString();
			if(Strings.isEmpty(title)){ DialogUtils.showToast(this, "审批标题不能为空"); return; }
			if(Strings.isEmpty(content)){ DialogUtils.showToast(this, "审批内容不能为空"); return; }
			if(approvers.size() == 0){DialogUtils.showToast(this, "请选择审批人"); return;}
			
			// Shown before the upload branch. It is dismissed by the task's success or error
			// callback, or by onUploadError.
			loadingDialog.show();
			if(selectedImages.size() > 0){
				if(uploadManager.isUploading() ){
					DialogUtils.showToast(this, "有上传任务正在进行中,请稍后再试!");
				}else{
					if(!uploading ){
						uploading  = true;
						// Clears the uploader queue and earlier URLs before queuing the current
						// paths, so each run uploads exactly the current selection.
						uploadManager.clear();
						uploadedUrls.clear();
						for(String imgUrl : selectedImages){
							uploadManager.addFile(imgUrl);
						}
						uploadManager.start();
					}	
				}
			}else{
				// With no images the request is sent at once; a null list becomes an empty
				// attachments string.
				submitApproval(null);
			}
		}
	}
	
	/**
	 * The parameter shadows the field of the same name. Ids are comma-joined with no trailing
	 * comma, e.g. approvers with ids 12 and 7 give "12,7", and URLs are joined the same way. Any
	 * earlier task is cancelled, so only the newest request runs.
	 */
	private void submitApproval(List<String> uploadedUrls){
		
		String typeId = selectedTypeId + "";
		String name = this.titleText.getText().toString();
		String content = this.contentText.getText().toString();
		StringBuilder optIds = new StringBuilder();
		if(approvers.size()>0){
			for( int i =0; i < approvers.size(); i++){
				Employee emp = approvers.get(i);
				if(i == approvers.size() - 1){
					optIds.append(emp.getId());
				}else{
					optIds.append(emp.getId() + ",");
				}
			}
		}
		
		StringBuilder imageUrlsBuilder = new StringBuilder();
		if(uploadedUrls != null && uploadedUrls.size()>0){
			for(int i =0 ;i< uploadedUrls.size();i++){
				String url = uploadedUrls.get(i);
				if(i==uploadedUrls.size() -1){
					imageUrlsBuilder.append(url);
				}else{
					imageUrlsBuilder.append(url + ",");
				}
			}
		}
		
		TaskUtils.cancelTask(submitTask);
		submitTask = null;
		submitTask = new SubmitApprovalTask();
		// The argument order must match the indexes 0 to 4 that doRequest reads.
		submitTask.execute(typeId,name,content,optIds.toString(),imageUrlsBuilder.toString());
	}

	@Override
	public void onClick(View v) {
		// Only grid cells and the submit button route here. The trailing grid cell is tagged
		// "add"; any other cell carries its position, which opens the gallery at that image.
		// Avatars and the plus button have their own listeners.
		if("add".equals(v.getTag())){
			openImagePicker();
		}else if(v == submitButton){
			submit();
		}else{
			Intent intent = new Intent(this, GalleryActivity.class);
			intent.putExtra("images", selectedImages.toArray(new String[selectedImages.size()]));
			intent.putExtra("currentSrc", selectedImages.get((int)v.getTag()));
			intent.putExtra("delete", false);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	@Override
	public void finish() {
		// Unregisters so the uploader stops calling back into a finished screen.
		uploadManager.removeListener(this);
		super.finish();
	}

	@Override
	public void onUploadSuccess(int index, String pictureUrl) {
		System.out.println("上传成功："+pictureUrl);
		this.uploadedUrls.add(pictureUrl);
	}

	@Override
	public void onUploadProgress(int index) {
	
	}

	@Override
	public void onUploadComplete() {
		uploading = false;
		// Sends the request with every URL collected during this run.
		this.submitApproval(uploadedUrls);
	}

	/**
	 * Resets the upload state and dismisses the dialog, so the next submit starts a fresh upload.
	 */
	@Override
	public void onUploadError(int index) {
		DialogUtils.showToast(this, "上传出错，请稍后再试");
		uploading = false;
		uploadManager.clear();
		uploadedUrls.clear();
		loadingDialog.dismiss();
	}
	
	/**
	 * Shows one cell per selected image plus a trailing add cell. With 3 images getCount returns
	 * 4, and position 3 is the add cell.
	 */
	class ApprovalImageAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getPath(position);
		}

		@Override
		public int getCount() {
			int count = selectedImages == null ? 0 : selectedImages.size();
			count = count + 1;
			return count;
		}

		public String getPath(int position) {
			return selectedImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cell height is (screen width − 41dp) / 5. For example, on a 1080 px screen where
			// 41dp is 123 px, the height is (1080 − 123) / 5 = 191 px.
			int width = (DisplayUtils.getScreenWidth(SubmitApprovalActivity.this) - DisplayUtils.dpToPx(SubmitApprovalActivity.this,41))/5;
			// A new view is built on every call, and convertView is not reused.
			ImageView imageView = new FilterImageView(SubmitApprovalActivity.this);
			imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, width));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(SubmitApprovalActivity.this);
			if (position  == getCount() - 1){
				imageView.setImageResource(R.mipmap.iconfont_addphoto);
				imageView.setTag("add");
			}else {
				String url = "file://" +  getPath(position);
				Glide.with(SubmitApprovalActivity.this).load(url).centerCrop().crossFade().into(imageView);
				imageView.setTag(position);
			}
			return imageView;
		}
	}
	
	/**
	 * Calls createApply off the UI thread. On success it dismisses the dialog, posts
	 * SUBMIT_APPROVAL_SUCCESS on the default EventBus, shows a toast and closes the screen.
	 */
	class SubmitApprovalTask extends HttpAsyncTask<String, Integer, String>{

		@Override
		protected String doRequest(String... params) throws Exception {
			String typeId = params[0];
			String name = params[1];
			String content = params[2];
			String optIds = params[3];
			String attachments = params[4];
			return approvalApi.createApply(typeId,name,content,optIds,attachments);
		}

		@Override
		protected void onSuccess(String result) {
			loadingDialog.dismiss();
			Event event = new Event(Event.SUBMIT_APPROVAL_SUCCESS);
			EventBus.getDefault().post(event);
			DialogUtils.showToast(SubmitApprovalActivity.this, "提交成功");
			SubmitApprovalActivity.this.finish();
		}

		@Override
		protected void onError(HttpResponse<String> response,
				Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(SubmitApprovalActivity.this, e);
		}
	}
}
