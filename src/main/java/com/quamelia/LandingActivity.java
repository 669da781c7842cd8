/*
 * Shows one landing page, named by the "page" extra, as a list built in code whose taps go through
 * handleEvent; a stored copy is listed at once, otherwise the page is downloaded with setup on and
 * listed when setupData runs.
 */
package com.quamelia;

import android.os.Bundle;
import android.widget.ListView;

import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.storage.FileHandler;

// A landing page of the plists: lists its items, each of which works like the home list's
public class LandingActivity extends BasicActivity {
    private ListView listView;
    private String page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);

        // Must be set before hasData, which reads it.
        page = getIntent().getStringExtra("page");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        if (hasData()) {
            setupData(page);
        } else {
            setupInitialData(page, true);
        }
    }

    @Override
    protected String getBackgroundFileName() {
        // No background file, so setupBackground leaves the list as it is.
        return null;
    }

    @Override
    protected boolean hasData() {
        return new FileHandler(this).getScreen(page) != null;
    }

    @Override
    protected void setupData(String fileName) {
        setupBackground(listView);
        // Runs only after hasData found the page or a setup download stored it.
        final ScreenAdapter adapter = new ScreenAdapter(this, new FileHandler(this).getScreen(fileName).getScreenElements());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> handleEvent(adapter.getItem(i)));
    }
}
