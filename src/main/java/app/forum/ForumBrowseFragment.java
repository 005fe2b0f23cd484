/*
 * Loads the module's forum list in the background, keeps only the forums whose parent is this
 * fragment's forum, and shows them in a themed list. onViewCreated reads the arguments, binds the
 * adapter to the shared forums list and starts LoadForumsTask. The task logs in first when the
 * session has no account info yet, then refills forums and notifies the adapter. A tap goes to
 * openForum, which chooses a nested list or a topic list by scanning the session's full forum list
 * that the task stored.
 */
package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.ContextConstants.DisplayMode;
import com.appyet.manager.ForumManager;
import com.medical.news.online.R;

import java.util.ArrayList;
import java.util.List;

import model.ForumInfo;
import model.ForumSession;
import util.BaseTask;
import util.ErrorLogger;

/**
 * Lists the forums whose parent is the "ForumId" argument (the root forums without one). A forum
 * with sub-forums, or one that only holds sub-forums, opens its own list; any other opens its
 * topics. Both replace this list in the parent fragment's forum_browse_root_frame.
 */
public class ForumBrowseFragment extends Fragment {

    /**
     * Read from the "ModuleId" argument; it selects the ForumManager session that every load and
     * click uses.
     */
    public long moduleId;
    /**
     * Parent forum id whose children are listed; it is "-1" when the argument is absent, so only
     * forums whose parent_id is "-1" appear.
     */
    public String forumId;
    public ApplicationContext appContext;
    public ListView listView;
    public TextView emptyView;
    /**
     * The adapter's own backing list: the task clears and refills it in place, so it must not be
     * swapped for another list object.
     */
    public List<ForumInfo> forums = new ArrayList<ForumInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId", "-1");
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        // Stays hidden until the load ends, so the empty message does not appear while the
        // progress view is still showing.
        emptyView.setVisibility(View.GONE);
        listView.setAdapter(new ForumAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The position indexes forums directly, because the adapter shows that same list
                // in the same order.
                openForum(forums.get(position));
            }
        });
        new LoadForumsTask().execute();
    }

    public void openForum(ForumInfo forum) {
        boolean hasChildren = false;
        // Scans every forum of the session, not just the displayed ones, because this forum's
        // children are not in the filtered list. It needs the list that getForums stored in the
        // session.
        for (ForumInfo other : appContext.forumManager.getSession(moduleId).forums) {
            hasChildren |= forum.forumId.equals(other.parentId);
        }
        Fragment fragment;
        Bundle args = new Bundle();
        // Example: forum 12 with any forum whose parent_id is "12" opens a new ForumBrowseFragment
        // for 12, even when its subOnly flag is false.
        if (forum.subOnly || hasChildren) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", forum.forumId);
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new ForumTopicFragment();
            // The topic fragment reads ARG_ keys, unlike this fragment's "ForumId" and "ModuleId",
            // so the arguments are built separately for each target.
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        }
        fragment.setArguments(args);
        String tag = fragment.getClass().getSimpleName();
        // Uses the parent's child manager so the new fragment replaces this one inside the host's
        // frame; adding to the back stack under the class name lets Back return to this list.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, fragment, tag).addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    public class ForumAdapter extends ArrayAdapter<ForumInfo> {

        public ForumAdapter() {
            super(appContext, R.layout.forum_topic, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout is chosen only when a row is first inflated and recycled rows keep
            // it, while the title and icon colour are reapplied on every bind.
            boolean dark = appContext.themeManager.isDarkTheme();
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(appContext).inflate(dark ? R.layout.forum_browse_item_card_dark
                        : R.layout.forum_browse_item_card_light, parent, false);
            }
            int color = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
            TextView title = (TextView) row.findViewById(R.id.title);
            title.setText(getItem(position).name);
            title.setTextColor(color);
            ((ImageView) row.findViewById(R.id.icon)).setColorFilter(color);
            return row;
        }
    }

    /**
     * Runs the network calls off the main thread; a null result stands for any failure.
     */
    public class LoadForumsTask extends BaseTask<Void, Void, List<ForumInfo>> {

        @Override
        protected List<ForumInfo> doInBackground(Void... params) {
            try {
                // The app's first load: like the topic loads, it logs in with the stored credentials.
                ForumManager forumManager = appContext.forumManager;
                // getSession also makes this session ForumManager.current, which isLoggedIn and
                // login act on, so it has to come before them.
                ForumSession user = forumManager.getSession(moduleId);
                // Account info is set only by loadAccountInfo, so its absence means this session
                // has not been set up yet in this process.
                if (user.accountInfo == null) {
                    if (!forumManager.isLoggedIn()) {
                        forumManager.login(appContext.accountManager.getUserName(user), appContext.accountManager.getPassword(user));
                    }
                    forumManager.loadAccountInfo(moduleId);
                }
                return forumManager.getForums(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ForumInfo> result) {
            // The fragment may have been removed while the task ran; getView and getActivity would
            // then not be usable.
            if (!isAdded()) {
                return;
            }
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            if (result == null) {
                // On failure forums is left as it was, so the empty view below reflects the
                // earlier contents.
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
            } else {
                forums.clear();
                for (ForumInfo forum : result) {
                    // Example: with forumId "-1", a forum whose parent_id is "-1" is kept and one
                    // whose parent_id is "5" is dropped.
                    if (forumId.equals(forum.parentId)) {
                        forums.add(forum);
                    }
                }
                ((ForumAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
            emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
