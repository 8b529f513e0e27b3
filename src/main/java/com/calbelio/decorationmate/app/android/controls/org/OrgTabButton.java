/*
 * One breadcrumb tab that remembers its OrgView, so a tap can be mapped back to the department
 * level it stands for.
 */
package com.calbelio.decorationmate.app.android.controls.org;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.calbelio.decorationmate.app.android.views.OrgView;

/**
 * One tab of the OrgTabBar: shows the name of the department its OrgView displays.
 */
public class OrgTabButton extends TextView {

    private final OrgView view;

    public OrgTabButton(Context context, OrgView view) {
        super(context);
        this.view = view;
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        // The name is set once at construction; a tab whose OrgView has no org info shows no text.
        if (view.getOrgInfo() != null) {
            setText(view.getOrgInfo().getName());
        }
    }

    public OrgView getView() {
        return view;
    }
}
