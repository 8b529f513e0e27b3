/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. Gives the plugins the chat screen's input bar offers;
 * each call returns a fresh list that the caller may change. RongIM.setExtensionModule puts a
 * subclass in its place.
 */
package io.rong.imkit;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class DefaultExtensionModule {
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> modules = new ArrayList<IPluginModule>();
        // Only the file plugin, whereas the RongCloud SDK's default list also holds the image
        // plugin and others.
        modules.add(new FilePlugin());
        return modules;
    }
}
