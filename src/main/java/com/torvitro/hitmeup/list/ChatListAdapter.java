/*
 * Backs a chat list in which each row shows one Message. getView picks a binder from the message's
 * type string, and the binder looks up the other party's profile in the local database through
 * ChatDao. If that profile has an empty name, a UserFetchTask is started, and its callback calls
 * notifyDataSetChanged so the next getView pass repeats the lookup. Selection mode reuses each
 * Message's sent flag as the row's checked flag: toggleItemSelected flips it, getSelectedMessages
 * collects rows where it is true, and clearSelection resets them all.
 */
package com.torvitro.hitmeup.list;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.loader.UserFetchTask;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util2.DrawableUtils;
import com.torvitro.hitmeup.util2.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the rows in display order. setMessages replaces it with the caller's own list rather
     * than a copy.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private CurrentUser session;
    private boolean showReadState = true;
    private ImageLoader imageLoader;

    /**
     * Every binder reads this field, and when it is false the check column is GONE. Setting it
     * directly skips the clearing and refresh that toggleSelectionMode performs.
     */
    public boolean selectionMode = false;

    public ChatListAdapter(Context context, CurrentUser session) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.session = session;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1, as ArrayList.get
     * does.
     */
    public Message getMessage(int position){
        return this.messages.get(position);
    }

    /**
     * Empties whichever list setMessages last stored, so a list passed in by a caller is emptied
     * too. No refresh is triggered here.
     */
    public void clearMessages(){
        this.messages.clear();
    }

    /**
     * Keeps the reference instead of copying it. Callers must call notifyDataSetChanged themselves
     * for the list to redraw.
     */
    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    /**
     * Turning the mode off first resets every row's flag through clearSelection, so rows ticked in
     * one session do not come back checked in the next. On that path the list is refreshed twice.
     */
    public void toggleSelectionMode(){
        this.selectionMode = !this.selectionMode;

        if (!selectionMode) clearSelection();

        this.notifyDataSetChanged();
    }

    /**
     * Selection is stored in the Message's sent flag. Toggling row 3 flips
     * messages.get(3).isSent() and redraws, which swaps the check image and the background tint.
     */
    public void toggleItemSelected(int position){
        this.messages.get(position).setSent(!this.messages.get(position).isSent());
        this.notifyDataSetChanged();
    }

    /**
     * Returns a new list of the messages whose sent flag is true, in display order. The list is
     * empty when nothing is ticked.
     */
    public ArrayList<Message> getSelectedMessages(){
        ArrayList<Message> selectedMessageList = new ArrayList<>();

        for (Message message : this.messages){
            if (message.isSent()){
                selectedMessageList.add(message);
            }
        }

        return selectedMessageList;
    }

    public void clearSelection() {
        for (Message message : this.messages){
            message.setSent(false);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int i) {
        return getMessage(i);
    }

    /**
     * Uses the position as the id, so ids shift when rows are inserted or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Message message = messages.get(position);
        // A fresh cell is inflated on every call and the passed-in view is not reused, so no bound
        // state carries over between rows. A type that matches none of the three branches returns
        // the layout unbound.
        view = inflater.inflate(R.layout.cell_chatlist_user, null);

        if (TextUtils.equals(message.getType(), ChatDao.MessageType.TYPE_TALK.toString())) {
            bindTalkView(view, message);
        } else if (TextUtils.equals(message.getType(), ChatDao.MessageType.TYPE_GREETING.toString())) {
            bindGreetingView(view, message);
        } else if (TextUtils.equals(message.getType(), ChatDao.MessageType.TYPE_PICTURE.toString())) {
            bindPictureView(view, message);
        }

        return view;
    }

    private void bindTalkView(View view, Message message) {
        // The value is widened to a long and multiplied by 1000, then divided back below, so
        // formatElapsed receives the original getUpdatedAt value. For example, 1500 becomes
        // 1500000 and then 1500 again.
        long updated = message.getUpdatedAt() * 1000L;

        TextView messageTextView = (TextView) view.findViewById(R.id.text_message);
        messageTextView.setText(message.getContent());

        TextView timeTextView = (TextView) view.findViewById(R.id.text_time);
        timeTextView.setText(TimeFormatter.formatElapsed(context, updated/1000));

        View checkView = view.findViewById(R.id.view_check);
        checkView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        ImageView imageCheckView = (ImageView) view.findViewById(R.id.image_check);
        imageCheckView.setImageResource(message.isSent() ? R.drawable.common_list_select_on : R.drawable.common_list_select_off);

        // Ticked rows get a light grey background, and unticked ones stay transparent.
        view.setBackgroundColor(message.isSent() ? Color.parseColor("#EBEBEB") : Color.TRANSPARENT);

        // Picks the other participant: if the current user sent the message, the row shows its
        // userId, otherwise it shows the sender. With session id 7, a message from 7 to 12 shows
        // user 12, and a message from 12 also shows 12.
        int userId = 0;

        if (session.getId() == message.getSenderId()) {
            userId = message.getUserId();
        } else {
            userId = message.getSenderId();
        }

        // The profile is read from the local database on every bind. getUserInfo must return a
        // non-null profile with a non-null name, because getName().isEmpty() is called on it.
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        ChatDao chatDao = new ChatDao(database);
        UserProfile profile = chatDao.getUserInfo(userId);

        // A non-empty name is taken as a usable stored profile. Otherwise the icon, name and
        // country keep their layout defaults until a later bind finds a name.
        if (!profile.getName().isEmpty()) {

            ImageView iconImageView = (ImageView) view.findViewById(R.id.image_icon);
            ImageView genderImageView = (ImageView) view.findViewById(R.id.image_gender);
            bindIcon(iconImageView, genderImageView, profile);

            TextView nameTextView = (TextView) view.findViewById(R.id.text_name);
            nameTextView.setText(profile.getName());

            TextView countryTextView = (TextView) view.findViewById(R.id.text_country);
            if (TextUtils.isEmpty(profile.getCountry())) {
                countryTextView.setVisibility(View.GONE);
            } else {
                countryTextView.setVisibility(View.VISIBLE);
                countryTextView.setText(context.getResources().getString(R.string.himajin_list_country, profile.getCountry()));
            }

            // Unread messages get a bold name and the main colour on the time. Read ones get
            // normal weight and translucent black.
            if (!message.isRead()) {
                nameTextView.setTypeface(null, Typeface.BOLD);
                timeTextView.setTextColor(context.getResources().getColor(R.color.main));
            } else {
                nameTextView.setTypeface(null, Typeface.NORMAL);
                timeTextView.setTextColor(Color.parseColor("#8a000000"));
            }
        } else {
            // Starts a background fetch for the missing profile. The listener ignores the returned
            // profile and only refreshes, so the row changes only if the next getUserInfo call
            // finds a name. A row that stays unnamed starts a new task on every bind.
            final UserFetchTask userFetchTask = new UserFetchTask(context, session, userId, new UserFetchTask.UserFetchListener() {
                @Override
                public void onUserFetched(UserProfile profile) {
                    notifyDataSetChanged();
                }

            });
            userFetchTask.execute();
        }
    }

    /**
     * Gender 0 gives a plain round background and hides the tag, while 1 and 2 give the male and
     * female backgrounds with a tag. Any other value leaves the inflated defaults. The placeholder
     * is picked by id modulo 3: id 10 gives 1 and the second placeholder, and negative ids give
     * negative remainders that fall to the default case. A non-empty avatar URL is then handed to
     * ImageLoader, which replaces the placeholder once it loads.
     */
    private void bindIcon(ImageView iconImageView, ImageView genderImageView, final UserProfile profile) {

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
                iconImageView.setImageDrawable(DrawableUtils.getDrawable(context, R.drawable.common_user_icon_null_1));
                break;
            case 1:
                iconImageView.setImageDrawable(DrawableUtils.getDrawable(context, R.drawable.common_user_icon_null_2));
                break;
            default:
                iconImageView.setImageDrawable(DrawableUtils.getDrawable(context, R.drawable.common_user_icon_null_3));
                break;
        }

        if (!TextUtils.isEmpty(profile.getAvatarUrl())) {
            imageLoader.displayImage(profile.getAvatarUrl(), iconImageView);
        }
    }

    /**
     * Binds the same way as bindTalkView, except that the message text is a fixed string resource
     * instead of the message content.
     */
    private void bindGreetingView(View view, Message message) {
        long updated = message.getUpdatedAt() * 1000L;

        TextView messageTextView = (TextView) view.findViewById(R.id.text_message);
        messageTextView.setText(R.string.yo);

        TextView timeTextView = (TextView) view.findViewById(R.id.text_time);
        timeTextView.setText(TimeFormatter.formatElapsed(context, updated/1000));

        View checkView = view.findViewById(R.id.view_check);
        checkView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        ImageView imageCheckView = (ImageView) view.findViewById(R.id.image_check);
        imageCheckView.setImageResource(message.isSent() ? R.drawable.common_list_select_on : R.drawable.common_list_select_off);

        view.setBackgroundColor(message.isSent() ? Color.parseColor("#EBEBEB") : Color.TRANSPARENT);

        int userId = 0;

        if (session.getId() == message.getSenderId()) {
            userId = message.getUserId();
        } else {
            userId = message.getSenderId();
        }

        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        ChatDao chatDao = new ChatDao(database);
        UserProfile profile = chatDao.getUserInfo(userId);

        if (!profile.getName().isEmpty()) {

            ImageView iconImageView = (ImageView) view.findViewById(R.id.image_icon);
            ImageView genderImageView = (ImageView) view.findViewById(R.id.image_gender);
            bindIcon(iconImageView, genderImageView, profile);

            TextView nameTextView = (TextView) view.findViewById(R.id.text_name);
            nameTextView.setText(profile.getName());

            TextView countryTextView = (TextView) view.findViewById(R.id.text_country);
            if (TextUtils.isEmpty(profile.getCountry())) {
                countryTextView.setVisibility(View.GONE);
            } else {
                countryTextView.setVisibility(View.VISIBLE);
                countryTextView.setText(context.getResources().getString(R.string.himajin_list_country, profile.getCountry()));
            }

            if (!message.isRead()) {
                nameTextView.setTypeface(null, Typeface.BOLD);
                timeTextView.setTextColor(context.getResources().getColor(R.color.main));
            } else {
                nameTextView.setTypeface(null, Typeface.NORMAL);
                timeTextView.setTextColor(Color.parseColor("#8a000000"));
            }
        } else {
            final UserFetchTask userFetchTask = new UserFetchTask(context, session, userId, new UserFetchTask.UserFetchListener() {
                @Override
                public void onUserFetched(UserProfile profile) {
                    notifyDataSetChanged();
                }

            });
            userFetchTask.execute();
        }
    }

    /**
     * Binds like bindTalkView, but the text depends on direction. It is the send-picture string
     * when the current user is the sender and the receive-picture string otherwise, chosen in the
     * same branch that picks the other participant.
     */
    private void bindPictureView(View view, Message message) {
        long updated = message.getUpdatedAt() * 1000L;

        View checkView = view.findViewById(R.id.view_check);
        checkView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        ImageView imageCheckView = (ImageView) view.findViewById(R.id.image_check);
        imageCheckView.setImageResource(message.isSent() ? R.drawable.common_list_select_on : R.drawable.common_list_select_off);

        view.setBackgroundColor(message.isSent() ? Color.parseColor("#EBEBEB") : Color.TRANSPARENT);

        TextView messageTextView = (TextView) view.findViewById(R.id.text_message);
        int userId;

        if (session.getId() == message.getSenderId()) {
            userId = message.getUserId();
            messageTextView.setText(R.string.chat_cell_message_send_picture);
        } else {
            userId = message.getSenderId();
            messageTextView.setText(R.string.chat_cell_message_recv_picture);
        }

        TextView timeTextView = (TextView) view.findViewById(R.id.text_time);
        timeTextView.setText(TimeFormatter.formatElapsed(context, updated/1000));

        SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
        ChatDao chatDao = new ChatDao(database);
        UserProfile profile = chatDao.getUserInfo(userId);

        if (!profile.getName().isEmpty()) {
            ImageView iconImageView = (ImageView) view.findViewById(R.id.image_icon);
            ImageView genderImageView = (ImageView) view.findViewById(R.id.image_gender);
            bindIcon(iconImageView, genderImageView, profile);

            TextView nameTextView = (TextView) view.findViewById(R.id.text_name);
            nameTextView.setText(profile.getName());

            TextView countryTextView = (TextView) view.findViewById(R.id.text_country);
            if (TextUtils.isEmpty(profile.getCountry())) {
                countryTextView.setVisibility(View.GONE);
            } else {
                countryTextView.setVisibility(View.VISIBLE);
                countryTextView.setText(context.getResources().getString(R.string.himajin_list_country, profile.getCountry()));
            }

            if (!message.isRead()) {
                nameTextView.setTypeface(null, Typeface.BOLD);
                timeTextView.setTextColor(context.getResources().getColor(R.color.main));
            } else {
                nameTextView.setTypeface(null, Typeface.NORMAL);
                timeTextView.setTextColor(Color.parseColor("#8a000000"));
            }
        } else {
            final UserFetchTask userFetchTask = new UserFetchTask(context, session, userId, new UserFetchTask.UserFetchListener() {
                @Override
                public void onUserFetched(UserProfile profile) {
                    notifyDataSetChanged();
                }
            });
            userFetchTask.execute();
        }
    }
}
