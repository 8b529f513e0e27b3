/*
 * Builds a repair-request form whose image grid shows the picked photos plus a trailing add cell.
 * Tapping the add cell opens a multi-image picker, limited to 9 and given the current selection,
 * under request code 999. Tapping a photo opens GalleryActivity under request code 888. Either
 * result replaces selectedImages and refreshes the grid. Each cell's role is stored as a tag keyed
 * by R.id.grid_view, either the string "add" or the photo's Integer index, and onClick reads it to
 * decide what to open. The phone and contact rows launch InputActivity with a title, hint and
 * message, without waiting for a result.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.commons.controller.FilterImageView;

import java.util.ArrayList;
import java.util.Arrays;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import roboguice.inject.InjectView;

public class AddCustomServiceDetailActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.grid_view) private GridView imageGrid;
    @InjectView(R.id.phone_layout) private View phoneLayout;
    @InjectView(R.id.master_layout) private View masterLayout;
    private ImageGridAdapter imageAdapter;
    /**
     * Local file paths of the chosen photos. Each picker or gallery result replaces the whole
     * list.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_custom_service_detail);
        showBackButton();
        setTitle("申报维修");
        setRightText("提交");
        imageAdapter = new ImageGridAdapter();
        imageGrid.setAdapter(imageAdapter);
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddCustomServiceDetailActivity.this, InputActivity.class);
                intent.putExtra("title", "联系电话");
                intent.putExtra("hint", "请输入联系电话");
                intent.putExtra("message", "");
                startActivity(intent);
            }
        });
        masterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddCustomServiceDetailActivity.this, InputActivity.class);
                intent.putExtra("title", "联系人");
                intent.putExtra("hint", "请输入联系人");
                intent.putExtra("message", "建议输入真实姓名");
                startActivity(intent);
            }
        });
    }

    private void openImagePicker() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("max_select_count", 9);
        intent.putExtra("select_count_mode", 1);
        // Hands the current paths to the picker as default_list; an empty or null selection sends
        // nothing.
        if (selectedImages != null && selectedImages.size() > 0) {
            intent.putExtra("default_list", selectedImages);
        }
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999 && resultCode == RESULT_OK) {
            // The picker's result replaces the list. If the extra is absent, selectedImages
            // becomes null, which getCount counts as zero photos.
            selectedImages = data.getStringArrayListExtra("select_result");
            imageAdapter.notifyDataSetChanged();
        } else if (requestCode == 888 && resultCode == RESULT_OK) {
            selectedImages = new ArrayList<>();
            // GalleryActivity returns a String array, which is copied into a new mutable list.
            selectedImages.addAll(Arrays.asList(data.getStringArrayExtra("images")));
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Reads the tag set in getView. "add" opens the picker; otherwise the tag is the photo's
        // Integer index, which picks the gallery's starting image.
        if ("add".equals(v.getTag(R.id.grid_view))) {
            openImagePicker();
        } else {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("images", selectedImages.toArray(new String[selectedImages.size()]));
            intent.putExtra("currentSrc", selectedImages.get((Integer) v.getTag(R.id.grid_view)));
            intent.putExtra("delete", false);
            startActivityForResult(intent, 888);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    class ImageGridAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getImagePath(position);
        }

        @Override
        public int getCount() {
            // one extra cell for the "add" button
            return (selectedImages == null ? 0 : selectedImages.size()) + 1;
        }

        public String getImagePath(int position) {
            return selectedImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cell size is the screen width minus 41 dp, split four ways. For example, 1080 px at
            // 3x density gives (1080 - 123) / 4 = 239 px, used as the height of each new cell.
            int width = (DisplayUtils.getScreenWidth(AddCustomServiceDetailActivity.this) - DisplayUtils.dpToPx(AddCustomServiceDetailActivity.this, 41)) / 4;
            View view = convertView;
            // New cells are created in code with the activity as their click listener. Recycled
            // cells keep both, so only the image and tag are reset below.
            if (convertView == null) {
                ImageView imageView = new FilterImageView(AddCustomServiceDetailActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, width));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(AddCustomServiceDetailActivity.this);
                view = imageView;
            }
            // The last position is always the add cell; with 3 photos, positions 0 to 2 show files
            // and position 3 shows the add icon.
            if (position == getCount() - 1) {
                ((ImageView) view).setImageResource(R.mipmap.iconfont_addphoto);
                view.setTag(R.id.grid_view, "add");
            } else {
                String url = "file://" + getImagePath(position);
                Glide.with(AddCustomServiceDetailActivity.this).load(url).centerCrop().crossFade().into((ImageView) view);
                view.setTag(R.id.grid_view, position);
            }
            return view;
        }
    }
}
