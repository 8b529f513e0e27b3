/*
 * Shows a drop-down menu of three entries, each reporting a fixed Chinese label to one
 * CategoryListener. The window is a third of the screen width plus 60 px. It has no show helper of
 * its own, so the caller displays it through the PopupWindow show methods.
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

public class CategoryPopup extends PopupWindow implements View.OnClickListener{
    private View contentView;
    private View activityView;
    private View liveView;
    private View companyPageView;

    public interface CategoryListener {
        public void onItemSelected(String item);
    }
    /**
     * Read in onClick without a null check, so setOnSaledataItemListener must be called before the
     * menu is used.
     */
    private CategoryListener listener = null;
    
    public CategoryPopup(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.top_saledata_popup_dialog, null);
        int w = DisplayUtils.getScreenWidth(context);
        setContentView(contentView);
        // For example, 1080 / 3 + 60 = 420 px; the 60 is added in pixels, not dp.
        setWidth(w / 3 + 60);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);// 设置同意在外点击消失
        this.update();
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置动画
        setAnimationStyle(R.style.AnimationProject);

        activityView = contentView.findViewById(R.id.layActivity);
        liveView = contentView.findViewById(R.id.layLive);
        companyPageView = contentView.findViewById(R.id.layCompanyPage);
   
        activityView.setOnClickListener(this);
        liveView.setOnClickListener(this);
        companyPageView.setOnClickListener(this);
   
    }

    public void setOnSaledataItemListener(CategoryListener lis){
        listener = lis;
    }

    @Override
    public void onClick(View v) {
        // The window closes first, then the entry is picked by view identity. No permission check
        // applies here, so all three entries are always visible and tappable.
        dismiss();
        if (v == activityView) {
            //裂变推广
            listener.onItemSelected("裂变推广");
        } else if (v == liveView) {
            //工地直播
            listener.onItemSelected("工地直播");
        } else if (v == companyPageView) {
            //企业首页
            listener.onItemSelected("企业首页");
        }
    }
}
