/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. The input bar's "send a file" plugin.
 */
package io.rong.imkit.widget.provider;

import android.content.Context;

import io.rong.imkit.plugin.IPluginModule;

/**
 * Gives only the title, while the SDK's plugin also opens a file picker when tapped.
 */
public class FilePlugin implements IPluginModule {
    @Override
    public String getTitle(Context context) {
        return "文件";
    }
}
