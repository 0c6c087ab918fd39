/* Stand-in for a request body under its shrunk name: it hands on to OkHttp's RequestBody. */
package com.b.a;

import com.squareup.okhttp.RequestBody;

public final class v {

    public final RequestBody body;

    v(RequestBody body) {
        this.body = body;
    }

    public static v a(q type, byte[] content) {
        return new v(RequestBody.create(type.mediaType, content));
    }
}
