/*
 * Shows the user's conversations from the last 30 days, read from a local SQLite store through
 * ChatDao, and keeps that store in step with the server. When the view is created it wires
 * listeners, registers local broadcast receivers and starts a HistoryLoadTask. That task posts to
 * the history endpoint, passes the response to MessageSyncer, retries up to three more times, then
 * calls loadList, which rebuilds the adapter's Message list from a cursor. Blocking, random
 * greetings, deletions and incoming broadcasts also reload the list. Two flags, favoriteOnly and
 * sortByTime, choose which of four queries loadList runs and which menu icons are inflated.
 */
package com.torvitro.hitmeup.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.MainActivity;
import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint.EndpointType;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.chat.sync.MessageSyncer;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database.ChatDao.ChatTable;
import com.torvitro.hitmeup.database.ChatDao.MessageType;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.torvitro.hitmeup.util2.ProgressHudManager;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialogs.ReviewDialogFragment;

/**
 * The fragment is its own listener for swipe refresh, the delete, cancel and random buttons, and
 * item clicks and long clicks.
 */
public class ChatListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Besides the rows, the adapter holds the selection mode that the click handlers and the
	 * options menu check.
	 */
	public ChatListAdapter adapter;
	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	private CurrentUser currentUser;
	private View deletePanel;
	private View emptyView, emptyFavoriteView;
	/**
	 * When true, loadList queries only favorite conversations and shows the favorite-specific
	 * empty view.
	 */
	private boolean favoriteOnly = false;
	/**
	 * When true, rows are ordered by time; when false, the count-based queries are used.
	 */
	private boolean sortByTime = true;
	/**
	 * Set in onAttach, before onViewCreated runs, so that database access, receiver registration,
	 * toasts and the task callbacks all have an Activity.
	 */
	private Activity activity;
	/**
	 * Shared by chained HistoryLoadTasks so that retries stop after three; it is reset to 0 when a
	 * chain ends.
	 */
	private int retryCount = 0;

	private ImageLoader imageLoader;

	/**
	 * Marks the conversation with the given user as read in the local store; onItemClick calls it
	 * after opening the chat.
	 */
	private void markRead(int userId) {
		SQLiteDatabase db = DatabaseHelper.getInstance(activity).getReadableDatabase();

		ChatDao chatDao = new ChatDao(db);

		chatDao.markConversationRead(userId);
	}

	/**
	 * Runs from onViewCreated, so every findViewById here finds the inflated layout; the receivers
	 * it registers are unregistered in onDestroyView.
	 */
	private void initViews(View view) {

		setHasOptionsMenu(true);

		currentUser = CurrentUser.getInstance();

		// 考虑放入单例
		imageLoader = ImageLoader.getInstance();

		listView = (ListView) view.findViewById(R.id.list_chat);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		deletePanel = view.findViewById(R.id.view_deletepanel);
		emptyView = view.findViewById(R.id.view_empty);
		emptyFavoriteView = view.findViewById(R.id.view_empty_favorite);

		adapter = new ChatListAdapter(getActivity(), currentUser);

		refreshLayout.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		view.findViewById(R.id.button_delete).setOnClickListener(this);
		view.findViewById(R.id.button_cancel).setOnClickListener(this);
		view.findViewById(R.id.button_random).setOnClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(adapter);

		// subscribing to push notifications
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		// Each action name ends with the package name, so only broadcasts built the same way
		// match; new messages and greetings share messageReceiver.
		localBroadcastManager.registerReceiver(messageReceiver, new IntentFilter(
				"newMessage" + getActivity().getPackageName()));
		localBroadcastManager.registerReceiver(messageReceiver, new IntentFilter(
				"greeting" + getActivity().getPackageName()));
		localBroadcastManager.registerReceiver(historyReceiver, new IntentFilter(
				"history" + getActivity().getPackageName()));

		// loading history
		MessageSyncer syncer = new MessageSyncer(activity);
		// The time of the latest read message stored locally becomes the request's LAST_DATETIME.
		long lastDatetime = syncer.getLatestReadMessageTime();
		new HistoryLoadTask(getActivity(), currentUser, lastDatetime).execute();

	}

	/**
	 * Stores a message sent by the current user to recieverId and marks it read, so it does not
	 * count as unread. It also saves the receiver's name, avatar, country and gender, which the
	 * list can then show for that conversation.
	 */
	private void saveMessage(String type, String msg, int recieverId, String usrName,
			String avatarUrl, String country, int gender) {

		Message message = new Message();
		message.setSenderId(currentUser.getId());
		message.setUserId(recieverId);
		message.setType(type);
		message.setContent(msg);
		message.setRead(true);

		SQLiteDatabase db = DatabaseHelper.getInstance(activity).getWritableDatabase();

		ChatDao chatDao = new ChatDao(db);
		chatDao.insertMessage(message, App.getAppContext());
		chatDao.saveUserInfo(recieverId, usrName, avatarUrl, country, gender);
	}

	/**
	 * Reconnects the pusher before asking for history, so pushes can arrive while the request
	 * runs.
	 */
	private void refreshFromServer() {

		((App) activity.getApplication()).pusher.connect();

		// The history task needs getActivity(), which is null once the fragment is detached.
		if (isAdded()) {
			// refreshing history data
			MessageSyncer syncer = new MessageSyncer(activity);
			new HistoryLoadTask(getActivity(), CurrentUser.getInstance(),
					syncer.getLatestReadMessageTime()).execute();
		}

	}

	private class HistoryLoadTask extends AsyncTask<Void, Void, String> {

		private CurrentUser user;
		private long lastDatetime;
		private Context context;

		public HistoryLoadTask(Context context, CurrentUser user, long lastDatetime) {
			this.context = context;
			this.user = user;
			this.lastDatetime = lastDatetime;
		}

		@Override
		protected String doInBackground(Void... params) {

			return requestHistory(params);
		}

		/**
		 * Both ID and RECIEVER_ID carry the current user's id. A failure while building the JSON
		 * is swallowed, so the request is still sent with whatever fields were set.
		 */
		protected String requestHistory(Void... params) {

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put(RequestParam.ID.toString(), user.getId());
				jsonObject.put(RequestParam.AUTH_PARAM.toString(), user.getAuthToken());
				jsonObject.put(RequestParam.RECIEVER_ID.toString(), user.getId());
				jsonObject.put(RequestParam.LAST_DATETIME.toString(), lastDatetime);
			} catch (Exception ex) {
			}

			String response = ApiClient.postJson(EndpointType.TYPE_HISTORY_CHAT.toString(),
					jsonObject, getContext());

			// An error response becomes an empty string before it reaches onPostExecute.
			if (ErrorHandler.handleResponseCode(context, response)) {
				response = "";
			}

			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			onHistoryLoaded(response);
		}

		/**
		 * Runs on the main thread. If the response is an error the method returns early, so the
		 * spinner, the retry count and the list are left as they were.
		 */
		protected void onHistoryLoaded(String response) {
			super.onPostExecute(response);

			if (ErrorHandler.handleResponseCode(activity, response))
				return;

			boolean historySynced = false;

			if (response != null) {
				MessageSyncer syncer = new MessageSyncer(activity);
				historySynced = syncer.syncMessages(response);
			}

			// retrying a limited number of times until the history is synced
			if (!historySynced && retryCount < 3) {
				// retryCount goes 0, 1, 2, 3 across failed attempts, so one failed first request
				// is followed by at most three more before the chain gives up.
				retryCount++;
				new HistoryLoadTask(context, user, lastDatetime).execute();
			} else {
				// Resetting here gives the next refresh its own three retries.
				retryCount = 0;

				if (refreshLayout.isRefreshing())
					refreshLayout.setRefreshing(false);

				// Reached both after a successful sync and after the last failed retry, so the
				// list always shows what is stored locally.
				loadList();
			}
		}

	}

	/**
	 * Posts a block request for one user, then records the id in shared preferences and reloads
	 * the list; a progress HUD covers the request.
	 */
	private class BlockUserTask extends AsyncTask<Void, Void, String> {
		private CurrentUser user;
		private Context context;
		private int blockedUserId;

		public BlockUserTask(Context context, CurrentUser currentUser, int blockedUserId) {
			this.context = context;
			this.user = currentUser;
			this.blockedUserId = blockedUserId;
		}

		@Override
		protected String doInBackground(Void... params) {
			return requestBlock(params);
		}

		/**
		 * Returns the blocked id as a string on success and null on error; onBlocked uses null to
		 * skip all local changes.
		 */
		protected String requestBlock(Void... params) {
			String url = EndpointType.TYPE_ADD_BLOCK_USER.toString();
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put(RequestParam.AUTH_PARAM.toString(), user.getAuthToken());
				jsonObject.put(RequestParam.BLOCKED_USER_ID.toString(), blockedUserId);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

			String res = ApiClient.postJson(url, jsonObject, getContext());

			if (ErrorHandler.handleResponseCode(context, res)) {
				res = null;
			} else {
				res = String.valueOf(blockedUserId);
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			onBlocked(result);
		}

		protected void onBlocked(String blockedId) {
			super.onPostExecute(blockedId);

			if (blockedId != null) {
				Analytics.trackEvent("Block");

				SharedPreferences pref = context.getSharedPreferences("hitmeup_prefs",
						Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();

				// The set from getStringSet must not be modified in place, so it is copied,
				// extended and written back as a new set.
				Set<String> blockedSet = new HashSet<String>(pref.getStringSet("blocked_users",
						new HashSet<String>()));
				blockedSet.add(blockedId);
				editor.putStringSet("blocked_users", blockedSet);
				editor.apply();

				Toast.makeText(activity,
						activity.getResources().getString(R.string.done),
						Toast.LENGTH_SHORT).show();

				// pushing block event to GTM data layer
				TagManager tagManager = TagManager
						.getInstance(activity.getApplicationContext());
				DataLayer dataLayer = tagManager.getDataLayer();
				dataLayer.pushEvent("block", DataLayer.mapOf());

				loadList();
			}

			// Runs on both success and failure, closing the HUD opened in onPreExecute.
			ProgressHudManager.dismissUnlockedHud();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressHudManager.showHud(context);
		}

	}

	/**
	 * Asks the server for random users to greet, saves a greeting to each one locally and reloads
	 * the list.
	 */
	private class RandomGreetingTask extends AsyncTask<Void, Void, String> {
		private CurrentUser user;
		private Context context;

		public RandomGreetingTask(Context context, CurrentUser currentUser) {
			this.context = context;
			this.user = currentUser;
		}

		@Override
		protected String doInBackground(Void... params) {
			return requestGreeting(params);
		}

		/**
		 * Any exception, including a failed request, leaves res null for onGreetingsLoaded.
		 */
		protected String requestGreeting(Void... params) {
			String url = EndpointType.TYPE_RANDOM_GREETING.toString();
			JSONObject jsonObject = new JSONObject();
			String res = null;

			try {
				jsonObject.put(RequestParam.AUTH_PARAM.toString(), user.getAuthToken());
				res = ApiClient.postJsonSyncServerTime(url, jsonObject, context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String response) {
			onGreetingsLoaded(response);
		}

		/**
		 * Expects an object whose array "r" lists users; each entry gives the id, name and avatar
		 * URL under the keys i, a and au, with optional country and gender_type.
		 */
		protected void onGreetingsLoaded(String response) {
			super.onPostExecute(response);

			if (!ErrorHandler.handleResponseCode(activity, response)) {
				JSONObject jsonObject;

				try {
					Analytics.trackEvent("random_hey");
					jsonObject = new JSONObject(response);
					// Without "r" there is nothing to save; the HUD is closed here because the
					// return skips the dismiss call at the end.
					if (!jsonObject.has("r")) {
						ProgressHudManager.dismissUnlockedHud();
						return;
					}

					JSONArray arr = jsonObject.getJSONArray("r");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject userJson = arr.getJSONObject(i);
						int userId = userJson.getInt("i");
						String userName = userJson.getString("a");
						String avatarUrl = userJson.getString("au");
						String country = "";
						int gender = 0;
						// A JSON null country stays an empty string, and a missing gender_type
						// leaves gender at 0.
						if (!userJson.isNull("country")) {
							country = userJson.getString("country");
						}
						if (userJson.has("gender_type")) {
							gender = userJson.getInt("gender_type");
						}
						// Each user is stored as a read greeting from the current user, so a
						// conversation with them appears in the list.
						saveMessage(MessageType.TYPE_GREETING.toString(), getString(R.string.yo),
								userId, userName, avatarUrl, country, gender);
					}

					loadList();

				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			ProgressHudManager.dismissUnlockedHud();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressHudManager.showHud(context);
		}
	}

	/**
	 * Only the onReview choice writes did_review; showIfDue decides whether the dialog actually
	 * appears.
	 */
	public void showReviewPrompt() {

		Analytics.trackEvent("review_show");

		ReviewDialogFragment dialogFragment = ReviewDialogFragment.newInstance(
				getString(R.string.app_name), 1);
		dialogFragment.setListener(new ReviewDialogFragment.ReviewListener() {

			@Override
			public void onReview() {
				Analytics.trackEvent("review_yes");
				App.getAppContext().getSharedPreferences("hitmeup_prefs", Context.MODE_MULTI_PROCESS)
						.edit().putBoolean("did_review", true).apply();
			}

			@Override
			public void onNever() {
				Analytics.trackEvent("review_never");
			}

			@Override
			public void onLater() {
				Analytics.trackEvent("review_later");
			}
		});

		dialogFragment.showIfDue(getActivity(), getFragmentManager(), "");
	}

	/**
	 * Does nothing while detached, because the database, the badge and the views all need the host
	 * activity.
	 */
	public void loadList() {

		if (!isAdded())
			return;

		SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();

		// Before querying the list it updates the activity's chat badge from whether any unread
		// messages exist.
		ChatDao chatDao = new ChatDao(db);

		((MainActivity) activity).setChatBadgeVisible(chatDao.hasUnreadMessages());

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The cutoff is 30 days before now and is passed in seconds. For example,
		// 1,000,000,000,000 ms minus 2,592,000,000 ms gives 997,408,000,000 ms, which is passed as
		// 997,408,000.
		calendar.add(Calendar.DAY_OF_MONTH, -30);

		Cursor cursor;

		// favoriteOnly chooses between favorite and all conversations, and sortByTime chooses
		// between time order and count order, giving four possible queries.
		if (favoriteOnly) {
			if (sortByTime) {
				// time sort only
				cursor = chatDao
						.getFavoriteConversations(calendar.getTimeInMillis() / 1000);
			} else {
				// level sort only
				cursor = chatDao.getFavoriteConversationsByCount(calendar.getTimeInMillis()
						/ 1000);
			}
		} else {
			if (sortByTime) {
				// time sort only
				cursor = chatDao.getRecentMessages(calendar.getTimeInMillis() / 1000);
			} else {
				// level sort only
				cursor = chatDao
						.getConversationsWithCounts(calendar.getTimeInMillis() / 1000);
			}
		}

		// Both empty views are hidden first, so at most the one matching the current filter is
		// shown afterwards.
		emptyView.setVisibility(View.GONE);
		emptyFavoriteView.setVisibility(View.GONE);

		// With no rows, the adapter is cleared as well, so rows from an earlier filter do not stay
		// on screen.
		if (cursor == null || cursor.getCount() == 0) {
			adapter.clearMessages();
			adapter.notifyDataSetChanged();
			if (favoriteOnly) {
				emptyFavoriteView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			ArrayList<Message> messages = new ArrayList<Message>();
			boolean more = cursor.moveToFirst();
			while (more) {
				Message message = new Message();

				message.setMessageId(cursor.getInt(cursor
						.getColumnIndex(ChatTable.ID.toString())));
				// ROOM_ID fills receiverId and RECIEVER_ID fills userId; the click handlers read
				// getUserId as the other party when the current user is the sender.
				message.setReceiverId(cursor.getInt(cursor
						.getColumnIndex(ChatTable.ROOM_ID.toString())));
				message.setSenderId(cursor.getInt(cursor.getColumnIndex(ChatTable.SENDER_ID
						.toString())));
				message.setUserId(cursor.getInt(cursor.getColumnIndex(ChatTable.RECIEVER_ID
						.toString())));
				message.setType(cursor.getString(cursor.getColumnIndex(ChatTable.TYPE
						.toString())));
				message.setContent(cursor.getString(cursor.getColumnIndex(ChatTable.MESSAGE
						.toString())));
				message.setUpdatedAt(cursor.getInt(cursor.getColumnIndex(ChatTable.CREATED_AT
						.toString())));

				// Any IS_READ value above 0 counts as read.
				int isRead = cursor.getInt(cursor.getColumnIndexOrThrow(ChatTable.IS_READ
						.toString()));
				message.setRead(isRead > 0);

				messages.add(message);
				more = cursor.moveToNext();
			}
			adapter.setMessages(messages);
			adapter.notifyDataSetChanged();
		}
		// The cursor is closed only after every row has been copied into Message objects, so the
		// adapter holds no reference to it.
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// After confirmation, deletes the conversations of every selected row, updates the badge,
		// leaves selection mode and reloads.
		case R.id.button_delete:

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.chatlist_title_dialog);
			builder.setMessage(R.string.chatlist_message_dialog);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.setPositiveButton(R.string.button_delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase db = DatabaseHelper.getInstance(activity)
									.getReadableDatabase();

							ChatDao chatDao = new ChatDao(db);

							chatDao.deleteMessagesOfUsers(adapter.getSelectedMessages());

							((MainActivity) activity).setChatBadgeVisible(chatDao
									.hasUnreadMessages());

							adapter.toggleSelectionMode();
							deletePanel.setVisibility(View.GONE);
							loadList();
						}
					}).show();

			break;
		case R.id.button_cancel:

			cancelSelection();

			break;

		// The HUD and the analytics event in RandomGreetingTask follow from this button.
		case R.id.button_random:

			Analytics.trackEvent("random_hey");
			new RandomGreetingTask(getActivity(), currentUser).execute();

			break;
		}

	}

	/**
	 * toggleSelectionMode flips the mode, so this leaves selection only when it is called while
	 * selection mode is on.
	 */
	public void cancelSelection() {
		adapter.toggleSelectionMode();
		deletePanel.setVisibility(View.GONE);
	}

	/**
	 * Inflates one sort menu and one favorite menu whose icons reflect the current flags;
	 * onOptionsItemSelected invalidates the menu so this runs again after a flag changes.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (sortByTime) {
			// set sort-by-time menu icon
			inflater.inflate(R.menu.menu_chat_sort_time, menu);
		} else {
			// set sort-by-level menu icon
			inflater.inflate(R.menu.menu_chat_sort_level, menu);
		}

		if (favoriteOnly) {
			// set favorite on menu icon
			inflater.inflate(R.menu.menu_favorite_on, menu);
		} else {
			// set favorite off menu icon
			inflater.inflate(R.menu.menu_favorite_off, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chatlist, container, false);
	}

	/**
	 * In selection mode a tap toggles the row's selection; otherwise it opens the chat with the
	 * other party.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (adapter.selectionMode) {
			adapter.toggleItemSelected(position);
		} else {
			Message message = (Message) listView.getItemAtPosition(position);

			// The other party is the sender unless the current user sent it. For example, with the
			// current user 7, sender 7 and userId 12, the chat opens with user 12.
			int chatId = message.getSenderId();

			if (chatId == currentUser.getId()) {
				chatId = message.getUserId();
			}

			SQLiteDatabase db = DatabaseHelper.getInstance(activity).getReadableDatabase();

			ChatDao chatDao = new ChatDao(db);
			// The stored profile of the other party is passed to ChatActivity as the target_user
			// extra.
			UserProfile chatUser = chatDao.getUserInfo(chatId);

			Intent intent = new Intent(activity, ChatActivity.class);
			intent.putExtra("target_user", chatUser);
			intent.putExtra("from_prof", false);

			startActivity(intent);

			Map<String, String> tracking = new HashMap<String, String>();
			tracking.put("from", "list");

			markRead(chatId);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Offers delete, block and cancel; index 2, cancel, has no case, so picking it only closes the
	 * dialog.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String deleteChat = getResources().getString(R.string.delete);
		String block = getResources().getString(R.string.block);
		String cancel = getResources().getString(R.string.cancel);

		ListView profList = (ListView) parent;

		int userId = adapter.getMessage(position).getSenderId();

		if (userId == currentUser.getId()) {
			userId = adapter.getMessage(position).getUserId();
		}

		// A final copy, because the anonymous dialog listeners cannot capture the reassigned
		// userId.
		final int userId_tmp = userId;

		String[] items = { deleteChat, block, cancel };

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(getResources().getString(R.string.action_delete));
					builder.setMessage(getResources().getString(R.string.delete_body));
					builder.setNegativeButton(
							getResources().getString(R.string.Cancel), null);
					builder.setPositiveButton(getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									SQLiteDatabase db = DatabaseHelper
											.getInstance(activity).getReadableDatabase();

									ChatDao chatDao = new ChatDao(db);

									// deleting item from DB
									chatDao.deleteUserInfo(userId_tmp);

									int itemsDeleted = chatDao
											.deleteMessagesByUser(userId_tmp);

									if (itemsDeleted != 0) {
										loadList();

										// pushing delete event to GTM data layer
										TagManager tagManager = TagManager
												.getInstance(activity
														.getApplicationContext());
										DataLayer dataLayer = tagManager.getDataLayer();
										dataLayer.pushEvent("delete_chat",
												DataLayer.mapOf());
									}

								}
							}).show();
					break;
				case 1:

					AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
					builder1.setTitle(getResources().getString(R.string.action_block));
					builder1.setMessage(getResources().getString(R.string.block_body));
					builder1.setNegativeButton(
							getResources().getString(R.string.Cancel), null);
					builder1.setPositiveButton(getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {

								// Confirming starts a BlockUserTask, which shows the HUD and
								// reloads the list once the block succeeds.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									(new BlockUserTask(getActivity(), currentUser,
											userId_tmp)).execute();
								}
							}).show();

					break;

				}
			}
		});

		builder.show();

		// Returning true consumes the long press, so onItemClick is not also fired for it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Toggling the sort flag reloads the list, then invalidates the menu so
		// onCreateOptionsMenu swaps the icon.
		if (item.getItemId() == R.id.menu_sort) {
			sortByTime = !sortByTime;

			loadList();
            activity.invalidateOptionsMenu();
			handled = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.menu_favorite) {
			// The favorite filter cannot change while rows are being selected for deletion.
			if (adapter.selectionMode)
				return super.onOptionsItemSelected(item);

			favoriteOnly = !favoriteOnly;
			handled = true;

			loadList();
            activity.invalidateOptionsMenu();
		} else if (item.getItemId() == R.id.menu_delete) {
			// The delete panel's visibility follows the new selection mode, and the list reloads
			// so rows redraw for that mode.
			adapter.toggleSelectionMode();
			deletePanel.setVisibility(adapter.selectionMode ? View.VISIBLE : View.GONE);

			loadList();
			handled = super.onOptionsItemSelected(item);
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onRefresh() {
		refreshFromServer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding the menu here makes its icons match the flags when the fragment returns to
		// the foreground.
		ActivityCompat.invalidateOptionsMenu(getActivity());

		SharedPreferences prefs = App.getAppContext().getSharedPreferences("hitmeup_prefs",
				Context.MODE_MULTI_PROCESS);
		// show_review is a one-shot flag: it is cleared right after the prompt is requested, so
		// the prompt is asked for once per flag set.
		boolean showReview = prefs.getBoolean("show_review", false);
		if (showReview) {
			showReviewPrompt();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("show_review", false);
			editor.apply();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// keeps the saved state bundle from being empty
		if (outState.isEmpty()) {
			outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloading on every start shows changes made while the screen was not visible.
		loadList();

		// pushing screen name to GTM data layer
		TagManager tagManager = TagManager.getInstance(activity.getApplicationContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.push("screenName", "chat_list");

	}

	/**
	 * Reloads the list when a new message or greeting arrives.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (activity != null) {
				loadList();
			}
		}
	};

	/**
	 * A history broadcast triggers a full server refresh rather than just a reload from the local
	 * store.
	 */
	private final BroadcastReceiver historyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshFromServer();
		}
	};

	/**
	 * Unregisters both receivers registered in initViews, so a recreated view does not leave a
	 * second pair active.
	 */
	@Override
	public void onDestroyView() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		localBroadcastManager.unregisterReceiver(messageReceiver);
		localBroadcastManager.unregisterReceiver(historyReceiver);
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
	}

	/**
	 * initViews runs here, after the layout from onCreateView has been inflated and attached to
	 * this fragment.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews(view);
	}
}
