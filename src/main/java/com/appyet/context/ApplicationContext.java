/*
 * Sets up Fresco with buffer memory chunks, the Java transcoder and native code disabled, then
 * creates one instance of each manager. Screens cast getApplicationContext to this class and share
 * these instances for the life of the process.
 */
package com.appyet.context;

import android.app.Application;

import com.appyet.manager.AccountManager;
import com.appyet.manager.ForumManager;
import com.appyet.manager.ForumState;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.OverlayController;
import com.appyet.manager.PreferenceManager;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.ThemeManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The application: creates the managers and initialises Fresco (with its Java decoders).
 */
public class ApplicationContext extends Application {
    public PreferenceManager preferenceManager;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public AccountManager accountManager;
    public ForumManager forumManager;
    public ForumState forumState;
    public ScreenTracker screenTracker;
    public OverlayController overlayController;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco has to be initialised before any of its views are inflated, and
        // Application.onCreate runs before any activity is created.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);

        // Created first because the theme and module managers take it; the forum manager in turn
        // needs the module manager for module addresses.
        preferenceManager = new PreferenceManager(this);
        themeManager = new ThemeManager(preferenceManager);
        moduleManager = new ModuleManager(preferenceManager);
        accountManager = new AccountManager(this);
        forumManager = new ForumManager(moduleManager);
        forumState = new ForumState();
        screenTracker = new ScreenTracker();
        overlayController = new OverlayController();
    }
}
