/*
 * Shows one employee's profile from the required "user" extra: the avatar, or default text built
 * from the name, plus signature, phone, role and department. Tapping the phone asks before
 * dialing, the send button opens a private RongIM chat, and tapping an avatar opens it full
 * screen. With the optional "editUser" flag the toolbar offers editing, and a successful edit
 * closes this screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.UserHeader;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.CallUtils;
import com.calbelio.decorationmate.app.util.DisplayUtils;

import io.rong.imkit.RongIM;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class ContactInfoActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.uh_header)
    private UserHeader userHeader;
    @InjectView(R.id.tv_name)
    private TextView nameText;
    @InjectView(R.id.tv_info)
    private TextView introText;
    @InjectView(R.id.tv_phone)
    private TextView phoneText;
    @InjectView(R.id.tv_role)
    private TextView roleText;
    @InjectView(R.id.tv_org)
    private TextView orgText;
    @InjectView(R.id.btn_send)
    private Button sendButton;
    @InjectView(R.id.layPhone)
    private View phoneLayout;
    @InjectView(R.id.phoneLine)
    private View phoneLine;
    /**
     * Required extra; onCreate reads its fields directly.
     */
    @InjectExtra("user")
    private Employee employee;
    /**
     * Left false when the extra is absent, so the edit action is hidden.
     */
    @InjectExtra(optional = true, value = "editUser")
    private boolean editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        showBackButton();
        setTitle(employee.getName());

        // With no head image, the header shows default text built from the name instead of loading
        // a URL.
        if (Strings.isEmpty(employee.getHeadImage())) {
            userHeader.setDefaultText(employee.getName());
        } else {
            userHeader.loadImage(employee.getHeadImage());
        }
        nameText.setText(employee.getName());

        if (Strings.isEmpty(employee.getIntro())) {
            introText.setText("未填写个性签名");
        } else {
            introText.setText(employee.getIntro());
        }
        phoneText.setText(employee.getMobileNumber());
        roleText.setText(employee.getRole());
        orgText.setText(employee.getDepartment());
        // Manager mode 1 hides the phone row, and the divider below gets a 10dp top margin in its
        // place.
        if (employee.getManager_mode() == 1) {
            phoneLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) phoneLine.getLayoutParams();
            params.setMargins(0, DisplayUtils.dpToPx(this, 10), 0, 0);
            phoneLine.setLayoutParams(params);
        }

        phoneText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        userHeader.setOnClickListener(this);

        if (editMode) {
            setRightText("编辑");
        }


    }

    @Override
    protected void onRightTextClicked() {
        Intent intent = new Intent(this, EditUserActivity.class);
        intent.putExtra("user", employee);
        // Request code 1 is checked in onActivityResult; a RESULT_OK from the editor finishes this
        // screen instead of refreshing it.
        startActivityForResult(intent, 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == phoneText) {
            confirmCall();
        } else if (v == sendButton) {
            startChat();
        } else if (v == userHeader) {
            // Only an avatar that has an image opens the gallery, as a single remote head image
            // with deletion turned off.
            if (!Strings.isEmpty(employee.getHeadImage())) {
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.putExtra("images", new String[]{employee.getHeadImage()});
                intent.putExtra("currentSrc", employee.getHeadImage());
                intent.putExtra("isLocal", false);
                intent.putExtra("delete", false);
                intent.putExtra("head", true);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

        }
    }

    private void startChat() {
        // The chat targets the employee's unique id and uses the employee's name as its title.
        RongIM.getInstance().startPrivateChat(this, employee.getUniqId(), employee.getName());
    }

    private void confirmCall() {

        // The dialog shows the name and number; only the positive button dials, and the negative
        // button just dismisses.
        DialogUtils.showDialog(this, "系统提示", String.format("将会呼叫%s(%s)，确认继续吗？", employee.getName(),
                employee.getMobileNumber()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CallUtils.dialPhone(ContactInfoActivity.this, employee.getMobileNumber());
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
