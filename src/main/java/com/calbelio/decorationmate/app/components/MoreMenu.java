/*
 * Shows the attendance drop-down with three entries and reports the chosen Chinese label to a
 * MenuItemListener. One permission, checked once during construction, shows or hides the settings
 * and company-records entries together. The personal-records entry is always visible. showAt
 * toggles the window against an anchor view, and onClick closes it before notifying.
 */
package com.calbelio.decorationmate.app.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.Permissions;

public class MoreMenu extends PopupWindow implements View.OnClickListener{
    private View contentView;
    private View myRecordsView;
    private View settingsView;
    private View companyRecordsView;

    public interface MenuItemListener {
        void onItemSelected(String item);
    }
    /**
     * Used in onClick without a null check, so setOnMoreItemListener must run before an entry is
     * tapped.
     */
    private MenuItemListener listener = null;
    
    public MoreMenu(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.checkwork_more_popup_dialog, null);
        int w = DisplayUtils.getScreenWidth(context);
        setContentView(contentView);
        // Half the screen width, e.g. 540 px on a 1080 px screen, with the height taken from the
        // inflated layout.
        setWidth(w / 2);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);// 设置同意在外点击消失
        this.update();
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置动画
        setAnimationStyle(R.style.AnimationPreview);

        myRecordsView = contentView.findViewById(R.id.layMyRecords);
        settingsView = contentView.findViewById(R.id.layCheckSettings);
        companyRecordsView = contentView.findViewById(R.id.layCompanyRecords);
        Permissions ps = Permissions.getInstance();
        // Both entries follow the same flag, so either both appear or neither does. Their
        // listeners are attached below either way.
        if (ps.hasPermission(ps.operateCheckins)) {
            settingsView.setVisibility(View.VISIBLE);
            companyRecordsView.setVisibility(View.VISIBLE);
        } else {
            settingsView.setVisibility(View.GONE);
            companyRecordsView.setVisibility(View.GONE);
        }

        myRecordsView.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        companyRecordsView.setOnClickListener(this);
    }

    /**
     * 显示popupWindow
     */
    public void showAt(View parent) {
        // The method toggles: a call while showing dismisses the window. The x offset is the
        // anchor's layout-params width halved in integer math, so MATCH_PARENT (-1) gives 0 and
        // 300 gives 150. The y offset is 18 px.
        if (!this.isShowing()) {
            // 以下拉方式显示popupwindow
            this.showAsDropDown(parent, parent.getLayoutParams().width / 2,18);
        } else {
            this.dismiss();
        }
    }

    public void setOnMoreItemListener(MenuItemListener lis){
        listener = lis;
    }

    @Override
    public void onClick(View v) {
        // The window closes before the entry, matched by view identity, is reported.
        dismiss();
        if (v == myRecordsView) {
            //我的考勤记录
            listener.onItemSelected("我的考勤记录");
        } else if (v == settingsView) {
            //设置考勤规则
            listener.onItemSelected("设置考勤规则");
        } else if (v == companyRecordsView) {
            //企业考勤统计
            listener.onItemSelected("企业考勤统计");
        } 
    }
}
