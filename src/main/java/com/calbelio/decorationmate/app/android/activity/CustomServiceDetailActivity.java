/*
 * Shows the customer-service detail screen as a list. A header holds a button that opens
 * AddCustomServiceDetailActivity, and below it are ten rows. Each row shows an ImageBox filled by
 * a PhotoAdapter over the same fixed list of seven remote image URLs. Photo tiles are square, a
 * third of the usable screen width, and loaded with Picasso. Tapping a tile opens GalleryActivity
 * on the whole list, starting at that photo, with deletion turned off.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.ui.ImageBox;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class CustomServiceDetailActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectView(R.id.detail_list_view)
    private ListView detailListView;

    private Button headButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_service_detail);
        showBackButton();
        setTitle("客服中心");

        // The list is passed as the parent so the header gets list layout params, while
        // attachToRoot is false so addHeaderView can add it.
        View headView = getLayoutInflater().inflate(R.layout.listview_custom_sercice_detail_head, detailListView, false);
        headButton = (Button)headView.findViewById(R.id.head_btn);
        headButton.setOnClickListener(this);

        // The header is added before setAdapter, the order older ListView versions require.
        detailListView.addHeaderView(headView);

        SectionAdapter sectionAdapter = new SectionAdapter();
        detailListView.setAdapter(sectionAdapter);
    }

    @Override
    public void onClick(View v) {
        // Only the header button is registered with this listener, so any click here opens the add
        // screen.
        startActivity(new Intent(this, AddCustomServiceDetailActivity.class));
    }


    class SectionAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // The row count is fixed at ten; rows carry no data, so getItem and getItemId return
            // constant values.
            return 10;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row layout is inflated once and carries its ViewHolder as a tag; recycled views
            // reuse it.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.listview_custom_detail_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // A new URL list and adapter are built on every bind, so every row shows the same
            // seven photos.
            List<String> photoUrls = new ArrayList<>();
            photoUrls.add("http://g.hiphotos.baidu.com/image/pic/item/0ff41bd5ad6eddc447d63bbc3edbb6fd52663347.jpg");
            photoUrls.add("http://d.hiphotos.baidu.com/image/pic/item/1f178a82b9014a90b559c9faae773912b31bee16.jpg");
            photoUrls.add("http://b.hiphotos.baidu.com/image/pic/item/d009b3de9c82d15825ffd75c840a19d8bd3e42da.jpg");
            photoUrls.add("http://h.hiphotos.baidu.com/image/pic/item/b219ebc4b74543a9bd0374211a178a82b80114c6.jpg");
            photoUrls.add("http://f.hiphotos.baidu.com/image/pic/item/37d3d539b6003af3a7a0528d312ac65c1138b6c1.jpg");
            photoUrls.add("http://n.sinaimg.cn/eladies/transform/20160302/zO8A-fxpvysv5119190.jpg");
            photoUrls.add("http://a0.att.hudong.com/53/45/01300000312288124286456416432_s.jpg");

            // Setting a fresh adapter replaces whatever a recycled ImageBox showed before.
            PhotoAdapter adapter = new PhotoAdapter(photoUrls);
            holder.imageBox.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            return convertView;
        }



        class ViewHolder{
            private ImageBox imageBox;

            private ViewHolder(View view){
                imageBox = (ImageBox)view.findViewById(R.id.imageBox);
            }
        }
    }


    class PhotoAdapter extends BaseAdapter{
        /**
         * Items are the URL strings themselves, and an item's id is its position.
         */
        List<String> photoUrls = new ArrayList<>();

        PhotoAdapter(List<String> photoUrls){
            // Keeps the caller's list reference; the click handler reads from the same list.
            this.photoUrls = photoUrls;
        }

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return photoUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The tile size starts as twice the activity_vertical_margin (one margin per side),
            // then becomes (screen width − 4dp − margins) / 3 with integer division: at 1080px
            // wide, 32px margins and 4dp = 12px, that is (1080 − 12 − 64) / 3 = 334px.
            int iconSize = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin) * 2;
            iconSize = (DisplayUtils.getScreenWidth(CustomServiceDetailActivity.this) - DisplayUtils.dpToPx(CustomServiceDetailActivity.this, 4) - iconSize) / 3;
            // A FilterImageView is created only when there is no recycled view, with full width,
            // height equal to the tile size, and center cropping.
            if (convertView == null) {
                convertView = new FilterImageView(CustomServiceDetailActivity.this);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, iconSize));
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Picasso shows the gray color until the image arrives, resizes it to an iconSize
            // square and center-crops it; loading into a reused view replaces the request made for
            // its previous position.
            RequestCreator creator = Picasso.with(CustomServiceDetailActivity.this).load(getItem(position).toString());
            creator.placeholder(R.color.LINE_GRAY).resize(iconSize, iconSize).centerCrop();
            creator.into((ImageView) convertView);
            // The position is stored on the view and the listener is set again on every bind, so a
            // click reads the index of the photo currently shown.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    Intent intent = new Intent(CustomServiceDetailActivity.this, GalleryActivity.class);
                    // The gallery receives every URL, starts at the tapped one, and is told the
                    // images are remote.
                    intent.putExtra("images", photoUrls.toArray(new String[photoUrls.size()]));
                    intent.putExtra("currentSrc", photoUrls.get(index));
                    intent.putExtra("isLocal", false);
                    intent.putExtra("delete", false);       //禁止查看大图的删除功能
                    startActivity(intent);

                    // The default open transition is replaced with a fade.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            return convertView;
        }
        
    }

}
