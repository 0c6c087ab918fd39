/*
 * Stand-in for a Tag Manager container: its values are read from the JSON raw resource the app
 * passes as its default container. A missing key reads as 0 or "".
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Container {

    private JSONObject values = new JSONObject();

    Container(Context context, int rawResourceId) {
        try {
            InputStream in = context.getResources().openRawResource(rawResourceId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            values = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    public double getDouble(String key) {
        return values.optDouble(key, 0);
    }

    public long getLong(String key) {
        return values.optLong(key, 0);
    }

    public String getString(String key) {
        return values.optString(key, "");
    }
}
