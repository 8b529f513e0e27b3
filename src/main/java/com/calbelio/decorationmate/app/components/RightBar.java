/*
 * Draws a vertical index of '#' and A to Z and maps a touch on it to a letter. It asks the list's
 * SectionIndexer where that letter starts and scrolls the list there. The touched letter is shown
 * in a hint view while the finger is down. setListView and setHintView must be called before the
 * bar is touched. The list's adapter, once unwrapped, must implement SectionIndexer, or the cast
 * throws ClassCastException.
 */
package com.calbelio.decorationmate.app.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.calbelio.decorationmate.app.R;

public class RightBar extends View {
    private TextView hintView;
    private ListView listView;
    private float itemHeight;
    /**
     * Row i of the bar is the band from i to i+1 times itemHeight, used both for drawing and for
     * touch mapping.
     */
    char[] indexChars;
    private SectionIndexer sectionIndexer;

    private void init(){
        indexChars = new char[]{'#','A','B','C','D','E','F','G',
                'H','I','J','K','L','M','N','O','P','Q','R','S','T',
                'U','V','W','X','Y','Z'};
        // getDimension returns pixels, so the touch and draw maths below is in pixels.
        itemHeight = getResources().getDimension(R.dimen.rightBarItemHeight);
    }

    public RightBar(Context context) {
        super(context);
        init();
    }

    public RightBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RightBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setListView(ListView listview){
        listView = listview;
        // If the list has no adapter yet, this yields null, and onTouchEvent retries on the first
        // touch.
        sectionIndexer = (SectionIndexer) unwrapAdapter(listview);
    }

    private ListAdapter unwrapAdapter(ListView listview) {
        ListAdapter adapter = listview.getAdapter();

        // ListView wraps the adapter in a HeaderViewListAdapter when it has header or footer
        // views. At most one further wrapper is then removed.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        // Unwrap a wrapping adapter
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }

        return adapter;
    }

    public void setHintView(TextView hintv){
        hintView = hintv;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The height is truncated to an int before dividing, e.g. itemHeight 40 and y 130 give
        // index 3, which is 'C'. Touches above the bar map to '#' and below it to 'Z' after
        // clamping.
        int idx = (int) event.getY()/((int)itemHeight);

        if(idx>=indexChars.length){
            idx = indexChars.length-1;
        }else if(idx<0){
            idx = 0;
        }

        if(sectionIndexer==null){
            sectionIndexer = (SectionIndexer) unwrapAdapter(this.listView);
        }

        // The character itself is passed as the section, so 'A' arrives as 65; the adapter's
        // sections must be numbered by character code.
        final int position = sectionIndexer.getPositionForSection(indexChars[idx]);

        // The hint shows on DOWN and MOVE and hides on any other action, such as UP or CANCEL.
        if(event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE){
            hintView.setVisibility(VISIBLE);
            hintView.setText(indexChars[idx]+"");
            hintView.invalidate();
        }else {
            hintView.setVisibility(INVISIBLE);
        }

        // -1 means the letter has no position, and the list stays where it is. The position is the
        // unwrapped adapter's, so the list's header views come before it.
        if(position!=-1){
            listView.setSelection(position + listView.getHeaderViewsCount());
        }

        // The bar always consumes the event so it receives the whole gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(getResources().getColor(R.color.DEFAULT_GRAY));
        p.setTextSize(getResources().getDimensionPixelSize(R.dimen.rightBarItemTextSize));
        p.setTextAlign(Paint.Align.CENTER);
        // The width is halved as an int, then used as the x of centred text.
        float widthCenter = getMeasuredWidth() / 2;

        Log.d("CODE","widthCenter="+widthCenter);

        for(int i=0;i<indexChars.length;i++){
            String text = String.valueOf(indexChars[i]);
            // The baseline sits at the bottom of row i, so each letter is drawn inside the band
            // that onTouchEvent maps to it.
            int baseY = (i+1)*(int)itemHeight;
            canvas.drawText(text,widthCenter, baseY,p);
        }
        super.onDraw(canvas);
    }
}
