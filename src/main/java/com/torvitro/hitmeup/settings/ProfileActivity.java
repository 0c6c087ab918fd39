/*
 * Shows another user's profile and lets the viewer greet, favorite, report or block that user, or
 * open a chat with them. The profile passed in the intent is drawn at once, and a background fetch
 * by id then replaces it and draws it again. Each AsyncTask posts a JSON request through ApiClient
 * and, on the main thread, lets ErrorHandler judge the response. Only on success does a task
 * update local state (the chat database or shared preferences), send analytics and call
 * bindProfile. The sound pool and the message receiver exist only between onResume and onPause.
 */
package com.torvitro.hitmeup.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.SessionActivity;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.model.NamedValue;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.torvitro.hitmeup.util2.CountryLoader;
import com.torvitro.hitmeup.util2.DelayedToast;
import com.torvitro.hitmeup.util2.DrawableUtils;
import com.torvitro.hitmeup.util2.ProgressHudManager;
import com.torvitro.hitmeup.util2.RecentTimeChecker;
import com.torvitro.hitmeup.util2.TimeFormatter;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends SessionActivity implements View.OnClickListener {
	private ImageView iconView;
	private TextView nameView;
	private TextView commentView;
	private TextView genderView;
	private TextView countryView;
	private ImageView favoriteButton;
	private ImageView greetingButton;
	private ImageView badgeView;
	private ImageView ribbonView;
	private ImageView newRibbonView;
	private TextView entryTimeView;
	private View latestUpdateView;
	/**
	 * Shared singleton whose auth token every request sends and whose own gender decides whether
	 * the target's gender is shown.
	 */
	private CurrentUser currentUser;
	/**
	 * Starts as the "target_user" intent extra and is replaced by the fetched profile in
	 * FetchUserTask.onPostExecute; every update method reads it.
	 */
	private UserProfile profile;
	
	private ImageLoader imageLoader;
	/**
	 * URL last given to the image loader, so repeated bindProfile calls do not reload an unchanged
	 * avatar.
	 */
	private String lastIconUrl;
	/**
	 * True when opened from a chat; the chat button then finishes this screen instead of opening a
	 * second chat.
	 */
	private boolean fromChat = false;

	/**
	 * Null between onPause and the next onResume; setGreetingButton checks for null before
	 * playing.
	 */
	private SoundPool soundPool;
    /**
     * Holds one id, the send sound loaded in onResume, which setGreetingButton plays as index 0.
     */
    private int[] soundIds;
	
	/**
	 * Must run before onResume, because bindProfile there uses the views found here. It needs a
	 * non-null "target_user" extra, since profile.getId() is read at the end to start the fetch.
	 */
	private void initViews() {
		setContentView(R.layout.activity_profile);
		Analytics.trackEvent("show_Profile");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		currentUser = CurrentUser.getInstance();
		profile = (UserProfile) getIntent().getSerializableExtra("target_user");
		fromChat = getIntent().getBooleanExtra("from_chat", false);
		
		imageLoader = ImageLoader.getInstance();
		
		iconView = (ImageView) findViewById(R.id.image_icon);
		nameView = (TextView) findViewById(R.id.text_name);
		commentView = (TextView) findViewById(R.id.text_comment);
		genderView = (TextView) findViewById(R.id.text_gender);
		countryView = (TextView) findViewById(R.id.text_country);
		favoriteButton = (ImageView) findViewById(R.id.button_favorite);
		greetingButton = (ImageView) findViewById(R.id.button_greeting);
		entryTimeView = (TextView) findViewById(R.id.text_entry_time);
		latestUpdateView = (View) findViewById(R.id.view_latestupdate);
		badgeView = (ImageView) findViewById(R.id.image_badge);
		ribbonView = (ImageView) findViewById(R.id.image_ribbon);
		newRibbonView = (ImageView) findViewById(R.id.image_ribbon_new);
		
		favoriteButton.setOnClickListener(this);
		greetingButton.setOnClickListener(this);
		findViewById(R.id.button_chat).setOnClickListener(this);

		// Runs alongside the first bindProfile from onResume; the screen first shows the intent's
		// profile and is redrawn when the fetch succeeds.
		new FetchUserTask(this, currentUser, profile.getId()).execute();
	}
	
	/**
	 * Stores a local outgoing message from the current user to receiver, already marked read. The
	 * first argument becomes the message type and the second its content, whatever the parameter
	 * names suggest.
	 */
	private void saveMessage(String sender, String sender_name, int receiver) {
		Message msg = new Message();
		msg.setSenderId(currentUser.getId());
		msg.setUserId(receiver);
		msg.setType(sender);
		msg.setContent(sender_name);
		msg.setRead(true);
		SQLiteDatabase database = DatabaseHelper.getInstance(this).getWritableDatabase();
		ChatDao chatDao = new ChatDao(database);
		chatDao.insertMessage(msg, getApplicationContext());
	}
	
	/**
	 * Redraws every profile view from the profile field. It is called from onResume and after each
	 * successful fetch, greeting or favorite change, so each step here must be safe to repeat.
	 */
	private void bindProfile() {
		SQLiteDatabase database = DatabaseHelper.getInstance(this).getReadableDatabase();
		ChatDao chatDao = new ChatDao(database);
		
		// icon
		updateIcon();
		
		// name
		nameView.setText(profile.getName());
		
		// comment
		commentView.setText(profile.getHitokoto());
		
		// gender
		updateGender();
		
		// country
		updateCountry();
		
		// Reset first so a profile that is no longer recent does not keep the marker from an
		// earlier bind.
		latestUpdateView.setVisibility(View.INVISIBLE);
		
		if (!TextUtils.isEmpty(profile.getUpdatedAt())) {
			entryTimeView.setText(getString(R.string.profile_latest_update,
					TimeFormatter.formatElapsed(this, Long.parseLong(profile.getUpdatedAt()))));
			// The timestamp is compared in seconds: if updatedAt is 1000 and now is 1500 seconds,
			// the gap is 500, under 600, so the marker shows for ten minutes after an update.
			if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(profile.getUpdatedAt()) < 10 * 60)
				latestUpdateView.setVisibility(View.VISIBLE);
		} else {
			entryTimeView.setText("");
		}
		
		// ribbon
		updateRibbon();
		
		// favorite icon
		if (chatDao.isFavorite(profile.getId())) {
			// The favorite icon reflects the local database, which FavoriteTask changes only after
			// the server accepts the request.
			favoriteButton.setImageDrawable(DrawableUtils.getDrawable(App.getAppContext(), R.drawable.profile_btn_favorite_on));
		} else {
			favoriteButton.setImageDrawable(DrawableUtils.getDrawable(App.getAppContext(), R.drawable.profile_btn_favorite_off));
		}
		
		// greeting icon
        if (RecentTimeChecker.getRecentTimestamp(this, profile.getId()) == 0) {
        	// A zero timestamp from RecentTimeChecker means no recent greeting, so the off icon
        	// shows and a tap will send one.
        	greetingButton.setImageDrawable(DrawableUtils.getDrawable(App.getAppContext(), R.drawable.profile_btn_hey_off));
        } else {
        	greetingButton.setImageDrawable(DrawableUtils.getDrawable(App.getAppContext(), R.drawable.profile_btn_hey_on));
        }
	}
	
	/**
	 * Picks a background by gender and loads the avatar. With no avatar URL, it picks one of three
	 * placeholders.
	 */
	private void updateIcon() {
		// icon background
		if (profile.getGender() == 0) {
			// A gender outside 0 to 2 matches no branch, so the background set on an earlier call
			// stays.
			iconView.setBackgroundResource(R.drawable.profile_icon_secret_background);
		} else if (profile.getGender() == 1) {
			iconView.setBackgroundResource(R.drawable.profile_icon_male_background);
		} else if (profile.getGender() == 2) {
			iconView.setBackgroundResource(R.drawable.profile_icon_female_background);
		}
		
		if (!TextUtils.isEmpty(profile.getAvatarUrl())) {
			// icon
			if (!TextUtils.equals(lastIconUrl, profile.getAvatarUrl())) {
				// lastIconUrl is updated only when a load is started, so an empty URL later falls
				// to the placeholder without clearing it.
				imageLoader.displayImage(profile.getAvatarUrl(), iconView);
				lastIconUrl = profile.getAvatarUrl();
			}
		} else {
			// The user id picks the placeholder, so the same user always gets the same image: id 7
			// gives 7 % 3 = 1 and the second placeholder. A negative id gives a negative remainder
			// and falls to the default case.
			switch (profile.getId() % 3) {
				case 0:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_1));
					break;
				case 1:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_2));
					break;
				default:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_3));
					break;
			}
		}
	}
	
	/**
	 * The check is on the viewer's gender, not the target's. While the viewer's is 0, the target's
	 * gender is never shown.
	 */
	private void updateGender() {
		if (currentUser.getGender() == 0) {
			genderView.setText(R.string.profile_gender_cannot_show);
			genderView.setTextColor(Color.parseColor("#db1f12"));
		} else {
			// A target gender outside 0 to 2 sets no text, so the view keeps its earlier text but
			// still gets the normal color.
			switch (profile.getGender()) {
				case 0:
					genderView.setText(R.string.profile_gender_secret);
					break;
				case 1:
					genderView.setText(R.string.profile_gender_male);
					break;
				case 2:
					genderView.setText(R.string.profile_gender_female);
					break;
			}
			// Eight hex digits are ARGB, so this is black with a partial alpha of DE.
			genderView.setTextColor(Color.parseColor("#DE000000"));
		}
	}
	
	private void updateCountry() {
		// A missing country code and a code CountryLoader cannot find both fall back to the same
		// "secret" text.
		if (TextUtils.isEmpty(profile.getCountry())) {
			countryView.setText(R.string.editprofile_message_country_secret);
		} else {
			NamedValue country = CountryLoader.findCountry(this, profile.getCountry());
			if (country != null) {
				countryView.setText(country.value);
			} else {
				countryView.setText(R.string.editprofile_message_country_secret);
			}
		}
	}
	
	/**
	 * Shows the "new" ribbon for recent signups, then picks one ribbon and badge pair by greeting
	 * count.
	 */
	private void updateRibbon() {
		// signupDate is only parsed when it is non-empty, so an empty value cannot reach
		// Long.parseLong.
		if (!TextUtils.isEmpty(profile.getSignupDate()) && TimeFormatter.isWithinDay(Long.parseLong(profile.getSignupDate()))) {
			newRibbonView.setVisibility(View.VISIBLE);
		} else {
			newRibbonView.setVisibility(View.GONE);
		}
		
		// Thresholds rise in order and each branch covers [lower, next): a count of 75 fails <10
		// and <50, passes <100, and gets the 00050 pair. Counts under 10 hide both views.
		if (profile.getGreetingCount() < 10) {
			ribbonView.setVisibility(View.GONE);
			badgeView.setVisibility(View.GONE);
		} else if (profile.getGreetingCount() < 50) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_00010);
			badgeView.setImageResource(R.drawable.profile_badge_00010);
		} else if (profile.getGreetingCount() < 100) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_00050);
			badgeView.setImageResource(R.drawable.profile_badge_00050);
		} else if (profile.getGreetingCount() < 500) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_00100);
			badgeView.setImageResource(R.drawable.profile_badge_00100);
		} else if (profile.getGreetingCount() < 1000) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_00500);
			badgeView.setImageResource(R.drawable.profile_badge_00500);
		} else if (profile.getGreetingCount() < 2000) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_01000);
			badgeView.setImageResource(R.drawable.profile_badge_01000);
		} else if (profile.getGreetingCount() < 5000) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_02000);
			badgeView.setImageResource(R.drawable.profile_badge_02000);
		} else if (profile.getGreetingCount() < 10000) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_05000);
			badgeView.setImageResource(R.drawable.profile_badge_05000);
		} else {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_10000);
			badgeView.setImageResource(R.drawable.profile_badge_10000);
		}
	}
	
	/**
	 * Asks for confirmation; only the positive button starts BlockTask, and cancel just closes the
	 * dialog.
	 */
	private void showBlockDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.action_block));
		dialog.setMessage(getString(R.string.block_body));
		dialog.setNegativeButton(getString(R.string.Cancel), null);
		
		dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new BlockTask(ProfileActivity.this, currentUser, profile).execute();
			}
		});
		dialog.show();
	}
	
	/**
	 * A user already marked reported gets a plain notice. Anyone else gets the reason list, and
	 * picking a reason sends that reason's text to ReportTask.
	 */
	private void showReportDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		SharedPreferences prefs = getSharedPreferences("hitmeup_prefs", MODE_MULTI_PROCESS);
		
		// The same "reported_<id>" key that ReportTask writes after a successful report.
		if (prefs.contains("reported_" + String.valueOf(profile.getId()))) {
			dialog.setMessage(R.string.chat_has_been_already_reported);
			dialog.setPositiveButton(getString(R.string.button_ok), null);
		} else {
			dialog.setTitle(R.string.chat_title_dialog_report);
			// This button only closes the list.
			dialog.setNegativeButton(R.string.button_ok, null);

			final String[] reasons = getResources().getStringArray(R.array.chat_report_reasons);
			dialog.setItems(reasons, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int index) {
					if (index <= reasons.length) {
						new ReportTask(ProfileActivity.this, currentUser, profile, reasons[index]).execute();
					}
				}
			});
		}
		
		dialog.show();
	}
	
	/**
	 * Does nothing while RecentTimeChecker holds a nonzero timestamp for this user, so a tap
	 * cannot send a second greeting.
	 */
	private void setGreetingButton() {
        if (RecentTimeChecker.getRecentTimestamp(this, profile.getId()) == 0) {
        	// send greeting
        	SharedPreferences prefs = getSharedPreferences("hitmeup_prefs", MODE_PRIVATE);
    		
    		// The sound and vibration settings default to on when never set.
    		if (soundPool != null && prefs.getBoolean("sound_toggle", true)) {
    			soundPool.play(soundIds[0], 1.0f, 1.0f, 0, 0, 1.0f);
    		}
    		if (prefs.getBoolean("vibration_toggle", true)) {
    			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    			// A 50 millisecond pulse.
    			vibrator.vibrate(50);
    		}
    		
    		new GreetingTask(this, currentUser, profile).execute();
        }
	}
	
	/* Event Handlers */

	// greeting
	private class GreetingTask extends AsyncTask<Void, Void, String> {
		/**
		 * Each task keeps the context and user it was built with. The post-execute steps use the
		 * outer activity's methods.
		 */
		private Context context;
		private CurrentUser currentUser;
		private UserProfile target;

		public GreetingTask(Context context, CurrentUser currentUser, UserProfile target) {
			this.context = context;
			this.currentUser = currentUser;
			this.target = target;
		}
		
		/**
		 * Returns null if building or posting the request throws; ErrorHandler then gets null in
		 * onPostExecute.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String endpoint = ApiEndpoint.EndpointType.TYPE_GREETING.toString();
			JSONObject json = new JSONObject();
			String result = null;
			
			try {
				json.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
				json.put(RequestParam.RECEIVER_USER_ID.toString(), target.getId());
				result = ApiClient.postJson(endpoint, json, context);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// ErrorHandler returns true when it has dealt with an error response, so the block
			// below runs only on success.
			if (!ErrorHandler.handleResponseCode(ProfileActivity.this, result)) {
				// notify local listeners
				Intent greetingIntent = new Intent("greeting" + getPackageName());
				LocalBroadcastManager local = LocalBroadcastManager.getInstance(getApplicationContext());
				local.sendBroadcast(greetingIntent);
				
				// Records the greeting in the local chat history as a greeting-type message with
				// the "yo" string as content.
				saveMessage(ChatDao.MessageType.TYPE_GREETING.toString(), getResources().getString(R.string.yo), target.getId());
				
				// analytics
				TagManager tagManager = TagManager.getInstance(getApplicationContext());
				tagManager.getDataLayer().pushEvent("greeting", DataLayer.mapOf());
				Analytics.trackEventWithAttribute("greeting", "receiver", String.valueOf(target.getId()));
				
				bindProfile();
			}
			
			// Runs on success and failure alike.
			ProgressHudManager.dismissUnlockedHud();
		}
	}

	// favorite
	private class FavoriteTask extends AsyncTask<Void, Void, String> {
		private Context context;
		private CurrentUser currentUser;
		private UserProfile target;
		/**
		 * Chooses the add or delete endpoint. The local change after success is decided by the
		 * database, not by this flag.
		 */
		private boolean add = false;

		public FavoriteTask(Context context, CurrentUser currentUser, UserProfile target, boolean add) {
			this.context = context;
			this.currentUser = currentUser;
			this.target = target;
			this.add = add;
		}

		@Override
		protected String doInBackground(Void... params) {
			String endpoint = null;
			
			if (add) {
				endpoint = ApiEndpoint.EndpointType.TYPE_ADD_FAVORITE.toString();
			} else {
				endpoint = ApiEndpoint.EndpointType.TYPE_DELETE_FAVORITE.toString();
			}
			
			JSONObject json = new JSONObject();
			try {
				json.put("auth_token", currentUser.getAuthToken());
				json.put("favorite_user_id", target.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The request is posted even if building the JSON failed, with whatever fields were
			// put.
			return ApiClient.postJson(endpoint, json, context);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!ErrorHandler.handleResponseCode(ProfileActivity.this, result)) {
				SQLiteDatabase database = DatabaseHelper.getInstance(ProfileActivity.this).getWritableDatabase();
				ChatDao chatDao = new ChatDao(database);
				
				// Flips the stored state: a favorite is removed and a non-favorite is added,
				// matching the flag onClick passed in.
				if (chatDao.isFavorite(target.getId())) {
					chatDao.removeFavorite(target.getId());
					
					// analytics
					TagManager tagManager = TagManager.getInstance(getApplicationContext());
					tagManager.getDataLayer().pushEvent("unfavorite", DataLayer.mapOf());

					// analytics
					Analytics.trackEvent("unfavorite");
				} else {
					chatDao.addFavorite(target.getId());
					
					// analytics
					TagManager tagManager = TagManager.getInstance(getApplicationContext());
					tagManager.getDataLayer().pushEvent("favorite", DataLayer.mapOf());

					// analytics
					Analytics.trackEvent("favorite");
				}
				
				bindProfile();
			}
			
			ProgressHudManager.dismissUnlockedHud();
		}
	}
	
	// fetch profile
	private class FetchUserTask extends AsyncTask<Void, Void, UserProfile> {
		private Context context;
		private CurrentUser currentUser;
		private int userId;

		public FetchUserTask(Context context, CurrentUser currentUser, int userId) {
			this.context = context;
			this.currentUser = currentUser;
			this.userId = userId;
		}
		
		/**
		 * Returns null for an empty object, one without "i", one that lacks another field, or a
		 * body that is not a JSON object.
		 */
		private UserProfile parseProfile(String response) {
			UserProfile profile = new UserProfile();
			
			try {
				JSONObject json = new JSONObject(response);
				if (json.length() == 0) return null;
				if (!json.has("i")) return null;
				
				profile.setId(json.getInt("i"));
				profile.setAvatarUrl(json.getString("au"));
				profile.setHitokoto(json.getString("h"));
				if (!json.isNull("country"))
					profile.setCountry(json.getString("country"));
				if (json.has("gender_type"))
					profile.setGender(json.getInt("gender_type"));
				// "ua" and "si" are kept as strings because bindProfile and updateRibbon parse
				// them back with Long.parseLong.
				profile.setUpdatedAt(Long.toString(json.getLong("ua")));
				profile.setName(json.getString("a").trim());
				
				profile.setSignupDate(String.valueOf(json.getInt("si")));
				profile.setGreetingCount(json.getInt("rg"));
			} catch (JSONException e) {
				// a reply that lacks a field leaves the shown profile as it is
				return null;
			}
			
			return profile;
		}

		/**
		 * Both the error check and parsing run on the worker thread, so onPostExecute only sees a
		 * parsed profile or null.
		 */
		@Override
		protected UserProfile doInBackground(Void... params) {
			String endpoint = ApiEndpoint.EndpointType.TYPE_FIND_BY_ID.toString();
			UserProfile profile = null;
			
			JSONObject json = new JSONObject();
			try {
				json.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
				json.put(RequestParam.ID.toString(), userId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String response = ApiClient.postJson(endpoint, json, context);
			if (!ErrorHandler.handleResponseCode(context, response)) {
				profile = parseProfile(response);
			}
			
			return profile;
		}

		@Override
		protected void onPostExecute(UserProfile result) {
			// A null result leaves the screen showing the intent's profile.
			if (result != null) {
				SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
				ChatDao chatDao = new ChatDao(database);

				// Caches the fetched name, avatar, country and gender in the local database before
				// the screen is redrawn.
				chatDao.saveUserInfo(result.getId(), result.getName(),
						result.getAvatarUrl(), result.getCountry(), result.getGender());
				
				// Assigns the outer profile field, so later clicks and tasks act on the fetched
				// data.
				profile = result;
				bindProfile();
			}
		}
	}
	
	// report
	private class ReportTask extends AsyncTask<Void, Void, String> {

		private Context context;
		private CurrentUser currentUser;
		private UserProfile target;
		private String reason;

		public ReportTask(Context context, CurrentUser user,
				UserProfile target, String reason) {
			this.context = context;
			this.currentUser = user;
			this.target = target;
			this.reason = reason;
		}

		@Override
		protected String doInBackground(Void... params) {
			String endpoint = ApiEndpoint.EndpointType.TYPE_REPORT_USER
					.toString();
			JSONObject json = new JSONObject();

			try {
				json.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
				json.put(RequestParam.USER_ID.toString(), target.getId());
				json.put(RequestParam.REASON.toString(), reason);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ApiClient.postJson(endpoint, json, context);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!ErrorHandler
					.handleResponseCode(ProfileActivity.this.getApplicationContext(), result)) {
				Toast.makeText(ProfileActivity.this.getApplicationContext(), getString(R.string.done), Toast.LENGTH_SHORT).show();
				
				// Only a nonzero target id is marked as reported; the toast still shows for id 0.
				if (target.getId() != 0) {
					SharedPreferences prefs = getSharedPreferences("hitmeup_prefs", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					
					// showReportDialog reads this key to tell the user the report was already
					// sent.
					editor.putBoolean("reported_" + String.valueOf(target.getId()), Boolean.TRUE);
					editor.apply();
					
					// analytics
					TagManager tagManager = TagManager.getInstance(getApplicationContext());
					tagManager.getDataLayer().pushEvent("report", DataLayer.mapOf());
				}
			}
			
			ProgressHudManager.dismissUnlockedHud();
		}
	}
	
	// block
	private class BlockTask extends AsyncTask<Void, Void, String> {

		private Context context;
		private CurrentUser currentUser;
		private UserProfile target;

		public BlockTask(Context context, CurrentUser currentUser,
				UserProfile target) {
			this.context = context;
			this.currentUser = currentUser;
			this.target = target;
		}

		@Override
		protected String doInBackground(Void... params) {
			String endpoint = ApiEndpoint.EndpointType.TYPE_ADD_BLOCK_USER.toString();
			JSONObject json = new JSONObject();

			try {
				json.put(RequestParam.AUTH_PARAM.toString(), currentUser.getAuthToken());
				json.put(RequestParam.BLOCKED_USER_ID.toString(), target.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String response =  ApiClient.postJson(endpoint, json, context);
			if (!ErrorHandler.handleResponseCode(context, response)) {
				// The target id as a string marks success; onPostExecute treats null or empty as
				// failure.
				return String.valueOf(target.getId()); 
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!TextUtils.isEmpty(result)) {
				Analytics.trackEvent("Block");
				
				SharedPreferences prefs = getSharedPreferences("hitmeup_prefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// copy, so the changed set is seen as new and gets written
				Set<String> set = new HashSet<String>(prefs.getStringSet("blocked_users", new HashSet<String>()));
				
				// The id is stored as a string, and a repeated block of the same user leaves the
				// set unchanged.
				set.add(result);
				editor.putStringSet("blocked_users", set);
				editor.apply();
				
				Toast.makeText(getApplicationContext(), getString(R.string.done),
						Toast.LENGTH_SHORT).show();
				
				// analytics
				TagManager tagManager = TagManager.getInstance(getApplicationContext());
				tagManager.getDataLayer().pushEvent("block", DataLayer.mapOf());
				
				// The screen closes only after a successful block.
				finish();
			}
			
			ProgressHudManager.dismissUnlockedHud();
		}
	}
	
	/* Events */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_favorite:
				// The current database state decides whether FavoriteTask adds or removes.
				SQLiteDatabase database = DatabaseHelper.getInstance(this).getReadableDatabase();
				ChatDao chatDao = new ChatDao(database);
				
				new FavoriteTask(this, currentUser, profile, !chatDao.isFavorite(profile.getId())).execute();
				break;
				
			case R.id.button_greeting:
				setGreetingButton();
				break;
				
			case R.id.button_chat:
				Analytics.trackEvent("tap_chat_button");
				
				// Finishing returns to the chat this screen was opened from instead of stacking a
				// new one.
				if (fromChat) {
					finish();
				} else {
					Intent intent = new Intent(this, ChatActivity.class);
					intent.putExtra("target_user", profile);
					// Tells ChatActivity it was opened from a profile.
					intent.putExtra("from_prof", true);
					startActivity(intent);
				}
				break;
		}
	}

	/* Activity Events */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for items handled here. Block and report return false when the activity is
		// already finishing, so no dialog opens on a closing screen.
		boolean result = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_block:
				if (!isFinishing())
					showBlockDialog();
				else
					result = false;
				break;
				
			case R.id.action_report:
				if (!isFinishing())
					showReportDialog();
				else
					result = false;
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Exceptions from unregistering are caught and printed so that the pause continues.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Released on every pause and rebuilt in onResume. A greeting tap while paused finds null
		// and plays no sound.
		soundPool.release();
		soundPool = null;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		// Registers the receiver and builds the sound pool, which onPause undoes, then draws the
		// current profile.
		super.onResume();
		
		// Local broadcast receiver
		LocalBroadcastManager local = LocalBroadcastManager.getInstance(this);
		// Listens for the package-specific new-message action while this screen is in front.
		local.registerReceiver(messageReceiver, new IntentFilter("newMessage" + getPackageName()));

		// sound pool
    	if (Build.VERSION.SDK_INT < 21) {
    		// Before API 21 only the older constructor exists, hence the version check and the
    		// deprecation suppression. Both paths allow 11 streams.
    		soundPool = new SoundPool(11, AudioManager.STREAM_MUSIC, 0);
    	} else {
    		AudioAttributes attrs = new AudioAttributes.Builder()
    			.setUsage(AudioAttributes.USAGE_MEDIA)
    			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
    			.build();
    		soundPool = new SoundPool.Builder()
    			.setAudioAttributes(attrs)
    			.setMaxStreams(11)
    			.build();
    	}
        // The load is asynchronous, so a greeting sent right after resume may play before the
        // sound is ready.
        soundIds = new int[] {
        	soundPool.load(getApplicationContext(), R.raw.sendchat, 0)
        };
		
		// On first start this draws the intent's profile before FetchUserTask returns. On later
		// resumes it picks up changes made elsewhere.
		bindProfile();
	}
	
	/**
	 * For new-message broadcasts it shows the message text as a delayed toast and, if vibration is
	 * enabled, vibrates for 50 milliseconds. Broadcasts without a "message" extra are ignored.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		public void onReceive(Context senderContext, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras.getString("message") != null) {
				DelayedToast.create(senderContext, extras.getString("message"), 1000).schedule();
				SharedPreferences prefs = getSharedPreferences("hitmeup_prefs", MODE_PRIVATE);
				if (prefs.getBoolean("vibration_toggle", true)) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);
				}
			}
		}
	};
	@Override
	protected void onStart() {
        super.onStart();
        
        TagManager tm = TagManager.getInstance(getApplicationContext());
        DataLayer dl = tm.getDataLayer();
        // Tells the tag manager data layer which screen is showing each time the activity starts.
        dl.push("screenName", "profile");
	}
}
