/*
 * Common abstract base for the app's support-library dialog fragments.
 */
package app.dialogs;

import android.support.v4.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {
}
