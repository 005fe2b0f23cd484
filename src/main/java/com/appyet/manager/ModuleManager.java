/*
 * Builds the forum module's record on demand. Its id comes from a packaged integer resource, and
 * its name and address come from PreferenceManager, where a stored preference overrides the
 * shipped string. Each call returns a new Module.
 */
package com.appyet.manager;

import com.appyet.data.Module;
import com.medical.news.online.R;

/**
 * The app's one module, the forum module, from the settings.
 */
public class ModuleManager {
    public final PreferenceManager preferenceManager;

    public ModuleManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    public long getForumModuleId() {
        return preferenceManager.context.getResources().getInteger(R.integer.forum_module_id);
    }

    public Module getModule(long id) {
        // Any other id gives null, so callers must check the result.
        if (id != getForumModuleId()) {
            return null;
        }
        Module module = new Module();
        module.id = id;
        module.name = preferenceManager.getString("forum_module_name", R.string.forum_module_name);
        module.address = preferenceManager.getString("forum_address", R.string.forum_address);
        return module;
    }
}
