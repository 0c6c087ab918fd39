/*
 * Feeds a list that mixes native ads and user profiles, held as plain Objects in insertion order.
 * getView branches on runtime type: NativeAd items build and prepare their own ad view and report
 * impressions and taps to Analytics. All other items are cast to UserProfile and bound into the
 * own-profile cell at position 0 or a user cell elsewhere. Taps on the edit and greeting buttons
 * go to the optional EditListener and GreetingListener.
 */
package com.torvitro.hitmeup.list;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util2.RecentTimeChecker;
import com.torvitro.hitmeup.util2.TimeFormatter;
import com.mopub.nativeads.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * ヒマジンリスト用ListView Adapter
 */
public class HimajinListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds NativeAd and UserProfile objects. Any other type fails the UserProfile cast in
     * getView.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private EditListener editListener;
    private GreetingListener greetingListener;
    private CurrentUser session;
    private ImageLoader imageLoader;

    public HimajinListAdapter(Context context, CurrentUser currentUser) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.session = currentUser;
        this.imageLoader = ImageLoader.getInstance();
    }

    public void clearItems() {
        this.items.clear();
    }

    public void setEditListener(EditListener editListener) {
        this.editListener = editListener;
    }

    public void setGreetingListener(GreetingListener greetingListener) {
        this.greetingListener = greetingListener;
    }

    /**
     * Appends without refreshing, so the caller must call notifyDataSetChanged.
     */
    public void addItem(Object userProfile) {
        this.items.add(userProfile);
    }

    /**
     * Replaces index 0, so at least one item must already have been added, or ArrayList.set throws
     * IndexOutOfBoundsException.
     */
    public void setMeItem(Object item){
        this.items.set(0, item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 1 for ads and 0 for profiles, which fits the count of 2 from
        // getViewTypeCount. The own-profile cell and user cells share type 0.
        if (getItem(position) instanceof NativeAd) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (getItem(position) instanceof NativeAd) {
            NativeAd ad = (NativeAd) getItem(position);
            // The context must be an Activity for this cast to succeed. The ad view is created,
            // rendered and prepared on every call, and the passed-in view is replaced.
            view = ad.createAdView((Activity) context, null);
            ad.renderAdView(view);
            ad.prepare(view);

            // Logs impressions and taps as analytics events under fixed names.
            ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onImpression(View view) {
                    Analytics.getInstance();
                    Analytics.trackEvent("infeed_show");
                }

                @Override
                public void onClick(View view) {
                    Analytics.getInstance();
                    Analytics.trackEvent("infeed_tap");
                }
            });

        } else {

            final UserProfile profile = (UserProfile) items.get(position);

            // Position 0 always uses the own-profile layout with the edit button, whichever
            // profile sits there. An ad at position 0 takes the ad branch instead.
            if (position == 0) {
                view = inflater.inflate(R.layout.cell_himajinlist_me, null);
                bindMeCell(view, profile);
            } else {
                view = inflater.inflate(R.layout.cell_himajinlist_user, null);
                bindUserCell(view, profile);
            }
        }

        return view;
    }

    private void bindMeCell(View view, final UserProfile profile) {
        TextView nameTextView = (TextView) view.findViewById(R.id.text_name);
        nameTextView.setText(profile.getName());

        TextView countryTextView = (TextView) view.findViewById(R.id.text_country);
        if (TextUtils.isEmpty(profile.getCountry())) {
            countryTextView.setVisibility(View.GONE);
        } else {
            countryTextView.setVisibility(View.VISIBLE);
            countryTextView.setText(context.getResources().getString(R.string.himajin_list_country, profile.getCountry()));
        }
        TextView commentTextView = (TextView) view.findViewById(R.id.text_comment);
        commentTextView.setText(profile.getHitokoto());

        // The signup date string is parsed as a long, and the user counts as new when
        // TimeFormatter.isWithinDay accepts it. A null or empty date leaves isNew false, and a
        // non-numeric string throws NumberFormatException.
        boolean isNew = false;
        if (profile.getSignupDate() != null && !profile.getSignupDate().isEmpty()) {
            long time = Long.parseLong(profile.getSignupDate());
            isNew = TimeFormatter.isWithinDay(time);
        }

        View newImageView = view.findViewById(R.id.image_hot);
        // The null check allows layouts that lack the badge view.
        if (newImageView != null) {
            newImageView.setVisibility(isNew ? View.VISIBLE : View.GONE);
        }

        ImageView iconImageView = (ImageView) view.findViewById(R.id.image_icon);
        ImageView genderImageView = (ImageView) view.findViewById(R.id.image_gender);
        bindIcon(iconImageView, genderImageView, profile, isNew);

        ImageView edititButton = (ImageView) view.findViewById(R.id.button_editcomment);
        edititButton.setImageResource(R.drawable.browse_btn_profile_edit);
        edititButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is dropped when no EditListener has been set.
                if (editListener != null) {
                    editListener.onEditClick();
                }
            }
        });
    }

    /**
     * Gender 0, 1 or 2 sets the icon background and the tag, and other values leave the inflated
     * defaults. id % 3 picks one of three placeholders: id 7 gives 1, the second one. A non-empty
     * avatar URL is then loaded over the placeholder by ImageLoader.
     */
    private void bindIcon(ImageView iconImageView, ImageView genderImageView, UserProfile profile, boolean isNew) {

        if (profile.getGender() == 0) {
            iconImageView.setBackgroundResource(R.drawable.round_icon);
            genderImageView.setVisibility(View.GONE);
        } else if (profile.getGender() == 1) {
            iconImageView.setBackgroundResource(R.drawable.himajinlist_icon_male_background);
            genderImageView.setVisibility(View.VISIBLE);
            genderImageView.setImageResource(R.drawable.browse_tag_male);
        } else if (profile.getGender() == 2) {
            iconImageView.setBackgroundResource(R.drawable.himajinlist_icon_female_background);
            genderImageView.setVisibility(View.VISIBLE);
            genderImageView.setImageResource(R.drawable.browse_tag_female);
        }

        switch (profile.getId()%3) {
            case 0:
                iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.common_user_icon_null_1));
                break;
            case 1:
                iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.common_user_icon_null_2));
                break;
            default:
                iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.common_user_icon_null_3));
                break;
        }

        if (!TextUtils.isEmpty(profile.getAvatarUrl())) {
            imageLoader.displayImage(profile.getAvatarUrl(), iconImageView);
        }
    }

    private void bindUserCell(View view, final UserProfile profile) {
        TextView nameTextView = (TextView) view.findViewById(R.id.text_name);
        nameTextView.setText(profile.getName());

        TextView countryTextView = (TextView) view.findViewById(R.id.text_country);
        if (TextUtils.isEmpty(profile.getCountry())) {
            countryTextView.setVisibility(View.GONE);
        } else {
            countryTextView.setVisibility(View.VISIBLE);
            countryTextView.setText(context.getResources().getString(R.string.himajin_list_country, profile.getCountry()));
        }

        TextView commentTextView = (TextView) view.findViewById(R.id.text_comment);
        commentTextView.setText(profile.getHitokoto());

        TextView timeTextView = (TextView) view.findViewById(R.id.text_time);
        // A missing or empty update time leaves the time text at its layout default. Otherwise the
        // parsed number goes straight to formatElapsed.
        if (profile.getUpdatedAt() != null && !profile.getUpdatedAt().isEmpty()) {
            long time = Long.parseLong(profile.getUpdatedAt());

            String formattedElapsedTimeText = TimeFormatter.formatElapsed(context, time);

            timeTextView.setText(formattedElapsedTimeText);
        }
        boolean isNew = false;
        if (profile.getSignupDate() != null && !profile.getSignupDate().isEmpty()) {
            long time = Long.parseLong(profile.getSignupDate());
            isNew = TimeFormatter.isWithinDay(time);
        }

        View newImageView = view.findViewById(R.id.image_hot);
        if (newImageView != null) {
            newImageView.setVisibility(isNew ? View.VISIBLE : View.GONE);
        }

        ImageView iconImageView = (ImageView) view.findViewById(R.id.image_icon);
        ImageView genderImageView = (ImageView) view.findViewById(R.id.image_gender);
        bindIcon(iconImageView, genderImageView, profile, isNew);

        final ImageView greetingButton = (ImageView) view.findViewById(R.id.button_greeting);
        long recentDate = RecentTimeChecker.getRecentTimestamp(context, profile.getId());
        // A stored timestamp of 0 means no recent greeting to this user id, so the button is grey
        // and tappable. Any other value shows the active image and disables the button.
        if (recentDate == 0) {
            greetingButton.setImageResource(R.drawable.browse_btn_hey_gry);
            greetingButton.setEnabled(true);
            greetingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches the button to the active state before notifying the listener, so a
                    // second tap on this view cannot fire again. The change lives only in this
                    // inflated view, so the next rebind follows RecentTimeChecker again.
                    greetingButton.setImageResource(R.drawable.browse_btn_hey_act);
                    greetingButton.setEnabled(false);

                    if (greetingListener != null) {
                        greetingListener.onGreetingClick(profile);
                    }
                }
            });
        } else {
            greetingButton.setImageResource(R.drawable.browse_btn_hey_act);
            greetingButton.setEnabled(false);
        }
    }

    /**
     * Receives taps on the edit button of the position 0 cell.
     */
    public interface EditListener {
        void onEditClick();
    }

    /**
     * Receives the profile whose greeting button was tapped, after that button has been disabled.
     */
    public interface GreetingListener {
        void onGreetingClick(UserProfile profile);
    }
}
