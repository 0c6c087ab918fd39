/*
 * Stand-in for Google Tag Manager, which can't be had here. It loads no container from the
 * network: the container is the default one the app ships as a raw resource (JSON), and the data
 * layer only keeps what is pushed.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public class TagManager {

    private static TagManager instance;

    private Context context;
    private final DataLayer dataLayer = new DataLayer();

    public static TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return new PendingResult<ContainerHolder>(new ContainerHolder(new Container(context, defaultContainerResourceId)));
    }
}
