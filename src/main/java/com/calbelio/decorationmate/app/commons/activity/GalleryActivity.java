/*
 * Shows a list of images in a swipeable pager, one full-screen page per image, with an optional
 * "n/total" counter and delete button. onCreate reads the extras into images and into a parallel
 * originalIndexes list. The pager adapter then builds one Glide-loaded ImageView per position
 * straight from images. A confirmed delete removes the current entry from both lists together,
 * posts its original index on the default EventBus and rebuilds the pages; removing the last image
 * closes the screen. Every close goes through finish, which returns whatever images remain.
 */
package com.calbelio.decorationmate.app.commons.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.commons.Event;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-screen image viewer. Extras: "images" (String[]), "currentSrc" (the one shown first),
 * "isLocal" (file paths, the default, or URLs), "delete" (offer a delete button), "head" (a single
 * head image: no page counter), "isFullSize" (load at the original size). A delete posts
 * Event(DELETE_PHOTO, index in the given images); the images that remain are returned as "images".
 */
public class GalleryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Sources in pager order, read live by the adapter; it and originalIndexes must always change
     * together and at the same position.
     */
    private final List<String> images = new ArrayList<>();
    /** Position of each shown image in the "images" extra, so deletes report the caller's index. */
    private final List<Integer> originalIndexes = new ArrayList<>();
    /**
     * Decides how instantiateItem loads each source: as a File path when true, as a URL string
     * when false.
     */
    private boolean isLocal;
    /**
     * Hides the counter in updateIndex whatever the image count.
     */
    private boolean head;
    private boolean fullSize;

    private ViewPager pager;
    private TextView indexView;
    private TextView deleteButton;
    private GalleryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Intent intent = getIntent();
        String[] extraImages = intent.getStringArrayExtra("images");
        if (extraImages != null) {
            images.addAll(Arrays.asList(extraImages));
        }
        // Identity mapping at start: page i is the caller's image i, and the two only diverge
        // after a delete.
        for (int i = 0; i < images.size(); i++) {
            originalIndexes.add(i);
        }
        isLocal = intent.getBooleanExtra("isLocal", true);
        head = intent.getBooleanExtra("head", false);
        fullSize = intent.getBooleanExtra("isFullSize", false);
        boolean delete = intent.getBooleanExtra("delete", false);

        pager = (ViewPager) findViewById(R.id.gallery_pager);
        indexView = (TextView) findViewById(R.id.gallery_index);
        deleteButton = (TextView) findViewById(R.id.gallery_delete);
        // GONE rather than INVISIBLE, so the button takes no space when deleting is not offered.
        deleteButton.setVisibility(delete ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(this);

        adapter = new GalleryAdapter();
        pager.setAdapter(adapter);
        // Keeps the counter in step with swipes.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndex();
            }
        });

        // indexOf finds the first equal source; a missing or null currentSrc gives -1, and the
        // pager starts on the first page. With duplicates the first copy is shown.
        int current = images.indexOf(intent.getStringExtra("currentSrc"));
        pager.setCurrentItem(current < 0 ? 0 : current, false);
        updateIndex();
    }

    /**
     * Writes a one-based counter: the third of five images reads "3/5". Hidden for a head image or
     * when nothing is left.
     */
    private void updateIndex() {
        if (head || images.isEmpty()) {
            indexView.setVisibility(View.GONE);
        } else {
            indexView.setVisibility(View.VISIBLE);
            indexView.setText((pager.getCurrentItem() + 1) + "/" + images.size());
        }
    }

    /**
     * Shared by the delete button and every page's ImageView, which instantiateItem registers with
     * this activity.
     */
    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            confirmDelete();
        } else {
            // a tap on the image closes the viewer
            finish();
        }
    }

    /**
     * Nothing is removed until the dialog's confirm listener runs deleteCurrent; with no images
     * left no dialog is shown.
     */
    private void confirmDelete() {
        if (images.isEmpty()) {
            return;
        }
        DialogUtils.showConfirm(this, "确定删除这张图片吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrent();
            }
        }, null);
    }

    /**
     * Removes the page on screen from both lists. Example: images a, b, c; deleting b (page 1)
     * posts 1 and leaves originalIndexes [0, 2]; deleting c, now page 1, then posts 2, its place
     * in the caller's array.
     */
    private void deleteCurrent() {
        int position = pager.getCurrentItem();
        images.remove(position);
        // An int argument selects List.remove(int index), which returns the removed Integer, not
        // remove(Object).
        int originalIndex = originalIndexes.remove(position);
        EventBus.getDefault().post(new Event(Event.DELETE_PHOTO, originalIndex));
        // Deleting the last image closes the viewer, and finish then returns an empty "images"
        // array.
        if (images.isEmpty()) {
            finish();
            return;
        }
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so pages after
        // the removed one show their shifted sources.
        adapter.notifyDataSetChanged();
        updateIndex();
    }

    /**
     * Every way out, including a tap on an image and the last delete, reports RESULT_OK with the
     * remaining sources in their current order.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("images", images.toArray(new String[images.size()]));
        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * Builds pages straight from images; each page's key object is its own ImageView.
     */
    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Without this, ViewPager would keep its existing pages on notifyDataSetChanged and they
         * would show stale sources.
         */
        @Override
        public int getItemPosition(Object object) {
            // pages are rebuilt after a delete
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh view per page; a tap on it closes the viewer through onClick.
            ImageView imageView = new ImageView(GalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(GalleryActivity.this);
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            String src = images.get(position);
            // isLocal picks the load model: a File for a path, the raw string for a URL.
            DrawableRequestBuilder<?> request = isLocal
                    ? Glide.with(GalleryActivity.this).load(new File(src))
                    : Glide.with(GalleryActivity.this).load(src);
            // SIZE_ORIGINAL makes Glide decode at the image's own dimensions instead of the
            // view's.
            if (fullSize) {
                request = request.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            }
            request.fitCenter().into(imageView);
            // Returned as the page key; isViewFromObject matches it to the view by identity.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Runs whenever ViewPager drops a page, including for every page after a delete.
            container.removeView((View) object);
        }
    }
}
