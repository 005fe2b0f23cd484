package callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

/**
 * Run by MainActivity when it resumes: while the fragment that registered it is still shown, its
 * forum module's name comes back as the title and the toolbar and overlay show again.
 */
public class OnResumeCallback implements Runnable {
    public final MainActivity activity;
    public final Fragment fragment;

    public OnResumeCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void run() {
        if (!fragment.isAdded()) {
            return;
        }
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.setTitle(appContext.moduleManager.getModule(fragment.getArguments().getLong("ModuleId")).name);
        activity.showToolbar(null);
        appContext.overlayController.show();
    }
}
