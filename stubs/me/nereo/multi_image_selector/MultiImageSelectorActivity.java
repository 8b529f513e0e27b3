/*
 * Stand-in for the multi-image-selector library, which no registry serves: a screen that lists
 * the device's pictures (MediaStore, newest first) in a grid and returns the chosen file paths.
 * Extras: show_camera (a first cell that takes a photo with the camera app), max_select_count,
 * select_count_mode (0 single: a tap returns that picture; 1 multi: taps tick up to the maximum,
 * the done button returns them), default_list (paths ticked at the start). Result: RESULT_OK
 * with select_result, an ArrayList<String> of paths. Its layout is mis_activity_image_selector.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This activity shows one grid of all pictures, unlike the library's, which hosts a fragment with
 * a folder list and an image preview.
 */
public class MultiImageSelectorActivity extends Activity {

    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final String EXTRA_RESULT = "select_result";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private static final int REQUEST_CAMERA = 100;

    private boolean showCamera;
    private int maxCount;
    private int mode;
    private final ArrayList<String> selected = new ArrayList<>();
    private final List<String> images = new ArrayList<>();
    private File cameraFile;
    private Button doneButton;
    private ImageAdapter adapter;
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(60);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        mode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if (defaults != null && mode == MODE_MULTI) {
            selected.addAll(defaults);
        }

        setContentView(resource("mis_activity_image_selector", "layout"));
        GridView grid = (GridView) findViewById(resource("mis_grid", "id"));
        doneButton = (Button) findViewById(resource("mis_commit", "id"));
        View backButton = findViewById(resource("mis_back", "id"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        doneButton.setVisibility(mode == MODE_MULTI ? View.VISIBLE : View.GONE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
        updateDoneButton();

        loadImages();
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showCamera && position == 0) {
                    openCamera();
                    return;
                }
                String path = (String) adapter.getItem(position);
                if (mode == MODE_SINGLE) {
                    selected.clear();
                    selected.add(path);
                    returnResult();
                } else if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= maxCount) {
                    Toast.makeText(MultiImageSelectorActivity.this, "最多选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
                } else {
                    selected.add(path);
                }
                updateDoneButton();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private int resource(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private void loadImages() {
        images.clear();
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    images.add(path);
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "没有读取图片的权限", Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateDoneButton() {
        doneButton.setText(selected.isEmpty() ? "完成" : "完成(" + selected.size() + "/" + maxCount + ")");
        doneButton.setEnabled(!selected.isEmpty());
    }

    private void openCamera() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir.mkdirs();
        cameraFile = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && cameraFile != null) {
            if (resultCode == RESULT_OK && cameraFile.isFile()) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(cameraFile)));
                if (mode == MODE_SINGLE) {
                    selected.clear();
                }
                if (selected.size() < maxCount || mode == MODE_SINGLE) {
                    selected.add(cameraFile.getAbsolutePath());
                }
                returnResult();
            } else {
                cameraFile.delete();
            }
        }
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(selected));
        setResult(RESULT_OK, data);
        finish();
    }

    private Bitmap thumbnail(String path, int size) {
        Bitmap bitmap = thumbnails.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            thumbnails.put(path, bitmap);
        }
        return bitmap;
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return showCamera ? (position == 0 ? null : images.get(position - 1)) : images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(MultiImageSelectorActivity.this);
                ImageView image = new ImageView(MultiImageSelectorActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(Color.LTGRAY);
                cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                TextView mark = new TextView(MultiImageSelectorActivity.this);
                mark.setGravity(Gravity.CENTER);
                mark.setTextColor(Color.WHITE);
                cell.addView(mark, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            ImageView image = (ImageView) cell.getChildAt(0);
            TextView mark = (TextView) cell.getChildAt(1);
            String path = (String) getItem(position);
            if (path == null) {
                image.setImageBitmap(null);
                mark.setText("拍照");
                mark.setTextColor(Color.DKGRAY);
                mark.setBackgroundColor(Color.TRANSPARENT);
            } else {
                image.setImageBitmap(thumbnail(path, size));
                boolean checked = selected.contains(path);
                mark.setTextColor(Color.WHITE);
                mark.setText(checked ? "✓ " + (selected.indexOf(path) + 1) : "");
                mark.setBackgroundColor(checked ? Color.argb(0x80, 0, 0x7A, 0xCC) : Color.TRANSPARENT);
            }
            return cell;
        }
    }
}
