/*
 * Shows a forum browsing screen by hosting a ForumBrowseFragment in this fragment's
 * forum_browse_root_frame. The module id comes from the "ModuleId" argument in onCreateView and is
 * passed to the child in its own arguments. The child is added by a runnable posted from
 * onActivityCreated, so the transaction runs after view setup finishes. onResume hands the hosting
 * MainActivity a resume callback built from this fragment.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.medical.news.online.R;

import callback.OnResumeCallback;
import util.ErrorLogger;

public class ForumBrowseHostFragment extends Fragment
{

    /**
     * Set in onCreateView and read later by the runnable posted in onActivityCreated, which runs
     * after the view exists.
     */
    public long moduleId;
    public ApplicationContext appContext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            Handler handler = new Handler();
            // A zero delay still moves the child transaction to a later turn of the main message
            // loop instead of committing inside this callback. The fragment may be detached by
            // then, so the runnable checks isAdded first.
            handler.postDelayed(new Runnable()
            {
                public void run()
                {

                    if (!isAdded())
                    {
                        return;
                    }

                    // Create fragment in container
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null)
                    {
                        Fragment forumBrowseFragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        forumBrowseFragment.setArguments(args);
                        forumBrowseFragment.setRetainInstance(true);

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.add(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            setMenuVisibility(true);

            // The cast requires a MainActivity host. Any exception here, a failed cast included,
            // is logged instead of crashing the resume.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setOnResumeCallback(new OnResumeCallback(mainActivity, this));

        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
    }

}
