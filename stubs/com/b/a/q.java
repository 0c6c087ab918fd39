/* Stand-in for a media type under its shrunk name: it hands on to OkHttp's MediaType. */
package com.b.a;

import com.squareup.okhttp.MediaType;

public final class q {

    final MediaType mediaType;

    q(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static q a(String type) {
        return new q(MediaType.parse(type));
    }
}
