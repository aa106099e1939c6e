/*
 * Shows the stored profiles in a ListView, filled by loader 0 through the inner CursorAdapter,
 * where one row at a time can expand to show that profile's options. Each edit made in a row
 * changes the Profile and passes it to scheduleProfile, which saves and schedules it on an
 * AsyncTask and then sends a provider-changed broadcast. New profiles go through
 * saveProfileInBackground and deletions through deleteProfile. The fields expandedId,
 * selectedProfile and reloadPending carry state between the time picker, the loader callbacks and
 * the adapter; after a cursor swap, onLoadFinished scrolls to the pending id and expands it. The
 * quick-start buttons follow AppPreferences flags and send a broadcast to BroadcastAlarmsHandler
 * carrying a duration in minutes. onCreateView must run first to build the adapter; onStart then
 * starts or refreshes the loader, and onResume and onPause register and unregister the data-set
 * observer.
 */
package com.garvidex.garvidex.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.activity.ActivityLocation;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.activity.ActivitySystemAppsList;
import com.garvidex.garvidex.activity.BaseActivity;
import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.broadCast.BroadcastProviderChanged;
import com.garvidex.garvidex.calendar.PackageName;
import com.garvidex.garvidex.calendar.Place;
import com.garvidex.garvidex.calendar.PlaceRepository;
import com.garvidex.garvidex.calendar.Profile;
import com.garvidex.garvidex.calendar.ScheduleItem;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.customView.CustomTextTime;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.g.SnackBar;
import com.garvidex.garvidex.g.ViewAnimation;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.recurrence.RecurrencePickerDialog;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the loader callback for loader id 0 and as the list's scroll listener. The scroll
 * listener is used only to drop keyboard focus when a drag starts.
 */
public class ProfileListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener {
    /**
     * Static, so it is not tied to one fragment instance. It is reassigned each time the add-place
     * button in a row starts a search; this class only creates and shows it.
     */
    public static ProgressDialog progressDialog;
    /**
     * Used by the expand animation in the adapter; collapseInterpolator serves the collapse
     * animation.
     */
    Interpolator decelerateInterpolator;
    public View rootView;
    private FrameLayout rootLayout;
    private ListView listView;
    private ProfileListActions adapter;
    /**
     * Id of a profile to scroll to and expand after the next load, or -1 for none. saveTime,
     * saveProfileInBackground and onResume set it, and onLoadFinished uses it and resets it. It is
     * separate from the adapter's own expandedId and from the local of the same name in
     * onCreateView.
     */
    private long expandedId = -1;
    /**
     * The profile whose start or end time is being picked. When it is null, the next saveTime
     * inserts a brand-new profile instead of editing one. It is kept across recreation through the
     * saved instance state.
     */
    private Profile selectedProfile;
    /**
     * Null until the first onStart calls initLoader; after that it is used to force a reload
     * through onContentChanged.
     */
    private Loader loader = null;
    private Interpolator collapseInterpolator;
    private Transition expandTransition;
    private Transition collapseTransition;
    private Transition fadeTransition;
    /**
     * When true, the next row expansion hides the activity buttons even if another row is already
     * expanded, and then clears the flag. onAddProfileClick and onResume set it.
     */
    private boolean reloadPending = false;
    /**
     * Registered in onResume and unregistered in onPause. On each data change it shows or hides
     * the empty view, and it fades the root layout only when the list switches between empty and
     * non-empty.
     */
    private final DataSetObserver profilesObserver = new DataSetObserver() {

        // Starts at -1, so the first change matches neither fade condition. For example, 3 → 0
        // fades, 0 → 2 fades, and -1 → 0 only shows the empty view.
        private int lastCount = -1;

        @Override
        public void onChanged() {
            AppLogger.logInfo(getContext(), "FragmProfili", "DataSetObserver: tabella profili OnChanged");
            int currentCount = (adapter).getCount();
            if ((currentCount == 0 && lastCount > 0)
                    || (currentCount > 0 && lastCount == 0)) {
                TransitionManager.beginDelayedTransition(rootLayout, fadeTransition);
            }
            if (currentCount == 0) {
                rootView.findViewById(R.id.profili_empty_view).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.profili_empty_view).setVisibility(View.GONE);
            }
            lastCount = currentCount;
            super.onChanged();
        }
    };

    /**
     * Click handler for the main quick-start button. While any schedule is running it only shows a
     * toast. When the preference flags say quick start is active, it stops events and resets the
     * panel. Otherwise it shows the overlay and either starts right away with 0 minutes or reveals
     * the three minute buttons.
     */
    private final View.OnClickListener quickStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Started before any visibility change, so the changes below are animated. It still
            // runs when the method returns early.
            beginListTransition();

            if (ScheduleItem.isAnyRunning(getContext())) {
                Toast.makeText(getContext(), getString(R.string.string_toast_widg_serv_gia_in_esec),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // This branch stops events and passes false to updateQuickStartVisibility, which hides
            // the minute buttons and restores the play icon.
            if ((AppPreferences.getOptionCe01(getActivity())
                    && AppPreferences.getOptionC02(getActivity()))
                    || AppPreferences.getOptionC01(getActivity())) {
                ServiceEventsHandler.stopEvents(getActivity());
                updateQuickStartVisibility(false);
            } else {
                rootView.findViewById(R.id.sfondo_trasparente).setVisibility(View.VISIBLE);
                if (AppPreferences.getOptionC02(getContext())) {
                    // A duration of 0 is sent as the "durata" extra of the quick-start broadcast.
                    startQuickProfile(0);
                } else {
                    // Here view is the quick-start button that this listener is attached to.
                    // findViewById with its own id therefore returns that same view, which is
                    // recolored red with a stop icon.
                    if (AppPreferences.getOptionCe01(getActivity())) {
                        ((FloatingActionButton) view.findViewById(R.id.actMain_button_avvio_rapido))
                                .setImageDrawable(AppUtils.getDrawableCompat(R.drawable.ic_stop, getContext()));
                        if (AppUtils.isLollipopOrLater()) {
                            view.findViewById(R.id.actMain_button_avvio_rapido)
                                    .setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColorCompat(R.color.rosso, getActivity())));
                        } else {
                            view.findViewById(R.id.actMain_button_avvio_rapido)
                                    .setBackgroundColor(AppUtils.getColorCompat(R.color.rosso, getActivity()));
                        }
                    } else {
                        ((FloatingActionButton) view.findViewById(R.id.actMain_button_avvio_rapido))
                                .setImageDrawable(AppUtils.getDrawableCompat(R.drawable.ic_infinite, getContext()));
                    }

                    // The three buttons get growing values, 1.7/3.2/4.7 on Lollipop and later and
                    // 1.0/2.0/3.0 before it. updateQuickStartVisibility passes the same values
                    // when it hides them.
                    if (AppUtils.isLollipopOrLater()) {
                        AppUtils.showFloatingButton(rootView.findViewById(R.id.fab30Minuti), getContext(), 1.7);
                        AppUtils.showFloatingButton(rootView.findViewById(R.id.fab15Minuti), getContext(), 3.2);
                        AppUtils.showFloatingButton(rootView.findViewById(R.id.fab5Minuti), getContext(), 4.7);
                    } else {
                        AppUtils.showFloatingButton(rootView.findViewById(R.id.fab30Minuti), getContext(), 1.0);
                        AppUtils.showFloatingButton(rootView.findViewById(R.id.fab15Minuti), getContext(), 2.0);
                        AppUtils.showFloatingButton(rootView.findViewById(R.id.fab5Minuti), getContext(), 3.0);
                    }
                }
            }
        }
    };

    /**
     * One listener shared by the 5, 15 and 30 minute buttons; the clicked view's id picks the
     * duration.
     */
    private final View.OnClickListener fabMinutesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onQuickStartButtonClick(v);
        }
    };

    /**
     * Maps a button id to a duration in minutes and starts quick start with it. Any other id is
     * ignored.
     */
    private void onQuickStartButtonClick(View v) {
        switch (v.getId()) {
            case R.id.fab5Minuti:
                startQuickProfile(5);
                break;
            case R.id.fab15Minuti:
                startQuickProfile(15);
                break;
            case R.id.fab30Minuti:
                startQuickProfile(30);
                break;
            default:
                break;
        }
    }

    /**
     * Static entry point that takes the fragment explicitly and opens its sort popup anchored on
     * v.
     */
    public static void onSortButtonClick(ProfileListFragment fragment, View v) {
        fragment.showSortPopup(v);
    }

    /**
     * Clears focus only from a view that holds it; otherwise nothing happens.
     */
    static void clearViewFocus(View view) {
        if (view.hasFocus()) {
            view.clearFocus();
        }
    }

    /**
     * When AppUtils reports the limited free version, adding stops at three rows: with 2 rows the
     * add goes ahead, with 3 the premium dialog appears. An add clears selectedProfile, so
     * saveTime takes its insert path, and sets reloadPending, so the next expansion hides the
     * activity buttons.
     */
    private void onAddProfileClick(View view) {
        if (AppUtils.isFreeVersionLimited(getContext()) &&
                adapter.getCount() >= 3) {
            NotificationHelper.showPremiumInfoDialog(getContext(),
                    getContext().getString(R.string.string_attenzione),
                    getContext().getString(R.string.string_dialog_freeVersion_max_profiles),
                    AppUtils.getDrawableCompat(R.drawable.ic_attenzione, getContext()));
        } else {
            selectedProfile = null;
            reloadPending = true;
            saveTime(0, 0, null);
        }
    }

    /**
     * Closes the minute-button panel using the current Ce01 flag for the main button's icon. The
     * tapped view becomes INVISIBLE and keeps its layout space.
     */
    private void hideQuickStartPanel(View v) {
        beginListTransition();
        updateQuickStartVisibility(AppPreferences.getOptionCe01(getActivity()));
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the help text in a dialog titled with the profiles string.
     */
    private void showHelp(View v) {
        CharSequence helpText = getText(R.string.string_help_Activity_Main);
        String msgTitle = getString(R.string.string_profiles);
        NotificationHelper.showHelpDialog(getActivity(), helpText, msgTitle);
    }

    /**
     * Stores the chosen sort key through setEventName, then restarts loader 0 so that
     * onCreateLoader builds a fresh loader. Returns true only for the two sort items, which leaves
     * any other item to the caller.
     */
    private boolean handleSortMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_frg_prof_ora) {
            AppPreferences.setEventName("oraInizio", getContext());
            getLoaderManager().restartLoader(0, null, this);
            return true;
        }
        if (id == R.id.menu_act_ecc_order_name) {
            AppPreferences.setEventName("nomeEvento", getContext());
            getLoaderManager().restartLoader(0, null, this);
            return true;
        }
        return false;
    }

    /**
     * Called from onTimeSet. Returns at once if no profile is selected. The tag "oraInizio"
     * chooses the start time and any other tag chooses the end time. Exceptions are logged rather
     * than thrown.
     */
    private void applyTimePicked(int hour, int minute, String label) {
        try {
            if (selectedProfile == null) {
                return;
            }

            Profile profile = new Profile(selectedProfile);
            if (label.equals("oraInizio")) {
                profile.getStartTime().setTime(hour, minute);
            } else {
                profile.getEndTime().setTime(hour, minute);
            }
            // saveTime writes the picked time into selectedProfile itself, then saves and
            // schedules it.
            saveTime(hour, minute, label);

        } catch (Exception e) {
            AppLogger.logError(getContext(), "FragmProfili", "showTimerPickerDialog", e, true);
        }
    }

    /**
     * Takes one of two paths. With no selected profile, the time arguments are ignored and a
     * default Profile is inserted; onAddProfileClick calls it this way with 0, 0, null. Otherwise
     * label must be non-null, because equals is called on it.
     */
    private void saveTime(int hour, int minute, String label) {
        if (selectedProfile == null) {
            Profile newProfile = new Profile(getContext());
            saveProfileInBackground(newProfile);
        } else {
            if (label.equals("oraInizio")) {
                selectedProfile.getStartTime().setTime(hour, minute);
            } else {
                selectedProfile.getEndTime().setTime(hour, minute);
            }
            // Makes the edited row scroll into view and expand after the reload that the save
            // triggers.
            expandedId = selectedProfile.getId();
            scheduleProfile(selectedProfile);
            // Cleared so a later call does not edit this profile again by mistake.
            selectedProfile = null;
        }
    }

    /**
     * Finds the adapter position by scanning item ids. If the id is missing, for example after a
     * delete, nothing happens. The adapter's expanded id is set before scrolling, so rows bound
     * during the scroll expand the right profile.
     */
    private void scrollToProfile(long id) {

        int position = -1;
        for(int i=0; i<adapter.getCount(); i++) {
            if(adapter.getItemId(i) == id) {
                position = i;
                break;
            }
        }
        if(position >= 0) {
            adapter.setExpandedProfile(id);
            listView.smoothScrollToPositionFromTop(position,0);
        }
    }

    // Set correct icon and color to the "Quick Start Button"
    // if I'm searching events and disable FAB accordingly
    public static void updateQuickStartButton(View rootView, Context context, boolean isAvvioRapido) {
        FloatingActionButton fabMainButton = (FloatingActionButton) rootView.findViewById(R.id.actMain_button_avvio_rapido);
        // Three states. While a search runs, the button is disabled and grey. In quick-start mode
        // it shows add in green, or stop in red once quick start is active. Otherwise it shows
        // play. Both of the last two states enable the button again.
        if (ScheduleItem.isAnyRunning(context)) {
            fabMainButton.setEnabled(false); //Disabilita bottone quando si stanno cercando gli eventi in corso
            fabMainButton.setImageDrawable(AppUtils.getDrawableCompat(R.drawable.ic_vietato, context));
            fabMainButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColorCompat(R.color.grigio, context)));
        } else {
            fabMainButton.setEnabled(true);
            if (isAvvioRapido) {
                if (!AppPreferences.getOptionC01(context)) {
                    fabMainButton.setImageDrawable(AppUtils.getDrawableCompat(R.drawable.ic_add_circle, context));
                    fabMainButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColorCompat(R.color.verde, context)));
                } else {
                    fabMainButton.setImageDrawable(AppUtils.getDrawableCompat(R.drawable.ic_stop, context));
                    fabMainButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColorCompat(R.color.rosso, context)));
                }
            } else {
                fabMainButton.setImageDrawable(AppUtils.getDrawableCompat(R.drawable.ic_play, context));
                fabMainButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColorCompat(R.color.colore_floating_Button, context)));
            }
        }
    }

    /**
     * Starts a 300 ms AutoTransition over the list's root layout. The three minute buttons and the
     * add button are excluded, so the transition does not animate their changes.
     */
    private void beginListTransition() {
        Transition fabTransition = new AutoTransition()
                .setDuration(300)
                .excludeTarget(R.id.fab5Minuti, true)
                .excludeTarget(R.id.fab15Minuti, true)
                .excludeTarget(R.id.fab30Minuti, true)
                .excludeTarget(R.id.actMain_button_add, true);

        TransitionManager.beginDelayedTransition((ViewGroup)
                rootView.findViewById(R.id.frgListaEventi_root_layout), fabTransition);
    }

    /**
     * Removes any open label dialog in the same transaction before showing a new one, so only one
     * is ever shown. addToBackStack(null) lets Back dismiss it.
     */
    private void showLabelDialog(Profile profile) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        final DialogFragment newFragment;
        final String TAG_DIALOG_FRAGMENT = "label_dialog";
        Fragment prev =
                getFragmentManager().findFragmentByTag(TAG_DIALOG_FRAGMENT);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        newFragment = EditProfileDialogFragment.newInstance(profile, EditProfileDialogFragment
                .EditTarget.NOME_PROFILO);
        newFragment.show(ft, TAG_DIALOG_FRAGMENT);
    }

    /**
     * Inflates the sort menu into a popup anchored on v, with a listener that holds this fragment.
     * A Handler then posts PopupMenuShowRunnable with the popup 5000 ms later.
     */
    private void showSortPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);

        popupMenu.setOnMenuItemClickListener(new ListMenuItemListener(this));
        popupMenu.getMenuInflater().inflate(R.menu.menu_frg_prof_sort, popupMenu.getMenu());
        popupMenu.show();

        final Handler handler = new Handler();
        handler.postAtTime(new PopupMenuShowRunnable(popupMenu), SystemClock.uptimeMillis() + 5000);
    }

    /**
     * Opens the time picker. Its first time comes from the current clock and is replaced by the
     * selected profile's start or end time when a profile is selected. The tag is passed to
     * TimeSetListener; onTimeSet takes such a tag and forwards it to applyTimePicked.
     */
    private void showTimePicker(String time) {
        TimePickerDialog tpd;

        TimeSetListener listener = new TimeSetListener(this, time);
        Calendar cal = Calendar.getInstance();
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);
        int mSecond = cal.get(Calendar.SECOND);

        tpd = TimePickerDialog.newInstance(
                listener,
                mHour, mMinute, mSecond,
                DateFormat.is24HourFormat(getContext())
        );

        tpd.setThemeDark(true);
        if (selectedProfile != null) {
            //Preseleziono l'orario del profilo già esistente
            if (time.equals("oraInizio")) {
                tpd.setStartTime(
                        selectedProfile.getStartTime().getHour(),
                        selectedProfile.getStartTime().getMinute()
                );
            } else {
                tpd.setStartTime(
                        selectedProfile.getEndTime().getHour(),
                        selectedProfile.getEndTime().getMinute()
                );
            }
        }
        tpd.setTitle(getString(R.string.string_main_slz_ora));
        // Any failure to show the picker is printed and logged instead of crashing the fragment.
        try {
            tpd.show(getActivity().getSupportFragmentManager(), "TimerPickerDialog");
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.logError(getActivity(), "FragmProfili", "showTimerPickerDialog()", ex, true);
        }
    }

    /**
     * Looks the four views up in the activity, not in rootView, so the fragment must be attached.
     * The quick-start and help buttons share the first animation, while the add and sort buttons
     * share the second. Row expansion calls it with the "out" animations and GONE; collapse and
     * delete call it with "in" and VISIBLE.
     */
    @SuppressLint("RestrictedApi")
    private void animateQuickStartButtons(int animationForFabShowHelp, int animationForFabAdd, int visibility) {
        Animation mAnim = AnimationUtils.loadAnimation(getActivity(), animationForFabShowHelp);
        Animation mAddAnim = AnimationUtils.loadAnimation(getActivity(), animationForFabAdd);
        FloatingActionButton addButton = getActivity().findViewById(R.id.actMain_button_add);
        addButton.setAnimation(mAddAnim);
        addButton.setVisibility(visibility);
        FloatingActionButton quickStartButton = getActivity().findViewById(R.id.actMain_button_avvio_rapido);
        quickStartButton.setAnimation(mAnim);
        quickStartButton.setVisibility(visibility);
        ImageButton mBtFiltraListaEventi = getActivity().findViewById(R.id.frgProf_Sort_Btn);
        mBtFiltraListaEventi.setAnimation(mAddAnim);
        mBtFiltraListaEventi.setVisibility(visibility);
        ImageButton mHelpBtn = getActivity().findViewById(R.id.profili_help);
        mHelpBtn.setAnimation(mAnim);
        mHelpBtn.setVisibility(visibility);
    }

    /**
     * Public forwarders to the private handlers below.
     */
    public void onDeleteConfirmed(Profile profile, String idEvento) {
        deleteProfile(profile, idEvento);
    }

    public void onQuickStartClick(View v) {
        onQuickStartButtonClick(v);
    }

    public void onAddClick(View v) {
        onAddProfileClick(v);
    }

    public void onHideClick(View v) {
        hideQuickStartPanel(v);
    }

    public void onHelpClick(View v) {
        showHelp(v);
    }

    public boolean onMenuItemSelected(MenuItem item) {
        return handleSortMenuItem(item);
    }

    /**
     * Only the time tag, hour and minute are used; the dialog and seconds are ignored.
     */
    public void onTimeSet(String timeTag, TimePickerDialog tpd, int hourOfDay, int minute, int second) {
        applyTimePicked(hourOfDay, minute, timeTag);
    }

    /**
     * Runs the hide animation only when the C02 flag is set, and then clears the flag. Either way
     * the main button is refreshed for isAvvioRapido.
     */
    public void updateQuickStartVisibility(boolean isAvvioRapido) {
        if (AppPreferences.getOptionC02(getContext())) {
            beginListTransition();
            rootView.findViewById(R.id.sfondo_trasparente).setVisibility(View.INVISIBLE);
            if (AppUtils.isLollipopOrLater()) {
                AppUtils.hideFloatingButton(getContext(), rootView.findViewById(R.id.fab30Minuti), 1.7, -150);
                AppUtils.hideFloatingButton(getContext(), rootView.findViewById(R.id.fab15Minuti), 3.2, -300);
                AppUtils.hideFloatingButton(getContext(), rootView.findViewById(R.id.fab5Minuti), 4.7, -450);
            } else {
                AppUtils.hideFloatingButton(getContext(), rootView.findViewById(R.id.fab30Minuti), 1.0, -100);
                AppUtils.hideFloatingButton(getContext(), rootView.findViewById(R.id.fab15Minuti), 2.0, -200);
                AppUtils.hideFloatingButton(getContext(), rootView.findViewById(R.id.fab5Minuti), 3.0, -300);
            }
            // Clearing the flag here makes repeated calls skip the hide animation until the panel
            // is shown again.
            AppPreferences.setOptionC02(Boolean.FALSE, getContext());
        }
        updateQuickStartButton(rootView, getContext(), isAvvioRapido);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
        if (expandedId != -1) {
            scrollToProfile(expandedId);
            expandedId = -1;
        }
    }

    /**
     * Both setters change the given profile and then save and schedule it in the background.
     */
    public void saveProfileLabel(Profile profile, String label) {
        profile.setName(label);
        scheduleProfile(profile);
    }

    public void saveProfileText(Profile profile, String text) {
        profile.setSmsText(text);
        scheduleProfile(profile);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id and args are ignored; every loader comes from Profile.createLoader.
        return Profile.createLoader(getContext());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset.
        adapter.changeCursor(null);
    }

    @SuppressLint("StaticFieldLeak")
    private void saveProfileInBackground(final Profile profile) {
        final Context context = getContext();
        AsyncTask<Void, Void, Void> saveProfile = new AsyncTask<Void,Void,Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                if(context==null || profile == null) {
                    return null;
                }
                Profile.insert(context.getContentResolver(), profile);
                //inserted Id to the expanded profile
                expandedId = profile.getId();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                BroadcastProviderChanged.notifyChanged(context);
                super.onPostExecute(aVoid);
            }
        };
        saveProfile.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void deleteProfileInBackground(final Profile profile) {
        final Context context = getContext();
        AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if(context != null && profile != null) {
                    profile.schedule(context);
                    return Profile.delete(context.getContentResolver(), profile);
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {

                if(aBoolean) {
                    //update service
                    BroadcastProviderChanged.notifyChanged(context);
                    if(ServiceLocationHandler.isLocationRequired(profile)) {
                        ServiceLocationHandler.startLocation(context,profile);
                    }
                    //show result
                    try {
                        // getString throws when the fragment is no longer attached, and that
                        // exception is swallowed here.
                        SnackBar.make(rootView, getString(R.string.string_2),
                                null, 2000, null);
                    } catch (Exception e) {
                    }
                }
            }
        };
        deleteTask.execute();
    }

    /**
     * The context goes through three fallbacks so a call made while the fragment is detaching
     * still finds one; all three can still be null. Profile.saveAndSchedule saves in the
     * background. A non-zero result is a time in milliseconds, shown in a toast as the next
     * scheduled start.
     */
    @SuppressLint("StaticFieldLeak")
    private void scheduleProfile(final Profile profile) {
        Context thisContext = getContext();
        if(thisContext==null) {
            thisContext = getActivity();
        }
        if(thisContext==null && rootView!=null) {
            thisContext = rootView.getContext();
        }
        // Copied into a final local so the anonymous task can capture it.
        final Context context = thisContext;
        AsyncTask<Void,Void,Long> scheduleProfile = new AsyncTask<Void,Void,Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                if(profile == null) {
                    return null;
                }
                return Profile.saveAndSchedule(context, profile);
            }

            @Override
            protected void onPostExecute(Long firstSchedule) {
                //update service
                BroadcastProviderChanged.notifyChanged(context);

                //show result
                if(firstSchedule != 0) {
                    try {
                        // firstSchedule is read as epoch milliseconds and shown as both date and
                        // time. Any error while building the toast is ignored.
                        Toast.makeText(context, context.getString(R.string.string_toast_prossimo_profilo)+" "+ DateUtils.formatDateTime(context, firstSchedule, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                }
            }
        };
        scheduleProfile.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void deleteProfile(final Profile profile, final String eventId) {
        deleteProfileInBackground(profile);
        // eventId is placed inside single quotes to build the where clause.
        String where = "_idEvento" + "=\'" + eventId+"\'";
        ContentValues values = new ContentValues();
        values.put("_idEvento", "tutti");
        values.put("attivato",0);
        getContext().getContentResolver().update(
                ProviderUris.EXCEPTIONS_URI, values, where,null);


        // Restore the activity buttons after removing the profile
        animateQuickStartButtons(R.anim.translate_x_delta_in, R.anim.translate_y_delta_in, View.VISIBLE);
    }

    /**
     * Switches the panel into quick-start mode first, so the button shows its running state. It
     * then sends an explicit broadcast to BroadcastAlarmsHandler with a category and the "durata"
     * extra in minutes.
     */
    private void startQuickProfile(int minute) {
        updateQuickStartVisibility(true);

        Intent intent = new Intent(getContext(), BroadcastAlarmsHandler.class);
        intent.addCategory("CATEGORY_START_AVVIO_RAPIDO")
                .putExtra("durata",minute);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Nothing is deleted here: the snackbar lasts 5000 ms, and deletion happens only through its
     * OK action, built from ProfileDelayedAction. The profile id is passed as a string, the type
     * deleteProfile expects for eventId.
     */
    private void showDeleteUndo(Profile profile, View view) {
        // Ask for confirmation before deleting the profile
        final String profileId = String.valueOf(profile.getId());
        SnackBar.make(view, (getString(R.string.string_1)),
                SnackBar.SnackAction.create(new ProfileDelayedAction(this, profile, profileId), getString(R.string.string_ok)), 5000, null);

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1012) {
            loader.onContentChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profili, container, false);

        // This local hides the field of the same name, so a restored value reaches only the
        // adapter and not the field that onLoadFinished reads.
        long expandedId = -1;
        long[] selectedProfili = null;
        Bundle previousDayMap = null;

        if (savedInstanceState != null) {
            expandedId = savedInstanceState.getLong("expandedId");
            selectedProfili = savedInstanceState.getLongArray("selectedProfili");
            previousDayMap = savedInstanceState.getBundle("previousDayMap");
            selectedProfile = savedInstanceState.getParcelable("selectedProfilo");
        }

        decelerateInterpolator = new DecelerateInterpolator(1f);
        collapseInterpolator = new DecelerateInterpolator(.7f);
        expandTransition = new AutoTransition().setDuration(300);
        collapseTransition = new AutoTransition().setDuration(150);
        collapseTransition.setInterpolator(new AccelerateDecelerateInterpolator());
        // Sequential ordering makes views fade out before the new ones fade in, 300 ms each.
        // profilesObserver uses this when the list becomes empty or non-empty.
        fadeTransition = new TransitionSet().setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
                .addTransition(new Fade(Fade.OUT))
                .addTransition(new Fade(Fade.IN)).setDuration(300);

        rootView.findViewById(R.id.profili_empty_view);
        rootLayout = (FrameLayout) rootView.findViewById(R.id.main);
        listView = (ListView) rootView.findViewById(R.id.profili_list);
        listView.setRecyclerListener(ScrapHeapListener.INSTANCE);
        adapter = new ProfileListActions(getContext(), expandedId, selectedProfili, previousDayMap, listView);
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(true);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnScrollListener(this);

        rootView.findViewById(R.id.actMain_button_add).setOnClickListener(new ListTapListener(this));
        rootView.findViewById(R.id.actMain_button_avvio_rapido).setOnClickListener(quickStartListener);
        rootView.findViewById(R.id.fab5Minuti).setOnClickListener(fabMinutesListener);
        rootView.findViewById(R.id.fab15Minuti).setOnClickListener(fabMinutesListener);
        rootView.findViewById(R.id.fab30Minuti).setOnClickListener(fabMinutesListener);
        // The first icon and color of the main button follow the Ce01 flag.
        updateQuickStartButton(rootView, getContext(), AppPreferences.getOptionCe01(getActivity()));
        rootView.findViewById(R.id.sfondo_trasparente).setOnClickListener(new ListStaticClickListener(this));
        rootView.findViewById(R.id.frgProf_Sort_Btn).setOnClickListener(new ListButtonClickListener(this));
        rootView.findViewById(R.id.profili_help).setOnClickListener(new ListItemClickListener(this));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.unregisterDataSetObserver(profilesObserver);
        updateQuickStartVisibility(AppPreferences.getOptionCe01(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.registerDataSetObserver(profilesObserver);

        //Scroll to the profile passed in the intent
        if(getActivity().getIntent().hasExtra("garvidex.scroll.to.profilo")) {
            long profileId = getActivity().getIntent().getLongExtra("garvidex.scroll.to.profilo", -1);
            if (profileId != -1) {

                expandedId = profileId;
                if(loader != null) {
                    loader.onContentChanged();
                }
            }
            getActivity().getIntent().removeExtra("garvidex.scroll.to.profilo");
        }

        if (Profile.isTableEmpty(getContext().getContentResolver())) {
            rootView.findViewById(R.id.profili_empty_view).setVisibility(View.VISIBLE);
        }
        // Set on every resume, so the first expansion afterwards always hides the activity
        // buttons.
        reloadPending = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("expandedId", adapter.getExpandedId());
        outState.putLongArray("selectedProfili", adapter.getSelectedIds());
        outState.putBundle("previousDayMap", adapter.getSavedState());
        outState.putParcelable("selectedProfilo", selectedProfile);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //Do this when user start scrolling the ListView to hide keyboard if opened
        // Focus is cleared only when a drag starts. Exceptions, such as no activity, are ignored.
        if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            try {
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public void onStart() {
        if (loader != null) {
            loader.onContentChanged();
            listView.setAdapter(adapter);
        } else {
            // This is the first time it is being created
            loader = getLoaderManager().initLoader(0, null, this);
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }
        super.onStart();
    }

    /**
     * Adapter that takes the result of {@link Profile#createLoader(Context)} and not only
     * returns the {@code View} containing the data fill of each profile but also applies
     * Animations to them.
     */
    class ProfileListActions extends CursorAdapter {

        private final LayoutInflater inflater;
        private final Context context;
        private final ListView listView;
        private boolean canVibrate;
        private final int expandHeight;
        private final Typeface typeface;
        /**
         * Ids of rows drawn highlighted by bindView. It is filled only from the array restored
         * through the constructor and is written back by getSelectedIds.
         */
        private final HashSet<Long> expandedIds = new HashSet<Long>();
        /**
         * Id of the single expanded row, or -1 when none is expanded. isExpanded compares against
         * it.
         */
        private long expandedId;
        private Bundle savedState = new Bundle();
        /**
         * Holder of the expanded row. Because rows are recycled, bindView points it at whichever
         * holder is bound to the expanded id.
         */
        private RowHolder expandedHolder;
        /**
         * Id for scrollToExpandedRunnable to bring into view, or -1. It is cleared after one
         * attempt, whether or not the row was found.
         */
        private long pendingScrollId = -1;

        //Runnable to scroll to a ViewHolder
        private final Runnable scrollToExpandedRunnable = new Runnable() {
            @Override
            public void run() {
                if (pendingScrollId != -1) {
                    View v = findRowById(pendingScrollId);
                    if (v != null) {
                        Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        listView.requestChildRectangleOnScreen(v, r, false);
                    }
                    pendingScrollId = -1;
                }
            }
        };

        /**
         * getSystemService may return null, so the vibrator check sits in a try and falls back to
         * canVibrate false. expandHeight is the bottom margin that collapseRow restores on the
         * expand area.
         */
        ProfileListActions(Context context, long expandedId, long[] expandedProfili, Bundle savedState, ListView listView) {
            super(context, null, 0);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.listView = listView;
            Resources r = context.getResources();
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);

            this.expandedId = expandedId;
            if (savedState != null) {
                this.savedState = savedState;
            }
            if (expandedProfili != null) {
                addAllIds(expandedProfili, this.expandedIds);
            }
            Vibrator vibrator;
            try {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                canVibrate = vibrator.hasVibrator();
            } catch (NullPointerException npe) {
                canVibrate = false;
            }

            expandHeight = (int) r.getDimension(R.dimen.collapse_expand_height);

        }

        private void openSystemAppsList(Profile profile, CustomSwitchButton cstButton) {
            Intent intent = new Intent(getActivity(), ActivitySystemAppsList.class)
                    .putExtra("ID_PROFILE", profile.getId());
            startActivityForResult(intent, 1012);
        }

        /**
         * When enabling on Pie or later, the app must be the default dialer; otherwise the switch
         * is turned back off and nothing is saved. On Marshmallow or later, if the phone
         * permission request returns false, the profile id is stored with setOptionVb123 and
         * nothing is saved yet. Disabling is always saved.
         */
        private void applyBlockCalls(Profile profile, CustomSwitchButton cstBtn, boolean isChecked) {
            if (isChecked) {
                if (AppUtils.isPieOrLater() && !BaseActivity.isDefaultDialer(getActivity())) {
                    cstBtn.setChecked(false);
                    return;
                }
                if (AppUtils.isMarshmallowOrLater() && !PermissionUtils.requestPhonePermissions(getActivity(), 1950)) {
                    AppPreferences.setOptionVb123(profile.getId(), context);
                    return;
                }
            }
            profile.setBlockCalls(isChecked);
            scheduleProfile(profile);
        }

        private void openLabelDialog(Profile profile, View v) {
            showLabelDialog(profile);
        }


        /**
         * selectedProfile is set before the picker opens, so the picker starts at this profile's
         * time and the result goes to this profile. The row expands, and the scroll runs after
         * layout.
         */
        private void pickStartTime(RowHolder holder, View v) {
            selectedProfile = holder.profile;
            showTimePicker("oraInizio");
            expandRowInternal(holder, true);
            holder.itemLayout.post(scrollToExpandedRunnable);
        }

        private void pickEndTime(RowHolder holder, View v) {
            selectedProfile = holder.profile;
            showTimePicker("oraFine");
            expandRowInternal(holder, true);
            holder.itemLayout.post(scrollToExpandedRunnable);
        }

        /**
         * Turning a profile on locks the switch for 2 s. If exception rules need calendar
         * permission that is not granted, the switch is put back to off and the profile stays
         * unchanged. Otherwise the profile is enabled, with a warning when it has a place but
         * location is off. Turning a profile off always saves.
         */
        private void applyProfileToggle(final RowHolder holder, Profile profile, CompoundButton buttonView, boolean isChecked) {

            final List<ViewAnimation> animations = new ArrayList<ViewAnimation>();
            animations.add(new ViewAnimation((rootView.findViewById(R.id.frgProf_Sort_Btn))));
            animations.add(new ViewAnimation(rootView.findViewById(R.id.actMain_button_add)));


            // Enable/disable profile
            if (isChecked) {

                // Disabilito per 2 secondi per evitare doppi click
                holder.enabledSwitch.setEnabled(false);
                // The Timer fires on its own thread, so the switch is re-enabled through
                // runOnUiThread. If the activity is gone, the exception is swallowed and the
                // switch stays locked.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.enabledSwitch.setEnabled(true);
                                }
                            });
                        } catch (Exception i) {

                        }
                    }
                }, 2000);

                AppLogger.logInfo(getActivity(), "FragmProfili", "On/Off checkbox pressed: => profile enabled!!");

                // All three must hold for the revert: Marshmallow or later, active calendar
                // exception rules, and a permission request that returns false.
                if (AppUtils.isMarshmallowOrLater() && AppUtils.hasActiveCalendarExceptionRules(getActivity().getContentResolver())
                        && !PermissionUtils.requestCalendarPermissions((BaseActivity) getActivity(), 1944)) {
                    holder.enabledSwitch.setChecked(false);
                    return;
                } else {
                    if (profile.hasPlace() && !AppUtils.isLocationEnabled(context)) {
                        NotificationHelper.showAlertDialog(context, getString(R.string.string_importante), getString(R.string.string_msg_alert_local_disabled));
                    }
                    profile.setEnabled(true);
                    scheduleProfile(profile);
                }
            } else {
                AppLogger.logInfo(getActivity(), "FragmProfili", "On/Off checkbox pressed: => profile disabled!!");
                profile.setEnabled(false);
                scheduleProfile(profile);
            }
            // collapse/expand animation handles its own alpha change
            if (!isExpanded(profile)) {
                // Expanded rows are kept at full alpha by expandRowInternal, so only collapsed
                // rows are dimmed here.
                setRowAlpha(holder, isChecked);
            }
        }

        private void expandRow(RowHolder holder, View v) {
            expandRowInternal(holder, true);
            //Faccio scrollare fino al profilo
            holder.itemLayout.post(scrollToExpandedRunnable);
        }

        /**
         * Toggles the row: collapses it when this profile is the expanded one, otherwise expands
         * it with animation.
         */
        private void toggleRow(Profile profile, RowHolder holder, View v) {
            //Se il profilo non è espanso, lo espando.
            //se invece il profilo è espanso lo collasso
            if (isExpanded(profile)) {
                collapseRow(holder, true);
            } else {
                expandRowInternal(holder, true);
            }
        }

        private void expandFromTitle(RowHolder holder, View v) {
            expandRowInternal(holder, true);
            holder.itemLayout.post(scrollToExpandedRunnable);
        }

        private void confirmDeleteProfile(Profile profile, View v) {

            showDeleteUndo(profile, v);

        }

        private void toggleRowFromHeader(Profile profile, RowHolder holder, View v) {
            if (isExpanded(profile)) {
                collapseRow(holder, true);
            } else {
                expandRowInternal(holder, true);
            }
        }

        /**
         * The recurrence counts as changed when rrule is null, which stores null, or when it
         * differs from the stored rule ignoring case. The start is rebuilt from firstEventTime's
         * day, month and year with the profile's start hour and minute, seconds and millis zeroed.
         * Calendar.MONTH and Time.month are both 0-based. The profile is saved only if the rule or
         * the start millis changed.
         */
        private void applyRecurrence(Profile profile, String rrule, Time firstEventTime) {
            AppLogger.logInfo(getActivity(), "FragmProfili", "RRULE: -> " + rrule);
            boolean modificato = false;

            if (rrule != null && rrule.equalsIgnoreCase(profile.getRecurrence())) {
                modificato = false;
            } else {
                modificato = true;
                profile.setRecurrence(rrule);
            }
            Calendar pickedDate = Calendar.getInstance();
            pickedDate.set(Calendar.DATE, firstEventTime.monthDay);
            pickedDate.set(Calendar.YEAR, firstEventTime.year);
            pickedDate.set(Calendar.MONTH, firstEventTime.month);
            pickedDate.set(Calendar.HOUR_OF_DAY, profile.getStartTime().getHour());
            pickedDate.set(Calendar.MINUTE, profile.getStartTime().getMinute());
            pickedDate.set(Calendar.SECOND, 0);
            pickedDate.set(Calendar.MILLISECOND, 0);

            if (pickedDate.getTimeInMillis() != profile.getStartMillis()) {
                profile.setStartMillis(pickedDate.getTimeInMillis());
                modificato = true;
            }
            if (modificato) {
                scheduleProfile(profile);
            }

        }

        /**
         * Dismisses any open recurrence picker first. Only a recurring profile passes its start,
         * time zone and rule as arguments; any other profile opens the dialog without arguments.
         */
        private void pickRecurrence(Profile profile, View v) {

            FragmentManager fm = getFragmentManager();
            RecurrencePickerDialog rpd;

            DialogFragment prev = (RecurrencePickerDialog) fm.findFragmentByTag("recurrencePickerDialogFragment");
            if (prev != null) {
                prev.dismiss();
            }
            rpd = new RecurrencePickerDialog();

            if (profile.isRecurring()) {
                Bundle b = new Bundle();
                b.putLong("bundle_event_start_time", profile.getStartMillis());
                b.putString("bundle_event_time_zone",
                        AppUtils.getCalendarPreference(getActivity(), null));
                b.putString("bundle_event_rrule",
                        profile.getRecurrence());
                rpd.setArguments(b);
            }

            rpd.setRecurrenceChangeListener(new RecurrenceChangeListener(this, profile));
            rpd.show(fm, "recurrencePickerDialogFragment");
        }

        /**
         * The four option handlers read the checkbox's state after the click, save it, and show a
         * toast only when the option was turned on.
         */
        private void applyVibrate(Profile profile, View buttonView) {
            profile.setVibrate(((CheckBox) buttonView).isChecked());
            scheduleProfile(profile);

            if (profile.isVibrate())
                Toast.makeText(getContext(), getString(R.string.string_vibrazione_on),
                        Toast.LENGTH_LONG).show();
        }

        private void applyWifi(Profile profile, View buttonView) {
            profile.setWifiOff(((CheckBox) buttonView).isChecked());
            scheduleProfile(profile);

            if (profile.isWifiOff())
                Toast.makeText(getContext(), getString(R.string.string_wifi_off),
                        Toast.LENGTH_LONG).show();
        }

        private void applyBluetooth(Profile profile, View buttonView) {
            profile.setBluetoothOff(((CheckBox) buttonView).isChecked());
            scheduleProfile(profile);

            if (profile.isBluetoothOff())
                Toast.makeText(getContext(), getString(R.string.string_bluetooth_off),
                        Toast.LENGTH_LONG).show();
        }

        private void applyDataOff(Profile profile, View view) {
            profile.setDataOff(((CheckBox) view).isChecked());
            scheduleProfile(profile);

            if (profile.isDataOff())
                Toast.makeText(getContext(), getString(R.string.string_data_off),
                        Toast.LENGTH_LONG).show();
        }

        public void onDataChecked(Profile profile, View view) {
            applyDataOff(profile, view);
        }

        public void onOpenSystemApps(Profile profile, CustomSwitchButton cstBtn) {
            openSystemAppsList(profile, cstBtn);
        }

        public void onBlockCallsChanged(Profile profile, CustomSwitchButton cstBtn, boolean isChecked) {
            applyBlockCalls(profile, cstBtn, isChecked);
        }

        public void onLabelClick(Profile profile, View v) {
            openLabelDialog(profile, v);
        }

        public void onStartTimeClick(RowHolder holder, View v) {
            pickStartTime(holder, v);
        }

        public void onEnabledToggled(RowHolder holder, Profile profile, CompoundButton buttonView, boolean isChecked) {
            applyProfileToggle(holder, profile, buttonView, isChecked);
        }

        public void onExpandClick(RowHolder holder, View v) {
            expandRow(holder, v);
        }

        public void onHeaderClick(Profile profile, RowHolder holder, View v) {
            toggleRow(profile, holder, v);
        }

        public void onTitleClick(RowHolder holder, View v) {
            expandFromTitle(holder, v);
        }

        public void onDeleteClick(Profile profile, View v) {
            confirmDeleteProfile(profile, v);
        }

        public void onRowHeaderClick(Profile profile, RowHolder holder, View v) {
            toggleRowFromHeader(profile, holder, v);
        }

        public void onRecurrenceSet(Profile profile, String rrule, Time firstEventTime) {
            applyRecurrence(profile, rrule, firstEventTime);
        }

        /**
         * Duplicate ids collapse into a single entry in the set.
         */
        private void addAllIds(long[] src, HashSet<Long> dest) {
            for (long i : src) {
                dest.add(i);
            }
        }

        /**
         * State is cleared first, so isExpanded is false during the animation. The original height
         * is captured before the expand area is hidden. Inactive profiles return to the normal
         * background; active ones keep the highlight, as in bindView.
         */
        private void collapseRow(final RowHolder holder, final boolean animate) {
            expandedId = -1;
            expandedHolder = null;
            animateQuickStartButtons(R.anim.translate_x_delta_in, R.anim.translate_y_delta_in, View.VISIBLE);

            final int originalHeight = holder.itemLayout.getHeight();
            if (!holder.profile.isActive()) {
                setRowBackground(holder.itemLayout, false);
            }
            holder.expandArea.setVisibility(View.GONE);
            setRowAlpha(holder, holder.enabledSwitch.isChecked());
            holder.arrow.setContentDescription(getString(R.string.string_expand_profilo));

            if (!animate) {
                holder.arrow.setRotation(0);
                holder.hairline.setTranslationY(0);
                holder.hairline.setVisibility(View.VISIBLE);
                holder.summary.setAlpha(1);
                holder.summary.setVisibility(View.VISIBLE);
                return;
            }
            // Transient state keeps the ListView from recycling this row while the animation runs.
            holder.itemLayout.setHasTransientState(true);
            final ViewTreeObserver observer = listView.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                // Applies one frame, with diff negative for a collapse. Example: original 600 px,
                // collapsed 200 px, so diff is -400. At value 0.5 the height is 400, the top
                // margin is -200 and the arrow sits at 90°.
                private void applyCollapseFrame(RowHolder holder, int diff, int startHeight, ValueAnimator animator) {
                    Float value = (Float) animator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = holder.itemLayout.getLayoutParams();
                    layoutParams.height = (int) (value * diff + startHeight);
                    ((FrameLayout.LayoutParams) holder.expandArea.getLayoutParams())
                            .setMargins(0, (int) (value * diff), 0, expandHeight);
                    holder.arrow.setRotation((1.0f - value) * 180);
                    holder.deleteButton.setAlpha(value);
                    holder.summary.setAlpha(value);
                    holder.hairline.setAlpha(value);
                    holder.itemLayout.requestLayout();
                }

                @Override
                public boolean onPreDraw() {
                    // Runs once, after the layout with the expand area GONE, so the collapsed
                    // height is known. Returning false skips this frame, so the first frame drawn
                    // is already animated.
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }

                    // Configure for animation
                    int diff = holder.itemLayout.getHeight() - originalHeight;
                    // The expand area is made visible again just for the animation and goes back
                    // to GONE when it ends.
                    holder.expandArea.setVisibility(View.VISIBLE);
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.summary.setVisibility(View.VISIBLE);
                    holder.hairline.setVisibility(View.VISIBLE);
                    holder.summary.setAlpha(1);

                    ValueAnimator anim = ValueAnimator.ofFloat(0, 1).setDuration(250);
                    anim.addUpdateListener(animation -> applyCollapseFrame(holder, diff, originalHeight, animation));
                    anim.setInterpolator(collapseInterpolator);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // WRAP_CONTENT replaces the fixed height when the animation ends, so
                            // the row can resize normally again.
                            holder.itemLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            ((FrameLayout.LayoutParams) holder.expandArea.getLayoutParams())
                                    .setMargins(0, 0, 0, expandHeight);
                            holder.expandArea.setVisibility(View.GONE);
                            holder.arrow.setRotation(0);
                            holder.itemLayout.setHasTransientState(false);
                        }
                    });
                    anim.start();
                    return false;
                }
            });
        }

        /**
         * Runs once for each inflated row and queries place names on the main thread. Elsewhere in
         * this adapter, position 0 of the list means no place.
         */
        private ArrayAdapter<String> createSpinnerAdapter() {
            List<String> labels = PlaceRepository.getPlaceNames(getContext().getContentResolver(), context);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            return adapter;
        }

        /**
         * doAnimate is false when this profile is already the expanded one, as happens when
         * bindView re-expands a recycled row, so rebinding snaps into place. A different expanded
         * holder is collapsed first, with the same animate choice.
         */
        private void expandRowInternal(final RowHolder holder, final boolean animate) {
            final boolean doAnimate = animate & (expandedId != holder.profile.getId());

            if (expandedHolder != null && expandedHolder != holder
                    && expandedId != holder.profile.getId()) {
                collapseRow(expandedHolder, doAnimate);
            }
            // The activity buttons are hidden when no row was expanded before, or when a reload
            // asked for it.
            if (expandedHolder == null || reloadPending) {
                animateQuickStartButtons(R.anim.translate_x_delta_out, R.anim.translate_y_delta_out, View.GONE);
                reloadPending = false;
            }

            bindExpandArea(holder, holder.profile);
            expandedId = holder.profile.getId();
            expandedHolder = holder;
            pendingScrollId = holder.profile.getId();
            final int originalHeight = holder.itemLayout.getHeight();
            setRowBackground(holder.itemLayout, true);
            holder.expandArea.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            setRowAlpha(holder, true);
            holder.arrow.setContentDescription(getString(R.string.string_collapse_profilo));

            if (!doAnimate) {
                holder.arrow.setRotation(180);
                holder.summary.setVisibility(View.GONE);
                holder.hairline.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                return;
            }
            holder.itemLayout.setHasTransientState(true);
            final ViewTreeObserver viewTreeObserver = listView.getViewTreeObserver();
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                // Applies one frame. Example: original 200 px, expanded 600 px, so diff is 400. At
                // value 0.25 the height is 300, the top margin is -300, the arrow sits at 45° and
                // the summary alpha is 0.75.
                private void applyExpandFrame(RowHolder holder, int diff, int startHeight, int bottomMargin, ValueAnimator animator) {
                    Float value = (Float) animator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = holder.itemLayout.getLayoutParams();
                    layoutParams.height = (int) (value * diff + startHeight);
                    ((FrameLayout.LayoutParams) holder.expandArea.getLayoutParams())
                            .setMargins(0, (int) -((1.0f - value) * diff), 0, bottomMargin);
                    holder.arrow.setRotation(value * 180);
                    holder.summary.setAlpha(1.0f - value);
                    holder.hairline.setAlpha(1.0f - value);
                    holder.itemLayout.requestLayout();
                }

                @Override
                public boolean onPreDraw() {
                    // Runs once, after the expanded layout, to measure the new height. The row is
                    // then set back to its old height, and the expand area is shifted up by diff
                    // before animating.
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnPreDrawListener(this);
                    }

                    // Configure for animation
                    int diff = holder.itemLayout.getHeight() - originalHeight;
                    // This local hides the field of the same name: the bottom margin comes from
                    // the measured collapse_expand view, not from the dimension resource.
                    int expandHeight = holder.collapseExpand.getHeight();

                    // Set initial state for animation
                    holder.itemLayout.getLayoutParams().height = originalHeight;
                    ((FrameLayout.LayoutParams) holder.expandArea.getLayoutParams())
                            .setMargins(0, -diff, 0, expandHeight);
                    holder.itemLayout.requestLayout();

                    // Animate to final state
                    ValueAnimator anim = ValueAnimator.ofFloat(0, 1).setDuration(300);
                    anim.setInterpolator(decelerateInterpolator);
                    anim.addUpdateListener(animation -> applyExpandFrame(holder, diff, originalHeight, expandHeight, animation));
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            holder.itemLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            holder.arrow.setRotation(180);
                            holder.summary.setAlpha(1);
                            holder.hairline.setAlpha(1);
                            holder.summary.setVisibility(View.GONE);
                            holder.hairline.setVisibility(View.GONE);
                            holder.deleteButton.setVisibility(View.VISIBLE);
                            holder.itemLayout.setHasTransientState(false);
                        }
                    });
                    anim.start();
                    return false;
                }
            });
        }

        /**
         * Moves each channel 9% of the way toward white, using truncation. Example: (100, 50, 0)
         * becomes 100+13, 50+18, 0+22, which is (113, 68, 22).
         */
        private int getHighlightColor() {
            int accentColor = AppUtils.getBackgroundColorForHour(getContext());
            float frac = 0.09f;
            int r = Color.red(accentColor) + (int) ((Color.red(0xffffffff) - Color.red(accentColor))
                    * frac);
            int g = Color.green(accentColor) + (int) ((Color.green(0xffffffff) - Color.green(accentColor))
                    * frac);
            int b = Color.blue(accentColor) + (int) ((Color.blue(0xffffffff) - Color.blue(accentColor))
                    * frac);
            return Color.rgb(r, g, b);
        }

        /**
         * Loops up to the item count, but getChildAt returns only visible children, so null slots
         * are skipped. Returns null when the row is off screen.
         */
        private View findRowById(long id) {
            View result = null;
            for (int i = 0; i < listView.getCount(); i++) {
                View child = listView.getChildAt(i);
                if (child != null) {
                    RowHolder holder = (RowHolder) child.getTag();
                    if (holder != null && holder.profile.getId() == id) {
                        result = child;
                        break;
                    }
                }
            }
            return result;
        }

        private boolean isExpanded(Profile profile) {
            return expandedId == profile.getId();
        }

        /**
         * Disabled rows are drawn at 0.3 alpha and enabled ones at 1.0. An
         * IllegalArgumentException from any view is swallowed.
         */
        private void setRowAlpha(RowHolder holder, boolean enabled) {
            final float alpha = enabled ? 1.0f : 0.3f;
            try {
                holder.startTime.setAlpha(alpha);
                holder.endTime.setAlpha(alpha);
                holder.titleLabel.setAlpha(alpha);
                holder.tomorrowLabel.setAlpha(alpha);
                holder.daysLabel.setAlpha(alpha);
            } catch (IllegalArgumentException ex) {
            }
        }

        /**
         * Expanded or active rows get the highlight color and 8 elevation; others get the normal
         * drawable and no elevation.
         */
        private void setRowBackground(LinearLayout v, boolean expanded) {
            if (expanded) {
                v.setBackgroundColor(getHighlightColor());
                ViewCompat.setElevation(v, 8f);
            } else {
                v.setBackgroundResource(R.drawable.profilo_background_normal);
                ViewCompat.setElevation(v, 0);
            }
        }
        /**
         * Stores the holder as the view's tag, so bindView can reuse it.
         */
        private RowHolder createHolder(View view) {
            RowHolder holder = new RowHolder();
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.profilo_item);
            holder.tomorrowLabel = (TextView) view.findViewById(R.id.tomorrowLabel);
            holder.startTime = (CustomTextTime) view.findViewById(R.id.oraStart);
            holder.endTime = (CustomTextTime) view.findViewById(R.id.oraEnd);

            // In 12-hour format the pixel dimension is divided by density to get sp. For example,
            // 48 px at density 2 gives 24 sp, which setTextSize then scales by the font setting.
            if (!DateFormat.is24HourFormat(context)) {
                float scalingPixels = getResources().getDimension(R.dimen.profilo_time_font_size_format_h12)
                        / context.getResources().getDisplayMetrics().density;
                holder.startTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, scalingPixels);
                holder.endTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, scalingPixels);
            }

            holder.startTime.setFormat(context.getResources().getDimensionPixelSize(R.dimen.profilo_time_am_pm_font_size));
            holder.endTime.setFormat(context.getResources().getDimensionPixelSize(R.dimen.profilo_time_am_pm_font_size));

            holder.enabledSwitch = (CompoundButton) view.findViewById(R.id.onoff);
            holder.enabledSwitch.setTypeface(typeface);
            holder.daysLabel = (TextView) view.findViewById(R.id.daysOfWeek);
            holder.titleLabel = (TextView) view.findViewById(R.id.label);
            holder.deleteButton = (ImageButton) view.findViewById(R.id.delete);
            holder.summary = view.findViewById(R.id.summary);

            // Expand-only fields
            holder.expandArea = view.findViewById(R.id.expand_area);
            holder.hairline = view.findViewById(R.id.hairline);
            holder.arrow = view.findViewById(R.id.arrow);

            holder.editLabel = (TextView) view.findViewById(R.id.edit_label);
            holder.collapseExpand = view.findViewById(R.id.collapse_expand);

            holder.vibrateCheck = (CheckBox) view.findViewById(R.id.vibrate_onoff);
            holder.wifiCheck = (CheckBox) view.findViewById(R.id.wireless_onoff);
            holder.bluetoothCheck = (CheckBox) view.findViewById(R.id.bluetooth_onoff);
            holder.addPlaceButton = (ImageButton) view.findViewById(R.id.button_luogo_add);
            holder.placeSpinner = (Spinner) view.findViewById(R.id.spinner_luogo);
            ArrayAdapter<String> adapter = createSpinnerAdapter();
            holder.placeSpinner.setAdapter(adapter);
            holder.dataCheck = (CheckBox) view.findViewById(R.id.data_onoff);
            holder.smsSwitch = (CustomSwitchButton) view.findViewById(R.id.cust_swc_btn_invio_sms);
            holder.smsLabel = (TextView) view.findViewById(R.id.label_sms);
            holder.callBlockSwitch = (CustomSwitchButton) view.findViewById(R.id.cust_swc_btn_blocco_chiamate);
            holder.excludedAppsSwitch = (CustomSwitchButton) view.findViewById(R.id.exception_apps_list);
            holder.smsTextSwitch = (CustomSwitchButton) view.findViewById(R.id.cust_swc_btn_invio_sms_testo_sms);
            holder.repeatLayout = (RelativeLayout) view.findViewById(R.id.lyt_ripetizioni);
            holder.repeatText = (TextView) view.findViewById(R.id.lyt_ripetizioni_text);
            holder.excludedCountLabel = (TextView) view.findViewById(R.id.label_app_escluse_count);

            view.setTag(holder);
            return holder;
        }

        @SuppressLint("SetTextI18n")
        private void bindExpandArea(final RowHolder holder, Profile profile) {
            final int numExcludedApps;

            // Initialize state before setting listeners
            // to prevent unwanted callbacks during view recycling.
            try {
                if (profile.getName() != null && profile.getName().length() > 0) {
                    holder.editLabel.setText(profile.getName());
                } else {
                    holder.editLabel.setText(R.string.string_label);
                }
            } catch (Exception ex) {
                AppLogger.logError(getContext(), "FragmProfili", "bindExpandArea()", ex, true);
            }

            // Queries the content resolver on the main thread each time the expand area is bound.
            numExcludedApps = PackageName.countForProfile(context.getContentResolver(), profile.getId());
            if (numExcludedApps == 0) {
                holder.excludedCountLabel.setText(getText(R.string.string_applicazioni_escluse_nessuna));
            } else {
                holder.excludedCountLabel.setText(getText(R.string.string_applicazioni_escluse_count) + "    " + numExcludedApps);
            }

            // Listener classes get the adapter and the profile, so their clicks act on the profile
            // bound last.
            holder.editLabel.setOnClickListener(new ButtonClickListener(this,profile));

            holder.smsTextSwitch.setVisibility(View.GONE);
            holder.smsSwitch.setVisibility(View.GONE);
            holder.smsLabel.setVisibility(View.GONE);

            holder.repeatLayout.setOnClickListener(new FragmentToggleClickListener(this,profile));

            if (!canVibrate) {
                holder.vibrateCheck.setVisibility(View.GONE);
            } else {
                holder.vibrateCheck.setVisibility(View.VISIBLE);

                if (!profile.isVibrate()) {
                    holder.vibrateCheck.setChecked(false);
                } else {
                    holder.vibrateCheck.setChecked(true);
                }
            }

            // The data checkbox is hidden only when the activity exists and its search is not
            // active. With no activity it stays visible.
            ActivityMain activityMain = (ActivityMain) getActivity();
            if (activityMain != null && !activityMain.isSearchActive()) {
                holder.dataCheck.setVisibility(View.GONE);
            } else {
                holder.dataCheck.setVisibility(View.VISIBLE);
                if (!profile.isDataOff()) {
                    holder.dataCheck.setChecked(false);
                } else {
                    holder.dataCheck.setChecked(true);
                }
            }

            // On Q and later the Wi-Fi box is hidden, but its checked state is still set.
            if (AppUtils.isQOrLater()) {
                holder.wifiCheck.setVisibility(View.GONE);
            }

            holder.wifiCheck.setChecked(profile.isWifiOff());
            holder.bluetoothCheck.setChecked(profile.isBluetoothOff());
            holder.callBlockSwitch.setChecked(profile.isBlockCalls());

            // Set listeners
            holder.vibrateCheck.setOnClickListener(new FragmentSecondaryClickListener(this, profile));

            holder.wifiCheck.setOnClickListener(new ProfileSecondaryClickListener(this, profile));

            holder.bluetoothCheck.setOnClickListener(view -> applyBluetooth(profile, view));

            holder.dataCheck.setOnClickListener(new ProfileOptionClickListener(this, profile));

            holder.excludedAppsSwitch.setOnCustomMainLayoutClickListener(new SwitchButtonSelectListener(this, profile));

            holder.callBlockSwitch.setOnCustomChechedChangeListener(new SwitchButtonCheckListener(this,profile));
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            final Profile profile = new Profile(cursor);
            RowHolder holder;
            if (view.getTag() == null) {
                holder = createHolder(view);
            } else {
                holder = (RowHolder) view.getTag();
            }

            // The toggle listener is removed before the switch state is set, so setting it from
            // code cannot trigger a save.
            holder.profile = profile;
            // Clear out old state to prevent weirdness
            holder.enabledSwitch.setOnCheckedChangeListener(null);

            //Questo pezzetto di codice necessario per simulare un cambiamento di stato nella CheckBox e farla
            //funzionare
            if (holder.enabledSwitch.isChecked() != profile.isEnabled()) {
                // The switch is removed and put back at the same index, so the order of its
                // siblings is preserved.
                ViewGroup parent = (ViewGroup) holder.enabledSwitch.getParent();
                int idx = parent.indexOfChild(holder.enabledSwitch);
                parent.removeView(holder.enabledSwitch);
                holder.enabledSwitch.setChecked(profile.isEnabled());
                parent.addView(holder.enabledSwitch, idx);
            }

            if (expandedIds.contains(holder.profile.getId())) {
                setRowBackground(holder.itemLayout, true);
                setRowAlpha(holder, true);
            } else {
                setRowBackground(holder.itemLayout, false);
                setRowAlpha(holder, holder.enabledSwitch.isChecked());
            }

            holder.startTime
                    .setTime(profile.getStartTime().getHour(), profile
                            .getStartTime().getMinute());
            holder.startTime.setClickable(true);
            holder.startTime.setOnClickListener(new ItemSecondaryClickListener(this,holder));
            holder.endTime.setTime(profile.getEndTime().getHour(), profile
                    .getEndTime().getMinute());
            holder.endTime.setClickable(true);

            // Ends, like starts, open the time picker and expand the row.
            holder.endTime.setOnClickListener((v) -> this
                    .pickEndTime(holder, v));

            // Active profiles get the accent title and the highlight background whether or not
            // they are expanded, overriding the choice made above.
            if (profile.isActive()) {
                holder.titleLabel.setTextColor(AppUtils.getColorCompat(R.color.colore_floating_Button, getContext()));
                setRowBackground(holder.itemLayout, true);
            } else {
                holder.titleLabel.setTextColor(AppUtils.getColorCompat(R.color.bianco, getContext()));
            }

            SwitchItemCheckListener switchItemCheckListener = new SwitchItemCheckListener(this, holder, profile);

            holder.enabledSwitch.setOnCheckedChangeListener(switchItemCheckListener);
            holder.repeatText.setText(profile.getRecurrenceDescription(getActivity()));

            // Recurring profiles show their recurrence text. Others show a day word picked by
            // getDayLabel: "TODAY", "NOW", or the tomorrow string for any other value.
            if (holder.profile.isRecurring()) {
                holder.tomorrowLabel.setVisibility(View.GONE);
                holder.daysLabel.setVisibility(View.VISIBLE);
                holder.daysLabel.setText(profile.getRecurrenceDescription(getActivity()));
                holder.daysLabel.setOnClickListener(new FragmentGroupClickListener(this,holder));
            } else {
                holder.daysLabel.setVisibility(View.GONE);
                holder.tomorrowLabel.setVisibility(View.VISIBLE);

                String textOfDay;
                String textModifiers = profile.getDayLabel();
                switch (textModifiers) {
                    case "TODAY":
                        textOfDay = getResources().getString(R.string.today);
                        break;
                    case "NOW":
                        textOfDay = getResources().getString(R.string.now);
                        break;
                    default:
                        textOfDay = getResources().getString(R.string.tomorrow);
                }
                holder.tomorrowLabel.setText(textOfDay);
            }

            // Because rows are recycled, expandedHolder must follow the holder now bound to the
            // expanded id. expandRowInternal without animation then fills and shows the expand
            // area.
            final boolean expanded = isExpanded(profile);
            if (expanded) {
                expandedHolder = holder;
            }
            // Set initial state of optional elements in a collapsed row
            // Don't show the expanded area, delete button
            holder.expandArea.setVisibility(expanded ? View.VISIBLE : View.GONE);
            holder.deleteButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
            holder.summary.setVisibility(expanded ? View.GONE : View.VISIBLE);
            holder.hairline.setVisibility(expanded ? View.GONE : View.VISIBLE);
            holder.arrow.setRotation(expanded ? 180 : 0);

            if (expanded) {
                expandRowInternal(holder, false);
            }

            holder.arrow.setOnClickListener(new FragmentGroupItemClickListener(this,profile,holder));

            // A name that is blank after trimming shows the untitled placeholder instead.
            if (!profile.getName().trim().isEmpty()) {
                holder.titleLabel.setText(String.format("%s  ", profile.getName()));
                holder.titleLabel.setVisibility(View.VISIBLE);
                holder.titleLabel.setContentDescription(this.context.getResources().getString(
                        R.string.string_label_description) + " " + profile.getName());

                holder.titleLabel.setOnClickListener(new FragmentNameClickListener(this,holder));

            } else {
                holder.titleLabel.setVisibility(View.VISIBLE);
                holder.titleLabel.setText(getString(R.string.string_senza_titolo));
            }

            holder.deleteButton.setOnClickListener(new FragmentDeleteClickListener(this,profile));

            holder.itemLayout.setOnClickListener(new FragmentRowClickListener(this,profile,holder));

            // Flow for the add-place button: the free-version limit of 2 places, an optional
            // notice dialog, a network check, a progress dialog, then ActivityLocation opened with
            // setLocationMode(false).
            holder.addPlaceButton.setOnClickListener(new View.OnClickListener() {

                private void searchPlace() {
                    if (!AppUtils.isNetworkConnected(getContext())) {
                        Toast.makeText(getContext(), R.string.string_msg_errore_conn, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showSearchProgress();
                }

                private void showSearchProgress() {
                    if (AppUtils.isLollipopOrLater()) {
                        progressDialog = new ProgressDialog(getContext(),R.style.AlertDialog);
                    } else {
                        progressDialog = new ProgressDialog(getContext());
                    }
                    progressDialog.setTitle(getString(R.string.string_loading));
                    progressDialog.setMessage(getString(R.string.string_searching));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    openLocationActivity();
                }

                // A checked box in the notice clears the K421 option, so the notice is skipped on
                // later taps.
                private void onDialogConfirmed(View dialogView, DialogInterface dialog, int which) {
                    // dialogView can be null if no inflater was available, and that case is
                    // checked here.
                    if (dialogView != null && ((CheckBox) dialogView.findViewById(R.id.dialog_checkBox)).isChecked()) {
                        AppPreferences.setOptionK421(getContext(), false);
                    }
                    dialog.cancel();
                    searchPlace();
                }

                private void openLocationActivity() {
                    ActivityLocation.setLocationMode(false);
                    startActivity(new Intent(getContext(), ActivityLocation.class));
                }

                @Override
                public void onClick(View v) {

                    if (AppUtils.isFreeVersionLimited(getContext())
                            && PlaceRepository.count(getContext().getContentResolver()) >= 2) {
                        NotificationHelper.showPremiumInfoDialog(getContext(),
                                getContext().getString(R.string.string_attenzione),
                                getContext().getString(R.string.string_dialog_freeVersion_max_location),
                                AppUtils.getDrawableCompat(R.drawable.ic_attenzione, getContext()));
                        return;
                    }

                    if (AppPreferences.isOptionK421(getContext())) {
                        LayoutInflater layoutInflaterAndroid;
                        View dialogView = null;

                        layoutInflaterAndroid = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (layoutInflaterAndroid != null) {
                            dialogView = layoutInflaterAndroid.inflate(R.layout.inflate_alertdialog_con_checkbox, null, false);
                        }

                        final View checkboxView = dialogView;
                        DialogInterface.OnClickListener listener =
                                (dialog, which) -> onDialogConfirmed(checkboxView, dialog, which);
                        NotificationHelper.showMessageDialog(ProfileListActions.this.context, checkboxView, listener,
                                getString(R.string.string_msg_posizione));

                    } else {
                        searchPlace();
                    }
                }
            });


            // A profile with a place id above 0 moves the spinner to the place name among the
            // adapter's labels; any other shows the empty choice at position 0.
            if(profile.getPlaceId() > 0) {
                //update location spinner
                holder.placeSpinner.setSelection(
                        ((ArrayAdapter<String>)holder.placeSpinner.getAdapter()).getPosition(
                                profile.getPlaceName()
                        )
                );
            } else {
                holder.placeSpinner.setSelection(0);
            }

            // onItemSelected also fires for selections made from code, such as the setSelection
            // above. Only a selection that follows a touch is saved, and the flag then resets.
            // Position 0 clears the place. A name with no matching place leaves the id unchanged
            // but still saves.
            class SpinnerItemListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

                private boolean userTouched = false;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (userTouched) {
                        if (position == 0) {
                            profile.setPlaceId(0L);
                        } else {
                            String locationName = parent.getItemAtPosition(position).toString();
                            Place place = PlaceRepository.findByName(getContext().getContentResolver(), locationName);
                            if (place != null) {
                                profile.setPlaceId(place.id);
                            }
                        }
                        scheduleProfile(profile);
                        userTouched = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // performClick on release keeps accessibility click handling. Returning false
                    // lets the spinner still process the touch and open its dropdown.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();

                    }
                    ((Spinner) v).getSelectedItemPosition();
                    userTouched = true;
                    return false;
                }
            }

            //Set location spinner listener
            SpinnerItemListener spinnerItemListener = new SpinnerItemListener();

            holder.placeSpinner.setOnItemSelectedListener(spinnerItemListener);
            holder.placeSpinner.setOnTouchListener(spinnerItemListener);

        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            try {
                TransitionManager.beginDelayedTransition(listView, expandTransition);
            } catch (Exception e) {
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (!getCursor().moveToPosition(position)) {
                return null;
            }
            View v = null;
            if (view == null) {
                v = newView(context, getCursor(), parent);
            } else {
                v = view;
            }
            bindView(v, context, getCursor());
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        long getExpandedId() {
            return expandedId;
        }

        Bundle getSavedState() {
            return savedState;
        }

        /**
         * Copies the highlight set into an array in the set's iteration order, for the saved
         * instance state.
         */
        long[] getSelectedIds() {
            long[] ids = new long[expandedIds.size()];
            int i = 0;
            for (long l : expandedIds) {
                ids[i++] = l;
            }
            return ids;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.row_list_profili, parent, false);
            createHolder(view);
            return view;
        }

        public void onRecurrenceClick(Profile profile, View view) {
            pickRecurrence(profile, view);
        }

        public void onVibrateChanged(Profile profile, View buttonView) {
            applyVibrate(profile, buttonView);
        }

        public void onWifiChanged(Profile profile, View buttonView) {
            applyWifi(profile, buttonView);
        }

        /**
         * Does nothing if id is already expanded. Otherwise it collapses the current row with
         * animation and records id; the row expands when bindView next binds it.
         */
        void setExpandedProfile(long id) {
            if (expandedId != id) {
                if (expandedHolder != null) {
                    collapseRow(expandedHolder, true);
                }
                expandedId = id;
            }
        }

        /**
         * One holder per inflated row, stored as the row's tag. Its profile is replaced on every
         * bind.
         */
        class RowHolder {
            LinearLayout itemLayout;
            CompoundButton enabledSwitch;
            TextView daysLabel;
            TextView titleLabel;
            CustomTextTime startTime;
            CustomTextTime endTime;
            TextView tomorrowLabel;
            ImageButton deleteButton;
            View summary;

            // Expanded state
            View expandArea;
            public TextView smsLabel;
            Profile profile;
            TextView editLabel;
            CheckBox vibrateCheck;
            CheckBox wifiCheck;
            CheckBox bluetoothCheck;
            ImageButton addPlaceButton;
            Spinner placeSpinner;
            CheckBox dataCheck;
            CustomSwitchButton smsSwitch;
            CustomSwitchButton callBlockSwitch;
            CustomSwitchButton excludedAppsSwitch;
            CustomSwitchButton smsTextSwitch;
            View hairline;
            View arrow;
            View collapseExpand;
            RelativeLayout repeatLayout;
            TextView repeatText;
            TextView excludedCountLabel;
        }
    }

}
