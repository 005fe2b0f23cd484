/*
 * Shows one forum module's conversations as a paged list, with a refresh action and a
 * new-conversation action in the menu. onActivityCreated builds the list with a spacer header and
 * a loading footer. It then starts a ConversationLoadTask, or rebinds the adapter kept from an
 * earlier load. Each task fetches page pageIndex + 1 of pageSize rows and appends it to the shared
 * adapter; a short page ends paging. The scroll listener starts the next load when the last row
 * shows. Refresh, or result 1 for request 8, clears the rows and loads again from page 0. A tapped
 * row is stored in the shared forumState and passed to the host activity's listener.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.medical.news.online.R;

import util.BaseTask;
import util.MenuIconTinter;
import api.ForumHelper;
import model.Conversation;
import model.ConversationPage;
import model.ForumSession;
import util.DateFormatUtils;
import util.DimensionUtils;
import util.ErrorLogger;
import util.ThemeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    public OnConversationSelectedListener listener;
    public ApplicationContext appContext;
    public long forumModuleId;

    public ConversationLoadTask loadTask;
    public TextView emptyView;
    public ListView listView;
    public ForumSession user;
    /**
     * -1 means no page has loaded yet. The task requests pageIndex + 1, so the first request is
     * page 0. The value only grows on a successful page, so a failed page is asked for again at
     * the same index.
     */
    public int pageIndex = -1;
    /**
     * Also the end-of-data test: a page with fewer than 20 rows is taken as the last one.
     */
    public int pageSize = 20;
    /**
     * Controls both the footer spinner and further scroll loads. onPostExecute clears it after a
     * short page, and onPreExecute sets it again when a reload starts from page 0.
     */
    public boolean hasMore = true;
    public View footerView;
    /**
     * Checked by the scroll listener before it starts another load. onPostExecute sets it back to
     * false after a successful page.
     */
    public boolean loading = false;
    public ConversationAdapter adapter;

    /**
     * Resolves the theme's actionBarSize attribute to pixels. Returns -1 if the theme does not
     * define it.
     */
    public int getActionBarHeight()
    {
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    // Container Activity must implement this interface
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Attaching to an activity that lacks the interface fails at once with a message
            // naming the activity, rather than failing later at the first tap.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        try
        {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Bundle.getLong returns 0 when the key is absent.
            forumModuleId = getArguments().getLong("ARG_MODULE_ID");

            // This session is read later by the new-conversation menu action to decide between
            // signing in and composing.
            user = appContext.forumManager.getSession(forumModuleId);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme())
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView = (ListView) view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            // An empty spacer row, as tall as the action bar plus 2 dp, so the first conversation
            // starts below that height. Because it is list position 0, every adapter index is the
            // list position minus one.
            View headerView = new View(getActivity());

            headerView.setLayoutParams(
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            getActionBarHeight() + DimensionUtils.dpToPixels(appContext, 2)));
            headerView.setMinimumHeight(getActionBarHeight());
            // Being clickable, the spacer takes its own taps, so they never reach the item click
            // listener and selectConversation never reads adapter index -1.
            headerView.setClickable(true);

            listView.addHeaderView(headerView);

            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectConversation(position);
                }
            });

            listView.setOnScrollListener(new ListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is on screen. Example: header plus 20 rows plus
                    // footer gives 22 items, so firstVisibleItem 16 with 6 visible sums to 22 and
                    // loads the next page.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        // A new task starts only after the previous one has finished, so fast
                        // scrolling cannot run two page loads at once.
                        if (loadTask != null && loadTask.getStatus() == BaseTask.Status.FINISHED) {
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }

                    }
                }
            });

            // The footer spinner is shown only while more pages may exist, as a row that takes no
            // taps. onPostExecute removes it after a short page.
            if (hasMore)
            {
                footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A non-null task means this instance already loaded before its view was rebuilt. A
            // finished task's adapter is rebound here; a running task binds the list itself in
            // onPostExecute.
            if (loadTask != null)
            {
                if (loadTask.getStatus() == BaseTask.Status.FINISHED)
                {
                    if(adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // A finished task without an adapter means no page ever succeeded, so the
                        // empty text is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else // New Page
            {
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }

        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);
            // White icons are used when the foreground color computed for the action bar
            // background is white; grey600 icons otherwise.
            if (ThemeUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a load is running. Otherwise the rows are cleared and both views
                // hidden until the new page arrives. pageIndex is reset so the task fetches page
                // 0, and onPreExecute restores the footer if paging had ended.
                if (loadTask == null || loadTask.getStatus() == BaseTask.Status.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    pageIndex = -1;
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_conversation:
                // A user who is not signed in is sent to the sign-in screen through the
                // application context, with no result expected. Signed-in users open the composer
                // for result with request code 8, which onActivityResult reacts to.
                if (!user.isSignedIn()) {
                    Intent forumSignInActivity = new Intent(appContext, ForumSignInActivity.class);
                    forumSignInActivity.putExtra("ARG_MODULE_ID", forumModuleId);
                    appContext.startActivity(forumSignInActivity);
                } else {
                    Intent forumNewConversationActivity = new Intent(appContext, ForumNewConversationActivity.class);
                    forumNewConversationActivity.putExtra("ARG_MODULE_ID", forumModuleId);
                    getActivity().startActivityForResult(forumNewConversationActivity, 8);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    public final void selectConversation(int position) {
        // Subtracts one for the spacer header at list position 0.
        Conversation item = adapter.getItem(position-1);
        // Stored before the listener runs, so the receiver can read the chosen conversation from
        // the shared state.
        appContext.forumState.currentConversation = item;
        listener.onConversationSelected(forumModuleId, item.id);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 8 with result 1 reloads from page 0 like the refresh action. Unlike refresh, it
        // does not wait for a running load.
        if (requestCode == 8) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                pageIndex = -1;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView shortContentView;
        public TextView timeView;
    }

    /**
     * Sets the progress bar to GONE when the fade-out ends, so it stays hidden once the animation
     * finishes.
     */
    public class ProgressAnimationListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressAnimationListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

    }
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public List<Conversation> items;
        public int layoutResId;
        public ApplicationContext context;
        public LayoutInflater inflater;

        /**
         * resource goes only to the superclass. getView inflates layoutResId, the themed card
         * layout, and reads rows from items.
         */
        public ConversationAdapter(Context context, int resource, List<Conversation> items, int layoutResId) {
            super(context, resource, items);
            this.context = (ApplicationContext)context.getApplicationContext();
            this.items = items;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ConversationViewHolder holder = null;

            try {
                // New rows are inflated and get a holder; recycled rows reuse the holder stored in
                // their tag.
                if (row == null) {

                    row = inflater.inflate(layoutResId, null, false);

                    holder = new ConversationViewHolder();
                    holder.authorView = (TextView) row.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) row.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) row.findViewById(R.id.conversationtitle);
                    holder.shortContentView = (TextView) row.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) row.findViewById(R.id.usericon);

                    row.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) row.getTag();
                }

                Conversation conversation = items.get(position);

                String urlAvatar = null;
                String authorName = null;

                // participants maps author ids to maps holding an "icon_url" string and a
                // "username" byte array. The bytes are decoded with the platform default charset.
                if (conversation.participants != null) {

                    HashMap<String, Object> authorList = conversation.participants;
                    if (authorList.containsKey(conversation.authorId)) {
                        HashMap<String, Object> author = (HashMap<String, Object>) authorList.get(conversation.authorId);
                        if (author.containsKey("icon_url")) {
                            urlAvatar = (String) author.get("icon_url");
                        }
                        if (author.containsKey("username")) {
                            byte[] authorBytes = (byte[]) author.get("username");
                            authorName = new String(authorBytes);
                        }
                    }
                }

                // Without an avatar address, the default avatar replaces a recycled row's one.
                if (urlAvatar != null && urlAvatar.length() > 0) {
                    Uri uri = Uri.parse(urlAvatar);
                    DraweeController controller =
                            Fresco.newDraweeControllerBuilder()
                                    .setUri(uri)
                                    .setAutoPlayAnimations(true)
                                    .setOldController(holder.avatarView.getController())
                                    .build();
                    holder.avatarView.setController(controller);
                } else {
                    if (context.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Without a participant entry or username, the raw author id is shown as the name.
                if (authorName == null) {
                    authorName = conversation.authorId;
                }

                holder.authorView.setText(authorName);

                // A date on today's calendar day shows only the time; any other day shows the
                // date. Both use the device's default time zone.
                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);

                    Date currentDate = new Date();

                    if (DateFormatUtils.isSameDay(conversation.date, currentDate)) {
                        holder.timeView.setText(DateFormatUtils.formatTime(context, conversation.date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateFormatUtils.formatDate(context, conversation.date, TimeZone.getDefault()));
                    }
                } else {
                    // The text is cleared so a recycled row does not keep the previous
                    // conversation's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (context.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                }

                // The title is hidden when missing or empty, so a recycled row does not show an
                // old title.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return row;
        }
    }

    /**
     * Throws inside the try if the view is gone; the exception is only logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fades the bar out instead of hiding it at once. The listener sets it to GONE when the fade
     * ends.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new ProgressAnimationListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

        public class ConversationLoadTask extends BaseTask<Void, Void, ForumHelper.TopicPage<ConversationPage>> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
            // A load from the first page (a reload) pages again, with the footer back.
            if (pageIndex == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
        }

        @Override
        public ForumHelper.TopicPage<ConversationPage> doInBackground(Void... params) {
            try {
                // Reads pageIndex on the background thread. The field only changes in
                // onPostExecute on the main thread, after this call has returned.
                int index = pageIndex + 1;
                return appContext.forumManager.getConversations(forumModuleId, index, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // A null result, from an exception here, takes the error branch in onPostExecute.
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumHelper.TopicPage<ConversationPage> result)
        {
            // A detached fragment skips all view and resource work, so results that arrive late
            // are dropped.
            if (isAdded())
            {
                if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                    pageIndex++;

                    // The first successful page creates the adapter over the returned list, with a
                    // dark or light card layout chosen by theme. Later pages are appended to it.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                        } else {
                            adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(result.data.conversations);

                        // The adapter can exist while the list has none bound, such as when the
                        // view was rebuilt while this task was running.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // Example: a 20-row page keeps paging on. A 7-row page turns it off, removes
                    // the footer and stops scroll loads.
                    if (result.data.conversations.size() < pageSize)
                    {
                        hasMore = false;
                    }

                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);

                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);

                        emptyView.setVisibility(View.GONE);
                    }

                    // After the first page, the list scrolls to the first row below the spacer
                    // header.
                    if (pageIndex == 0) {
                        listView.setSelectionAfterHeaderView();
                    }
                    loading = false;
                    hideProgressBar();
                } else {
                    // Rows already loaded stay on screen.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);

                        emptyView.setVisibility(View.VISIBLE);
                    }

                    String errorMessage;
                    // The server's message is shown when it is present; otherwise a standard error
                    // string.
                    if (result == null || result.message == null || result.message.length() <= 0) {
                        errorMessage = getResources().getString(R.string.standard_error_message);
                    } else {
                        errorMessage = result.message;
                    }

                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
                // The progress bar is hidden after both success and failure.
                hideProgressBar();
            }
        }
    }
}
