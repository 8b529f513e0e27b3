/*
 * Shows a drop-down menu whose four entries each report a fixed Chinese label to one
 * ItemSelectListener. The constructor inflates the layout and sets the window to half the screen
 * width. It also hides the add-user and create-project entries when Permissions does not grant
 * them. showAt toggles the window against an anchor view, and onClick closes the window before
 * handing the chosen label to the listener.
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

public class ActionPopup extends PopupWindow implements View.OnClickListener{
    private View contentView;
    private View createChatView;
    private View addUserView;
    private View createProjectView;
    private View checkWorkView;

    public interface ItemSelectListener {
        public void onItemSelected(String item);
    }
    /**
     * onClick calls this without a null check, so setOnAddItemListener must run before any entry
     * can be tapped.
     */
    private ItemSelectListener listener = null;
    
    public ActionPopup(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.top_add_popup_dialog, null);
        int w = DisplayUtils.getScreenWidth(context);
        setContentView(contentView);
        // Half the screen width, e.g. 540 px on a 1080 px screen; the height follows the inflated
        // content.
        setWidth(w / 2);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);// 设置同意在外点击消失
        this.update();
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置动画
        setAnimationStyle(R.style.AnimationPreview);

        createChatView = contentView.findViewById(R.id.layCreateChat);
        addUserView = contentView.findViewById(R.id.layAddUser);
        Permissions ps = Permissions.getInstance();
        // Permissions are read only once, here, so a permission change after construction shows
        // only in a newly built popup. A GONE entry takes no space and cannot be tapped.
        if (ps.hasPermission(ps.operateDepartmentsUsers)) {
            addUserView.setVisibility(View.VISIBLE);
        } else {
            addUserView.setVisibility(View.GONE);
        }
        createProjectView = contentView.findViewById(R.id.layCreateProject);
        if (ps.hasPermission(ps.createProject)) {
            createProjectView.setVisibility(View.VISIBLE);
        } else {
            createProjectView.setVisibility(View.GONE);
        }
        checkWorkView = contentView.findViewById(R.id.layCheckWork);

        createChatView.setOnClickListener(this);
        addUserView.setOnClickListener(this);
        createProjectView.setOnClickListener(this);
        checkWorkView.setOnClickListener(this);
    }

    /**
     * 显示popupWindow
     */
    public void showAt(View parent) {
        // The method toggles: a call while the window is showing closes it instead. The x offset
        // is half the anchor's layout-params width, e.g. 200 px gives 100. The window drops 18 px
        // below the anchor.
        if (!this.isShowing()) {
            // 以下拉方式显示popupwindow
            this.showAsDropDown(parent, parent.getLayoutParams().width / 2,18);
        } else {
            this.dismiss();
        }
    }

    public void setOnAddItemListener(ItemSelectListener lis){
        listener = lis;
    }

    @Override
    public void onClick(View v) {
        // The popup closes before the listener runs, whichever entry was tapped.
        dismiss();
        // Entries are matched by identity against the views found in the constructor.
        if (v == createChatView) {
            //创建聊天
            listener.onItemSelected("创建聊天");
        } else if (v == createProjectView) {
            //新建项目
            listener.onItemSelected("新建项目");
        } else if (v == addUserView) {
            //添加员工
            listener.onItemSelected("添加员工");
        } else if (v == checkWorkView) {
            //考勤签到
            listener.onItemSelected("考勤签到");
        }
    }
}
