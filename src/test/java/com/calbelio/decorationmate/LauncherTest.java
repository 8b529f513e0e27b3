/*
 * Checks that the manifest's launch intent names LoginActivity, then starts that activity visible
 * on a 360x640dp xhdpi screen. It draws the decor view into a bitmap with native graphics and
 * walks the views for the text a user would see. Both the image and the text are written under
 * target before the assertion, so they are kept even when the expected text is missing.
 */
package com.calbelio.decorationmate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelio.decorationmate.app.android.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The program's start: the backend replacement on 127.0.0.1 and the app's launcher activity, as the
 * manifest names it. Leaves the screen as target/launcher.png and its visible text as target/launcher.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

    @Test
    public void theLauncherShowsTheLoginScreen() throws Exception {
        // Started first so that api.base names the backend before the launcher can use it.
        Jobs.backend();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // visible() attaches the window, so the decor view is laid out with a size to draw at.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().visible().get();

        View screen = login.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is the configured screen in
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory is relative to the test run's working directory.
        File target = new File("target");
        target.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(target, "launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        visibleText(screen, text);
        Files.write(new File(target, "launcher.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // The failure message is the whole visible text, so a failing run shows what the screen
        // did show.
        assertTrue(text.toString(), text.toString().contains("登录"));
    }

    /**
     * Walks depth-first in child order, so lines follow the view tree. isShown is false when the
     * view or any ancestor is not visible, which skips that whole subtree. An empty EditText adds
     * its hint, since that is what appears on screen; an empty text adds nothing.
     */
    private static void visibleText(View view, StringBuilder into) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence shown = t.getText().length() == 0 && t instanceof EditText ? t.getHint() : t.getText();
            if (shown != null && shown.length() > 0) {
                into.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
