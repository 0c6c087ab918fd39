/*
 * Stand-in for the Tag Manager container holder: it holds the default container, which is always
 * loaded; refresh has no server to ask.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {

    private final Container container;

    ContainerHolder(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    public Status getStatus() {
        return new Status(true);
    }

    public void refresh() {
    }
}
