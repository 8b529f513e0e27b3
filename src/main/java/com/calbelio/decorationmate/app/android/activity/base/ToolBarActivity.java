/*
 * Base activity that places every content layout under a shared custom toolbar.
 * setContentView(int) has ToolBarDecorator build the view tree, installs the toolbar as the
 * support action bar, applies an icon font and routes all toolbar controls through one listener
 * that drops clicks too close to the last accepted one. Subclasses react by overriding the empty
 * click hooks and toggle controls with the show and hide helpers; the analytics agent is told
 * about each resume and pause.
 */
package com.calbelio.decorationmate.app.android.activity.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public abstract class ToolBarActivity extends RoboActionBarActivity
{
    /** 工具条 */
    public Toolbar toolbar;

    /** 主体内容视图 */
    public View contentView;

    /** 工具条控件 */
    @InjectView(R.id.back_btn)
    private LinearLayout backButton;

    @InjectView(R.id.title)
    private TextView titleView;

    @InjectView(R.id.right_btn)
    private TextView rightTextView;

    @InjectView(R.id.right_imgbtn)
    protected Button rightImageButton;

    @InjectView(R.id.cancel_btn)
    private TextView cancelButton;

    @InjectView(R.id.btnBack)
    private ImageButton backImageButton;

    /** 返回和关闭布局 */
    @InjectView(R.id.layBackAndClose)
    private View backAndCloseLayout;

    @InjectView(R.id.btnGoBack)
    private View goBackView;

    @InjectView(R.id.btnClose)
    private View closeView;

    private Typeface iconTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Loaded before super.onCreate so the typeface exists by the time a subclass's onCreate
        // calls setContentView.
        iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int contentViewLayoutId)
    {
        // Each call builds a fresh root holding the toolbar layout and the given content;
        // ToolBarDecorator decides the content's top margin.
        toolBarDecorator = new ToolBarDecorator(this, contentViewLayoutId);
        this.toolbar = toolBarDecorator.getToolbar();
        this.contentView = toolBarDecorator.getContentView();
        // Calls the View overload with the decorated root; the injected toolbar fields are used
        // only after this, once RoboGuice has injected views for the new content.
        setContentView(toolBarDecorator.getRootLayout());
        // Must come before setupActionBar, which reads getSupportActionBar() and needs this
        // toolbar installed.
        setSupportActionBar(toolbar);
        setupActionBar(toolbar);

        titleView.setTypeface(iconTypeface);
        rightTextView.setTypeface(iconTypeface);
        rightImageButton.setTypeface(iconTypeface);

        // 绑定事件监听
        backButton.setOnClickListener(clickListener);
        rightTextView.setOnClickListener(clickListener);
        rightImageButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        goBackView.setOnClickListener(clickListener);
        closeView.setOnClickListener(clickListener);
        backImageButton.setOnClickListener(clickListener);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Writes into the toolbar's own title view, because setupActionBar hides the action bar's
        // built-in title.
        titleView.setText(title);
    }

    protected void showBackButton()
    {
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the toolbar up for a screen that returns to its caller: shows the back button.
     */
    protected void initToolBar()
    {
        showBackButton();
    }

    protected void hideBackButton()
    {
        backButton.setVisibility(View.GONE);
    }

    protected void showCancelButton()
    {
        cancelButton.setVisibility(View.VISIBLE);
    }

    protected void hideCancelButton()
    {
        cancelButton.setVisibility(View.GONE);
    }

    protected void setRightTextColor(int resourceId)
    {
        rightTextView.setTextColor(getResources().getColor(resourceId));
    }

    protected void setRightText(CharSequence value)
    {
        rightTextView.setText(value);
        // A null or empty value hides the right-hand text view rather than showing it blank.
        if (TextUtils.isEmpty(value))
            rightTextView.setVisibility(View.GONE);
        else
            rightTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the given label as the right text action; an empty label hides it.
     */
    protected void recordOperation(String operation)
    {
        setRightText(operation);
    }

    protected void showButton(String text)
    {
        setRightText(text);
    }

    /**
     * Only shows the image button and sets its background; nothing here hides it again, and its
     * taps go to onRightTextClicked.
     */
    protected void showRightImageButton(int backgroundResid)
    {
        rightImageButton.setVisibility(View.VISIBLE);
        rightImageButton.setBackgroundResource(backgroundResid);
    }

    /**
     * Time of the last accepted toolbar click in milliseconds; starting at 0 lets the first click
     * through.
     */
    private long lastClickTime = 0;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            long currentClickTime = Calendar.getInstance().getTimeInMillis();

            long timeDiff = currentClickTime - lastClickTime;

            // With a click accepted at 1000 ms, a click at 1500 ms (gap 500) is dropped without
            // moving lastClickTime, while one at 1700 ms (gap 700) is accepted. Because the test
            // is strict, a gap of exactly 600 ms is dropped.
            if (timeDiff > 600) {

                lastClickTime = currentClickTime;

                if (v == backButton) {
                    onBackClicked();
                } else if (v == rightTextView) {
                    onRightTextClicked();
                } else if (v == rightImageButton) {
                    onRightTextClicked();
                } else if (v == cancelButton) {
                    onCancelClicked();
                } else if (v == goBackView) {
                    onGoBack();
                } else if (v == closeView) {
                    onCloseClicked();
                } else if (v == backImageButton) {
                    // The back layout and the back image button both end in onBackClicked, which
                    // finishes the activity unless overridden.
                    onBackClicked();
                }
            }
        }
    };

    /**
     * 增加对toolbar的支持
     *
     * @param toolbar
     */
    public void setupActionBar(Toolbar toolbar)
    {
        // Zero insets let the custom toolbar content start at the very edge, and the three flags
        // stop the action bar from drawing its own title and home or up icon over it.
        toolbar.setContentInsetsRelative(0, 0);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void onBackClicked()
    {
        finish();
    }

    protected void onRightTextClicked()
    {
    }

    protected void onCancelClicked()
    {
    }

    protected void onGoBack()
    {

    }

    protected void onCloseClicked()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the call in onPause so the analytics agent records each visible session of
        // this activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    private ToolBarDecorator toolBarDecorator;

    /**
     * 显示返回和关闭按钮
     */
    protected void showBackAndCloseLayout()
    {
        backAndCloseLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only reveals the back-and-close layout; taps on the go-back and close views reach onGoBack
     * and onCloseClicked, which subclasses override.
     */
    protected void onGoBackSetup()
    {
        showBackAndCloseLayout();
    }
}
