/*
 * Extension module that takes the default plugin list for a conversation and removes the
 * file-sending plugin from it.
 */
package com.calbelio.decorationmate.app.android.chat;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class FilteredExtensionModule extends DefaultExtensionModule
{

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType)
    {
        List<IPluginModule> pluginModules = super.getPluginModules(conversationType);

        for (IPluginModule module : pluginModules) {
            if (module instanceof FilePlugin) {
                pluginModules.remove(module);
                // Stopping right after remove avoids continuing the for-each over a changed list,
                // which would throw ConcurrentModificationException; only the first FilePlugin is
                // removed.
                break;
            }
        }

        return pluginModules;
    }
}
