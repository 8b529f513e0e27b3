/*
 * A half-screen-wide drop-down menu with two rows; it closes on any pick and tells its listener
 * which row was chosen by a fixed label string. The constructor inflates the layout and wires both
 * rows to onClick. show toggles the popup under an anchor view, and setActionListener decides who
 * hears the choice.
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

/**
 * Drop-down menu of the business helper: sent history and template settings, reported as their
 * label strings.
 */
public class BusinessHelperPopup extends PopupWindow implements View.OnClickListener {
    private View historyView;
    private View templateView;

    public interface ActionListener {
        void onActionSelected(String action);
    }

    private ActionListener listener = null;

    public BusinessHelperPopup(final Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.top_business_popup_dialog, null);
        int w = DisplayUtils.getScreenWidth(context);
        setContentView(contentView);
        // Half the screen width, read once here; a later change of screen width does not resize
        // it.
        setWidth(w / 2);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background set, so a tap outside or Back
        // dismisses the menu.
        setFocusable(true);
        setOutsideTouchable(true);
        this.update();
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setAnimationStyle(R.style.AnimationPreview);

        historyView = contentView.findViewById(R.id.laySentHistory);
        templateView = contentView.findViewById(R.id.layTemplateSettings);
        historyView.setOnClickListener(this);
        templateView.setOnClickListener(this);
    }

    /**
     * Shows the menu below the anchor, at its right edge; a second call closes it.
     */
    public void show(View parent) {
        if (!this.isShowing()) {
            // The x offset lines up right edges: a 300 px anchor and a 540 px popup give -240,
            // moving the popup left of the anchor's left edge.
            this.showAsDropDown(parent, parent.getWidth() - getWidth(), 0);
        } else {
            this.dismiss();
        }
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the menu closes even when no listener is set.
        dismiss();
        if (listener == null) {
            return;
        }
        // Clicks from any other view report nothing.
        if (v == historyView) {
            listener.onActionSelected("已发送历史");
        } else if (v == templateView) {
            listener.onActionSelected("模板设置");
        }
    }
}
