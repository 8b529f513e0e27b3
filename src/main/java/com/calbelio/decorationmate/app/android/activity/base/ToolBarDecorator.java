/*
 * Builds a toolbar screen as a full-size FrameLayout: the inflated content goes in first, then the
 * shared toolbar layout is added on top of it. The content gets a top margin equal to the theme's
 * action bar height unless the theme turns on action bar overlay.
 */
package com.calbelio.decorationmate.app.android.activity.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calbelio.decorationmate.app.R;

public class ToolBarDecorator
{

    /**
     * Order matters: inflateContent reads index 0 as the overlay flag and index 1 as the bar
     * height.
     */
    private static int[] themeAttrs = {R.attr.windowActionBarOverlay, R.attr.actionBarSize};

    private Toolbar toolbar;

    private FrameLayout rootLayout;

    private View contentView;

    private Context context;

    private LayoutInflater inflater;

    public ToolBarDecorator(Context context, int layoutId)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        initRootLayout();

        inflateContent(layoutId);

        // Inflated after the content so the toolbar is the later FrameLayout child and draws on
        // top.
        inflateToolBar();

    }

    private void initRootLayout()
    {
        rootLayout = new FrameLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void inflateToolBar()
    {
        // Inflating with a parent attaches the layout and returns the parent itself, so
        // findViewById searches the whole root.
        View barView = inflater.inflate(R.layout.tools_bar, rootLayout);
        toolbar = (Toolbar) barView.findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            // setElevation exists only from API 21, hence the version check.
            barView.findViewById(R.id.appbar).setElevation(0);
        }
    }

    private void inflateContent(int layoutId)
    {
        contentView = inflater.inflate(layoutId, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        TypedArray array = context.getTheme().obtainStyledAttributes(themeAttrs);
        boolean overlay = array.getBoolean(0, false);
        // With overlay false and a theme height of 56dp, the content gets a 56dp top margin;
        // without the attribute, the support library's default bar height is used.
        int actionBarSize = (int) array.getDimension(1, (int) context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
        array.recycle();

        params.topMargin = overlay ? 0 : actionBarSize;

        rootLayout.addView(contentView, params);
    }

    public FrameLayout getRootLayout()
    {
        return rootLayout;
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }

    public View getContentView()
    {
        return contentView;
    }
}
