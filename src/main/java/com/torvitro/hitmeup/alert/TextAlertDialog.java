/*
 * Text-only dialog fragment whose title, message and two buttons are set from string resources
 * after onCreateDialog has inflated the layout and bindViews has filled the public view fields;
 * calling a setter before that hits a null field.
 */
package com.torvitro.hitmeup.alert;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvitro.hitmeup.R;

/**
 * @description 文本信息警告窗口类,可以设置文本信息，但是不能设置图片
 */
public class TextAlertDialog extends DialogFragment {
  public TextView messageView;
  public TextView titleView;

  public TextView positiveButton;
  public TextView negativeButton;

  private void bindViews(Dialog dialog) {
    titleView = (TextView) dialog.findViewById(R.id.text_title);
    messageView = (TextView) dialog.findViewById(R.id.text_message);
    positiveButton = (TextView) dialog.findViewById(R.id.button_positive);
    negativeButton = (TextView) dialog.findViewById(R.id.button_negative);
  }

  /**
   * Unlike the button setters, this and setMessage leave the view's visibility as the layout
   * defines it.
   */
  public void setTitle(@StringRes int title) {

    titleView.setText(title);
  }

  /**
   * Makes the button visible, so a button that is never configured keeps the visibility the layout
   * gives it.
   */
  public void setPositiveButton(@StringRes int buttonText,  View.OnClickListener listener) {
    positiveButton.setVisibility(View.VISIBLE);
    positiveButton.setText(buttonText);
    positiveButton.setOnClickListener(listener);
  }

  public void setMessage(@StringRes int message) {

    messageView.setText(message);
  }

  public void setNegativeButton(@StringRes int buttonText, View.OnClickListener listener) {
    negativeButton.setVisibility(View.VISIBLE);
    negativeButton.setText(buttonText);
    negativeButton.setOnClickListener(listener);
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity());
    // The window has no title bar, covers the full screen and has a transparent background, so
    // only the layout draws.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    dialog.setContentView(R.layout.dialog_custom);


    bindViews(dialog);
    return dialog;
  }
}
