/*
 * A list fragment for the home board directory. It first fills the list from boards cached in the
 * database, then refreshes over the network with the inner DownloadFile task, which parses the
 * boards page, writes each board to the database and rebuilds the list. HomeBoardsAdapter shows
 * two row kinds, board rows and section separators. The fragment and the task share listMsg, the
 * status text shown in the empty view or as a toast, and lastLoadPage, the epoch second of the
 * last finished load that onResume compares against the refresh preference.
 */
package com.ixnenor.gameflux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.ixnenor.gameflux.model.Board;
import com.ixnenor.gameflux.model.BoardGroup;
import com.ixnenor.gameflux.parser.HomeBoard;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

import timber.log.Timber;

public class HomeBoards extends ListFragment  {

	private static final String URL_POSTS_ACTIVE = "/user/messages";
	private static final String URL_POSTS_TRACKED = "/user/tracked";
	private static final String URL_BOARDS_POPULAR = "/boards/popular";
	/**
	 * Bundle key for lastLoadPage; -1 stored under it means no load has finished yet.
	 */
	private static final String INTS_LASTLOAD = "INTS_LASTLOAD";
	private DbAdapter dbAdapter;
	public String date_format;
	private HomeBoardsAdapter listAdapter;
	private TextView listMsgTxt;
	private String listMsg;
	/**
	 * Epoch seconds, truncated to int, set when a DownloadFile finishes; -1 forces a load on the
	 * next onResume.
	 */
	int lastLoadPage;
	public static final boolean USE_NEW_PARSER = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listAdapter = new HomeBoardsAdapter(getActivity());
		setListAdapter(listAdapter);

		setHasOptionsMenu(true);

		// Restores state saved in onSaveInstanceState, falling back to the same defaults as a
		// fresh start when a key is absent.
		if (savedInstanceState != null) {
			lastLoadPage = savedInstanceState.getInt(INTS_LASTLOAD, -1);
			date_format = savedInstanceState.getString("date_format");
			if (date_format == null) {
				date_format = getString(R.string.dateFormatDefault);
			}

			listMsg = savedInstanceState.getString("listMsg");
			if (listMsg == null) {
				listMsg = "";
			}
		} else {
			lastLoadPage = -1;
			date_format = getString(R.string.dateFormatDefault);
			listMsg = "";
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(INTS_LASTLOAD, lastLoadPage);
		outState.putString("date_format", date_format);
		outState.putString("listMsg", listMsg);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pager_refreshpull_list,
				container, false);
		// The empty-state TextView that setListMsg shows or hides; it stays null until the view
		// exists, and setListMsg checks for that.
		listMsgTxt = (TextView) v.findViewById(R.id.empty);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Shows again whatever message was pending before the view was recreated.
		setListMsg(listMsg);

		final ListView lv = getListView();
		if (lv != null) {
			// Divider color and fast scrolling come from user preferences; the divider height is
			// fixed at one pixel.
			lv.setDivider(new ColorDrawable(prefs.getInt("listDividerColor",
					getResources().getColor(R.color.default_listDivider))));
			lv.setDividerHeight(1);
			lv.setFastScrollEnabled(prefs.getBoolean("fastscrollbar", true));
		}
	}

	@Override
	public void onResume() {

		MainActivity act = (MainActivity) getActivity();
		MyApplication a = (MyApplication) act.getApplication();
		// The database adapter is fetched on every resume, so buildListView does nothing before
		// the first onResume.
		dbAdapter = a.getDbAdapter();

		// The dateFormat preference holds an index into the dateFormatValue1 array; the pattern
		// found there is passed to the database query that formats last-post times.
		date_format = getResources().getStringArray(R.array.dateFormatValue1)
				[Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(act)
				.getString("dateFormat", act.getString(R.string.dateFormatDefault)))];

		// A reload is needed if nothing has loaded yet; otherwise the refreshOnBack preference
		// decides.
		boolean needsReload = lastLoadPage == -1;
		if (!needsReload) {
			int refreshOnBack = Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(getActivity()).getString(
							"refreshOnBack",
							getString(R.string.refreshOnBackDefault)));
			if (refreshOnBack != -1) { // -1 means its disabled
				// refreshOnBack is an age in seconds, and 0 means every resume reloads. Example:
				// lastLoadPage 1000, refreshOnBack 300, now 1400; 1000 + 300 < 1400, so it
				// reloads.
				needsReload = (refreshOnBack == 0 || lastLoadPage + refreshOnBack < System
						.currentTimeMillis() / 1000);
			}
		}

		// An application-wide reload request forces a load and is also passed on as forceLoadCats.
		boolean reloadPage = MyApplication.reloadPage();
		if (reloadPage) {
			needsReload = true;
		}

		// The cached list is shown at once, before any network load completes.
		buildListView();
		if (needsReload) {
			Timber.d("OnResume loadPage() called");
			loadPage(reloadPage);
		}

		super.onResume();
	}

	public void buildListView() {
		// Without an attached activity or a database adapter there is nothing to read from, so the
		// call is logged and ignored.
		if (!this.isAdded() || dbAdapter == null) {
			Timber.w("buildListView() failed; isAdded():"
					+ (this.isAdded() ? "true" : "false")
					+ " , dbAdapter status:"
					+ (dbAdapter == null ? "null" : "referenced"));
			return;
		}

		// Per-user boards come first, then categories, so the list shows them in that order.
		ArrayList<ItemModel> dataList = new ArrayList<ItemModel>();

		User user = new User(getActivity());
		ArrayList<ItemModel> boardTList = dbAdapter.getBoardT(
				user.getGfUsername(), date_format);
		if (boardTList.size() > 0) {
			dataList.addAll(boardTList);
		}

		ArrayList<ItemModel> cats = dbAdapter.getCats();
		if (cats.size() > 0) {
			dataList.addAll(cats);
		}

		buildListView(dataList);
	}

	/**
	 * Rebuilds the adapter from scratch. Each element of dataList must be a BoardItem, because of
	 * the cast below.
	 */
	public void buildListView(ArrayList<ItemModel> dataList) {
		Timber.d("buildListView()" + "called with dataList size: "
				+ dataList.size());
		if (!this.isAdded()) {
			return;
		}

		// build list views

		User user = new User(getActivity());
		listAdapter.clear();

		// Logged-in users get two fixed entries ahead of the boards, which route to the active and
		// tracked topic lists.
		if (user.isLoggedIn()) {
			BoardItem boardItem1 = new BoardItem("Active Messages", URL_POSTS_ACTIVE);
			boardItem1.itemType = R.id.TYPE_ACTIVELIST;
			boardItem1.desc = "View topics that you have recently posted in.";
			listAdapter.add(boardItem1);

			BoardItem boardItem2 = new BoardItem("Tracked Topics", URL_POSTS_TRACKED);
			boardItem2.itemType = R.id.TYPE_TRACKEDLIST;
			boardItem2.desc = "View topics you have set as your favorite.";
			listAdapter.add(boardItem2);
		}

		if (dataList != null && dataList.size() > 0) {
			String currType = "";
			for (ItemModel itemModel : dataList) {
				BoardItem board = (BoardItem) itemModel;
				Timber.d("adding board; title:" + board.boardTitle
						+ " desc:" + board.desc);
				// A separator is inserted each time boardType differs from the previous board's.
				// Example: types A, A, B give separator A, board, board, separator B, board. This
				// relies on boards of one type being next to each other.
				if (!currType.contentEquals(board.boardType)) {
					currType = board.boardType;
					SeparatorItem si = new SeparatorItem(currType);
					listAdapter.add(si);
				}

				// Boards with id 6 are only logged and not added, though a separator for their
				// type may already have been added.
				if (board.boardId == 6) {
					Timber.w("skipping to add board - title:"
							+ board.boardTitle + " desc:" + board.desc);
				} else {
					listAdapter.add(board);
				}
			}
		}

		listAdapter.notifyDataSetChanged();

		// With rows present, the message is cleared; with none, a stored message is shown, or else
		// a default notice.
		if (listAdapter.getCount() > 0) {
			setListMsg(""); // clear
		} else if (!listMsg.contentEquals("")) {
			setListMsg(listMsg); // restore
		} else {
			setListMsg("There is nothing to Display");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh menu item uses the string resource id as its item id; onCreateOptionsMenu
		// registers it that way.
		if (item.getItemId() == R.string.MENU_ITEM_REFRESH) {
			Timber.d("Refresh button pressed");
			loadPage(true);
			return true;
		}
		return false;
	}

	public void loadPage() {
		loadPage(false);
	}

	/**
	 * Each call makes a new task, since an AsyncTask instance can run only once.
	 */
	public void loadPage(boolean forceLoadCats) {
		Timber.d("loadPage() called");
		DownloadFile downloader = new DownloadFile(DownloadFile.ACT_LOAD_BOARDS);
		downloader.forceLoadCats = forceLoadCats;
		downloader.execute();
	}

	public void setListMsg(String msg) {
		setListMsg(msg, false);
	}

	/**
	 * With an empty list, msg appears in the empty view. With rows present, the view is hidden and
	 * msg is toasted unless quiet. An empty msg hides the view. msg is stored even when the
	 * fragment is detached, so it can be shown later.
	 */
	public void setListMsg(String msg, boolean quiet) {
		if (this.isAdded()) {
			if (listMsgTxt != null && listAdapter != null) {
				if (msg.length() > 0) {
					listMsgTxt.setText(msg);
					if (listAdapter.getCount() > 0) {
						listMsgTxt.setVisibility(View.GONE);
						if (!quiet) {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						listMsgTxt.setVisibility(View.VISIBLE);
					}
				} else {
					listMsgTxt.setVisibility(View.GONE);
				}
			}
		}
		listMsg = msg;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Guards against positions outside the adapter's current data.
		if (!(position >= 0 && position < listAdapter.getCount())) {
			return;
		}

		// Board rows translate to TYPE_BOARD, so separators fall through and start nothing.
		int type = listAdapter.itemTypeTranslate(listAdapter
				.getItemViewType(position));

		Intent intent = null;
		if (type == R.id.TYPE_BOARD || type == R.id.TYPE_BOARDLIST) {
			BoardItem item = (BoardItem) listAdapter.getItem(position);
			if (item.url != null) {
				// URL substrings are checked before itemType, so the popular, active and tracked
				// pages open ListActivity with their own type whatever itemType says.
				if (item.url.contains(URL_BOARDS_POPULAR)) {
					intent = new Intent(getActivity(), ListActivity.class);
					intent.putExtra("itemType", R.id.TYPE_POPULAR);
				} else if (item.url.contains(URL_POSTS_ACTIVE)) {
					intent = new Intent(getActivity(), ListActivity.class);
					intent.putExtra("itemType", R.id.TYPE_ACTIVELIST);
				} else if (item.url.contains(URL_POSTS_TRACKED)) {
					intent = new Intent(getActivity(), ListActivity.class);
					intent.putExtra("itemType", R.id.TYPE_TRACKEDLIST);
				} else if (item.itemType == R.id.TYPE_BOARDLIST) {
					Timber.d("onclicked BOARDLIST");
					intent = new Intent(getActivity(), ListActivity.class);
					intent.putExtra("itemType", R.id.TYPE_BOARDLIST);
				} else if (item.itemType == R.id.TYPE_BOARD) {
					Timber.d("onclicked BOARD");
					intent = new Intent(getActivity(), BoardActivity.class);
					intent.putExtra("itemType", R.id.TYPE_BOARD);
					intent.putExtra("title", item.boardTitle);
				}
			} else if (item.level != null) {
				Toast.makeText(getActivity(),
						"User Level " + item.level + " Required",
						Toast.LENGTH_LONG).show();
			}

			if (intent != null) {
				intent.putExtra("url", item.url);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SubMenu submenu = menu.findItem(R.id.SUBMENU).getSubMenu();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (prefs.getBoolean("showRefreshIcon", true)) {
			// The refresh action is an action-bar icon when showRefreshIcon is on, and otherwise
			// an entry in the existing submenu at order 10.
			menu.add(Menu.NONE, R.string.MENU_ITEM_REFRESH, 0, getString(R.string.MENU_ITEM_REFRESH))
					.setIcon(R.drawable.ic_action_refresh)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			submenu.add(Menu.NONE, R.string.MENU_ITEM_REFRESH, 10,
					getString(R.string.MENU_ITEM_REFRESH));
		}
	}

	/**
	 * Holds the rows and inflates a different layout for board rows and separator rows; the view
	 * type keeps recycled views matched to the right layout.
	 */
	private class HomeBoardsAdapter extends BaseAdapter {

		private final int TOTAL_VIEW_TYPES = 2;

		private final ArrayList<ItemModel> mData = new ArrayList<ItemModel>();
		private final LayoutInflater mInflater;

		private final int colorTitle;

		public HomeBoardsAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			colorTitle = prefs.getInt("itemTitleColor", getResources()
					.getColor(R.color.default_itemTitle));
		}

		/**
		 * Raw types must stay in 0..getViewTypeCount()-1. Anything that is not a separator is
		 * drawn as a board.
		 */
		public int getItemViewType(int position) {
			Object item = getItem(position);
			if (item instanceof BoardItem) {
				return 0;
			} else if (item instanceof SeparatorItem) {
				return 1;
			}
			return 0;
		}

		public void add(ItemModel i) {
			mData.add(i);
			notifyDataSetChanged();
		}

		public void clear() {
			mData.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public ItemModel getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return TOTAL_VIEW_TYPES;
		}

		/**
		 * Maps the raw view type to the resource ids used in getView and onListItemClick; unknown
		 * values give 0.
		 */
		public int itemTypeTranslate(int rawType) {
			if (rawType == 0)
				return R.id.TYPE_BOARD;
			else if (rawType == 1)
				return R.id.TYPE_SEPARATOR;
			return 0;
		}

		public class ViewHolder {
			protected TextView lastpost;
			protected TextView topicCnt;
			protected TextView postCnt;
			protected TextView title;
			protected TextView desc;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			int itemType = itemTypeTranslate(getItemViewType(position));
			// New views get a ViewHolder stored as the tag. A recycled view has the same view type
			// and so already holds the right fields.
			if (convertView == null) {
				holder = new ViewHolder();
				if (itemType == R.id.TYPE_BOARD) {
					view = mInflater.inflate(R.layout.item_board_row, null);
					holder.title = (TextView) view.findViewById(R.id.title);
					holder.lastpost = (TextView) view
							.findViewById(R.id.lastpost);
					holder.topicCnt = (TextView) view
							.findViewById(R.id.topicCnt);
					holder.postCnt = (TextView) view.findViewById(R.id.postCnt);
					holder.desc = (TextView) view.findViewById(R.id.desc);
					holder.title.setTextColor(colorTitle);
				} else if (itemType == R.id.TYPE_SEPARATOR) {
					view = mInflater
							.inflate(R.layout.item_separator_row, null);
					holder.title = (TextView) view.findViewById(R.id.title);
				}
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			if (itemType == R.id.TYPE_BOARD) {
				BoardItem item = (BoardItem) getItem(position);
				holder.title.setText(item.boardTitle);
				holder.lastpost.setText(item.lastpost_fmt);
				holder.topicCnt.setText(item.getTopicCntFmt());
				holder.postCnt.setText(item.getPostCntFmt());
				if (item.desc == null || item.desc.contentEquals("")) {
					holder.desc.setVisibility(View.GONE);
				} else {
					holder.desc.setVisibility(View.VISIBLE);
					holder.desc.setText(item.desc);
				}
				// List-style entries have no counts or last-post time, so those fields are hidden.
				// Because views are recycled, they are shown again explicitly for ordinary boards.
				if (item.itemType == R.id.TYPE_BOARDLIST
						|| item.itemType == R.id.TYPE_ACTIVELIST
						|| item.itemType == R.id.TYPE_TRACKEDLIST) {
					holder.lastpost.setVisibility(View.GONE);
					holder.topicCnt.setVisibility(View.GONE);
					holder.postCnt.setVisibility(View.GONE);
				} else {
					holder.lastpost.setVisibility(View.VISIBLE);
					holder.topicCnt.setVisibility(View.VISIBLE);
					holder.postCnt.setVisibility(View.VISIBLE);
				}
			} else if (itemType == R.id.TYPE_SEPARATOR) {
				SeparatorItem seperator = (SeparatorItem) getItem(position);
				holder.title.setText(seperator.getTitle());
			}

			// Unescaping runs on whatever text the view holds, so entities such as &amp; in titles
			// display as characters.
			if (holder.title != null) {
				holder.title.setText(StringEscapeUtils
						.unescapeHtml4(holder.title.getText().toString()));
			}
			if (holder.desc != null) {
				holder.desc.setText(StringEscapeUtils
						.unescapeHtml4(holder.desc.getText().toString()));
			}

			return view;
		}
	}

	/**
	 * Loads the boards page on a background thread, saves every parsed board to the database, and
	 * on success hands the fresh list to buildListView. It reports failures through listMsg.
	 */
	public class DownloadFile extends AsyncTask<Void, Void, Integer> {
		final static int FAILURE = 0;
		final static int SUCCESS = 1;
		final static int DETACHED = 2;

		public boolean forceLoadCats;

		static final int ACT_LOAD_BOARDS = 2;

		public static final String CAT_TITLE_FAVORITE = "My Favorite Boards";
		public static final String CAT_TITLE_MESSAGE_BOARDS = "Message Board Categories";

		private final int action;
		private final MainActivity ctx;
		private final String gfUsername;
		private final TimeZone userTimezone;

		private final ArrayList<ItemModel> dataList = new ArrayList<ItemModel>();

		/**
		 * Reads the activity, username and timezone on the creating thread, before the task
		 * starts. The username is empty when the user is logged out.
		 */
		DownloadFile(int action) {
			super();
			this.action = action;
			ctx = ((MainActivity) getActivity());
			User u = new User(ctx);
			if (u.isLoggedIn()) {
				gfUsername = u.getGfUsername();
			} else {
				gfUsername = "";
			}
			userTimezone = u.getUserTimezone();

			forceLoadCats = false;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			Timber.d("execute vars; action:" + action);
			int ret_val = FAILURE;
			StringBuilder resp = new StringBuilder();
			if (action == ACT_LOAD_BOARDS) {
				try {
					// Cancelling routes completion to onCancelled instead of onPostExecute.
					if (!isAdded()) {
						cancel(true);
						return DETACHED;
					}

					if (ctx == null) {
						cancel(true);
						return DETACHED;
					}

					HttpGfRequest httpget = new HttpGfRequest(ctx);

					String url = "https://gamefaqs.gamespot.com/boards";
					String html = httpget.sendPost(url);
					// A null page means the request failed, and the request's response text
					// becomes the message shown.
					if (html == null) {
						listMsg = httpget.respStr;
						return ret_val;
					}

					resp.append(html);

					final HomeBoard homePage;
					// Board last-post times are parsed in the user's timezone.
					homePage = new HomeBoard(userTimezone.toZoneId());
					// A page without board groups, such as the not-authorized page, is a failure.
					if (!homePage.parse(resp.toString())) return ret_val;

					// order is a running index across all groups and fixes the display position
					// stored with each board.
					int order = 0;
					List<String> boardsList = new ArrayList<>();
					for (BoardGroup group : homePage.getBoardGroups()) {
						for (Board board : group.getBoards()) {
							// A board counts as a favorite only when its group carries this exact
							// title.
							board.setFavorite(group.getTitle().contentEquals("Your Favorite Boards"));

							BoardItem b = new BoardItem("", "");
							b.boardTitle = board.getTitle();
							b.url = board.getUrlPath();
							b.boardId = (int)board.getId();
							b.desc = board.getSubTitle();
							b.setTopicCnt(board.getTopicCount());
							b.setPostCnt(board.getMessageCount());
							b.setLastpostEpoch(board.getLastPostDateTime().toEpochSecond(), null);
							b.itemType = R.id.TYPE_BOARD;
							b.boardType = board.getSubGroupName();
							// Boards with no subgroup name are grouped under their group's title,
							// which becomes the separator text.
							if (b.boardType.isEmpty()) {
								b.boardType = group.getTitle();
							}
							b.fav = board.isFavorite();
							b.order = order;
							dbAdapter.addBoard(b);
							dataList.add(b);

							boardsList.add(String.valueOf(b.boardId));
							// Records this board for the current user. The ids gathered in
							// boardsList are then used by cleanBoardT for this user.
							dbAdapter.addBoardT(b.boardId, gfUsername, order, b.fav);
							order += 1;
						}
					}
					dbAdapter.cleanBoardT(gfUsername, boardsList);
					// DETACHED marks a parse that reached the end, and the return below turns it
					// into SUCCESS. The early detached returns exit before this line and are not
					// converted.
					ret_val = DETACHED;
				} catch (Exception e) {
					Timber.e("Error Trying to Get Tracked Board List. Err:" + e.getLocalizedMessage(), e);
					listMsg = "Fatal Error Occurred";
				}
			} else {
				listMsg = "Action Url not found!";
			}

			return action == ACT_LOAD_BOARDS
					&& ret_val == DETACHED ? SUCCESS : ret_val;
		}

		@Override
		protected void onCancelled(Integer result) {
			if (ctx != null) {
				ctx.setLoadingProgress(-1);
			}
		}

		@Override
		protected void onPreExecute() {
			if (ctx != null) {
				ctx.setLoadingProgress(1);
				setListMsg(ctx.getString(R.string.loading_data), true);
			}
			super.onPreExecute();
			listMsg = "";
		}

		@Override
		protected void onPostExecute(Integer result) {
			Timber.d("onPostExecute; action:" + action + " ,result: " + result);
			if (ctx != null) {
				if (action == ACT_LOAD_BOARDS) {
					if (result == SUCCESS) {
						buildListView(dataList);
					} else if (result == FAILURE) {
						// A failure that left no message gets a generic error text.
						if (listMsg.contentEquals("")) {
							listMsg = "Error Code: 567";
						}
					}
				}
				setListMsg(listMsg);

				// Stamped after any finished run, failed or not, so onResume measures
				// refreshOnBack from here.
				lastLoadPage = (int) (System.currentTimeMillis() / 1000);

				// Rebuilds the side menu for logged-in users and stops the progress indicator.
				if (ctx.mSlideMenuAdapter != null && !gfUsername.contentEquals("")) {
					ctx.mSlideMenuAdapter.new ListBuilder(ctx);
				}
				ctx.setLoadingProgress(-1);
			}
		}
	}
}
