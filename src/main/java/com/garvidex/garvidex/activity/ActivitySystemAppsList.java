/*
 * Lists installed apps through a loader and lets a tap add or remove the app's PackageName row for
 * the current profile. onCreate reads the profile id, binds an empty adapter to the list, wires
 * the filter spinner, and only then starts loader 0. onCreateLoader builds an InstalledAppLoader
 * from the current filter and profile, and onLoadFinished replaces the adapter's contents with the
 * result. Choosing a different filter restarts the same loader id, so the new loader is built with
 * the new filter. Each toggle writes through the content resolver and marks the activity's result
 * as RESULT_OK.
 */
package com.garvidex.garvidex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.adapter.AppListAdapter;
import com.garvidex.garvidex.calendar.PackageName;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.InstalledAppLoader;

import java.util.ArrayList;

/**
 * The installed apps with a switch each: an app switched on is stored for the profile given in
 * ID_PROFILE (tbPackageName), and the notification listener leaves its notifications through.
 */
public class ActivitySystemAppsList extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<ArrayList<InstalledAppLoader.AppInfo>> {

    /**
     * -1 when the intent carries no ID_PROFILE. The same value goes to the adapter and the loader,
     * and into every row inserted by toggleApp.
     */
    private long profileId;
    private AppListAdapter adapter;
    /**
     * Starts on user apps only. onCreateLoader reads this field, so it must be updated before the
     * loader is restarted.
     */
    private InstalledAppLoader.AppFilter filter = InstalledAppLoader.AppFilter.VISUALIZE_USER_APPS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_apps_list);
        setTitle(R.string.string_title_app_escluse);
        profileId = getIntent().getLongExtra("ID_PROFILE", -1);

        adapter = new AppListAdapter(this, new ArrayList<>(), profileId);
        ListView list = findViewById(R.id.system_apps_list);
        list.setAdapter(adapter);
        // The cast assumes every adapter item is an AppInfo, as filled from the loader's result.
        list.setOnItemClickListener((parent, view, position, id) ->
                toggleApp((InstalledAppLoader.AppInfo) adapter.getItem(position)));

        Spinner filterSpinner = findViewById(R.id.system_apps_filter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as the AppFilter ordinal, so the spinner's
                // entries must follow the enum's declaration order. A position past the last
                // constant would throw.
                InstalledAppLoader.AppFilter selected = InstalledAppLoader.AppFilter.values()[position];
                // A spinner also reports its initial selection. The comparison skips a reload when
                // the chosen filter is already the current one.
                if (selected != filter) {
                    filter = selected;
                    // restartLoader drops the old loader and calls onCreateLoader again, which
                    // picks up the filter just set.
                    LoaderManager.getInstance(ActivitySystemAppsList.this)
                            .restartLoader(0, null, ActivitySystemAppsList.this).forceLoad();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // initLoader reuses an existing loader 0, for instance after a configuration change,
        // instead of building a new one.
        LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad();
    }

    /**
     * Finds the stored row for this profile and package. If a row exists it is deleted; otherwise
     * a new row is inserted. A second tap therefore undoes the first.
     */
    private void toggleApp(InstalledAppLoader.AppInfo app) {
        PackageName stored = PackageName.findByPackageName(getContentResolver(), profileId, app.packageName);
        if (stored != null) {
            PackageName.delete(getContentResolver(), stored.getRowId());
        } else {
            PackageName packageName = new PackageName();
            packageName.setProfileId(profileId);
            packageName.setPackageName(app.packageName);
            PackageName.insert(getContentResolver(), packageName);
        }
        // Redraws the rows so that each one can show the changed stored state.
        adapter.notifyDataSetChanged();
        // The profiles tab refreshes the row's count of excluded apps.
        setResult(RESULT_OK);
    }

    @NonNull
    @Override
    public Loader<ArrayList<InstalledAppLoader.AppInfo>> onCreateLoader(int id, Bundle args) {
        // A loader is built on every init or restart, each time with the filter current at that
        // moment.
        return new InstalledAppLoader(this, filter, profileId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<InstalledAppLoader.AppInfo>> loader, ArrayList<InstalledAppLoader.AppInfo> data) {
        // Clearing first means a reload after a filter change replaces the rows instead of
        // appending to them.
        adapter.clearApps();
        adapter.addApps(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<InstalledAppLoader.AppInfo>> loader) {
        // Empties the list so that the adapter keeps nothing from a loader that is gone.
        adapter.clearApps();
    }
}
