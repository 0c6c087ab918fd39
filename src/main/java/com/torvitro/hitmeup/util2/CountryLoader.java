/*
 * Reads name and value pairs from the countries.csv asset and looks one up by name. findCountry
 * rereads and parses the whole file on every call. It returns the first entry whose name equals
 * the argument, or null when nothing matches or the file could not be read.
 */
package com.torvitro.hitmeup.util2;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.torvitro.hitmeup.model.NamedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CountryLoader {

    public static NamedValue findCountry(Context context, String value) {
        ArrayList<NamedValue> countries = loadCountries(context);

        if (countries != null) {
            for (NamedValue country : countries) {
                if (TextUtils.equals(country.name, value)) {
                    return country;
                }
            }
        }

        return null;
    }

    public static ArrayList<NamedValue> loadCountries(Context context) {
        ArrayList<NamedValue> countries = null;

        AssetManager assetManager = context.getResources().getAssets();
        InputStream inputStream;
        try {
            inputStream = assetManager.open("countries.csv");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            countries = new ArrayList<NamedValue>();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // StringTokenizer skips empty fields, so "A,,B" yields A and B, and tokens past
                // the second are ignored. A line with fewer than two tokens throws
                // NoSuchElementException, which the IOException handler does not catch.
                StringTokenizer st = new StringTokenizer(line, ",");
                String country = st.nextToken();
                String value = st.nextToken();

                NamedValue namedValue = new NamedValue();
                namedValue.name = country;
                namedValue.value = value;

                countries.add(namedValue);
            }

            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A read failure discards the rows already parsed, so callers get null rather than a
            // partial list.
            countries = null;
        }

        return countries;
    }
}
