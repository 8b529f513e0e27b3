/*
 * Shows the profile of the Employee passed as the "user" extra: the avatar or a default based on
 * the name, the intro text and the phone number. Tapping the phone number asks for confirmation
 * and then places a call, but only if CALL_PHONE is already granted. The send button opens a
 * RongIM private chat addressed by the employee's unique id and labelled with the name.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.UserHeader;
import com.calbelio.decorationmate.app.restful.model.Employee;

import io.rong.imkit.RongIM;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class CustomerInfoActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.uh_header)
    private UserHeader headerView;
    @InjectView(R.id.tv_name)
    private TextView nameText;
    @InjectView(R.id.tv_info)
    private TextView introText;
    @InjectView(R.id.tv_phone)
    private TextView phoneText;
    @InjectView(R.id.btn_send)
    private Button sendButton;
    /**
     * A required extra, injected before the rest of onCreate runs, so the title and every field
     * can read it.
     */
    @InjectExtra("user")
    private Employee employee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info);
        showBackButton();
        setTitle(employee.getName());

        // With no head image, the header shows default text built from the name instead of loading
        // a picture.
        if (Strings.isEmpty(employee.getHeadImage())) {
            headerView.setDefaultText(employee.getName());
        } else {
            headerView.loadImage(employee.getHeadImage());
        }

        nameText.setText(employee.getName());
        // An empty intro shows a fixed "no signature filled in" message.
        if (Strings.isEmpty(employee.getIntro())) {
            introText.setText("未填写个性签名");
        } else {
            introText.setText(employee.getIntro());
        }

        phoneText.setText(employee.getMobileNumber());

        phoneText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == phoneText) {
            callCustomer();
        } else if (v == sendButton) {
            startPrivateChat();
        }
    }

    private void startPrivateChat() {
        RongIM.getInstance().startPrivateChat(this, employee.getUniqId(), employee.getName());
    }

    private void callCustomer() {
        // The message names both the person and the number; the negative button only dismisses the
        // dialog.
        DialogUtils.showDialog(this, "系统提示", String.format("将会呼叫%s(%s)，确认继续吗？", employee.getName(), employee.getMobileNumber()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + employee.getMobileNumber()));
                // ACTION_CALL needs the CALL_PHONE permission, so it is checked at click time; if
                // it is missing, only an "authorization failed" toast appears and the permission
                // is not requested.
                if (ActivityCompat.checkSelfPermission(CustomerInfoActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    DialogUtils.showToast(CustomerInfoActivity.this, "授权失败");
                    return;
                }
                startActivity(call);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

}
