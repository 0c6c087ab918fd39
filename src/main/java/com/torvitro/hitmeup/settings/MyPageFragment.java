/*
 * Shows the signed-in user's own profile page and offers editing and sharing to two social apps.
 * The view is inflated in onCreateView, and its widgets are bound in onViewCreated through
 * initViews, which must run before onStart uses plusOneButton. Each onResume redraws from the
 * shared CurrentUser at once, then starts SelfLoadTask, whose onLoaded callback dismisses the HUD
 * and redraws with the fresh data. refreshProfile fans out to the update* helpers, each of which
 * writes only its own views.
 */
package com.torvitro.hitmeup.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.loader.SelfLoadTask;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.NamedValue;
import com.torvitro.hitmeup.util2.ContainerHolderStore;
import com.torvitro.hitmeup.util2.CountryLoader;
import com.torvitro.hitmeup.util2.ProgressHudManager;
import com.torvitro.hitmeup.util2.TimeFormatter;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * マイページ
 *
 */
public class MyPageFragment extends Fragment
	implements View.OnClickListener, SelfLoadTask.SelfLoadListener {

	private ImageView iconView;
	private TextView nameView;
	private TextView commentView;
	private TextView genderView;
	private TextView countryView;
	private TextView heyCountView;
	private TextView entryTimeView;
	private TextView shareView;
	private ImageView badgeView;
	private ImageView ribbonView;
	private ImageView newRibbonView;
	private View notSetGenderView;

	private PlusOneButton plusOneButton;

	private CurrentUser profile;

	private String lastIconUrl;
	private ImageLoader imageLoader;

	// 対応SNSアプリのパッケージ名
	private final String[] packageNames = {
			"com.facebook.katana",
			"com.twitter.android"
	};

	/**
	 * Asks the package manager for the app's info; a NameNotFoundException means the package is
	 * absent, and any other outcome counts as installed.
	 */
	private boolean isAppInstalled(int index) {
		try {
			getActivity().getPackageManager().getApplicationInfo(packageNames[index], PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private void initViews(View v) {
		// Required for onCreateOptionsMenu to be called at all.
		this.setHasOptionsMenu(true);
		this.profile = CurrentUser.getInstance();
		this.imageLoader = ImageLoader.getInstance();

		this.iconView = (ImageView) v.findViewById(R.id.image_icon);
		this.nameView = (TextView) v.findViewById(R.id.text_name);
		this.commentView = (TextView) v.findViewById(R.id.text_comment);
		this.genderView = (TextView) v.findViewById(R.id.text_gender);
		this.countryView = (TextView) v.findViewById(R.id.text_country);
		this.heyCountView = (TextView) v.findViewById(R.id.text_hey_count);
		this.entryTimeView = (TextView) v.findViewById(R.id.text_entry_time);
		this.shareView = (TextView) v.findViewById(R.id.text_share);

		this.badgeView = (ImageView) v.findViewById(R.id.image_badge);
		this.ribbonView = (ImageView) v.findViewById(R.id.image_ribbon);
		this.newRibbonView = (ImageView) v.findViewById(R.id.image_ribbon_new);

		this.notSetGenderView = v.findViewById(R.id.image_notset_gender);

		this.plusOneButton = (PlusOneButton) v.findViewById(R.id.button_plus_one);

		v.findViewById(R.id.button_edit).setOnClickListener(this);
		v.findViewById(R.id.button_share_facebook).setOnClickListener(this);
		v.findViewById(R.id.button_share_twitter).setOnClickListener(this);

		refreshProfile();
	}

	/**
	 * Opens the store listing for the same package that isAppInstalled just reported missing.
	 */
	private void openMarket(int index ) {
		Uri uri = Uri.parse("market://details?id=" + packageNames[index]);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(marketIntent);
	}

	private void refreshProfile() {
		// SelfLoadTask can call back after the fragment is detached, when getActivity and
		// getString would have no host, so the redraw is skipped.
		if (!isAdded()) {
			return;
		}

		SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();
		ChatDao chatDao = new ChatDao(db);

		updateIcon();
		nameView.setText(this.profile.getName());
		commentView.setText(this.profile.getHitokoto());
		updateGender();
		updateCountry();

		heyCountView.setText(getString(R.string.profile_hey_count,
				this.profile.getGreetingCount()));

		// The register id is parsed as a millisecond-style timestamp; if it is missing or not
		// numeric the parse throws and the date row is hidden instead of failing.
		try {
			entryTimeView.setVisibility(View.VISIBLE);
			entryTimeView.setText(getString(R.string.profile_entry_time,
					TimeFormatter.formatDate(getActivity(), Long.parseLong(this.profile.getRegisterId()))));
		} catch (Exception ex) {
			entryTimeView.setVisibility(View.INVISIBLE);
		}

		updateBadge();

		ContainerHolder container = ContainerHolderStore.getContainerHolder();

		// The share caption comes from the Tag Manager container held in ContainerHolderStore, so
		// it can change without a code update.
		shareView.setText(container.getContainer().getString("share_title"));
	}

	private void updateIcon() {
		// アバターの背景を更新
		if (this.profile.getGender() == 0) {
			iconView.setBackgroundResource(R.drawable.profile_icon_secret_background);
		} else if (this.profile.getGender() == 1) {
			iconView.setBackgroundResource(R.drawable.profile_icon_male_background);
		} else if (this.profile.getGender() == 2) {
			iconView.setBackgroundResource(R.drawable.profile_icon_female_background);
		}

		// アバターを再取得
		if (!TextUtils.isEmpty(profile.getAvatarUrl())) {
			// Reloads only when the URL differs from the last one shown, avoiding repeated image
			// loads on every resume; lastIconUrl is cleared in onCreateView so a new view always
			// gets its image.
			if (!TextUtils.equals(lastIconUrl, profile.getAvatarUrl())) {
				imageLoader.displayImage(profile.getAvatarUrl(), iconView);
				lastIconUrl = profile.getAvatarUrl();
			}
		} else {
			// Without an avatar, one of three placeholder icons is chosen from the user id, e.g.
			// id 7 gives 7 % 3 = 1 and the second icon; a negative id gives a negative remainder
			// and falls to default.
			switch (profile.getId() % 3) {
			case 0:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_1));
				break;
			case 1:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_2));
				break;
			case 2:
			default:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.common_user_icon_null_3));
				break;
			}
		}
	}

	private void updateGender() {
		// 性別を設定
		switch (this.profile.getGender()) {
		case 0:
			this.genderView.setText(R.string.profile_gender_secret);
			this.notSetGenderView.setVisibility(View.VISIBLE);
			break;
		case 1:
			this.genderView.setText(R.string.profile_gender_male);
			this.notSetGenderView.setVisibility(View.GONE);
			break;
		case 2:
			this.genderView.setText(R.string.profile_gender_female);
			this.notSetGenderView.setVisibility(View.GONE);
			break;
		}
	}

	private void updateCountry() {
		// 国を設定
		if (TextUtils.isEmpty(this.profile.getCountry())) {
			this.countryView.setText(R.string.editprofile_message_country_secret);
		} else {
			// A non-empty code that CountryLoader cannot resolve is shown the same way as an unset
			// country.
			NamedValue nv = CountryLoader.findCountry(getActivity(), this.profile.getCountry());
			if (nv != null) {
				this.countryView.setText(nv.value);
			} else {
				this.countryView.setText(R.string.editprofile_message_country_secret);
			}
		}
	}

	private void updateBadge() {
		try {
			// The register id doubles as the registration time here; parse failure hides the
			// new-user ribbon.
			if (TimeFormatter.isWithinDay(Long.parseLong(profile.getRegisterId()))) {
				newRibbonView.setVisibility(View.VISIBLE);
			} else {
				newRibbonView.setVisibility(View.GONE);
			}
		} catch (Exception exception) {
			newRibbonView.setVisibility(View.GONE);
		}

		// Tiers are checked from the lowest bound upward and the first match wins, e.g. 75
		// greetings fails < 10 and < 50 but passes < 100, giving the 50-tier images; 10000 or more
		// reaches the final branch.
		if (this.profile.getGreetingCount() < 10) {
			ribbonView.setVisibility(View.GONE);
			badgeView.setVisibility(View.GONE);
		} else if (this.profile.getGreetingCount() < 50) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_00010);
			badgeView.setImageResource(R.drawable.profile_badge_00010);
		} else if (this.profile.getGreetingCount() < 100) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_00050);
			badgeView.setImageResource(R.drawable.profile_badge_00050);
		} else if (this.profile.getGreetingCount() < 500) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_00100);
			badgeView.setImageResource(R.drawable.profile_badge_00100);
		} else if (this.profile.getGreetingCount() < 1000) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_00500);
			badgeView.setImageResource(R.drawable.profile_badge_00500);
		} else if (this.profile.getGreetingCount() < 2000) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_01000);
			badgeView.setImageResource(R.drawable.profile_badge_01000);
		} else if (this.profile.getGreetingCount() < 5000) {
			ribbonView.setVisibility(View.VISIBLE);
			badgeView.setVisibility(View.VISIBLE);
			ribbonView.setImageResource(R.drawable.profile_ribbon_02000);
			badgeView.setImageResource(R.drawable.profile_badge_02000);
		} else if (this.profile.getGreetingCount() < 10000) {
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

	public void shareTwitter() {
		// The event is logged before the install check, so it is counted even when the store page
		// opens instead.
		Analytics.trackEvent("share_twitter");
		if ( this.isAppInstalled(1) ) {
			final Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			// Restricting the intent to one package skips the chooser and sends straight to that
			// app.
			shareIntent.setPackage(this.packageNames[1]);
			shareIntent.setType("image/png");

			ContainerHolder container = ContainerHolderStore.getContainerHolder();
			// The link placed in the share text comes from the Tag Manager container, like the
			// caption.
			String url = container.getContainer().getString("share_url");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_twitter, url));
			startActivity(shareIntent);
		}
		else
			this.openMarket(1);
	}

	@Override
	public void onLoaded() {
		// Runs when SelfLoadTask finishes updating profile, which is the same CurrentUser instance
		// the views read.
		ProgressHudManager.dismissUnlockedHud();
		refreshProfile();
	}

	public void shareFacebook() {
		Analytics.trackEvent("share_facebook");

		// Same flow as shareTwitter but for the package at index 0 with a plain-text type.
		if ( this.isAppInstalled(0) ) {
			final Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setPackage(this.packageNames[0]);
			shareIntent.setType("text/plain");

			ContainerHolder container = ContainerHolderStore.getContainerHolder();
			String url = container.getContainer().getString("share_url");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_facebook, url));
			startActivity(shareIntent);
		}
		else
			this.openMarket(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_edit:
			Intent intent = new Intent(getActivity(), EditProfileActivity.class);
			startActivity(intent);
			break;
		case R.id.button_share_facebook:
			shareFacebook();
			break;
		case R.id.button_share_twitter:
			shareTwitter();
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view hierarchy has no image yet, so forgetting the last URL forces updateIcon to
		// load it again.
		this.lastIconUrl = null;

		View v = inflater.inflate(R.layout.fragment_mypage, container, false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshProfile();

		// 自分のユーザー情報を更新
		new SelfLoadTask(getActivity(), profile, this).execute();
	}

	@Override
	public void onStart() {
		super.onStart();

		TagManager tagManager = TagManager.getInstance(getActivity().getApplicationContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		// Pushing the screen name on every start lets Tag Manager record each return to this page.
		dataLayer.push("screenName", "mypage");

		String url = "https://market.android.com/details?id=" + getActivity().getPackageName();
		// plusOneButton is bound in initViews during onViewCreated, which precedes onStart, so it
		// is set here; 1 is passed as the button's activity request code.
		this.plusOneButton.initialize(url, 1);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}
}
