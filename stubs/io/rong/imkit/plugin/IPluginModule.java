/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. A plugin of the chat screen's input bar (file,
 * picture, ...), named by its title.
 */
package io.rong.imkit.plugin;

import android.content.Context;

/**
 * Only the title exists here, while SDK plugins also give an icon and handle onClick.
 */
public interface IPluginModule {
    String getTitle(Context context);
}
