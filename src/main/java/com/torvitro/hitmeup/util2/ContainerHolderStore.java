/*
 * Keeps one process-wide Tag Manager ContainerHolder in a static field; the getter returns null
 * until the setter has run.
 */
package com.torvitro.hitmeup.util2;

import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderStore {

    private static ContainerHolder containerHolder;

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder containerHolder) {
        ContainerHolderStore.containerHolder = containerHolder;
    }
}
