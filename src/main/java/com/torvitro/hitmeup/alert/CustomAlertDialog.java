/*
 * Shows a borderless dialog fragment with an optional title, message, image and positive button,
 * built from string and drawable resource IDs. The static show method adds a new instance to the
 * given FragmentManager, forces the transaction to run, then fills the views through the setters.
 * The setters work only after onCreateDialog has inflated the layout and bindViews has stored the
 * views in the public fields, so they must follow the dialog's creation.
 */
package com.torvitro.hitmeup.alert;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitro.hitmeup.R;

/**
 * @description 自定义警告窗口类，可以设置图片
 */
public class CustomAlertDialog extends DialogFragment {
  /**
   * Null until bindViews runs inside onCreateDialog.
   */
  public TextView showMessage;
  public TextView showTitle;
  public TextView positiveButton;
  public TextView negativeButton;
  public ImageView showImage;

  private void bindViews(Dialog dialog) {
    showTitle = (TextView) dialog.findViewById(R.id.text_title);
    showMessage = (TextView) dialog.findViewById(R.id.text_message);
    showImage = (ImageView) dialog.findViewById(R.id.image_image);
    positiveButton = (TextView) dialog.findViewById(R.id.button_positive);
    negativeButton = (TextView) dialog.findViewById(R.id.button_negative);
  }

  /**
   * @description 显示窗口，并依次设置title、message（为0时不设置）、image、button listener
   */
  public static void show(FragmentManager manager, @StringRes int title, @StringRes int message,
      @DrawableRes int image, @StringRes int positive, final View.OnClickListener positiveListener) {

    final CustomAlertDialog dialog = new CustomAlertDialog();

    FragmentTransaction transaction = manager.beginTransaction();
    transaction.add(dialog, null);
    // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
    // state, at the cost of the addition being lost if that state is restored.
    transaction.commitAllowingStateLoss();
    // Runs the add at once, so the dialog is created and the view fields are bound before the
    // setters below touch them.
    manager.executePendingTransactions();

    dialog.setTitle(title);
    // A message ID of 0 leaves the message view untouched; the title and image have no such check.
    if (message != 0) {

      dialog.setMessage(message);
    }
    dialog.setImage(image);

    dialog.setPositiveButton(positive, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog closes before the caller's listener runs, and a null listener just closes it.
        dialog.dismiss();
        if (positiveListener != null) {

          positiveListener.onClick(v);
        }
      }
    });

  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity());
    // The window is untitled, fullscreen and transparent, so only the layout's own drawing shows.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setContentView(R.layout.dialog_custom2);
    bindViews(dialog);

    return dialog;
  }

  public void setTitle(@StringRes int title) {
    showTitle.setVisibility(View.VISIBLE);
    showTitle.setText(title);
  }

  public void setPositiveButton(@StringRes int buttonText, View.OnClickListener listener) {
    positiveButton.setVisibility(View.VISIBLE);
    positiveButton.setText(buttonText);
    positiveButton.setOnClickListener(listener);
  }

  public void setMessage(@StringRes int message) {
    showMessage.setVisibility(View.VISIBLE);
    showMessage.setText(message);
  }

  public void setImage(@DrawableRes int image) {
    showImage.setVisibility(View.VISIBLE);
    showImage.setImageResource(image);
  }
}
