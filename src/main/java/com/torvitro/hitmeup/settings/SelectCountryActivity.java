/*
 * Lets the user pick a country from the list CountryLoader builds and returns its code to the
 * caller. The incoming "code" extra scrolls the list to the current choice. A tap puts the chosen
 * code in the result under the same "code" key with RESULT_OK and closes the screen.
 */
package com.torvitro.hitmeup.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.SessionActivity;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.util2.CountryLoader;

/**
 * 国を設定する画面
 */

public class SelectCountryActivity extends SessionActivity implements AdapterView.OnItemClickListener {

    private CurrentUser session;
    private ListView listView;
    private CountryAdapter adapter;

    private void setupView() {
        setContentView(R.layout.activity_select_country);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        session = CurrentUser.getInstance();

        listView = (ListView) findViewById(R.id.list_country);
        adapter = new CountryAdapter(this, session, CountryLoader.loadCountries(this));

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        String countryCode = getIntent().getStringExtra("code");
        int idx = adapter.indexOfCountryCode(countryCode);
        // A negative index, for example when the extra is missing or names no listed country,
        // leaves the list at its top.
        if (idx >= 0) {
            listView.setSelection(idx);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent();
        // The clicked position is looked up in the same adapter that backs the list, so the
        // returned code matches the tapped row.
        intent.putExtra("code", adapter.getCountryItem(i).name);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Leaving by the up arrow sets no result, so the caller receives RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
