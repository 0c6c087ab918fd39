/*
 * Shows a received picture from the URL in the "image" extra for about three seconds after it
 * finishes loading, then closes itself. A failed or cancelled load shows a toast and finishes at
 * once. The countdown uses a Timer, whose ticks run on its own background thread and only post to
 * a Handler, so the counter, the text view and finish() are all touched on the main thread.
 */
package com.torvitro.hitmeup.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvitro.hitmeup.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

public class ChatShowImageActivity extends Activity {

    private ImageView imageView;
    private TextView countdownText;
    private String imageUrl;
    private int countdown;
    private Timer timer;
    private Handler handler;

    private void loadImage() {
        setContentView(R.layout.activity_chat_show_image);

        this.imageView = (ImageView) findViewById(R.id.image_preview);
        this.countdownText = (TextView) findViewById(R.id.text_countdown);

        // The countdown starts at 3 and is decremented before it is displayed, so the first value
        // shown is 2.
        this.countdown = 3;
        // Created during onCreate, so the Handler is bound to the main thread's looper.
        this.handler = new Handler();

        imageUrl = getIntent().getExtras().getString("image");
        ImageLoader.getInstance().displayImage(imageUrl, imageView, new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Toast.makeText(ChatShowImageActivity.this, R.string.chat_message_photo_receive_failed, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The timer exists only once the image has loaded, so the viewing time counts from
                // when the picture actually appears.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                countdown--;

                                // At zero the timer is cancelled and cleared so no further ticks
                                // are posted. The text is still set to "0" afterwards, because
                                // finish() does not end this method.
                                if (countdown <= 0) {
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                    finish();
                                }

                                countdownText.setText(String.valueOf(countdown));
                            }
                        });
                    }
                }, 1000, 1000);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Toast.makeText(ChatShowImageActivity.this, R.string.chat_message_photo_receive_failed, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadImage();
    }
}
