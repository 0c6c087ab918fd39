/*
 * Decides whether to prompt the user to complete their profile, and provides the dialog that shows
 * that prompt. checkRecommendProfile compares the intro against a fixed set of preset intros and
 * checks whether the name is empty. It reads a segment value from the Tag Manager container and
 * uses a counter in shared preferences, so a qualifying user is prompted only on every third
 * qualifying check. The dialog fragment itself only inflates its layout and binds three views;
 * callers set the image and button listeners after it has been created.
 */
package com.torvitro.hitmeup.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.util2.ContainerHolderStore;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

/**
 * @description 提示完善个人资料的窗口
 */
public class RecommendProfileDialog extends DialogFragment {
  public ImageView imageRemind;
  public TextView positiveButton;
  public TextView negativeButton;

  /**
   * 返回 -1 表示不显示窗口；否则返回要显示的提示类型（0、1 或 2）
   */
  public static int checkRecommendProfile(Context context, String intro, String name) {
    int ret = -1;
    // An intro exactly equal to one of these counts as a preset intro.
    String[] loaded_profile = {
        "Hit Me Up\uD83D\uDCA1\uD83D\uDCA1", "Hey! \uD83D\uDC40", "Hi >>>\uD83D\uDE0A", "What's up:)",
        "Hello\u270B", "\uD83D\uDE06Yoo-hoo!!!!\uD83D\uDE06", "I am bored...\uD83D\uDCA4\uD83D\uDCA4", "How are you? \uD83D\uDE01", "How's it going?\uD83D\uDCA6\uD83D\uDCA6",
        "How's your day?\uD83D\uDC36", "Let's have a chat.\uD83D\uDE1C", "How do you do ;-)", "HMU\uD83D\uDE0E\uD83D\uDE0E\uD83D\uDE0E", "Shall we talk?\uD83D\uDE00",
        "Hey! Free to chat\uD83D\uDC40", "Hi, everybody\uD83D\uDE04", "looking for friends\u270B", "I am willing to talk.", "getting ready to chat ;-)"
    };
    boolean isIntroRegular = false;
    boolean isNameEmpty = false;
    for (String aLoaded_profile : loaded_profile) {
      // A null intro never matches, since every entry here is non-null, so it does not count as a
      // preset intro.
      if (TextUtils.equals(aLoaded_profile, intro)) {
        isIntroRegular = true;
        break;
      }
    }
    // Both null and an empty string count as an empty name.
    if (TextUtils.isEmpty(name)) {
      isNameEmpty = true;
    }

    // Segment 0 shows one prompt type for any qualifying user; any other value picks the type from
    // which condition holds.
    long segment = ContainerHolderStore
        .getContainerHolder().getContainer().getLong("dialog_segment");

    TagManager mTagManager = TagManager.getInstance(App.getAppContext());
    DataLayer dataLayer = mTagManager.getDataLayer();
    dataLayer.push(DataLayer.mapOf("dialog_segment", String.valueOf(segment)));

    if (segment == 0) {
      if (isIntroRegular || isNameEmpty) {
        // MODE_MULTI_PROCESS makes the preferences reload changes written by other processes.
        SharedPreferences prefs = context.getSharedPreferences("hitmeup_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        // The counter defaults to 1 and goes up by one per qualifying call; when it reads 3 or
        // more it resets to 1 and the dialog is shown. From no stored value, calls one and two
        // store 2 and 3 and return -1, and call three resets the counter and returns 0.
        // Non-qualifying calls leave the counter alone.
        if (prefs.getInt("recommend_profile_dialog", 1) >= 3) {
          editor.putInt("recommend_profile_dialog", 1);
          editor.apply();
          ret = 0;
        } else {
          editor.putInt("recommend_profile_dialog", prefs.getInt("recommend_profile_dialog", 1) + 1);
          editor.apply();
        }
      }
    }
    else {
      if (isIntroRegular || isNameEmpty) {
        SharedPreferences prefs = context.getSharedPreferences("hitmeup_prefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getInt("recommend_profile_dialog", 1) >= 3) {
          editor.putInt("recommend_profile_dialog", 1);
          editor.apply();

          // For example, a preset intro with an empty name gives 0, an empty name alone gives 1,
          // and a preset intro alone gives 2; the outer check guarantees one of these holds.
          if (isIntroRegular && isNameEmpty) {
            ret = 0;
          }
          else if (!isIntroRegular && isNameEmpty) {
            ret = 1;
          }
          else if (isIntroRegular && !isNameEmpty) {
            ret = 2;
          }
        } else {
          editor.putInt("recommend_profile_dialog", prefs.getInt("recommend_profile_dialog", 1) + 1);
          editor.apply();
        }
      }
    }
    return ret;
  }

  private void bindViews(Dialog dialog) {
    imageRemind = (ImageView) dialog.findViewById(R.id.image_remind);
    positiveButton = (TextView) dialog.findViewById(R.id.button_positive);
    negativeButton = (TextView) dialog.findViewById(R.id.button_negative);
  }

  public void setImage(@DrawableRes int image) {
    imageRemind.setImageResource(image);
  }

  public void setPositiveListener(View.OnClickListener listener) {
    positiveButton.setVisibility(View.VISIBLE);
    positiveButton.setOnClickListener(listener);
  }

  public void setNegativeListener(View.OnClickListener listener) {
    negativeButton.setVisibility(View.VISIBLE);
    negativeButton.setOnClickListener(listener);
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity());
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setContentView(R.layout.dialog_recommend_profile);

    bindViews(dialog);
    return dialog;
  }
}
