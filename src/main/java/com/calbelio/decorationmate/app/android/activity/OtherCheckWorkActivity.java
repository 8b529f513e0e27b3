/*
 * Collects a note and camera photos for a check-in whose status extra is not the ordinary one,
 * then sends an attendance request carrying the note, a Wi-Fi or GPS coordinate and the
 * comma-joined photo URLs. The status string picks the title and note hint in onCreate. Photos
 * from the camera are appended to imagePaths and shown by ImageAdapter, and the right-hand toolbar
 * text drives submission. The screen listens to a shared ImageUploader from initImageGrid until
 * finish or onDestroy, and the submitting flag decides whether upload callbacks belong to this
 * screen's submit. A successful request posts SUBMIT_CHECKIN_SUCCESS on EventBus and closes the
 * screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.baidu.location.BDLocation;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.upload.ImageUploader;
import com.calbelio.decorationmate.app.commons.upload.UploadListener;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.util.Attendance;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.PhoneUtils;
import com.calbelio.decorationmate.app.util.StoragePaths;
import com.calbelio.decorationmate.commons.controller.FilterImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Check-in form for the non-normal statuses; when photos are attached they are uploaded first, and
 * the attendance record is sent from onUploadComplete with the collected URLs.
 */
public class OtherCheckWorkActivity extends ToolBarActivity implements View.OnClickListener,UploadListener {
    /**
     * JSON text parsed into job in onCreate; submitCheckIn reads its rule.wifi array to choose
     * between the Wi-Fi and GPS branches.
     */
    @InjectExtra(value = "resultObject",optional = false)
    private String resultObject;
    /**
     * Passed on unchanged as the rule id of the attendance request.
     */
    @InjectExtra(value = "checkType",optional = false)
    private String checkType;
    /**
     * Status code string that selects the title and note hint; "3" also changes the right-hand
     * text and forces the GPS branch in submitCheckIn.
     */
    @InjectExtra(value = "checkinStatus",optional = false)
    private String checkinStatus;
    /**
     * Supplies the displayed street address and the latitude,longitude coordinate off Wi-Fi, and
     * is forwarded to the address map screen.
     */
    @InjectExtra(value = "currentLocation",optional = false)
    private BDLocation currentLocation;

    @InjectView(R.id.txtNotes)
    private EditText notesInput;
    @InjectView(R.id.grid_view)
    private GridView gridView;
    @InjectView(R.id.txtAddress)
    private TextView addressView;
    @InjectView(R.id.laySelectAddress)
    private View selectAddressLayout;
    
    /**
     * Stays null if resultObject fails to parse; submitCheckIn then throws inside its try, and the
     * catch shows the failure toast instead of sending.
     */
    private JSONObject job;
    private LoadingDialog loadingDialog;
   
    private ImageAdapter imageAdapter = new ImageAdapter();
    /**
     * Local file paths of the photos taken here, in capture order; the grid shows one cell per
     * path plus the trailing add cell.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * URLs reported by the uploader for the current submit; cleared before each upload and on
     * error, then joined with commas into the request.
     */
    private ArrayList<String> uploadedUrls = new ArrayList<String>();
    /**
     * Target file of the pending camera capture; saved in onSaveInstanceState so onActivityResult
     * can still add it if the activity is recreated while the camera is open.
     */
    private String photoPath;
    private ImageUploader uploadManager = ImageUploader.getInstance("CheckWork");
    private boolean submitting = false;
    /**
     * Request code of the camera intent, matched in onActivityResult.
     */
    private static int imageRequestCode = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_checkin);
        loadingDialog = new LoadingDialog(this);
        // Restores the capture path kept across recreation, so a photo taken while the activity
        // was destroyed is not lost.
        if(savedInstanceState != null)
        {
        	photoPath = savedInstanceState.getString("photoPath");
        }
        showBackButton();        
        try {
			job = new JSONObject(resultObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Default right-hand text; only status "3" replaces it.
        String rightText = "打卡";
        if(checkinStatus.equals("1")){
        	setTitle("迟到");
        	notesInput.setHint("你已经迟到了，请填写迟到说明");
        }
        else if(checkinStatus.equals("1-1"))
        {
        	setTitle("范围外迟到");
        	notesInput.setHint("你在范围外迟到，请填写说明");
        }
        else if(checkinStatus.equals("2")){
        	setTitle("早退");
        	notesInput.setHint("当前为早退，请填写早退说明");
        }
        else if(checkinStatus.equals("2-1"))
        {
        	setTitle("范围外早退");
        	notesInput.setHint("你在范围外早退，请填写说明");
        }
        else if(checkinStatus.equals("3")){
        	setTitle("外出定位");
        	rightText = "签到";
        	notesInput.setHint("填写签到说明");
        }
        else if(checkinStatus.equals("4")){
        	setTitle("加班");
        	notesInput.setHint("今天不是工作日，请填写加班说明");
        }
        else if(checkinStatus.equals("4-1"))
        {
        	setTitle("范围外加班");
        	notesInput.setHint("今天不是工作日，你在范围外加班，请填写加班说明");
        }
        else if(checkinStatus.equals("5"))
        {
        	setTitle("范围外打卡");
        	notesInput.setHint("你在范围外打卡，请填写说明");
        }
        // Street and street number are joined with no separator.
        addressView.setText(currentLocation.getAddress().street+currentLocation.getAddress().streetNumber);
        setRightText(rightText);
        initImageGrid();
        this.selectAddressLayout.setOnClickListener(this);        
    }
    /**
     * Sends the attendance record: the callback shows the dialog on start, posts the success event
     * and closes on success, and reports errors; the request values are built afterwards inside
     * the try.
     */
    private void submitCheckIn(){
    	Attendance attendance = new Attendance();
    	attendance.setCallback(new Attendance.AttendanceCallback() {
			
			@Override
			public void onSuccess(Object object) {
				loadingDialog.dismiss();
				Event event = new Event(Event.SUBMIT_CHECKIN_SUCCESS);
				EventBus.getDefault().post(event);
				OtherCheckWorkActivity.this.finish();
			}
			
			@Override
			public void onStart() {
				loadingDialog.show();
			}
			
			@Override
			public void onError(Exception e) {
				loadingDialog.dismiss();
				DialogUtils.handleError(OtherCheckWorkActivity.this , e);
			}
		});
		try {
			String company_id =  SessionCache.getInstance().getLoginResult().getCompany_id();
			String rule_id = this.checkType;
			String checkin_type = null;
			String coordinate = null;
			// On one of the rule's Wi-Fi networks and not status "3", the type is "1" with the
			// current BSSID as coordinate; otherwise the type is "2" with "latitude,longitude",
			// e.g. "31.2,121.4".
			if(Attendance.isOnWifi(job.getJSONObject("rule").getJSONArray("wifi"), this) && !this.checkinStatus.equals("3"))
			{
				checkin_type = "1";
				coordinate = Attendance.currentBssid(this);
			}
			else
			{
				checkin_type = "2";
				coordinate = currentLocation.getLatitude()+","+currentLocation.getLongitude();
			}
			
			String notes = this.notesInput.getText().toString();
			// Joins the URLs with commas and no trailing one: [a, b, c] gives "a,b,c", and an
			// empty list gives "".
			StringBuilder uploadBuilder = new StringBuilder();
			
			for(int i=0;i<uploadedUrls.size();i++)
			{
				String url = uploadedUrls.get(i);
				if(i != uploadedUrls.size() - 1)
				{
					uploadBuilder.append(url+",");
				}
				else
				{
					uploadBuilder.append(url);
				}
			}
			String device_code = PhoneUtils.getDeviceId(this);
			attendance.requestUpdate(company_id , rule_id, checkin_type, coordinate
					, notes ,uploadBuilder.toString() ,device_code);
		} catch (Exception e) {
			e.printStackTrace();
			loadingDialog.dismiss();
			DialogUtils.showToast(this , "操作失败，请稍后再试");
		}
    }
    @Override
    protected void onRightTextClicked() {
    	super.onRightTextClicked();
    	// The flag is set only when photos are being uploaded and is cleared when the upload
    	// completes or fails, so a second tap cannot start a second upload.
    	if(submitting)return;
    	// With no photos the request goes out at once; otherwise upload first and submit from
    	// onUploadComplete.
    	if(this.imagePaths.size() == 0)
		{
			submitCheckIn();
		}
		else
		{
			submitting = true;
			loadingDialog.show();
			// The uploader is shared under the "CheckWork" name, so another screen may already be
			// using it; the submit is then dropped and the user may try again later.
			if(uploadManager.isUploading())
			{
				submitting = false;
				loadingDialog.dismiss();
				DialogUtils.showToast(this , "有上传任务正在进行中,请稍后再试!");
			}
			else
			{
				// Drops files and URLs left from earlier runs so only this screen's photos are
				// uploaded and only their URLs collected.
				uploadManager.clear();
				uploadedUrls.clear();
				for(String path : imagePaths)
				{
					uploadManager.addFile(path);
				}
				uploadManager.start();					
			}
		}    	
    }
    @Override
    public void onClick(View view) {
    	// Three kinds of tap arrive here: the add cell tagged "add", the address layout, or a
    	// photo cell whose tag is its Integer position.
    	if("add".equals(view.getTag()))
        {
            openCamera();
        }
        else if(view == selectAddressLayout)
        {
        	Intent intent = new Intent(this , AddressInMapActivity.class);
        	intent.putExtra("currentLocation", currentLocation);
        	startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("images", imagePaths.toArray(new String[imagePaths.size()]));
            // The Integer tag set in getView is the photo's index in imagePaths, so the gallery
            // opens on the tapped photo.
            intent.putExtra("currentSrc", imagePaths.get((Integer)view.getTag()));
            intent.putExtra("delete", false);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }        
    }
	/**
	 * Creates the cache folder if needed and gives each capture a new random file name, so earlier
	 * photos are never overwritten.
	 */
	private void openCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String cachePath = StoragePaths.getExternalPath("/CalbeLioBusiness/cache/image");
        File cacheDir = new File(cachePath);

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        photoPath = cachePath + "/" + UUID.randomUUID().toString() + ".jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, imageRequestCode);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera writes straight to photoPath, so only the path is recorded; a cancelled
        // capture adds nothing.
        if(requestCode == imageRequestCode && resultCode == RESULT_OK )
        {
            String path = new String(photoPath);
            imagePaths.add(path);
            imageAdapter.notifyDataSetChanged();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
    }
    private void initImageGrid()
    {
        imageAdapter = new ImageAdapter();
        gridView.setAdapter(imageAdapter);
        // This registration is paired with removeListener in finish and onDestroy.
        uploadManager.addListener(this);
    }
	@Override
	public void onUploadSuccess(int index, String url) {
		System.out.println("上传成功："+url);
		// Uploads that finish while this screen is not submitting are ignored, since the shared
		// uploader may be serving another screen.
		if(!submitting)return;
    	uploadedUrls.add(url);	
	}
	@Override
	public void onUploadProgress(int process) {
	}
	@Override
	public void onUploadComplete() {
		//所有图片上传成功
		if(!submitting)return;
		// Cleared before sending so a later tap after a failed request starts a fresh upload.
		submitting = false;
		loadingDialog.dismiss();
		submitCheckIn();
		
	}
	@Override
	public void onUploadError(int index) {
		//某一张图片上传没成功
		DialogUtils.showToast(this,"上传出错，请稍后再试");
		submitting = false;
		uploadManager.clear();
		uploadedUrls.clear();
		loadingDialog.dismiss();
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        uploadManager.removeListener(this);
    }
    @Override
    public void finish() {
        super.finish();
        uploadManager.removeListener(this);
    }
	class ImageAdapter extends BaseAdapter
    {
        @Override
        public Object getItem(int i) {
            return getImagePath(i);
        }

        @Override
        public int getCount() {
            // One extra cell for the add button: 3 photos give 4 cells, and index 3 is the add
            // cell.
            return (imagePaths == null ? 0 : imagePaths.size()) + 1;
        }

        public String getImagePath(int i){
            return imagePaths.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            int screenWidth = DisplayUtils.getScreenWidth(OtherCheckWorkActivity.this);
            int imageSpace = DisplayUtils.dpToPx(OtherCheckWorkActivity.this, 41);
            // Four cells per row: on a 1080px screen at density 3, 41dp is 123px, so each cell is
            // (1080 − 123) / 4 = 239px tall.
            int itemSize = (screenWidth - imageSpace) / 4;

            // A new view is built on every call; convertView is not reused.
            ImageView imageView = new FilterImageView(OtherCheckWorkActivity.this);
            imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, itemSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(OtherCheckWorkActivity.this);

            if(i == getCount() - 1)
            {
                imageView.setImageResource(R.mipmap.iconfont_addphoto);
                imageView.setTag("add");
            }
            else
            {
                String path = "file://" + getImagePath(i);
                Glide.with(OtherCheckWorkActivity.this).load(path).centerCrop().crossFade().into(imageView);
                imageView.setTag(i);
            }

            return imageView;
        }
    }
}
