/* Stand-in for a multipart form builder under its shrunk name: it hands on to OkHttp's MultipartBuilder. */
package com.b.a;

import com.squareup.okhttp.MultipartBuilder;

public final class r {

    public static final q e = new q(MultipartBuilder.FORM);

    private final MultipartBuilder builder = new MultipartBuilder();

    public r a(q type) {
        builder.type(type.mediaType);
        return this;
    }

    public r a(String name, String value) {
        builder.addFormDataPart(name, value);
        return this;
    }

    public r a(String name, String fileName, v body) {
        builder.addFormDataPart(name, fileName, body.body);
        return this;
    }

    public v a() {
        return new v(builder.build());
    }
}
