package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.medical.news.online.R;

/**
 * Hosts a ForumTopicFragment, with this fragment's arguments, in forum_topic_root_frame; a forum
 * that it opens goes into the same frame, a forum list into forum_browse_root_frame.
 */
public class ForumTopicHostFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction()
                    .add(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }
}
