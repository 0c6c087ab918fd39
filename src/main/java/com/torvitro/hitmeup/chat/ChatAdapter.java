/*
 * Feeds a list-based chat screen one row per Message, choosing a layout from the message's type
 * string, its content and whether its sender id equals the current user's id. getItemViewType and
 * getView walk the same decision tree. A talk message whose content is "last_fetched_message"
 * becomes a date divider. Talk content starting with the question prefix gets the question layout,
 * other talk and greetings use the own or opponent bubbles, and pictures become either a text line
 * or a blurred image cell. Each bind method fills the freshly inflated row and wires its clicks to
 * the listener fields, which are read only when a click happens, so the setters may be called at
 * any time.
 */
package com.torvitro.hitmeup.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.database.ChatDao.MessageType;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.util2.BitmapUtils;
import com.torvitro.hitmeup.util2.CodePoints;
import com.torvitro.hitmeup.util2.DrawableUtils;
import com.torvitro.hitmeup.util2.TimeFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Message> messages = new ArrayList<Message>();
    /**
     * Compared by id with each message's sender id to decide whether a row is drawn as the user's
     * own message.
     */
    private CurrentUser user;
    /**
     * Supplies the avatar for every incoming row, whatever the message's own sender id.
     */
    private UserProfile opponent;

    private ImageLoader imageLoader;

    /**
     * All four listeners start null, and every click handler checks for null, so a click with no
     * listener set does nothing.
     */
    private OnTextLongClickListener textLongClickListener;
    private OnRetryListener retryListener;
    private OnAvatarClickListener avatarClickListener;
    private OnPictureClickListener pictureClickListener;

    public ChatAdapter(Context context, CurrentUser user, UserProfile opponent) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.user = user;
        this.opponent = opponent;
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * updatedAt is treated as seconds since the epoch and turned into milliseconds for Date, then
     * printed as year/month/day in the device's default time zone.
     */
    private void bindDateCell(View convertView, Message message) {
        // The 1000L literal makes the product a long, so a large seconds value cannot overflow int
        // arithmetic.
        Date date = new Date(message.getUpdatedAt() * 1000L);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        String dateText = formatter.format(date);
        ((TextView) convertView.findViewById(R.id.dateTextView)).setText(dateText);
    }

    /**
     * Sets one of three placeholder icons chosen by id modulo 3, then lets the image loader
     * replace it when an avatar URL is present, so a profile without a URL still shows an icon.
     * For example, id 7 gives 7 % 3 = 1 and the second icon; a negative id yields a negative
     * remainder and falls to the default third icon.
     */
    private void loadAvatar(ImageView imageView, UserProfile opponentUserProfile) {
        switch (opponentUserProfile.getId() % 3) {
            case 0:
                imageView.setImageDrawable(DrawableUtils.getDrawable(context, R.drawable.common_user_icon_null_1));
                break;
            case 1:
                imageView.setImageDrawable(DrawableUtils.getDrawable(context, R.drawable.common_user_icon_null_2));
                break;
            default:
                imageView.setImageDrawable(DrawableUtils.getDrawable(context, R.drawable.common_user_icon_null_3));
                break;
        }

        if (!TextUtils.isEmpty(opponentUserProfile.getAvatarUrl())) {
            imageLoader.displayImage(opponentUserProfile.getAvatarUrl(), imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (avatarClickListener != null) {
                    avatarClickListener.onAvatarClick();
                }
            }
        });
    }

    /**
     * Fills the question layout: the title wraps a string resource in the same character that
     * getItemViewType uses to detect question messages, and the body shows only the part of the
     * content after the first line.
     */
    private void bindKoalaCell(View convertView, final Message message) {
        long updateTimestamp = message.getUpdatedAt() * 1000L;

        TextView titleText = (TextView) convertView.findViewById(R.id.text_title);
        titleText
        .setText(context.getString(R.string.chat_title_question, String.valueOf(Character.toChars(0x2753)), String.valueOf(Character.toChars(0x2753))));

        // indexOf returns -1 when there is no newline, so substring(0) then shows the whole
        // content; for "Q?\nyes" the index is 2 and the text becomes "yes".
        int index = message.getContent().indexOf("\n");

        TextView messageText = (TextView) convertView.findViewById(R.id.text_message);
        messageText.setText(message.getContent().substring(index + 1));

        TextView timeText = (TextView) convertView.findViewById(R.id.text_time);
        // Dividing by 1000 undoes the multiplication above, so formatElapsed receives seconds
        // again.
        timeText.setText(TimeFormatter.formatElapsed(context, updateTimestamp / 1000));

        // Only own messages get the send-state treatment; incoming rows load the opponent's avatar
        // instead.
        if (user.getId() == message.getSenderId()) {
            // When isSynced() reports true, the row shows the error icon, the whole row calls the
            // retry listener with this message, and the time is replaced by the failure text in
            // red. Otherwise the icon is hidden and the time is shown in black at 178/255 alpha.
            // Both branches set visibility and colour explicitly.
            if (message.isSynced()) {
                convertView.findViewById(R.id.image_error_send).setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (retryListener != null) {
                            retryListener.onRetry(message);
                        }
                    }
                });

                timeText.setText(R.string.send_message_failed);
                timeText.setTextColor(Color.rgb(0xe9, 0x54, 0x6b));
            } else {
                convertView.findViewById(R.id.image_error_send).setVisibility(View.GONE);
                timeText.setText(TimeFormatter.formatElapsed(context, updateTimestamp / 1000));
                timeText.setTextColor(Color.argb(178, 0x00, 0x00, 0x00));
            }
        } else {
            loadAvatar((ImageView) convertView.findViewById(R.id.image_icon), opponent);
        }
    }

    /**
     * Fills a plain bubble with the full content. It is used for ordinary talk and also for
     * picture messages whose content getView has already rewritten into a text line. The
     * send-state logic is the same as in bindKoalaCell.
     */
    private void bindTextCell(View convertView, final Message message) {
        long updateTimestamp = message.getUpdatedAt() * 1000L;

        TextView messageText = (TextView) convertView.findViewById(R.id.text_message);
        messageText.setText(message.getContent());

        TextView timeText = (TextView) convertView.findViewById(R.id.text_time);
        timeText.setText(TimeFormatter.formatElapsed(context, updateTimestamp / 1000));

        if (user.getId() == message.getSenderId()) {
            if (message.isSynced()) {
                convertView.findViewById(R.id.image_error_send).setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (retryListener != null) {
                            retryListener.onRetry(message);
                        }
                    }
                });

                timeText.setText(R.string.send_message_failed);
                timeText.setTextColor(Color.rgb(0xe9, 0x54, 0x6b));
            } else {
                convertView.findViewById(R.id.image_error_send).setVisibility(View.GONE);
                timeText.setText(TimeFormatter.formatElapsed(context, updateTimestamp / 1000));
                timeText.setTextColor(Color.argb(178, 0x00, 0x00, 0x00));
            }
        } else {
            loadAvatar((ImageView) convertView.findViewById(R.id.image_icon), opponent);
        }

        // The long press hands over the raw content. Returning false leaves the event unconsumed,
        // so the view still runs its own long-press handling.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (textLongClickListener != null) {
                    textLongClickListener.onTextLongClick(message.getContent());
                }
                return false;
            }
        });
    }

    /**
     * Reuses the plain bubble layout but hides its text and shows a fixed greeting image instead,
     * picked by direction. The send-state logic matches the other cells.
     */
    private void bindGreetingCell(View convertView, final Message message) {
        long updateTimestamp = message.getUpdatedAt() * 1000L;

        ImageView greetingImage = (ImageView) convertView.findViewById(R.id.image_greeting);
        convertView.findViewById(R.id.text_message).setVisibility(View.GONE);
        greetingImage.setVisibility(View.VISIBLE);

        TextView timeText = (TextView) convertView.findViewById(R.id.text_time);
        timeText.setText(TimeFormatter.formatElapsed(context, updateTimestamp / 1000));

        if (user.getId() == message.getSenderId()) {
            greetingImage.setImageResource(R.drawable.chat_message_m_hey);

            if (message.isSynced()) {
                convertView.findViewById(R.id.image_error_send).setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (retryListener != null) {
                            retryListener.onRetry(message);
                        }
                    }
                });

                timeText.setText(R.string.send_message_failed);
                timeText.setTextColor(Color.rgb(0xe9, 0x54, 0x6b));
            } else {
                convertView.findViewById(R.id.image_error_send).setVisibility(View.GONE);
                timeText.setText(TimeFormatter.formatElapsed(context, updateTimestamp / 1000));
                timeText.setTextColor(Color.argb(178, 0x00, 0x00, 0x00));
            }
        } else {
            greetingImage.setImageResource(R.drawable.chat_message_u_hey);
            loadAvatar((ImageView) convertView.findViewById(R.id.image_icon), opponent);
        }
    }

    /**
     * Starts an asynchronous load of the URL held in the content. Only a successful load changes
     * the row; the cancel, fail and start callbacks are empty, so the progress bar stays visible
     * if the load does not complete.
     */
    private void bindPictureCell(View convertView, final Message message) {
        long updateTimestamp = message.getUpdatedAt() * 1000L;

        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_photo);
        final ImageView photoView = (ImageView) convertView.findViewById(R.id.image_picture);
        imageLoader.loadImage(message.getContent(), new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Hidden state is checked when the load finishes, not when it starts, so a message
                // hidden in the meantime keeps its spinner and gets no preview or click.
                if (!message.isHidden()) {
                    progressBar.setVisibility(View.GONE);

                    // Shrink first, then scale back up to get a blurred preview
                    Bitmap scaledPhotoBitmap = BitmapUtils.scaleKeepAspect(loadedImage, 20, 20);
                    // The second scale works from the tiny bitmap, so detail dropped in the first
                    // step is not recovered and the 240-pixel result stays blurred.
                    scaledPhotoBitmap = BitmapUtils.scaleKeepAspect(scaledPhotoBitmap, 240, 240);
                    photoView.setImageBitmap(scaledPhotoBitmap);
                    // The picture listener is attached only after a successful load, so tapping
                    // before then does nothing.
                    photoView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (pictureClickListener != null) {
                                pictureClickListener.onPictureClick(message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

        });

        TextView timeText = (TextView) convertView.findViewById(R.id.text_time);
        timeText.setText(TimeFormatter.formatElapsed(context, updateTimestamp / 1000));

        if (user.getId() == message.getSenderId()) {
            if (message.isSynced()) {
                convertView.findViewById(R.id.image_error_send).setVisibility(View.VISIBLE);
                // Unlike the text cells, retry is bound to the error icon alone rather than to the
                // whole row.
                convertView.findViewById(R.id.image_error_send).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (retryListener != null) {
                            retryListener.onRetry(message);
                        }
                    }
                });

                timeText.setText(R.string.send_message_failed);
                timeText.setTextColor(Color.rgb(0xe9, 0x54, 0x6b));
            } else {
                convertView.findViewById(R.id.image_error_send).setVisibility(View.GONE);
                timeText.setText(TimeFormatter.formatElapsed(context, updateTimestamp / 1000));
                timeText.setTextColor(Color.argb(178, 0x00, 0x00, 0x00));
            }
        } else {
            loadAvatar((ImageView) convertView.findViewById(R.id.image_icon), opponent);
        }
    }

    /**
     * Each setter replaces the previous listener; passing null turns that click action off.
     */
    public void setTextLongClickListener(OnTextLongClickListener textLongClickListener) {
        this.textLongClickListener = textLongClickListener;
    }

    public void setRetryListener(OnRetryListener retryListener) {
        this.retryListener = retryListener;
    }

    public void setAvatarClickListener(OnAvatarClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    public void setPictureClickListener(OnPictureClickListener pictureClickListener) {
        this.pictureClickListener = pictureClickListener;
    }

    /**
     * The caller's list itself is kept, not a copy, and nothing here notifies observers of the
     * change.
     */
    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    public Message getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a message's id shifts whenever rows are inserted above it.
        return position;
    }

    /**
     * Returns a value from 0 to 6 that mirrors getView's layout choice. Question rows and
     * greetings both map to 1 when own and 2 when incoming. A type matching none of the three
     * strings yields 0, the same value as a date row. For example, an incoming picture gives 6.
     */
    @Override
    public int getItemViewType(int position) {
        int itemViewType = 0;
        Message message = messages.get(position);
        if (TextUtils.equals(message.getType(), MessageType.TYPE_TALK.toString())) {
            if (message.getContent().equals("last_fetched_message")) {
                itemViewType = 0;
            } else if (message.getContent().startsWith(String.valueOf(Character.toChars(0x2753)) + context.getString(R.string.asked_by_koala) + String.valueOf(Character.toChars(0x2753)))) {
                if (user.getId() == message.getSenderId()) {
                    itemViewType = 1;
                } else {
                    itemViewType = 2;
                }
            } else {
                if (user.getId() == message.getSenderId()) {
                    itemViewType = 3;
                } else {
                    itemViewType = 4;
                }
            }
        } else if (TextUtils.equals(message.getType(), MessageType.TYPE_GREETING.toString())) {
            if (user.getId() == message.getSenderId()) {
                itemViewType = 1;
            } else {
                itemViewType = 2;
            }
        } else if (TextUtils.equals(message.getType(), MessageType.TYPE_PICTURE.toString())) {
            if (user.getId() == message.getSenderId()) {
                itemViewType = 5;
            } else {
                itemViewType = 6;
            }
        }
        return itemViewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every branch inflates a fresh row and ignores the convertView passed in, so no row
        // carries listeners or visibility from a previously shown message.
        Message message = messages.get(position);

        if (TextUtils.equals(message.getType(), MessageType.TYPE_TALK.toString())) {
            if (message.getContent().equals("last_fetched_message")) {
                convertView = inflater.inflate(R.layout.chat_date_cell, null);
                bindDateCell(convertView, message);
            } else if (message.getContent().startsWith(String.valueOf(Character.toChars(0x2753)) + context.getString(R.string.asked_by_koala) + String.valueOf(Character.toChars(0x2753)))) {
                if (user.getId() == message.getSenderId()) {
                    convertView = inflater.inflate(R.layout.chat_koala_cell_own, null);
                } else {
                    convertView = inflater.inflate(R.layout.chat_koala_cell_opp, null);
                }
                bindKoalaCell(convertView, message);
            } else {
                if (user.getId() == message.getSenderId()) {
                    convertView = inflater.inflate(R.layout.chat_cell_own, null);
                } else {
                    convertView = inflater.inflate(R.layout.chat_cell_opp, null);
                }
                bindTextCell(convertView, message);
            }
        } else if (TextUtils.equals(message.getType(), MessageType.TYPE_GREETING.toString())) {
            if (user.getId() == message.getSenderId()) {
                convertView = inflater.inflate(R.layout.chat_cell_own, null);
            } else {
                convertView = inflater.inflate(R.layout.chat_cell_opp, null);
            }
            bindGreetingCell(convertView, message);
        } else if (TextUtils.equals(message.getType(), MessageType.TYPE_PICTURE.toString())) {
            // setContent overwrites the Message held in the list, so its stored content is the
            // display line from here on, for later redraws and for the retry listener as well.
            if (user.getId() == message.getSenderId()) {
                // Own pictures show as the line ChatActivity records for a sent picture
                message.setContent(context.getString(R.string.chat_cell_message_send_picture, CodePoints.codePointToString(0x1F4F7),
                        CodePoints.codePointToString(0x1F4F7)));
                convertView = inflater.inflate(R.layout.chat_cell_own, null);
                bindTextCell(convertView, message);
            } else {
                // An incoming picture already marked hidden is shown as a text line; only a
                // picture not yet hidden gets the image cell.
                if (message.isHidden()) {
                    message.setContent(context.getString(R.string.chat_cell_message_opened_picture, CodePoints.codePointToString(0x1F440),
                            CodePoints.codePointToString(0x1F440)));
                    convertView = inflater.inflate(R.layout.chat_cell_opp, null);
                    bindTextCell(convertView, message);
                } else {
                    convertView = inflater.inflate(R.layout.chat_image_cell_opp, null);
                    bindPictureCell(convertView, message);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Seven matches the values 0 through 6 that getItemViewType can return.
        return 7;
    }

    public interface OnTextLongClickListener {
        /**
         * Receives the message content exactly as stored.
         */
        void onTextLongClick(String text);
    }

    public interface OnRetryListener {
        /**
         * Receives the message whose row or error icon was tapped.
         */
        void onRetry(Message message);
    }

    public interface OnAvatarClickListener {
        void onAvatarClick();
    }

    public interface OnPictureClickListener {
        /**
         * Receives the message behind the tapped preview.
         */
        void onPictureClick(Message message);
    }
}
