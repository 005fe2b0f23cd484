/*
 * Shows a paged list of forum topics for one module, in a mode taken from the fragment arguments:
 * browsing a forum, subscribed, participated, unread, timeline, topics started or replied to by a
 * user, or search results. onActivityCreated wires up the list, its spacer header, loading footer,
 * floating button and listeners, then starts a LoadTopicsTask. The task fetches a page through
 * appContext.forumManager in the background, and on the UI thread turns TopicInfo and ForumInfo
 * records into ForumListItem rows that TopicAdapter draws. The shared fields page, hasMore and
 * loading drive paging: page starts at -1, a successful load with data increments it, reaching the
 * end of the list starts the next load, and the refresh paths clear the adapter and set page back
 * to -1. Taps, context menu items and the options menu open topics or forums, toggle
 * subscriptions, share, search or start a new topic.
 */
package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.ContextConstants.DisplayMode;
import com.appyet.context.ContextConstants.ScreenType;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.medical.news.online.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import api.ForumHelper;
import api.ForumHelper.SubscribeResult;
import api.ForumHelper.TopicPage;
import util.DateFormatUtils;
import util.DimensionUtils;
import util.ErrorLogger;
import util.ThemeUtils;
import model.ForumInfo;
import model.ForumListItem;
import model.ForumSession;
import model.TopicInfo;
import util.BaseTask;
import util.BaseTask.Status;
import util.ColorBlender;
import util.MenuIconTinter;

/**
 * The suppression covers deprecated framework calls used below, such as
 * getResources().getColor(int), onAttach(Activity), onActivityCreated and getUserVisibleHint.
 */
@SuppressWarnings("deprecation")
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	/**
	 * Taken from the search menu item's action view in onCreateOptionsMenu, and only when the host
	 * is MainActivity; setupSearchView then configures it.
	 */
	public SearchView searchView;
	/**
	 * Stays null until onCreateOptionsMenu runs. onResume's app bar search handler and
	 * onQueryTextSubmit both use it to expand or collapse the search view.
	 */
	public MenuItem searchMenuItem = null;

	/**
	 * Read from ARG_MODULE_ID in onActivityCreated and passed to every forumManager call and to
	 * the activities started from here.
	 */
	public long moduleId;
	/**
	 * userName and userId come from the arguments and are sent by the Participated, StartedBy and
	 * RepliedBy loads.
	 */
	public String userName;
	public String userId;
	/**
	 * Query text for the Search display mode, passed to searchTopics on each page load.
	 */
	public String searchQuery;
	public Module module;
	/**
	 * Forum session for moduleId, fetched in onActivityCreated. Its sign-in and unread-support
	 * flags decide row colours, menu visibility and whether a new-topic request goes to the
	 * sign-in screen.
	 */
	public ForumSession user;
	/**
	 * Set in onCreate only when the host is MainActivity. It stays null otherwise, so the scroll
	 * callbacks skip toolbar hiding.
	 */
	public MainActivity mainActivity;
    /**
     * Set only when the arguments contain ARG_FORUM_ID. Browse loads and new-topic requests use
     * it.
     */
    public String forumId;

	/**
	 * Host activity, cast in onAttach. openTopic reports the chosen topic through it.
	 */
	public OnForumSelectedListener listener;
    /**
     * Empty spacer row added as a list header so the first row starts below the toolbar.
     */
    public View headerView;
	/**
	 * Built by the first load that returns data and then appended to by later pages. It outlives
	 * view recreation, and onActivityCreated reattaches it to a new list.
	 */
	public TopicAdapter adapter;
	public ObservableListView listView;
    public TextView emptyView;
	/**
	 * The most recent page load. It is null until the first load. The scroll trigger and the
	 * refresh paths start a new task only when this one has FINISHED, so only one load runs at a
	 * time.
	 */
	public LoadTopicsTask loadTask;
	public ApplicationContext appContext;
    /**
     * Cleared when a page comes back short or the mode has a single page, and set again when a
     * load starts from page 0. It gates scroll loading and the footer.
     */
    public boolean hasMore = true;
    /**
     * True between onPreExecute and onPostExecute of a load. onScroll reads it so reaching the
     * footer again during a load does not start a second one.
     */
    public boolean loading = false;
    /**
     * Index of the last page merged into the adapter, where -1 means nothing is loaded yet.
     * doInBackground asks for page + 1, so the first load requests page 0, and after it succeeds
     * page becomes 0 and the next scroll load asks for page 1.
     */
    public int page = -1;
    /**
     * Page size sent with each request. A page whose topic list is shorter than this ends paging.
     */
    public int pageSize = 20;
    public int topicOffset = 0;
    /**
     * Read from ARG_DISPLAY_MODE. It picks which forumManager call doInBackground makes, and
     * Browse alone shows the new-thread item and the floating button.
     */
    public DisplayMode displayMode;
    /**
     * The "loading" row at the bottom of the list. It is added while hasMore is true and removed
     * once paging ends, and its presence counts in onScroll's totalItemCount.
     */
    public View footerView;
    /**
     * 1 when the spacer header was added, which happens for a ForumSearchActivity or MainActivity
     * host, and 0 otherwise. List positions minus this give adapter indices, and adapter indices
     * plus this give list positions.
     */
    public int headerCount;
    public FloatingActionButton actionButton;
    /**
     * Set in onCreateOptionsMenu to whether the mode is Browse. onActivityCreated and the scroll
     * callbacks read it to decide whether the button may be shown.
     */
    public boolean fabVisible = false;

    /**
     * Used by onRefresh to post the delayed reset of the swipe indicator.
     */
    public final Handler handler = new Handler();

    /**
     * Hides the progress bar once the fade-out ends. Without the GONE at the end, the bar would
     * reappear at full opacity when the animation stops.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Fades the shared progress bar out rather than hiding it at once. It does nothing when the
     * fragment has no view, and any exception is logged rather than thrown.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Shows the progress bar immediately, with no animation. A failure to find the view is logged.
     */
    public final void showProgressBar() {
        try {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

	/**
	 * Caches the child views of one list row so recycled rows skip findViewById. Forum rows fill
	 * only forumIcon and forumNameView, and topic rows fill the rest; a row is only reused for the
	 * same type, so the filled fields match.
	 */
	public class ViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView replyCountView;
		public ImageView replyIcon;
		public ImageView breaker;
		public TextView likeCountView;
		public ImageView likeIcon;
		public ImageView likeBreaker;
		public TextView viewCountView;
		public ImageView viewIcon;
		public ImageView viewBreaker;
		public ImageView subscribeIcon;
		public SimpleDraweeView userIcon;
		public TextView shortContentView;
		public TextView timeView;
		public ImageView stickyIcon;
		public ImageView announcementIcon;
		public ImageView closedIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView forumNameView;
        public ImageView forumIcon;
	}

	/**
	 * Adapter over ForumListItem with two row layouts: the forum card, chosen by the current
	 * theme, and the topic card given as layoutResId. The resource passed to super is only what
	 * ArrayAdapter's own getView would inflate, and getView is overridden here.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumListItem> {
		public ApplicationContext appContext;
		public int layoutResId;
		public LayoutInflater inflater;

		public TopicAdapter(Context context, int resource, List<ForumListItem> items, int layoutResId) {
			super(context, resource, items);
			// The application context outlives the fragment, and its theme manager is read on
			// every row bind.
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        /**
         * Uses the item type's ordinal as the view type so ListView recycles forum rows only into
         * forum rows and topic rows only into topic rows.
         */
        @Override
        public int getItemViewType(int position) {
            ForumListItem item = getItem(position);

            return item.type.ordinal();
        }

        /**
         * Must match the number of ItemType values in use. ListView requires each getItemViewType
         * result to lie in 0 to count - 1, so the two ordinals must be 0 and 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

		/**
		 * Binds one row. A recycled convertView is reused along with its tagged ViewHolder,
		 * otherwise a layout is inflated and its holder built. Every visual property is set in
		 * both directions, because a recycled row still carries the previous item's state.
		 * Exceptions are logged, and the view is returned even if binding failed partway.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder = null;

                    if (itemView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            // Inflated with no parent. The list assigns layout params when it adds
                            // the row.
                            itemView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            itemView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();

                        holder.forumIcon = (ImageView) itemView.findViewById(R.id.icon);
                        holder.forumNameView = (TextView) itemView.findViewById(R.id.title);
                        itemView.setTag(holder);
                    } else {
                        holder = (ViewHolder) itemView.getTag();
                    }

                    ForumListItem item = getItem(position);

                    holder.forumNameView.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // A signed-in user on a forum that supports unread tracking sees forums
                        // with no new posts in the dimmer footer colour. All other cases use the
                        // title colour.
                        if (user.isUnreadSupported() && user.isSignedIn() && !(item.hasNewPost)) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (user.isUnreadSupported() && user.isSignedIn() && !(item.hasNewPost)) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            } else {
                try {
                    ViewHolder holder = null;

                    if (itemView == null) {
                        itemView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();

                        holder.titleView = (TextView) itemView.findViewById(R.id.topictitle);
                        holder.replyCountView = (TextView) itemView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) itemView.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) itemView.findViewById(R.id.breaker);
                        holder.likeCountView = (TextView) itemView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) itemView.findViewById(R.id.like_icon);
                        holder.likeBreaker = (ImageView) itemView.findViewById(R.id.breaker3);
                        holder.viewCountView = (TextView) itemView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) itemView.findViewById(R.id.view_icon);
                        holder.viewBreaker = (ImageView) itemView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) itemView.findViewById(R.id.subscribe_icon);
                        holder.authorView = (TextView) itemView.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) itemView.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) itemView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) itemView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) itemView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) itemView.findViewById(R.id.topic_ann);
                        holder.closedIcon = (ImageView) itemView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) itemView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) itemView.findViewById(R.id.forumtitle);

                        itemView.setTag(holder);
                    } else {
                        holder = (ViewHolder) itemView.getTag();
                    }

                    ForumListItem item = getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        // The same read/unread dimming as forum rows, applied to the topic title
                        // only.
                        if (user.isUnreadSupported() && user.isSignedIn() && !(item.hasNewPost)) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (user.isUnreadSupported() && user.isSignedIn() && !(item.hasNewPost)) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                    // Strike-through marks deleted topics. The flag is cleared explicitly in the
                    // else branch, because a recycled row may still have it set.
                    if (item.isDeleted) {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    holder.titleView.setText(item.title);

                    // Secondary text (author, counts, time, excerpt) always uses the footer colour
                    // of the current theme.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Uses the first non-null of the three author names. When all are null, the
                    // text is cleared so a recycled row does not keep the previous author.
                    String author = null;
                    if (item.authorName != null) {
                        author = item.authorName;
                    } else if (item.altAuthorName != null) {
                        author = item.altAuthorName;
                    } else if (item.fallbackAuthorName != null) {
                        author = item.fallbackAuthorName;
                    }
                    if (author == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(author);
                    }

                    // A count of zero or less hides both the number and its icon, so rows without
                    // statistics take less space.
                    if (item.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(item.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(item.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // The like separator follows the like count's visibility, unlike the other two
                    // separators, which are worked out from the counts below.
                    if (item.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(item.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);

                        holder.likeBreaker.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.likeBreaker.setVisibility(View.GONE);
                    }

                    // Uses postTime, falling back to altPostTime. A date on the same day as now
                    // shows only the time, and an older one shows the date, both in the device's
                    // default time zone.
                    Date dt = null;
                    if (item.postTime != null) {
                        dt = item.postTime;
                    } else if (item.altPostTime != null) {
                        dt = item.altPostTime;
                    }
                    if (dt != null) {
                        holder.timeView.setVisibility(View.VISIBLE);

                        Date today = new Date();
                        if (DateFormatUtils.isSameDay(dt, today)) {
                            holder.timeView.setText(DateFormatUtils.formatTime(appContext, dt, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateFormatUtils.formatDate(appContext, dt, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date the time view stays VISIBLE with empty text, so it still
                        // counts as visible in the separator logic below.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // The avatar is loaded from its URL when one is given; otherwise the theme's
                    // default avatar drawable is set so a recycled row loses the previous image.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }
                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators are hidden first, then re-shown based on how many of reply
                    // count, view count and time are visible. Three visible shows both separators.
                    // Two shows only viewBreaker, unless the pair is reply and view without time.
                    // One leaves both hidden. Example: replies 5, views 0, time shown gives a
                    // count of 2, so viewBreaker alone appears.
                    holder.breaker.setVisibility(View.GONE);
                    holder.viewBreaker.setVisibility(View.GONE);

                    int visibleCount = 0;
                    if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                        visibleCount++;
                    }
                    if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                        visibleCount++;
                    }
                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        visibleCount++;
                    }

                    if (visibleCount == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.viewBreaker.setVisibility(View.VISIBLE);
                    } else if (visibleCount == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.viewBreaker.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.viewBreaker.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

			return itemView;
		}
	}

	/**
	 * Loads one page of rows. doInBackground fills the result fields off the UI thread, and
	 * onPostExecute reads them on the UI thread to update the adapter and the paging fields. A new
	 * instance is needed for every load.
	 */
	public class LoadTopicsTask extends BaseTask<Void, Void, Boolean> {
		public List<TopicInfo> stickyTopics;
		public List<TopicInfo> announcementTopics;
		public List<TopicInfo> topics;
		/**
		 * Stays true unless the StartedBy or RepliedBy result reports failure. Together with
		 * errorMessage it selects the first branch of onPostExecute.
		 */
		public boolean loadSucceeded = true;
		public String errorMessage;
        public List<ForumInfo> forums;

		@Override
		public void onPreExecute() {
			loading = true;
			// A load from page 0 (a refresh) pages again, with the footer back.
			if (page == -1 && !hasMore) {
				hasMore = true;
				listView.addFooterView(footerView, null, false);
			}
			if (adapter == null || adapter.getCount() == 0)
				showProgressBar();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				int preferPage = page + 1;

				if (user.config == null)
					appContext.forumManager.loadConfig(moduleId);
				if (user.accountInfo == null) {
					if (!appContext.forumManager.isLoggedIn()) {
						String username = appContext.accountManager.getUserName(user);
						String password = appContext.accountManager.getPassword(user);

						appContext.forumManager.login(username, password);
					}
					
					appContext.forumManager.loadAccountInfo(moduleId);
				}
				// Only page 0 of a forum also fetches its sticky ("TOP") and announcement ("ANN")
				// lists, which onPostExecute merges at the top. Later pages fetch plain topics
				// only.
				if (displayMode == DisplayMode.Browse) {
					if (preferPage == 0) {
						stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, preferPage, pageSize, "TOP");
						announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, preferPage, pageSize, "ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId, forumId, preferPage, pageSize, "");
				} else if (displayMode == DisplayMode.Subscribed) {
					topics = appContext.forumManager.getSubscribedTopics(moduleId, preferPage, pageSize);
					
					// Only on page 0, the subscribed forums are synced and read, so they appear
					// once as forum rows above the subscribed topics.
					if (preferPage == 0) {
						appContext.forumManager.syncSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (displayMode == DisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(moduleId, preferPage, pageSize, userName, userId);
				} else if (displayMode == DisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, preferPage, pageSize);
				} else if (displayMode == DisplayMode.Timeline) {
					topics = appContext.forumManager.getLatestTopics(moduleId, preferPage, pageSize);
				} else if (displayMode == DisplayMode.StartedBy) {
					// These two modes fetch everything in one unpaged request, so hasMore is
					// cleared and onPostExecute removes the footer, ending scroll loading.
					TopicPage<Void> topicPage = appContext.forumManager.getUserTopics(moduleId, userName, userId);
					if (topicPage!= null) {
						topics = topicPage.items;
						loadSucceeded = topicPage.success;
						errorMessage = topicPage.message;
					}
                    hasMore = false;
				} else if (displayMode == DisplayMode.RepliedBy) {
					TopicPage<Void> topicPage = appContext.forumManager.getUserReplies(moduleId, userName, userId);
					if (topicPage!= null) {
						topics = topicPage.items;
						loadSucceeded = topicPage.success;
						errorMessage = topicPage.message;
					}
                    hasMore = false;
				} else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, preferPage, pageSize, searchQuery);
                }
				
				return true;
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			return false;
		}
		
		/**
		 * Handles three outcomes. If the server reported failure, its message is shown and
		 * existing rows are kept. If the load ran without throwing, the fetched records are turned
		 * into rows. If it threw, a generic error is shown.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			
			try {
				// Every load ends here, whatever its outcome, so scrolling can load again.
				loading = false;
				// When the fragment is no longer attached, nothing else is touched; loading has
				// already been cleared above so later loads are not blocked.
				if(!isAdded())return;
                if (!loadSucceeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                } else if (result != null && result) {
                    // Neither list came back, so page is not advanced and the next load asks for
                    // the same page again.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                    } else {
                        page++;

                        // The topic list must accept add(0, item). Inserting each item at index 0
                        // reverses the sticky order, and announcements are inserted afterwards, so
                        // they end up above the stickies. Example: stickies [A, B] and
                        // announcement [C] give [C, B, A, ...page topics]. Deleted stickies and
                        // announcements are skipped. The page-size check below counts these merged
                        // rows too.
                        if (page == 0 && stickyTopics != null && stickyTopics.size() > 0) {
                            for(TopicInfo item : stickyTopics) {
                                if (!item.isDeleted) {
                                    item.isSticky = true;
                                    topics.add(0, item);
                                }
                            }
                        }

                        if (page == 0 && announcementTopics != null && announcementTopics.size() > 0) {
                            for(TopicInfo item : announcementTopics) {
                                if (!item.isDeleted) {
                                    item.isAnnouncement = true;
                                    topics.add(0, item);
                                }
                            }
                        }

                        // Rows are built in display order: forum rows first, then topic rows, each
                        // with its type set so the adapter picks the matching layout.
                        List<ForumListItem> items = new ArrayList<ForumListItem>();

                        if (forums != null && forums.size() > 0) {
                            for (ForumInfo forum : forums) {
                                ForumListItem forumListItem = new ForumListItem();
                                forumListItem.type = ForumListItem.ItemType.Forum;
                                forumListItem.forumId = forum.forumId;
                                forumListItem.forumName = forum.name;
                                forumListItem.forumDescription = forum.description;
                                forumListItem.hasNewPost = forum.hasNewPost;
                                forumListItem.forumLogoUrl = forum.logoUrl;
                                items.add(forumListItem);
                            }
                        }

                        // Copies the display fields and the moderation flags from the TopicInfo.
                        // The context menu and openTopic work only on these ForumListItem copies.
                        for (TopicInfo topic : topics) {
                            ForumListItem forumListItem = new ForumListItem();
                            forumListItem.type = ForumListItem.ItemType.Topic;
                            forumListItem.forumId = topic.forumId;
                            forumListItem.topicId = topic.topicId;
                            forumListItem.title = topic.title;
                            forumListItem.isSticky = topic.isSticky;
                            forumListItem.isAnnouncement = topic.isAnnouncement;
                            forumListItem.isClosed = topic.isClosed;
                            forumListItem.isDeleted = topic.isDeleted;
                            forumListItem.replyCount = topic.replyCount;
                            forumListItem.hasNewPost = topic.hasNewPost;
                            forumListItem.viewCount = topic.viewCount;
                            forumListItem.authorName = topic.authorName;
                            forumListItem.altAuthorName = topic.altAuthorName;
                            forumListItem.fallbackAuthorName = topic.fallbackAuthorName;
                            forumListItem.likeCount = topic.likeCount;
                            forumListItem.postTime = topic.postTime;
                            forumListItem.altPostTime = topic.altPostTime;
                            forumListItem.shortContent = topic.shortContent;
                            forumListItem.avatarUrl = topic.avatarUrl;
                            forumListItem.isSubscribed = topic.isSubscribed;
                            forumListItem.isApproved = topic.isApproved;
                            forumListItem.canClose = topic.canClose;
                            forumListItem.canDelete = topic.canDelete;
                            forumListItem.canStick = topic.canStick;
                            forumListItem.canMove = topic.canMove;
                            forumListItem.canApprove = topic.canApprove;
                            forumListItem.canRename = topic.canRename;
                            forumListItem.isMoved = topic.isMoved;

                            items.add(forumListItem);
                        }

                        // The first load with data creates the adapter using the theme's topic
                        // card layout. Later pages append with addAll, which also notifies the
                        // list. A list rebuilt after view recreation gets the existing adapter
                        // attached again.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(items);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }

                        // If we didn't reach the end yet, but we got less items than the page limit, there "should" be no more items
                        if (topics.size() < pageSize)
                            hasMore = false;

                        // Disable load on scroll if there are no more items to load
                        if (!hasMore)
                            listView.removeFooterView(footerView);

                        // Visibility is decided by the adapter's total row count, not by this
                        // page's count, so an empty later page leaves earlier rows on screen.
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        // After a first page or a refresh, the list scrolls to the first row below
                        // the spacer header.
                        if (page == 0) {
                            listView.setSelectionAfterHeaderView();
                        }

                        hideProgressBar();
                    }
                } else {
                    // This branch runs when doInBackground threw and returned false.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Rows already loaded stay on screen.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgressBar();
                }
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}
	
	/**
	 * Subscribes to or unsubscribes from one topic row. The row's flag is flipped before the
	 * request so the list shows the new state at once, and onPostExecute flips it back if the
	 * request fails.
	 */
	public class ToggleSubscribeTask extends BaseTask<Void, Void, SubscribeResult> {
		public ForumListItem topic;
		public int position;
		
		public ToggleSubscribeTask(int position) {
			// Adapter index, not list position. The caller has already subtracted headerCount.
			this.position = position;
		}
		
        /**
         * Shows the progress bar and looks up the row. Cancellation is requested when the row is
         * missing or is a forum row, since only topics can be subscribed.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            
            try {
            	topic = adapter.getItem(position);
        		if (topic == null)
        			cancel(false);
        		else if (topic.type != ForumListItem.ItemType.Topic) {
        			cancel(false);
        		}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
        }

		/**
		 * The flag decides which call to make and is flipped before the request. An exception
		 * returns null, which onPostExecute treats as a failure.
		 */
		@Override
		public SubscribeResult doInBackground(Void... params) {
			try {
				if (topic.isSubscribed) {
					topic.isSubscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
				} else {
					topic.isSubscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
			return null;
		}
		
        @Override
        public void onPostExecute(SubscribeResult result) {
            hideProgressBar();
            
    		// A null result means the request threw. The flag and the row icon flip back, and the
    		// server's message is shown if there is one, else the generic error.
    		if (result == null || !result.success) {
                topic.isSubscribed = !topic.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                	Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                	Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

	/**
	 * Implemented by the host activity. openTopic calls it with the module, the forum and the
	 * topic chosen.
	 */
	public interface OnForumSelectedListener {
		public void onForumSelected(Long moduleId, String forumId, String topicId);
	}

    /**
     * Resolves the actionBarSize theme attribute in pixels, returning -1 when it has no value. The
     * TypedArray is recycled before returning.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, new int[] { R.attr.actionBarSize });
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Takes a list position, including headers, and returns the on-screen row for it, or null when
     * that position is scrolled out of view. The offset from getFirstVisiblePosition is needed
     * because ListView keeps children only for visible rows.
     */
    public final View getChildViewAt(int index) {
        try {
            if (index >= listView.getFirstVisiblePosition() && index <= listView.getLastVisiblePosition()) {
                return listView.getChildAt(index - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return null;
    }

	/**
	 * Search runs in ForumSearchActivity rather than in this list. Returning true marks the submit
	 * as handled, so the SearchView does not launch its own search intent, and the expanded search
	 * view is collapsed.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the SearchView's default behaviour.
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

    /**
     * Opens a topic list for forumId when it is not subOnly and no session forum has it as parent,
     * or when metadata is the same String object as forumId. Otherwise a browse fragment is opened.
     */
    public void openForumOrBrowse(Long moduleId, String forumId, String metadata) {
        try {
            boolean hasSubForum = false;
            // This local session shadows the field, so the subforum scan uses a fresh lookup for
            // the moduleId passed in.
            ForumSession user = appContext.forumManager.getSession(moduleId);

            ForumInfo forumInfo = appContext.forumManager.getForum(moduleId, forumId);
            // An unknown forum id opens nothing.
            if (forumInfo == null) {
                return;
            }
            if (!forumInfo.subOnly) {
                // Scans the session's forums for any whose parentId equals forumId. The scan only
                // runs when the forum is not subOnly.
                for (ForumInfo forum : user.forums) {
                    if (!forum.parentId.equals(forumId))
                        continue;

                    hasSubForum = true;
                    break;
                }
            }

            if ((!forumInfo.subOnly && !hasSubForum) || metadata == forumId) {
                ForumTopicFragment topicFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                topicFragment.setArguments(args);

                // Both branches replace content inside the parent fragment's child manager and add
                // to the back stack, so Back returns to this list. The two targets use different
                // container ids and argument keys.
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                ForumBrowseFragment browseFragment = new ForumBrowseFragment();

                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                browseFragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Takes an adapter index and opens the forum row's forum. It passes "-1" as metadata, so the
     * choice between a topic list and a browse view comes from the forum's flags and subforums.
     */
    public final void openForum(int index) {
        try {
            ForumListItem item = adapter.getItem(index);
            openForumOrBrowse(moduleId, item.forumId, "-1");

            // Open forum/browse(if has subforum)
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only topic rows open. The row is stored in forumState.currentItem before the listener is
     * called, so the receiver can read the full row and not just the ids.
     */
    public final void openTopic(int index) {
        try {
            ForumListItem item = adapter.getItem(index);
            if (null == item)
                return;
            if (item.type != ForumListItem.ItemType.Topic)
                return;

            appContext.forumState.currentItem = item;
            listener.onForumSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fails at attach time with a message naming the activity when the host does not implement
     * OnForumSelectedListener, rather than later at the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager adds the view to its container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

	/**
	 * setHasOptionsMenu makes the framework call onCreateOptionsMenu for this fragment. appContext
	 * is set here because every later callback relies on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();

        appContext = (ApplicationContext) getActivity().getApplicationContext();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Add a swipe to refresh indicator
		swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		// Offset the progress indicator below the toolbar
        int swipeRefreshStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        // The indicator is pushed down by the action bar height plus 50 dp. Example: a 168 px bar
        // at density 3 adds 150 px for 318 px, so the start offset becomes the start margin plus
        // 318.
        int toolbarOffset = getActionBarHeight() + DimensionUtils.dpToPixels(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, swipeRefreshStart + toolbarOffset, toolbarOffset + swipeRefreshEnd);
        // Constrain the SwipeRefreshLayout to only be swipeable on the topic list and empty view
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
	}

    /**
     * Does the view setup that needs the arguments, the session and the list: header, FAB,
     * listeners, footer. It then either starts the first load or reattaches the adapter kept from
     * an earlier view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle arguments = getArguments();
            moduleId = arguments.getLong("ARG_MODULE_ID");
            userName = arguments.getString("ARG_USER_NAME");
            userId = arguments.getString("ARG_USER_ID");
            searchQuery = arguments.getString("ARG_SEARCH_QUERY");
            
            module = appContext.moduleManager.getModule(moduleId);
            user = appContext.forumManager.getSession(moduleId);

            // A missing mode leaves displayMode null, and then doInBackground matches none of its
            // branches.
            displayMode = (DisplayMode)arguments.getSerializable("ARG_DISPLAY_MODE");
            if (arguments.containsKey("ARG_FORUM_ID"))
            {
                forumId = arguments.getString("ARG_FORUM_ID");
            }

            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView)view.findViewById(R.id.list);

            // The spacer is 4 dp taller than the action bar in ForumSearchActivity and 54 dp
            // taller in MainActivity. Example: a 168 px bar at density 3 gives 180 px in
            // ForumSearchActivity and 330 px in MainActivity.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity ||
                getActivity() instanceof MainActivity) {
                headerCount = 1;

                int headerDp = 0;
                if (getActivity() instanceof MainActivity)
                    headerDp = 50;

                // Pad the list view so that the content can be shown under the toolbar.
                headerView = new View(getActivity());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPixels(appContext, headerDp + 4));
                headerView.setLayoutParams(params);
                headerView.setMinimumHeight(getActionBarHeight());
                // A clickable spacer takes the touches itself, so tapping it is not delivered as
                // an item click.
                headerView.setClickable(true);

                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            actionButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            try {
                // The normal colour is parsed from the theme's colour string and the pressed
                // colour is that colour blended by 0.2. A parse failure is logged and the button
                // keeps its default colours.
                actionButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                actionButton.setColorPressed(ColorBlender.blend(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // fabVisible keeps the Browse-mode choice across view recreation. It is set in
            // onCreateOptionsMenu, and the button starts hidden until that has run.
            if (fabVisible) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.show(false);
            } else {
                actionButton.setVisibility(View.GONE);
                actionButton.hide(false);
            }

            // A signed-out user is sent to sign in instead. Otherwise the new-topic screen is
            // started with request code 4, which onActivityResult watches to reload the list.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!user.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                        return;
                    }

                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
            });

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Lets a long press on a row open the context menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // The position here counts the header, while openForum and openTopic take
                    // adapter indices. With headerCount 1, a tap on list position 1 opens adapter
                    // index 0.
                    ForumListItem item = (ForumListItem) adapterView.getItemAtPosition(position);
                    if (item.type == ForumListItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // Starts the next page when the last visible row is the last row of the list, the
                // footer included. Example: 1 header, 20 rows and the footer make 22; with 15 as
                // the first visible row and 7 visible, 15 + 7 = 22 triggers a load. The FINISHED
                // check also stops this from starting the very first load.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // If we have more items and we're not loading yet
                    if (!hasMore) return;
                    if (visibleItemCount <= 0 || totalItemCount <= 0) return;

                    // If we're at the end of the list
                    if (firstVisibleItem + visibleItemCount != totalItemCount) return;
                    // Already loading?
                    if (loading) return;
                    // Only continue once a previous task has finished
                    if (loadTask == null || loadTask.getStatus() != Status.FINISHED) return;
                    // Load next page
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }

            });

            // The footer is added only while more pages may exist, as a row that takes no taps.
            // onPostExecute removes it once hasMore turns false.
            if (hasMore) {
                // Inflated against the list for its layout params without being attached to it,
                // then added as a row that cannot be selected.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A non-null task means this fragment instance already loaded once and only its view
            // was rebuilt, so the kept adapter is put back instead of reloading. A task that is
            // still running is left alone, and its onPostExecute attaches the adapter.
            if (loadTask != null) {
                if (loadTask.getStatus() == Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                    	// No adapter exists because no load returned data, so the empty view is
                    	// shown.
                    	listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
            	// This fragment has never loaded, so the first page load starts here.
            	loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		appContext.screenTracker.setCurrentScreen(ScreenType.FeedArticleView);
		
		// The app bar search field belongs to the activity and may be missing. Its tap expands
		// searchMenuItem, which onCreateOptionsMenu set up. The field is shown only when the
		// search menu option is 2.
		TextView appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
    		appBarSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	searchMenuItem.expandActionView();
                }
            });
    		
    		int searchMenuOption = appContext.preferenceManager.getSearchMenuOption();
    		if (searchMenuOption == 2) {
    			appBarSearch.setVisibility(View.VISIBLE);
            } else {
            	appBarSearch.setVisibility(View.GONE);
            }
        }
        
        // Lets this fragment's options menu items show again once it is resumed.
        setMenuVisibility(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * The menu info position counts the header, so headerCount is subtracted to find the row. The
     * row title becomes the menu header, and the subscribe toggle is hidden when the user is not
     * signed in.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	ForumListItem topic = adapter.getItem(contextInfo.position - headerCount);
	    	
	    	String title = topic.title;
	        if (title != null) {
	            menu.setHeaderTitle(title);
	        }    
	        
	        MenuInflater inflater = getActivity().getMenuInflater();
	        inflater.inflate(R.menu.forum_topic_context_menu, menu);
	        
	        MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
	        if (!user.isSignedIn()) {
	        	toggleSubscribe.setVisible(false);
	        }
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to each fragment in turn until one returns true. The
        // visible-hint check lets only the fragment the user sees act, and the others return
        // false.
        if (getUserVisibleHint()) {
        	
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	
	        try {
	            if(item.getItemId() == R.id.menu_toggle_subscribe) {
	            	// toggleSubscribe and shareTopic take adapter indices, so the header offset is
	            	// removed here.
	            	toggleSubscribe(info.position - headerCount);
				    return true;
	            } else if(item.getItemId() == R.id.menu_share) {
	            	shareTopic(info.position - headerCount);
				    return true;
	            } else if(item.getItemId() == R.id.menu_jump_to_original_post) {
				    return true;
	            } else if(item.getItemId() == R.id.menu_jump_to_first_unread) {
				    return true;
	            } else if(item.getItemId() == R.id.menu_jump_to_most_recent) {
				    return true;
				}
	
	            return super.onContextItemSelected(item);
	        } catch (Exception e) {
	        	ErrorLogger.log(e);
	        }
	        return super.onContextItemSelected(item);
        }
        return false;
    }

    /**
     * Assigned in onViewCreated. onRefresh's delayed runnable turns its indicator off.
     */
    public MultiSwipeRefreshLayout swipeRefresh;

    /**
     * Request code 4 comes from the new-topic screen. A result code of 1 clears the rows and
     * reloads from page 0, so a newly created topic shows up.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 4: {
                if (resultCode == 1) {
                    // Refresh
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {

    }
    
    /**
     * Final search visibility: signed-in users and guests allowed to search see it only in
     * MainActivity, and everyone else does not. Browse mode also shows the new-thread item and the
     * floating button. Icons are tinted to contrast with the action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Inflate the menu items for use in the action bar
	    inflater.inflate(R.menu.forum_topic_option_menu, menu);

	    try {
	    	// Show the search button and init the search query hint
            searchMenuItem = menu.findItem(R.id.menu_search);

            int searchMenuOption = appContext.preferenceManager.getSearchMenuOption();
    		if (searchMenuOption == 1) {
                // Search menu item
    			searchMenuItem.setVisible(true);
            }

	    	// This check runs after the search menu option check and sets the visibility on every
	    	// path, so it decides the item's final state.
	    	if (user.isSignedIn() || user.isGuestSearchAllowed()) {
	    		searchMenuItem.setVisible(true);
                
                // Associate searchable configuration with the SearchView
                if (getActivity() instanceof MainActivity) {
                    // The SearchView exists only as the menu item's action view, so it is fetched
                    // and configured here.
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    
                    searchMenuItem.setVisible(true);
                } else {
        	    	searchMenuItem.setVisible(false);
    	    	}
	    	} else {
	    		searchMenuItem.setVisible(false);
	    	}

	    	MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
	    	
	    	MenuItem newThreadMenuItem = menu.findItem(R.id.menu_new_thread);

	    	newThreadMenuItem.setVisible(displayMode == DisplayMode.Browse);
	    	
            // Recomputed each time the menu is built. The change is applied to the button
            // immediately without animation.
            fabVisible = displayMode == DisplayMode.Browse;
            if (fabVisible) {
                actionButton.show(false);
            } else {
                actionButton.hide(false);
            }

            // The icon tint depends on whether the action bar color's foreground color is white.
            if (ThemeUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
            	refreshMenuItem.setIcon(R.drawable.refresh);
    			MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);

    			newThreadMenuItem.setIcon(R.drawable.pencil_outline);
    			MenuIconTinter.tint(appContext, newThreadMenuItem, R.color.white);
            	
            	searchMenuItem.setIcon(R.drawable.magnify);
    			MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
            	refreshMenuItem.setIcon(R.drawable.refresh);
    			MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);

    			newThreadMenuItem.setIcon(R.drawable.pencil_outline);
    			MenuIconTinter.tint(appContext, newThreadMenuItem, R.color.grey600);
            	
            	searchMenuItem.setIcon(R.drawable.magnify);
    			MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
	    	
	    	MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
	    	// The subscribe toggle in this menu stays hidden, and subscribing is reached through
	    	// the row context menu instead.
	    	subscribeMenuItem.setVisible(false);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh stays enabled even during a load. onOptionsItemSelected then ignores the tap
        // while the load runs.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Same rule as the floating button: signed-out users go to sign in, and signed-in users
        // open the new-topic screen with request code 4.
        if (id == R.id.menu_new_thread) {
            if (!user.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (id == R.id.menu_refresh) {
            	
            	// Only resets when no load is running, so a stale task cannot append to the
            	// freshly cleared list. Subscribed mode first clears forumManager's subscribed
            	// cache so the reload fetches again.
            	if (loadTask == null || loadTask.getStatus() == Status.FINISHED) {
	                if (displayMode == DisplayMode.Subscribed)
	            		appContext.forumManager.clearSubscribedCache(moduleId);
	            	
	                if (adapter != null) {
	                	adapter.clear();
	                    adapter.notifyDataSetChanged();
	                    listView.setVisibility(View.GONE);
	                    emptyView.setVisibility(View.GONE);
	                }
	                page = -1;
	                loadTask = new LoadTopicsTask();
	                loadTask.execute();
            	}
        }

        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Aligns and directs the query text by locale, sets the hint, and links the search
	 * configuration declared for the host activity when the search service is available. The
	 * fragment is registered as the query and close listener.
	 */
	public final void setupSearchView() {
    	try {
    		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            
	    	searchView.setIconifiedByDefault(true);
	        searchView.setQueryHint(getString(R.string.search));
	        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
	        if (null != searchManager) {
	            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
	            searchView.setSearchableInfo(searchableInfo);
	        }
	        
	        searchView.setOnQueryTextListener(this);
	        searchView.setOnCloseListener(this);
    	} catch (Exception e) {
    		ErrorLogger.log(e);
    	}
    }

	@Override
	public void onRefresh() {
        // We hide the refreshing animation after an arbitrarily chosen 1 second delay. This is just
        // so we can give the user some feedback that the button was pressed and something happened.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // This does the same reset as the refresh menu, and only when no load is running.
        if (loadTask == null || loadTask.getStatus() == Status.FINISHED) {
            // The reset below matches the refresh menu item: clear the subscribed cache in
            // Subscribed mode, empty the adapter, hide both views, and load from page 0.
            if (displayMode == DisplayMode.Subscribed)
                appContext.forumManager.clearSubscribedCache(moduleId);

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
	}

	/**
	 * UP hides the floating button, the toolbar and the overlay, and DOWN shows them again. The
	 * isHidden and isToolbarShown checks keep repeated events from restarting the animations, and
	 * the button is only touched in Browse mode.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabVisible) {
                if (!actionButton.isHidden())
                    actionButton.hide(true);
            }

            if (mainActivity != null) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.overlayController.hide();
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible) {
                if (actionButton.isHidden())
                    actionButton.show(true);
            }

            if (mainActivity != null) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.overlayController.show();
                }
            }
        }
	}

    /**
     * Takes an adapter index. Only topic rows can be shared: the text is the title, a blank line,
     * then the link built by ForumHelper from the session and the topic's ids. It is sent through
     * a chooser with the title as the subject.
     */
    public final void shareTopic(int index) {
        try {
            ForumListItem topic = adapter.getItem(index);
            if (topic == null)
                return;
            if (topic.type != ForumListItem.ItemType.Topic)
		        return;

	        String url = ForumHelper.buildShareText(user, topic.topicId, topic.title, topic.forumId, topic.isAnnouncement);
	
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_SEND);
	        intent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
	        intent.putExtra(Intent.EXTRA_TEXT, topic.title + "\n\n" + url);
	        intent.setType("text/plain");
	        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
        	ErrorLogger.log(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Takes an adapter index. It flips the subscription icon on the on-screen row straight away,
     * adding headerCount back to get the list position, then starts the task that sends the
     * request and restores the flag on failure.
     */
    public final void toggleSubscribe(int index) {
        try {
            ForumListItem topic = adapter.getItem(index);
            if (topic.isSubscribed) {
    			((ImageView) getChildViewAt(index + headerCount).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
    		} else {
    			((ImageView) getChildViewAt(index + headerCount).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
    		}
			
			// The task reads the row again in its onPreExecute by the same index, so the adapter
			// must not change before the task starts.
			ToggleSubscribeTask task = new ToggleSubscribeTask(index);
	        task.execute();
        } catch (Exception e) {
        	ErrorLogger.log(e);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }
}
