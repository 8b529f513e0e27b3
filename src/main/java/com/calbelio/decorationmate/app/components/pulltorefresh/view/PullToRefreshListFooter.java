/*
 * Wraps an inflated footer layout whose content part can be collapsed, lifted by a bottom margin
 * and switched between a hint text and a progress view.
 */
package com.calbelio.decorationmate.app.components.pulltorefresh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;

public class PullToRefreshListFooter extends LinearLayout{
	private Context context;
	private View contentView;
	private View progressView;
	private TextView hintText;
	
	public PullToRefreshListFooter(Context context) {
		super(context);
		initView(context);
	}
	
	public PullToRefreshListFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	// state: 1 = ready, 2 = refreshing, otherwise normal
	public void setState(int state){
		// Everything is hidden first, so each state ends with one visible view: 1 shows the ready
		// hint, 2 the progress view alone, and any other value the normal hint.
		hintText.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.INVISIBLE);
		hintText.setVisibility(View.INVISIBLE);
		if(state == 1){
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.xlistview_footer_hint_ready);
		}else if(state == 2){
			progressView.setVisibility(View.VISIBLE);
		}else{
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(R.string.xlistview_footer_hint_normal);
		}
	}
	
	public void setBottomMargin(int height) {
		// Negative heights are ignored and leave the previous margin in place; zero is applied.
		if (height < 0) return ;
        LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }
    
    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
        return lp.bottomMargin;
    }
    
    public void hideContent(){
    	// Height 0 keeps the footer in its parent but takes its content out of the layout;
    	// showContent restores wrap_content.
    	LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
        lp.height = 0;
        contentView.setLayoutParams(lp);
    }
    
    public void showContent(){
    	LayoutParams lp = (LayoutParams)contentView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
    }
	
    private void initView(Context context){
		this.context = context;
		// Inflated without a root, so the layout's own root layout params are dropped; they are
		// set explicitly after addView to fill the width.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.xlistview_footer, null);
		this.addView(layout);  
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		contentView = layout.findViewById(R.id.xlistview_footer_content);
		progressView = layout.findViewById(R.id.xlistview_footer_progressbar);
		hintText = (TextView) layout.findViewById(R.id.xlistview_footer_hint_textview);
	}
}
