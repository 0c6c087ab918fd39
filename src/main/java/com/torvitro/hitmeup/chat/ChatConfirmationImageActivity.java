/*
 * Previews a picture before sending and returns the decision to the activity that started it. The
 * file path arrives in the "image" extra and goes back unchanged under "path" with RESULT_OK;
 * Cancel returns RESULT_CANCELED. The first send asks for confirmation in a dialog, tracked by a
 * flag in private shared preferences.
 */
package com.torvitro.hitmeup.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.util2.BitmapUtils;

public class ChatConfirmationImageActivity extends Activity implements View.OnClickListener {

    private ImageView imageView;
    private String imagePath;

    private void initViews() {
        setContentView(R.layout.activity_chat_confirmation_image);

        this.imageView = (ImageView) findViewById(R.id.image_preview);
        findViewById(R.id.button_send).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        imagePath = getIntent().getExtras().getString("image");

        // The full file is decoded and then scaled to fit within 640×640 for display only; the
        // result still points to the original file.
        Bitmap originBitmap = BitmapFactory.decodeFile(imagePath);
        Bitmap bitmap = BitmapUtils.scaleKeepAspect(originBitmap, 640, 640);

        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.button_send:
                // Show confirmation panel on first time send
                SharedPreferences prefs = getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE);
                // The flag defaults to true, so the dialog appears on the first send. It is
                // written false before the dialog opens, so the dialog appears at most once: if
                // the user cancels it, the next send goes straight through.
                boolean first_time = prefs.getBoolean("chat_picture_send_confirm", true);
                if (first_time) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("chat_picture_send_confirm", false);
                    // apply() writes the preference in the background without blocking the click.
                    editor.apply();

                    new AlertDialog.Builder(this)
                    .setTitle(R.string.chat_dialog_title_confirmimage_send)
                    .setMessage(R.string.message_message_chat_confirmation)
                    .setPositiveButton(R.string.chat_button_confirmimage_send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent();
                            intent.putExtra("path", imagePath);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel_send_confirmation, null).show();
                } else {
                    // Returns the same result the dialog's positive button gives.
                    Intent intent = new Intent();
                    intent.putExtra("path", imagePath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
