/*
 * Lets the user pick a group from a list built by GroupSummaryLoader rather than by a direct
 * provider query. loadGroups runs on every onResume and builds a new adapter each time. Item taps
 * and the cancel button go to listeners built with this activity.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.utility.GroupSummaryLoader;
import com.garvidex.garvidex.premium.R;

public class ActivitySceltaGruppi extends AppCompatActivity {

    ListView groupsListView;
    CursorAdapter groupsAdapter;

    private View.OnClickListener cancelClickListener = new GroupChoiceCancelClickListener(this);

    private void loadGroups() {
        // The list view id is shared with the calendar-choice screen, but it is looked up in this
        // activity's own layout.
        groupsListView = (ListView) findViewById(R.id.ListView_Scelta_Cal);
        groupsAdapter = new GroupChoiceAdapter(this, this, null, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                // Unlike the calendar screen there is no return here, so the loader still runs on
                // this pass while the permission request is pending.
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 123);
            }
        }

        // Rows come from GroupSummaryLoader rather than a direct provider query.
        groupsAdapter.changeCursor(new GroupSummaryLoader(getApplicationContext()).loadInBackground());
        groupsListView.setAdapter(groupsAdapter);
        groupsListView.setOnItemClickListener(new GroupChoiceItemClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scelta_gruppi);
        findViewById(R.id.bt_scelta_cal_cancel).setOnClickListener(cancelClickListener);
        setFinishOnTouchOutside(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        loadGroups();
        super.onResume();
    }

}
