/*
 * Shows and edits the signed-in user's profile: nickname, gender, signature and head image. In
 * normal mode the labels are filled from the SessionCache user at start. Each editable row starts
 * a child screen with its own request code, and onActivityResult sends the returned value on. Text
 * and gender go to UpdateUserInfoTask, while a new head image is selected, cropped, saved to a
 * file and uploaded through the shared uploader. Successful changes update the labels and post a
 * MODIFY_USER_INFO event on EventBus. Opened with the sourceFromRegister extra, the profile is not
 * pre-filled, the back key is swallowed and the toolbar's right text leads out of the flow.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.ImageCropper;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.commons.upload.ImageUploader;
import com.calbelio.decorationmate.app.commons.upload.UploadListener;
import com.calbelio.decorationmate.app.commons.upload.Uploader;
import com.calbelio.decorationmate.app.restful.api.UserService;
import com.calbelio.decorationmate.app.restful.model.Gender;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.StoragePaths;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

// 我的资料页面
public class PersonInfoActivity extends ToolBarActivity implements View.OnClickListener, UploadListener {

    /**
     * When true the screen acts as a registration step: the right text and success message appear,
     * no back button is shown, the signature row is not made visible and no labels are filled from
     * the session.
     */
    @InjectExtra(value = "sourceFromRegister", optional = true)
    public boolean fromRegister;   // 从注册进入

    @InjectView(R.id.nick_name_layout)
    private View nickNameLayout;

    @InjectView(R.id.gender_layout)
    private View genderLayout;

    @InjectView(R.id.head_layout)
    private View headLayout;

    @InjectView(R.id.tv_nick_name)
    private TextView nickNameText;

    @InjectView(R.id.tv_gender)
    private TextView genderText;

    @InjectView(R.id.tv_really_name)
    private TextView realNameText;

    @InjectView(R.id.tv_company)
    private TextView companyText;

    @InjectView(R.id.tv_department)
    private TextView departmentText;

    @InjectView(R.id.tv_role_leave)
    private TextView roleText;

    @InjectView(R.id.tv_phone)
    private TextView phoneText;

    @InjectView(R.id.tv_qq)
    private TextView qqText;

    @InjectView(R.id.head_img)
    private RoundedImageView headImage;

    @InjectView(R.id.registerSuccess)
    private TextView registerSuccessText;

    @InjectView(R.id.layIntro)
    private View introLayout;

    @InjectView(R.id.txtIntro)
    private TextView introText;

    @InjectView(R.id.txtHeadText)
    private TextView headText;

    @InjectView(R.id.layHead)
    private View headContainer;

    @Inject
    private UserService userService;
    /**
     * Shared by the profile update tasks and the head upload; each success and error path of both
     * dismisses it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created in the constructor, so it already exists when onCreate registers this activity as
     * its listener.
     */
    private Uploader uploader;
    /**
     * Holds the path chosen in the selector, then the saved crop; onUploadSuccess displays the
     * file at this path.
     */
    private String headImagePath;


    public PersonInfoActivity() {
        uploader = ImageUploader.getUploader("upload_head", "api_v1_user_head");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);

        loadingDialog = new LoadingDialog(this);
        setTitle("我的资料");
        setRightTextColor(R.color.TOP_BUTTON_FOCUS_GRAY);

        // 从注册进来的，显示跳过按钮
        if (fromRegister) {
            setRightText("跳过");
            registerSuccessText.setVisibility(View.VISIBLE);
        } else {
            showBackButton();
            introLayout.setVisibility(View.VISIBLE);
            // 显示个人信息
            UserInfo userInfo = SessionCache.getInstance().getUserInfo();

            nickNameText.setText(userInfo.getNickname());
            // Gender code 1 shows 男, 2 shows 女 and any other value shows a dash.
            if (userInfo.getGender() == 1) {
                genderText.setText("男");
            } else if (userInfo.getGender() == 2) {
                genderText.setText("女");
            } else {
                genderText.setText("-");
            }

            // The avatar placeholder shows the last two characters of the nickname, e.g. "abcde"
            // gives substring(3) = "de"; names of two characters or fewer are shown whole.
            if(nickNameText.getText().toString().length() > 2){
                headText.setText(nickNameText.getText().toString().substring(nickNameText.getText().toString().length() - 2));
            } else {
                headText.setText(nickNameText.getText());
            }
            String userIntro = userInfo.getIntro();
            if (!Strings.isEmpty(userIntro)) {
                introText.setText(userIntro);
            } else {
                introText.setText("未填写个性签名");
            }

            // The remote avatar is loaded at 200x200, center-cropped; only a successful load
            // clears the initials, so after a failure the two-character placeholder stays visible.
            if (!TextUtils.isEmpty(userInfo.getHead_image())) {
                Picasso.with(this)
                        .load(userInfo.getHead_image())
                        .placeholder(R.color.user_header_default_background)
                        .resize(200, 200)
                        .centerCrop()
                        .into(headImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                headText.setText("");
                            }

                            @Override
                            public void onError() {

                            }
                        });
            }

            // Company details appear only when the user has a company, and each null value shows
            // as "-"; the phone number is read from the user itself, not from the company.
            if (userInfo.getCompany() != null) {
                findViewById(R.id.ll_company).setVisibility(View.VISIBLE);
                realNameText.setText(Strings.toString(userInfo.getCompany().getName(), "-"));
                companyText.setText(Strings.toString(userInfo.getCompany().getCompany_name(), "-"));
                departmentText.setText(Strings.toString(userInfo.getCompany().getDepartment(), "-"));
                roleText.setText(Strings.toString(userInfo.getCompany().getRole(), "-"));
                phoneText.setText(Strings.toString(userInfo.getMobile_number(), "-"));
                qqText.setText(Strings.toString(userInfo.getCompany().getQq(), "-"));
            }
        }

        // Listeners are attached in both modes, so rows stay editable during registration.
        nickNameLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        headLayout.setOnClickListener(this);
        introLayout.setOnClickListener(this);
        headContainer.setOnClickListener(this);
        // Paired with removeListener in finish, onUploadError and onDestroy.
        uploader.addListener(this);
    }

    @Override
    protected void onRightTextClicked() {
        // Broadcasts a request to close the main screen and then opens RegisterSuccessActivity;
        // the same handler serves the skip label and the next-step label set by
        // updateNextStepButton.
        Intent mIntent = new Intent();
        mIntent.setAction(Event.BROADCAST_CLOSE_MAIN);
        sendBroadcast(mIntent);

        Intent intent = new Intent(PersonInfoActivity.this, RegisterSuccessActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Each row starts a child screen with its own request code (1 nickname, 4 signature, 2
        // gender, 3 image selector), and onActivityResult dispatches on these codes.
        if (v == nickNameLayout) {
            Intent intent = new Intent(this, InputActivity.class);
            intent.putExtra("title", "设置昵称");
            intent.putExtra("hint", "请输入昵称");
            if (!"-".equals(nickNameText.getText())) {
                intent.putExtra("text", nickNameText.getText());
            }
            startActivityForResult(intent, 1);
        } else if (v == introLayout) {
            Intent intent = new Intent(this, InputActivity.class);
            intent.putExtra("title", "设置个性签名");
            intent.putExtra("hint", "请输入个性签名");
            // The signature input is marked required, and its prefill comes from the session user
            // rather than from the label.
            intent.putExtra("required", true);
            UserInfo userInfo = SessionCache.getInstance().getUserInfo();
            String intro = userInfo.getIntro();
            if (!Strings.isEmpty(intro)) {
                intent.putExtra("text", intro);
            }
            startActivityForResult(intent, 4);
        } else if (v == genderLayout) {
            Intent intent = new Intent(this, GenderSelectorActivity.class);
            // The current label picks the preselected gender; a dash sends no gender extra.
            if (genderText.getText().equals("男")) {
                intent.putExtra("gender", Gender.male);
            } else if (genderText.getText().equals("女")) {
                intent.putExtra("gender", Gender.famale);
            }
            startActivityForResult(intent, 2);
        } else if (v == headLayout) {
            openImageSelector();
        } else if (v == headContainer) {
            // Tapping the avatar opens a full-screen viewer, but only when the session user has a
            // head image URL; the extras mark that single image as remote, not deletable and a
            // head image.
            UserInfo userInfo = SessionCache.getInstance().getUserInfo();
            String headUrl = userInfo.getHead_image();
            if (!Strings.isEmpty(headUrl)) {
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra("images", new String[]{headUrl});
                intent.putExtra("currentSrc", headUrl);
                intent.putExtra("isLocal", false);
                intent.putExtra("delete", false);
                intent.putExtra("head", true);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
    public void finish() {
        // Stops upload callbacks before the activity closes; onDestroy removes the listener again
        // and also cancels the upload.
        uploader.removeListener(this);
        super.finish();
    }

    private void openImageSelector() {
        // Allows the camera and a single selection; the chosen path comes back under request code
        // 3.
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("max_select_count", 1);
        intent.putExtra("select_count_mode", 0);
        startActivityForResult(intent, 3);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && fromRegister) {
            // 从注册过来不允许返回
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a new nickname, the header initials change at once, before the server replies, and
        // only while they are showing, that is, while no avatar image has cleared them.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // update nick name
            String resultText = data.getStringExtra("resultText");

            // The three positions are nickname, gender and signature. Only one is non-null per
            // call, and the task's onSuccess reads them back by position to update just that
            // label.
            loadingDialog.executeTask(new UpdateUserInfoTask(), resultText, null, null);
            // In registration mode any edit changes the right text from skip to next step.
            updateNextStepButton();
            if (headText.getText().toString().length() > 0) {
                if (resultText.length() > 2) {
                    headText.setText(resultText.substring(resultText.length() - 2));
                } else {
                    headText.setText(resultText);
                }
            }
        }
        if (requestCode == 4 && resultCode == RESULT_OK) {
            // update intro
            String resultText = data.getStringExtra("resultText");
            loadingDialog.executeTask(new UpdateUserInfoTask(), null, null, resultText);
            updateNextStepButton();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // update gender
            Gender gender = (Gender) data.getSerializableExtra("resultGender");
            loadingDialog.executeTask(new UpdateUserInfoTask(), null, gender, null);
            updateNextStepButton();
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Only the first path is used, matching the selector's limit of one; the cropper's
            // result returns under request code 5.
            ArrayList<String> imagePaths = data.getStringArrayListExtra("select_result");
            headImagePath = imagePaths.get(0);
            File output = new File(headImagePath);
            ImageCropper imageCropper = new ImageCropper(this);
            imageCropper.crop(Uri.fromFile(output), 5);
        } else if (resultCode == RESULT_OK && requestCode == 5) {
            // The crop result bitmap is written to a file and uploaded. The dialog stays open
            // until onUploadSuccess or onUploadError dismisses it, or until the catch below does
            // if saving fails.
            try {
                loadingDialog.show();
                Bitmap bitmap = data.getParcelableExtra("data");
                headImagePath = saveHeadImage(bitmap);
                // Registers again because onUploadError removes the listener after a failed
                // upload.
                uploader.addListener(this);
                uploader.setFilePath(headImagePath);
                uploader.upload();
                updateNextStepButton();
            } catch (IOException e) {
                loadingDialog.dismiss();
                AppLogger.logException("save head image err ", e);
                DialogUtils.showToast(PersonInfoActivity.this, "图片裁剪失败");
            }
        }
    }

    private void updateNextStepButton() {
        if (fromRegister) {
            setRightText("下一步");
        }
    }

    /**
     * Writes the bitmap under a fixed file name in the external image cache folder, creating the
     * folder when missing, so each save overwrites the previous one; returns the absolute path. An
     * IOException goes to the caller, which reports a crop failure.
     */
    public String saveHeadImage(Bitmap headImage) throws IOException {
        String savePath = StoragePaths.getExternalPath("/ExampleApp/cache/image");
        File savePathFile = new File(savePath);
        if (!savePathFile.exists()) {
            savePathFile.mkdirs();
        }
        String usePosterHead = "/" + "upload_head" + ".png";

        File results = new File(savePath + usePosterHead);
        BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(results));
        headImage.compress(Bitmap.CompressFormat.JPEG, 100, writer);
        writer.flush();
        writer.close();
        return results.getAbsolutePath();
    }

    @Override
    public void onUploadSuccess(int id, String imageUrl) {
        AppLogger.logInfo("upload success path = " + imageUrl);
        loadingDialog.dismiss();
        DialogUtils.showToast(PersonInfoActivity.this, "头像上传成功");
        DisplayUtils.refresh(this, 100);
        String imageUri = "file://" + headImagePath;
        Glide.with(this).load(imageUri).centerCrop().dontAnimate().into(headImage);
        headText.setText("");
        postRefreshEvent();
    }

    @Override
    public void onUploadProgress(int step) {
        AppLogger.logInfo("upload " + step);
    }

    @Override
    public void onUploadComplete() {

    }

    @Override
    public void onUploadError(int code) {
        loadingDialog.dismiss();
        // After an error the upload is cancelled and this activity stops listening until the
        // next upload from this screen registers it again.
        uploader.cancel();
        uploader.removeListener(this);
        DialogUtils.showToast(this, "上传出错，请稍后再试");
    }

    @Override
    protected void onDestroy() {
        uploader.removeListener(this);
        uploader.cancel();
        super.onDestroy();
    }

    /**
     * One task serves all three editable fields; updateProfile receives null for each field that
     * is not changing.
     */
    class UpdateUserInfoTask extends HttpAsyncTask<Object, Void, Object> {
        @Override
        protected Object doRequest(Object... params) throws Exception {
            return userService.updateProfile((String) params[0], (Gender) params[1], (String) params[2]);
        }

        @Override
        protected void onSuccess(Object result) {
            DialogUtils.showToast(PersonInfoActivity.this, "修改成功");
            loadingDialog.dismiss();
            if (getParams()[0] != null) {
                nickNameText.setText((String) getParams()[0]);
            }
            if (getParams()[1] != null) {
                // Any non-male gender is shown as 女.
                genderText.setText((getParams()[1] == Gender.male ? "男" : "女"));
            }
            if (getParams()[2] != null) {
                introText.setText(getParams()[2].toString());
            }
            postRefreshEvent();
        }

        @Override
        protected void onError(HttpResponse<Object> error, Exception e) {
            // Labels keep their old values on error, because they are only set in onSuccess.
            loadingDialog.dismiss();
            DialogUtils.handleError(PersonInfoActivity.this, e);
        }
    }

    /**
     * 发送用户资料已修改的事件
     */
    private void postRefreshEvent() {
        EventBus.getDefault().post(new Event(Event.MODIFY_USER_INFO));
    }
}
