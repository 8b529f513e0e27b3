/*
 * Inflates every XML file in src/main/res/layout into a themed AppCompatActivity, collects each
 * failure with its layout name, and fails once with all of them listed.
 */
package com.calbelio.decorationmate;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.calbelio.decorationmate.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Every layout of the app inflates, with the classes it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // An AppCompat host with the app theme, so layouts that use AppCompat widgets and theme
        // attributes resolve.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        List<String> failed = new ArrayList<>();
        File[] layouts = new File("src/main/res/layout").listFiles();
        for (File file : layouts) {
            String name = file.getName().replace(".xml", "");
            try {
                // The R.layout field is looked up by file name, so "main.xml" maps to
                // R.layout.main; a file with no such field throws NoSuchFieldException and is
                // recorded.
                int id = R.layout.class.getField(name).getInt(null);
                LayoutInflater.from(activity).inflate(id, new FrameLayout(activity), true);
            } catch (Exception | Error e) {
                failed.add(name + ": " + e);
            }
        }
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
