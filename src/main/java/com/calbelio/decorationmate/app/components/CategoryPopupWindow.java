/*
 * Shows a drop-down of project scopes and reports the chosen label to an
 * OnCategorySelectedListener. It is sized like the other third-width popup, at a third of the
 * screen width plus 60 px. Permissions decides, once at construction, whether the department and
 * company entries appear, while the personal entry is always shown. The caller displays the window
 * through the PopupWindow methods.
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

public class CategoryPopupWindow extends PopupWindow implements View.OnClickListener{
    private View contentView;
    private View myProjectView;
    private View deptProjectView;
    private View companyProjectView;

    public interface OnCategorySelectedListener {
        public void onItemSelected(String item);
    }
    /**
     * Called in onClick without a null check, so setOnProjectItemListener must be set before any
     * entry can be tapped.
     */
    private OnCategorySelectedListener listener = null;
    
    public CategoryPopupWindow(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.top_project_popup_dialog, null);
        int w = DisplayUtils.getScreenWidth(context);
        setContentView(contentView);
        setWidth(w / 3 + 60);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);// 设置同意在外点击消失
        this.update();
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置动画
        setAnimationStyle(R.style.AnimationProject);

        myProjectView = contentView.findViewById(R.id.layMyProject);
        deptProjectView = contentView.findViewById(R.id.layDeptProject);
        companyProjectView = contentView.findViewById(R.id.layCompanyProject);

        myProjectView.setOnClickListener(this);
        deptProjectView.setOnClickListener(this);
        companyProjectView.setOnClickListener(this);

        // Listeners are attached to all three entries regardless, because a GONE entry cannot
        // receive taps. The two checks are independent, so the company entry can appear while the
        // department entry is hidden.
        Permissions ps = Permissions.getInstance();
        if (ps.hasPermission(ps.showDepartmentProjects)) {
            deptProjectView.setVisibility(View.VISIBLE);
        } else {
            deptProjectView.setVisibility(View.GONE);
        }
        if (ps.hasPermission(ps.showAllProjects)) {
            companyProjectView.setVisibility(View.VISIBLE);
        } else {
            companyProjectView.setVisibility(View.GONE);
        }
    }

    public void setOnProjectItemListener(OnCategorySelectedListener lis){
        listener = lis;
    }

    @Override
    public void onClick(View v) {
        // The window closes before the listener is told, and entries are matched by view identity.
        dismiss();
        if (v == myProjectView) {
            //我的项目
            listener.onItemSelected("我的项目");
        } else if (v == deptProjectView) {
            //部门项目
            listener.onItemSelected("部门项目");
        } else if (v == companyProjectView) {
            //公司项目
            listener.onItemSelected("公司项目");
        }
    }
}
