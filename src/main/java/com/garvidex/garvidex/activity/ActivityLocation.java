/*
 * Edits one place through four text fields. A stored place can be picked from the list to fill the
 * fields, or the typed name can be geocoded to fill coordinates and radius. The save button checks
 * the fields, writes a row, and finishes with RESULT_OK. The static location mode decides which
 * store the save writes to, and it must be set before the activity starts. Because it is static,
 * it stays in force for later launches until it is set again.
 */
package com.garvidex.garvidex.activity;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.calendar.EventLocation;
import com.garvidex.garvidex.calendar.Place;
import com.garvidex.garvidex.calendar.PlaceRepository;
import com.garvidex.garvidex.calendar.PlaceRow;
import com.garvidex.garvidex.fragment.ProfileListFragment;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;

import java.util.List;

/**
 * Place picker: a place is entered (name, latitude, longitude, radius), found by its name or
 * address, or chosen from the stored ones, and saved. Profile places (location mode false) go to
 * tbLuoghi, calendar event places (location mode true) to tbPlaceCalEvent.
 */
public class ActivityLocation extends AppCompatActivity {

    /**
     * Static so it can be set before the activity exists: false saves through PlaceRepository,
     * true through PlaceRow.
     */
    private static boolean locationMode = false;

    private EditText nameText;
    private EditText latitudeText;
    private EditText longitudeText;
    private EditText radiusText;

    public static void setLocationMode(boolean calendarEvent) {
        locationMode = calendarEvent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        setTitle(R.string.string_title_luogo);

        // The profiles tab shows a progress dialog until this screen is up.
        if (ProfileListFragment.progressDialog != null && ProfileListFragment.progressDialog.isShowing()) {
            ProfileListFragment.progressDialog.dismiss();
        }

        nameText = findViewById(R.id.location_name);
        latitudeText = findViewById(R.id.location_latitude);
        longitudeText = findViewById(R.id.location_longitude);
        radiusText = findViewById(R.id.location_radius);
        // The radius field starts from the stored preference, so a place typed by hand already has
        // a radius.
        radiusText.setText(String.valueOf(AppPreferences.getOptionKt01(this)));

        findViewById(R.id.location_search).setOnClickListener(v -> searchPlace());
        findViewById(R.id.location_save).setOnClickListener(v -> savePlace());

        final List<String> names = PlaceRepository.getPlaceNames(getContentResolver(), this);
        // Index 0 is the "no place" label.
        names.remove(0);
        ListView list = findViewById(R.id.location_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // The list holds names only, so a click looks the place up again by its name. A null
        // result leaves the fields as they are.
        list.setOnItemClickListener((parent, view, position, id) ->
                showPlace(PlaceRepository.findByName(getContentResolver(), names.get(position))));
    }

    private void showPlace(Place place) {
        if (place == null) {
            return;
        }
        nameText.setText(place.name);
        latitudeText.setText(String.valueOf(place.latitude));
        longitudeText.setText(String.valueOf(place.longitude));
        // The cast truncates, so a radius of 150.9 is shown as 150.
        radiusText.setText(String.valueOf((long) place.radius));
    }

    private void searchPlace() {
        EventLocation found = null;
        try {
            // Any exception from the lookup counts the same as no match, so the user only sees the
            // not-found message.
            found = EventLocation.geocode(this, nameText.getText().toString());
        } catch (Exception e) {
            // no geocoder on this device
        }
        if (found == null) {
            Toast.makeText(this, R.string.string_msg_luogo_non_trovato, Toast.LENGTH_LONG).show();
            return;
        }
        latitudeText.setText(String.valueOf(found.getLatitude()));
        longitudeText.setText(String.valueOf(found.getLongitude()));
        radiusText.setText(String.valueOf((long) found.getRadius()));
    }

    private void savePlace() {
        String name = nameText.getText().toString().trim();
        double latitude;
        double longitude;
        double radius;
        try {
            latitude = Double.parseDouble(latitudeText.getText().toString());
            longitude = Double.parseDouble(longitudeText.getText().toString());
            radius = Double.parseDouble(radiusText.getText().toString());
        } catch (NumberFormatException e) {
            // Blanking the name sends a parse failure of any of the three numbers into the same
            // invalid-place message as an empty name.
            name = "";
            latitude = longitude = radius = 0;
        }
        // A radius of zero or below is rejected as well; for example, "0" or "-5" shows the
        // invalid message and nothing is written.
        if (name.isEmpty() || radius <= 0) {
            Toast.makeText(this, R.string.string_msg_luogo_non_valido, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            if (locationMode) {
                PlaceRow row = new PlaceRow();
                row.name = name;
                row.latitude = latitude;
                row.longitude = longitude;
                row.radius = radius;
                PlaceRow.insert(getContentResolver(), row);
            } else {
                // Profile places are matched by name: an existing row is updated in place,
                // otherwise a new object is filled and inserted. The id check below treats -1 as a
                // row not yet stored.
                PlaceRepository place = PlaceRepository.findByName(getContentResolver(), name);
                if (place == null) {
                    place = new PlaceRepository();
                }
                place.name = name;
                place.latitude = latitude;
                place.longitude = longitude;
                place.radius = radius;
                if (place.id == -1) {
                    PlaceRepository.insert(getContentResolver(), place);
                } else {
                    PlaceRepository.update(getContentResolver(), place);
                }
            }
        } catch (SQLiteConstraintException e) {
            // A constraint violation from either store shows the place-exists message and keeps
            // the screen open with the fields intact.
            Toast.makeText(this, R.string.string_msg_luogo_esistente, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after a successful write; every early return leaves the activity open with
        // the default result.
        setResult(RESULT_OK);
        finish();
    }
}
