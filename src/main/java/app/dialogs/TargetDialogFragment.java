/*
 * Keeps a typed listener for a dialog fragment across recreation: setListener records in the
 * arguments whether it is an activity, a fragment or another object, and onAttach rebuilds it from
 * the host activity or the target fragment.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class TargetDialogFragment<Interface> extends BaseDialogFragment {

    private enum ListenerType {ACTIVITY, FRAGMENT, OTHER}

    private Interface listener;

    public Interface getListener() {
        return listener;
    }

    /**
     * Arguments must already exist, as newInstance provides. A fragment listener becomes the
     * target fragment; other kinds clear any earlier target.
     */
    public void setListener(Interface listener) {
        ListenerType type = null;
        this.listener = listener;
        if (listener == null) {
            setTargetFragment(null, 0);
        } else if (listener instanceof Activity) {
            type = ListenerType.ACTIVITY;
            setTargetFragment(null, 0);
        } else if (listener instanceof Fragment) {
            type = ListenerType.FRAGMENT;
            setTargetFragment((Fragment) listener, 0);
        } else {
            type = ListenerType.OTHER;
            setTargetFragment(null, 0);
        }
        // The listener kind is kept in the arguments so it can be restored in onAttach
        Bundle arguments = getArguments();
        arguments.putSerializable("listenerType", type);
        setArguments(arguments);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ListenerType type = (ListenerType) getArguments().getSerializable("listenerType");
        // For OTHER or a null type nothing is restored, so such a listener stays null after
        // recreation until set again.
        if (type == ListenerType.ACTIVITY) {
            listener = (Interface) activity;
        } else if (type == ListenerType.FRAGMENT) {
            listener = (Interface) getTargetFragment();
        }
    }

}
