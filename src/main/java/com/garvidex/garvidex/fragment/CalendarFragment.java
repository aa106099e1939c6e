/*
 * Settings screen for calendar-driven behaviour: a master switch, option switches, four
 * checkboxes, a radius spinner and a dialog for minutes before and after each event. Each control
 * writes its value to AppPreferences. Where a value affects scheduling, the control then calls
 * rescheduleCalendarEvents or queues ServiceCalendarEventsHandler work. Separate listener classes
 * hold this fragment and call its public on… methods, which forward to private handlers.
 * onCreateView must run first because it sets rootView and the static radiusValues that later
 * handlers read. onResume restores the master switch before attaching its listener, and onStop
 * detaches it again.
 */
package com.garvidex.garvidex.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.garvidex.garvidex.activity.ActivityElegibleEvents;
import com.garvidex.garvidex.activity.BaseActivity;
import com.garvidex.garvidex.graph.MsAuthClient;
import com.garvidex.garvidex.broadCast.BroadcastProviderChanged;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.TextFormatter;

import java.util.List;
import java.util.Timer;

public class CalendarFragment extends Fragment{
    /**
     * Info dialog shown when the calendar is enabled; it is kept so that toggling again while it
     * is still showing does not open a second one.
     */
    private Dialog dialog;
    /**
     * Set in onCreateView; every later findViewById goes through it, so no handler here may run
     * before the view is created.
     */
    private View rootView;
    /**
     * Static and reloaded from array_radius_value on every onCreateView; the spinner listener
     * indexes it by spinner position, so each spinner entry needs an element at the same index.
     */
    private static int[] radiusValues;

    //references in layout
    LinearLayout calendarToggleLayout;

    //delegates
    private final View.OnClickListener optionClickListener = new FragmentViewClickListener(this);
    /**
     * Shared by the three option switches wired in onCreateView; each check change lands in
     * handleOptionSwitch.
     */
    private final CustomSwitchButton.OnCustomCheckedChangeListener switchListener = new SwitchButtonCheckDelegate(this);
    /**
     * Attached to the master switch in onResume and removed in onStop, so the calendar toggle
     * logic runs only while the fragment is resumed.
     */
    public final CompoundButton.OnCheckedChangeListener checkedChangeListener = new FragmentCheckChangeListener(this);


   //###################### CALENDAR SPECIFIC EVENT OFFSET TIME SCHEDULE ########################
    private void showEventOffsetDialog(CustomSwitchButton switchButton) {
        // In the limited free version the dialog is simply not shown, with no message to the user.
        if (AppUtils.isFreeVersionLimited(getActivity())) {
            return;
        }
        //The inflater convert the layout into appropriate view (Like in oncreateview)
        LayoutInflater myLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View alertDialogView = myLayoutInflater.inflate(R.layout.opzioni_calendario_inizio_fine, null, false);

        NumberPicker pikMinuteBefore = (NumberPicker) alertDialogView.findViewById(R.id.pik_minuts_before);
        NumberPicker pikMinuteAfter = (NumberPicker) alertDialogView.findViewById(R.id.pik_minuts_after);

        // Both pickers hold an index 0 to 5, shown as minutes through the displayed strings; for
        // example, index 3 shows "20". The index, not the minute count, is what gets stored.
        pikMinuteBefore.setMinValue(0);
        pikMinuteBefore.setMaxValue(5);
        pikMinuteBefore.setDisplayedValues(new String[]{"5", "10", "15", "20", "30", "60"});
        pikMinuteAfter.setMinValue(0);
        pikMinuteAfter.setMaxValue(5);
        pikMinuteAfter.setDisplayedValues(new String[]{"5", "10", "15", "20", "30", "60"});

        // The stored values are the indices written by saveEventOffsets, so they reopen on the
        // same displayed entries.
        pikMinuteBefore.setValue(AppPreferences.getOptionAk01(getContext()));
        pikMinuteAfter.setValue(AppPreferences.getOptionAk02(getContext()));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        TextView txtBefore = (TextView) alertDialogView.findViewById(R.id.lbl_before);
        TextView txtAfter = (TextView) alertDialogView.findViewById(R.id.lbl_after);
        txtBefore.setTextColor(AppUtils.getColorCompat(R.color.bianco, getActivity()));
        txtAfter.setTextColor(AppUtils.getColorCompat(R.color.bianco, getActivity()));

        // The negative button only cancels, so nothing is stored or rescheduled unless Ok is
        // pressed.
        alertDialogBuilder.setView(alertDialogView)
                .setIcon(R.drawable.ic_chiamate)
                .setTitle(TextFormatter.formatHtml(getString(R.string.string_title_dialog_inizio_fine)))
                .setPositiveButton("Ok", new DialogPickerConfirmListener(this, pikMinuteBefore, pikMinuteAfter,
                        switchButton))
                .setNegativeButton(
                        getString(R.string.string_bt_Annulla_Scelta_Eventi), (dialog, id) -> dialog.cancel()).show();
    }

    private void openCalendarView(CustomSwitchButton switchButton) {
        // Builds the calendar provider URI with a "time" path and sends it as a VIEW intent, so a
        // calendar app handles it.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        Intent it = new Intent("android.intent.action.VIEW").setData(builder.build());
        // If no app handles the intent, the failure is only logged and the user sees nothing.
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            AppLogger.logInfo(getContext(), "FragmCalendario", e.getMessage());
        }
    }


    private void toggleCalendarSwitch(View clickedView) {
        // Flipping the switch fires checkedChangeListener when it is attached, so this goes
        // through onCalendarToggled just like a direct tap.
        SwitchCompat switchCompat = (SwitchCompat) rootView.findViewById(R.id.switch_abilita_calendario);
        switchCompat.setChecked(!switchCompat.isChecked());
    }

    private void showCalendarHelp(View v) {
        CharSequence charSequence = getText(R.string.string_help_Activity_Eccezione_Calendario);
        String title = getString(R.string.string_gest_calendario);
        NotificationHelper.showHelpDialog(getActivity(), charSequence, title);
    }


    private void logEnableClick(View v) {
        // Only records an analytics event; no preference or view state changes.
        AppUtils.logSelectContent(getContext(), "Abilitazione Calendario");
    }

    // ############################################ CALENDAR ##########################################
    static void rescheduleCalendarEvents(Context mContext) {
        // Shared by every setting that changes event timing: the offset switch, the location
        // switch, the radius spinner and the offset dialog. The reset and the state update run
        // synchronously on the caller's thread before the service work is queued.
        FollowedCalendarEvent.resetEvents(mContext);
        FollowedCalendarEvent.updateState(mContext);
        ServiceCalendarEventsHandler.enqueueWork(mContext, ServiceCalendarEventsHandler.createIntent(mContext));
    }

    /**
     * beginDelayedTransition needs API 19. opt is a boxed Boolean, so a null argument would throw
     * on unboxing.
     */
    @TargetApi(19)
    private void setCalendarOptionsVisible(Boolean opt) {
        if (opt) {
            // Animates the visibility swap over 250 ms. INVISIBLE rather than GONE keeps the space
            // of the hidden view reserved in the layout.
            TransitionManager.beginDelayedTransition(
                    (ViewGroup) rootView.findViewById(R.id.Act_Eccez_Rel_Lay_1),
                    new AutoTransition().setDuration(250));
            TextView sw_abilita_calendario_text = (TextView) rootView.findViewById(R.id.switch_abilita_calendario_text);
            sw_abilita_calendario_text.setTextColor(AppUtils.getColorCompat(R.color.sfondo, getContext()));
            rootView.findViewById(R.id.calendar_scrollView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lbl_calend_disabled).setVisibility(View.INVISIBLE);
        } else {
            TransitionManager.beginDelayedTransition(
                    (ViewGroup) rootView.findViewById(R.id.Act_Eccez_Rel_Lay_1),
                    new AutoTransition().setDuration(250));
            TextView sw_abilita_calendario_text = (TextView) rootView.findViewById(R.id.switch_abilita_calendario_text);
            sw_abilita_calendario_text.setTextColor(AppUtils.getColorCompat(R.color.bianco_trasparente, getContext()));
            rootView.findViewById(R.id.calendar_scrollView).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.lbl_calend_disabled).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Dispatches on the id of the switch that changed; ids not listed are ignored.
     */
    private void handleOptionSwitch(CustomSwitchButton b, boolean isChecked) {
        switch (b.getId()) {
            case R.id.lyt_Abilita_invio_Sms:
                // Only on Android 6 or later, and only when switching on, a refused permission
                // request unchecks the switch before the value is stored.
                if (AppUtils.isMarshmallowOrLater()) {
                    if (isChecked) {
                        if (!PermissionUtils.requestSmsPermissions((BaseActivity) getActivity(), 1954)) {
                            b.setChecked(false);
                            AppPreferences.setOptionA11(false, getContext());
                        }
                    }
                }
                AppPreferences.setOptionA11(b.isChecked(), getContext());
                break;
            case R.id.lyt_Abilita_location:
                if (AppUtils.isMarshmallowOrLater()) {
                    if (isChecked) {
                        // A refused location permission stores false and breaks out at once,
                        // skipping both the location-services alert and the reschedule.
                        if (!PermissionUtils.requestLocationPermissions(getActivity(), 1991)) {
                            b.setChecked(false);
                            AppPreferences.setOptionKt02(false, getContext());
                            break;
                        }
                    }
                }
                // Runs whether the switch was turned on or off, so the alert appears whenever
                // device location is off.
                if (!AppUtils.isLocationEnabled(getActivity())) {
                    NotificationHelper.showAlertDialog(getActivity(), getString(R.string.string_importante), getString(R.string.string_msg_alert_local_disabled));
                }
                // The new location flag is stored before events are rescheduled, so the reschedule
                // sees it.
                AppPreferences.setOptionKt02(b.isChecked(), getContext());
                rescheduleCalendarEvents(getActivity());
                break;
            case R.id.lyt_abilita_blocco_chiamate:
                // Turning the option off skips all checks and stores false directly.
                if (isChecked) {

                    boolean showTrailDialog = false;
                    // When the premium check fails, the switch is unchecked and showTrailDialog
                    // makes the phone permission request below be skipped.
                    if (AppUtils.isFreeVersion()) {
                        if (!BaseActivity.isPremiumUnlocked(getActivity())) {
                            b.setChecked(false);
                            showTrailDialog = true;
                        }
                    }
                    if (AppUtils.isMarshmallowOrLater()) {
                        if (!showTrailDialog) {
                            if (!PermissionUtils.requestPhonePermissions(getActivity(), 1949)) {
                                b.setChecked(false);
                            }
                        }
                    }
                }
                // Stores the switch's final state after any unchecking above, not the isChecked
                // argument.
                AppPreferences.setOptionA4147(b.isChecked(), getContext());

                break;
            case R.id.lyt_abilita_inizio_fine_evento_antic_post:
                // Stored before rescheduling, so the reschedule reads the new value.
                AppPreferences.setOptionA058(b.isChecked(), getContext());
                rescheduleCalendarEvents(getActivity());
                break;
        }
    }

    private void onCalendarToggled(CompoundButton buttonView, boolean isChecked) {
        // On Android 6 or later, enabling needs calendar permission. When the request returns
        // false the switch is set back, and that setChecked(false) fires the attached listener
        // again with false, so the disabled path runs through that nested call.
        if (isChecked && AppUtils.isMarshmallowOrLater() && !PermissionUtils.requestCalendarPermissions(getActivity(), 1946)) {
            buttonView.setChecked(false);
            return;
        }
        AppLogger.logInfo(getActivity(), "FragmCalendario", "On/Off checkbox pressed: => calendar enabled: " + isChecked);
        // show an info dialog unless the user chose not to see it again

        if (isChecked) {
            // Cleared by onDontShowAgainCancel when the user ticks the checkbox, after which
            // enabling no longer shows the info dialog.
            if (AppPreferences.isOptionY42(getContext())) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View promptsView = li.inflate(R.layout.inflate_alertdialog_con_checkbox, null, false);
                CalendarDialogClickListener l = new CalendarDialogClickListener(this, promptsView);
                // Avoids stacking a second dialog while the first is still visible.
                if (dialog == null || !dialog.isShowing()) {
                    dialog = NotificationHelper.showMessageDialog(getContext(), promptsView, l, getString(R.string.string_msg_alert_info_attiv_calend));
                }
            }
        }

        // Stored before the views are shown or hidden, so anything reading the preference from
        // here on sees the new state.
        AppPreferences.setOptionA25(isChecked, getContext());
        setCalendarOptionsVisible(isChecked);

        // Logs the button's actual state, which can differ from isChecked if it changed during the
        // calls above.
        AppLogger.logInfo(getActivity(), "FragmCalendario", "On/Off checkbox pressed: => calendar enabled: " + buttonView.isChecked());

        if (isChecked) {
            // re-enabled by the timer task after two seconds
            buttonView.setEnabled(false);
            // Blocks the switch and its layout for 2000 ms; EnableSwitchTask re-enables both on
            // the UI thread and cancels this Timer, so each enable creates and ends one Timer
            // thread.
            calendarToggleLayout.setEnabled(false);
            Timer timer = new Timer();
            timer.schedule(new EnableSwitchTask(this, buttonView, timer), 2000);
            // The update listener is set before the work is queued.
            ServiceCalendarEventsHandler.setOnUpdateListener(CalendarEventsObserver.INSTANCE);
            ServiceCalendarEventsHandler.enqueueWork(getContext(), ServiceCalendarEventsHandler.createIntent(getContext()));
        } else {
            // Null selection arguments query every followed event. Each event's schedule is
            // called, then the state is updated and the provider-change broadcast is registered
            // and scheduled. With no events the loop does nothing, but the last three calls still
            // run.
            List<FollowedCalendarEvent> cal_events_all = FollowedCalendarEvent.query(getContext().getContentResolver(), null, null);
            for (FollowedCalendarEvent event : cal_events_all) {
                event.schedule(getContext());
            }
            FollowedCalendarEvent.updateState(getContext());
            BroadcastProviderChanged.register(getContext());
            BroadcastProviderChanged.scheduleNext(getContext());

        }

    }


    /**
     * Each of the four checkbox ids stores its own flag and shows a toast only when the box
     * becomes checked. An unknown id stores nothing but still reaches the running-event check
     * below.
     */
    private void onCheckboxToggled(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.calend_data_onoff:
                CheckBox c_cd = (CheckBox) v;
                AppPreferences.setOptionA34(c_cd.isChecked(), getContext());
                if (c_cd.isChecked()) {
                    Toast.makeText(getContext(), getString(R.string.string_data_off), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.calend_wireless_onoff:
                CheckBox c_cw = (CheckBox) v;
                AppPreferences.setOptionA35(c_cw.isChecked(), getContext());
                if (c_cw.isChecked()) {
                    Toast.makeText(getContext(), getString(R.string.string_wifi_off), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.calend_vibrate_onoff:
                CheckBox c_cv = (CheckBox) v;
                AppPreferences.setOptionA26(c_cv.isChecked(), getContext());
                if (c_cv.isChecked()) {
                    Toast.makeText(getContext(), getString(R.string.string_vibrazione_on), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.calend_bluetooth_onoff:
                CheckBox c_cb = (CheckBox) v;
                AppPreferences.setOptionA36(c_cb.isChecked(), getContext());
                if (c_cb.isChecked()) {
                    Toast.makeText(getContext(), getString(R.string.string_bluetooth_off), Toast.LENGTH_LONG).show();
                }
                break;

        }
        // Se nesuna garvidex è alrady in esecuzione non fare nulla

        if (FollowedCalendarEvent.hasExecutedEvent(getContext().getContentResolver())) {
            // Even when an executed event exists, nothing happens unless getRunningEvent returns
            // one. That event is refreshed with false and the service work is queued.
            FollowedCalendarEvent cal_event = FollowedCalendarEvent.getRunningEvent(getContext().getContentResolver());
            if (cal_event != null) {
                cal_event.refresh(getContext(), false);
                ServiceCalendarEventsHandler.enqueueWork(getContext(), ServiceCalendarEventsHandler.createIntent(getContext()));
            }
        }

    }

    /**
     * Ticking the dialog checkbox clears the flag that onCalendarToggled checks. The dialog is
     * cancelled either way, and the button id is not used.
     */
    private void onDontShowAgainCancel(View promptsView, DialogInterface dialog, int which) {
        CheckBox dialogCheckBox = (CheckBox) promptsView.findViewById(R.id.dialog_checkBox);
        boolean isChecked = dialogCheckBox.isChecked();
        if (isChecked) {
            AppPreferences.setOptionY42(getContext(), false);
        }
        dialog.cancel();
    }

    private void saveEventOffsets(NumberPicker pikMinuteBefore, NumberPicker pikMinuteAfter,
                                  CustomSwitchButton switchButton,
                                  DialogInterface dialog, int id) {
        // These are picker indices, not minutes; the minute values are taken from the displayed
        // strings only for the summary.
        int minuteBeforePosit = pikMinuteBefore.getValue();
        int minuteAfterPosit = pikMinuteAfter.getValue();

        AppPreferences.setOptionAk01(minuteBeforePosit, getContext());
        AppPreferences.setOptionAk02(minuteAfterPosit, getContext());

        // Rescheduled after both indices are stored, so the new offsets are used.
        rescheduleCalendarEvents(getActivity());

        // Example: before index 2 and after index 5 display "15" and "60", so the summary is
        // formatted with 15 and 60. A null switch skips only the summary; the values are still
        // saved.
        if (switchButton != null) {
            switchButton.setSummary(String.format(getString(R.string.string_abilita_inizio_fine_evento_antic_post_summary),
                    Integer.valueOf(pikMinuteBefore.getDisplayedValues()[minuteBeforePosit]),
                    Integer.valueOf(pikMinuteAfter.getDisplayedValues()[minuteAfterPosit])));
        }
    }


    private void addCalendarEvent(CustomSwitchButton switchButton) {
        // Same pattern as openCalendarView but with an "events" path and the EDIT action; a
        // missing handler is only logged.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        String path = "events";
        builder.appendPath(path);
        Intent it = new Intent("android.intent.action.EDIT").setData(builder.build());
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            AppLogger.logInfo(getContext(), "FragmCalendario", e.getMessage());
        }
    }




    private void openEligibleEvents(CustomSwitchButton switchButton) {
        // The switchButton argument is not used; the screen is opened with a plain explicit
        // intent.
        Intent i = new Intent(getActivity(), ActivityElegibleEvents.class);
        startActivity(i);
    }


    /************************************************************************************************************
     *
     * 					PUBLIC METHODS
     *
     *
     ************************************************************************************************************/

    public void onOffsetClick(CustomSwitchButton customSwitchButton) {
        // Public entry points for the listener classes; each only forwards to a private handler,
        // so behaviour changes belong in those handlers.
        showEventOffsetDialog(customSwitchButton);
    }

    public void onEnableClick(View view) {
        toggleCalendarSwitch(view);
    }

    public void onHelpClick(View v) {
        showCalendarHelp(v);
    }

    public void onEnableInfoClick(View view) {
        logEnableClick(view);
    }

    public void onOptionChecked(CustomSwitchButton b, boolean isChecked) {
        handleOptionSwitch(b, isChecked);
    }

    public void onCheckboxClick(View v) {
        onCheckboxToggled(v);
    }

    public void onCalendarCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onCalendarToggled(buttonView, isChecked);
    }

    public void onDontShowAgainClick(View promptsView, DialogInterface dialog, int which) {

        onDontShowAgainCancel(promptsView, dialog, which);
    }

    public void onOffsetPicked(NumberPicker pikMinuteBefore, NumberPicker pikMinuteAfter, CustomSwitchButton switchButton,
                               DialogInterface dialog, int id) {
        saveEventOffsets(pikMinuteBefore, pikMinuteAfter, switchButton, dialog, id);
    }

    public void onAddEventClick(CustomSwitchButton switchButton) {
        addCalendarEvent(switchButton);
    }

    public void onEligibleEventsClick(CustomSwitchButton switchButton) {
        openEligibleEvents(switchButton);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only calls super; this fragment does not act on any request code here.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Called on every view creation, not once per fragment instance.
        MsAuthClient.init(getContext());
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_calendario, container, false);

        // Reloaded on every view creation, so the spinner listener always reads the current
        // resource values.
        radiusValues = getResources().getIntArray(R.array.array_radius_value);
        Spinner spinnerLuogo = (Spinner) rootView.findViewById(R.id.spinner_luogo);
        // Selects the spinner entry whose text matches the stored radius formatted by
        // AppUtils.distanceLabel. If no entry matches, getPosition gives -1.
        int myPostitionIndexinArray = ((ArrayAdapter) spinnerLuogo.getAdapter()).getPosition(AppUtils.distanceLabel(AppPreferences.getOptionKt01(getActivity())));
        spinnerLuogo.setSelection(myPostitionIndexinArray);

        //create delegates for spinner
        SpinnerSelectionListener spinnerListener = new SpinnerSelectionListener();
        // The same object handles touches and selections: a touch arms pendingSelection, so only a
        // selection the user makes is stored.
        spinnerLuogo.setOnItemSelectedListener(spinnerListener);
        spinnerLuogo.setOnTouchListener(spinnerListener);

        CustomSwitchButton btn_Calendario_Addchiamate_OnOff = (CustomSwitchButton) rootView.findViewById(R.id.lyt_Calendario_Add);
        SettingsSwitchListener settingsListener = new SettingsSwitchListener(this);
        btn_Calendario_Addchiamate_OnOff.setOnCustomMainLayoutClickListener(settingsListener);


        // hide SMS option layouts
        rootView.findViewById(R.id.lyt_Abilita_invio_Sms).setVisibility(View.GONE);
        rootView.findViewById(R.id.lyt_calend_inserisci_testo_sms_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.lyt_calenda_label_opz_sms).setVisibility(View.GONE);
        // place the options label below the radius selector
        TextView txt_opzini = (TextView) rootView.findViewById(R.id.lbl_Opzioni_Eccezioni_Calendario);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txt_opzini.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.lyt_sel_raggio_location);
        txt_opzini.setLayoutParams(params);

        CustomSwitchButton lyt_abilita_inizio_fine_evento_antic_post_customSwitch = (CustomSwitchButton) rootView.findViewById(R.id.lyt_abilita_inizio_fine_evento_antic_post);
        // The initial summary is built from getRoundRobinDelayAlt and getRoundRobinDelay, while
        // saveEventOffsets later rebuilds it from the pickers' displayed minutes.
        lyt_abilita_inizio_fine_evento_antic_post_customSwitch.setSummary(String.format(getString(R.string.string_abilita_inizio_fine_evento_antic_post_summary),
                Integer.valueOf(AppPreferences.getRoundRobinDelayAlt(getActivity())), Integer.valueOf(AppPreferences.getRoundRobinDelay(getActivity()))));

        CustomSwitchButton calendarAddCall_customSwitch = (CustomSwitchButton) rootView.findViewById(R.id.lyt_abilita_blocco_chiamate);
        CustomSwitchButton location_customSwitch = (CustomSwitchButton) rootView.findViewById(R.id.lyt_Abilita_location);

        // Add onlick listener for event elegibility layout
        CustomSwitchButton calendarElegibleEventSwitch = (CustomSwitchButton) rootView.findViewById(R.id.lyt_cal_visualize_eligible_events);
        SwitchButtonDelegate switchButtonDelegate = new SwitchButtonDelegate(this);
        calendarElegibleEventSwitch.setOnCustomMainLayoutClickListener(switchButtonDelegate);

        // Runs before the check-change listeners are attached, so these setChecked calls do not go
        // through handleOptionSwitch. Limited free builds force the three options off in both the
        // views and the preferences.
        if (AppUtils.isFreeVersionLimited(getContext())) {
            lyt_abilita_inizio_fine_evento_antic_post_customSwitch.setChecked(false);
            calendarAddCall_customSwitch.setChecked(false);
            location_customSwitch.setChecked(false);

            AppPreferences.setOptionA058(false, getContext());
            AppPreferences.setOptionA4147(false, getContext());
            AppPreferences.setOptionKt02(false, getContext());

        } else {
            lyt_abilita_inizio_fine_evento_antic_post_customSwitch.setChecked(AppPreferences.isOptionA058(getContext()));
            calendarAddCall_customSwitch.setChecked(AppPreferences.isOptionA4147(getContext()));
            location_customSwitch.setChecked(AppPreferences.isOptionKt02(getContext()));
        }

        //listener for option switch click delegate
        lyt_abilita_inizio_fine_evento_antic_post_customSwitch.setOnCustomChechedChangeListener(switchListener);
        calendarAddCall_customSwitch.setOnCustomChechedChangeListener(switchListener);
        location_customSwitch.setOnCustomChechedChangeListener(switchListener);
        lyt_abilita_inizio_fine_evento_antic_post_customSwitch.setOnCustomMainLayoutClickListener(new OwnerSwitchListener(this));

        CustomSwitchButton openCalendarLayout = (CustomSwitchButton) rootView.findViewById(R.id.lyt_Apri_Calendario);
        openCalendarLayout.setOnCustomMainLayoutClickListener(button -> openCalendarView(button));

        // Kept in a field because onCalendarToggled disables it and EnableSwitchTask re-enables
        // it.
        calendarToggleLayout = (LinearLayout) rootView.findViewById(R.id.layout_abilita_calendario);
        calendarToggleLayout.setOnClickListener(new FragmentInfoClickListener(this));


        // setChecked below does not invoke OnClickListener, so restoring the four boxes stores
        // nothing and shows no toast.
        rootView.findViewById(R.id.calend_vibrate_onoff).setOnClickListener(optionClickListener);
        rootView.findViewById(R.id.calend_data_onoff).setOnClickListener(optionClickListener);
        rootView.findViewById(R.id.calend_wireless_onoff).setOnClickListener(optionClickListener);
        rootView.findViewById(R.id.calend_bluetooth_onoff).setOnClickListener(optionClickListener);
        ((CheckBox) rootView.findViewById(R.id.calend_vibrate_onoff)).setChecked(AppPreferences.isOptionA26(getContext()));
        ((CheckBox) rootView.findViewById(R.id.calend_data_onoff)).setChecked(AppPreferences.isOptionA34(getContext()));
        ((CheckBox) rootView.findViewById(R.id.calend_wireless_onoff)).setChecked(AppPreferences.isOptionA35(getContext()));
        ((CheckBox) rootView.findViewById(R.id.calend_bluetooth_onoff)).setChecked(AppPreferences.isOptionA36(getContext()));


        // From Android 10 on, only the wireless checkbox view is hidden; its stored flag is left
        // as it is.
        if (AppUtils.isQOrLater()) {
            rootView.findViewById(R.id.calend_wireless_onoff).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.calend_help).setOnClickListener(new HelpClickListener(this));

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        final SwitchCompat abilita_calendario_sw = (SwitchCompat) rootView.findViewById(R.id.switch_abilita_calendario);
        // The state is restored before the listener is attached, so loading the preference does
        // not run onCalendarToggled or restart the timer and service work.
        abilita_calendario_sw.setChecked(AppPreferences.isOptionA25(getContext()));
        setCalendarOptionsVisible(AppPreferences.isOptionA25(getContext()));

        abilita_calendario_sw.setOnCheckedChangeListener(checkedChangeListener);
        // Registered and scheduled again on every resume.
        BroadcastProviderChanged.register(getContext());
        BroadcastProviderChanged.scheduleNext(getContext());

        abilita_calendario_sw.setOnClickListener(new FragmentViewClickDelegate(this));
    }

    @Override
    public void onStop() {
        super.onStop();
        SwitchCompat abilita_calendario_sw = (SwitchCompat) rootView.findViewById(R.id.switch_abilita_calendario);
        // Only the checked-change listener is removed; the click listener stays until onResume
        // replaces it.
        abilita_calendario_sw.setOnCheckedChangeListener(null);
    }

    /**
     * Inner class so it can reach the static radiusValues and the fragment. Selections set by
     * code, such as the initial setSelection, arrive while pendingSelection is false and are
     * ignored.
     */
    class SpinnerSelectionListener implements Spinner.OnItemSelectedListener, View.OnTouchListener {
        private boolean pendingSelection = false;

        @Override

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (pendingSelection) {
                // Stores the radius value at the selected position; for example, position 2 stores
                // the third element of radiusValues.
                AppPreferences.setOptionKt01(radiusValues[position], CalendarFragment.this.getActivity());
                // A new radius only matters while the location option is on, so only then are
                // events rescheduled.
                if (AppPreferences.isOptionKt02(CalendarFragment.this.getActivity())) rescheduleCalendarEvents(CalendarFragment.this.getContext());
                // Cleared after one stored selection; the next touch arms it again.
                pendingSelection = false;

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so the click is performed by hand on ACTION_UP.
            // pendingSelection is set on every touch action, including down and move.
            if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();
            pendingSelection = true;
            return true;
        }
    }
}
