/*
 * Shows events read from ProviderUris.CALENDAR_URI in a list, lets the user toggle include,
 * exclude and all-day rules, and signs a Microsoft account in or out. Events reach the list
 * through a CursorLoader with id 100, sorted by a column name stored in AppPreferences, and are
 * handed to an EligibleEventsAdapter. A change to any rule is saved to AppPreferences and then
 * passed to reloadEvents, which shows the progress bar, registers a listener on
 * ServiceCalendarEventsHandler and reschedules the calendar work. Sign-in first tries MsAuthClient
 * silently, falls back to interactive login, then fetches the Graph user to label the switch. Most
 * methods read rootView, graphSwitch or eventsAdapter, so they rely on onCreateView and onResume
 * having run first.
 */
package com.garvidex.garvidex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.activity.ActivitySceltaCalendari;
import com.garvidex.garvidex.activity.ActivityWhiteListCalendario;
import com.garvidex.garvidex.adapter.EligibleEventsAdapter;
import com.garvidex.garvidex.calendar.FollowedCalendarEvent;
import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.graph.GraphCalendarClient;
import com.garvidex.garvidex.graph.MsAuthClient;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Timer;
import java.util.TimerTask;

public class CalendarEventsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "Garvidex: " + SettingsPreferenceFragment.class.getSimpleName();
    /**
     * Collapsed two seconds after the view is created, and again whenever the user taps the faded
     * area.
     */
    public SlidingUpPanelLayout slidingPanel;
    private View rootView;
    private CustomSwitchButton graphSwitch;
    private MsAuthClient authManager;
    private EligibleEventsAdapter eventsAdapter;
    /**
     * Set by the shared auth callback on success and used only to request the Graph user.
     */
    private String accessToken;
    /**
     * Shared by showProgressDialog and showLoadingDialog; each call replaces the reference, so
     * dismissProgressDialog only closes the dialog created most recently.
     */
    private ProgressDialog progressDialog;

    /**
     * @return A new instance of this fragment.
     */
    public static CalendarEventsFragment newInstance() {
        CalendarEventsFragment fragment = new CalendarEventsFragment();
        return fragment;
    }

    private void init_elegibleEventsList() {
        //Setup Listview
        ListView listView = rootView.findViewById(R.id.list);
        // The adapter starts with a null cursor; rows arrive later through onLoadFinished. Each
        // onResume builds a new adapter, replacing the previous one.
        eventsAdapter = new EligibleEventsAdapter(getActivity(), null, 0, true, ActivityWhiteListCalendario.class.getName(), listView);
        // The position and id are ignored; the adapter opens the event from the row view alone.
        listView.setOnItemClickListener(this::openEventDetail);
        listView.setAdapter(eventsAdapter);
    }

    private void openEventDetail(AdapterView<?> adapterView, View view, int i, long l) {
        eventsAdapter.openEvent(view);
    }


    /**
     * Enables or disables both exclude labels, then rebuilds the summary as the summary text
     * followed by the stored exclude words in square brackets, e.g. words "meeting" give "...
     * [meeting]", coloured according to bstate.
     */
    private void updateExcludeState(boolean bstate) {
        if (bstate) {
            rootView.findViewById(R.id.textView53).setEnabled(true);
            rootView.findViewById(R.id.textView54).setEnabled(true);
        } else {
            rootView.findViewById(R.id.textView53).setEnabled(false);
            rootView.findViewById(R.id.textView54).setEnabled(false);
        }
        ((TextView) rootView.findViewById(R.id.textView54)).setText(AppUtils.colorBracketText(getActivity(), getString(R.string.string_escludi_se_contiene_summary) + " [" + AppPreferences.getExcludeMode(getActivity()) + "]", bstate));
    }

    /**
     * Same pattern as updateExcludeState, but for the include labels and the stored include text.
     */
    private void updateIncludeState(boolean bstate) {
        if (bstate) {
            rootView.findViewById(R.id.textView564).setEnabled(true);
            rootView.findViewById(R.id.textView565).setEnabled(true);
        } else {
            rootView.findViewById(R.id.textView564).setEnabled(false);
            rootView.findViewById(R.id.textView565).setEnabled(false);
        }

        ((TextView) rootView.findViewById(R.id.textView565)).setText(AppUtils.colorBracketText(getActivity(), getString(R.string.string_includi_se_contiene_summary) + " [" + AppPreferences.getDndIncludeText(getActivity()) + "]", bstate));
    }

    private void reloadEvents() {
        // The bar stays visible until finishLoading hides it again.
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lbl_summary).setVisibility(View.GONE);
        // The listener is registered before rescheduling starts, so the update triggered on the
        // next line is reported back to this fragment.
        ServiceCalendarEventsHandler.setOnUpdateListener(new CalendarEventsListener(this));
        CalendarFragment.rescheduleCalendarEvents(this.getActivity());
    }

    /**
     * Signing in queues the alarm-update work. Signing out hides the account label and deletes
     * changed followed events and the Office 365 calendars stored locally.
     */
    private void setSignedIn(final boolean signedIn) {
        graphSwitch.setChecked(signedIn);
        if (signedIn) {
            Toast.makeText(this.getContext(), "User successfully signed in", Toast.LENGTH_LONG).show();
            ServiceCalendarEventsHandler.enqueueWork(getActivity(), ServiceCalendarEventsHandler.createUpdateAlarmsIntent(getActivity()));
        } else {
            Toast.makeText(this.getContext(), "User successfully signed out", Toast.LENGTH_LONG).show();
            graphSwitch.setInfoVisibility(View.GONE);
            FollowedCalendarEvent.deleteChanged(this.getContext());
            CalendarToFollow.deleteOffice365Calendars(rootView.getContext().getContentResolver());
        }


    }

    /**
     * Reached when the silent attempt in signIn fails. It shows a dialog and retries with the full
     * callback, which can fall back to interactive login.
     */
    private void onSignInFailed() {
        showProgressDialog();
        silentLogin();
    }

    private void silentLogin() {
        authManager.acquireTokenSilently(createAuthCallback());
    }

    private void interactiveLogin() {
        authManager.acquireTokenInteractively(this.getActivity(), createAuthCallback());
    }

    /**
     * One callback serves both the silent and the interactive attempt, so an interactive login
     * ends in the same success path.
     */
    private AuthenticationCallback createAuthCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Successfully got a token, use it to call a protected resource - MSGraph */
                accessToken = authenticationResult.getAccessToken();
                Log.d("AUTH", "Access token acquired");

                /* Update signed in user */
                GraphCalendarClient.getInstance().getUser(accessToken, createGraphCallback());
                // The progress dialog is left open here; the Graph callback dismisses it once the
                // user lookup succeeds or fails.
                setSignedIn(true);
                graphSwitch.setChecked(true);

            }

            // A UI-required error, or a client error with code no_current_account, starts
            // interactive login. Other client or service errors show their message in a toast.
            // After any of these branches, execution still reaches the lines below, so the dialog
            // closes and the switch is unchecked until the interactive attempt reports success.
            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                if (exception instanceof MsalUiRequiredException) {
                    /* No user or multiple users found, need interactive login */
                    Log.d("AUTH", "Interactive login required");
                    interactiveLogin();

                } else if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL, more info inside the exception */
                    if (exception.getErrorCode().equals("no_current_account")) {
                        /* No account has been previously signed in interactively */
                        Log.d("AUTH", "No current account, interactive login required");
                        interactiveLogin();
                    } else {
                        Log.e("AUTH", "Client error authenticating", exception);
                        Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else if (exception instanceof MsalServiceException) {
                    /* Error getting token from the service */
                    Log.e("AUTH", "Service error authenticating", exception);
                    Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                }

                // Exception types outside the three checked above show no toast and go straight to
                // this reset.
                dismissProgressDialog();
                graphSwitch.setChecked(false);
                graphSwitch.setInfoVisibility(View.GONE);
            }

            // A cancelled login leaves the switch unchecked and hides the account label.
            @Override
            public void onCancel() {
                Log.d("AUTH", "Authentication canceled");
                Toast.makeText(getContext(), "Authentication canceled", Toast.LENGTH_LONG).show();
                dismissProgressDialog();
                graphSwitch.setChecked(false);
                graphSwitch.setInfoVisibility(View.GONE);
            }
        };
    }

    /**
     * The Graph callback is not assumed to run on the UI thread, so both outcomes post their UI
     * work with runOnUiThread. If the fragment is detached, nothing is posted and the dialog stays
     * open.
     */
    private ICallback<User> createGraphCallback() {
        return new ICallback<User>() {
            @Override
            public void success(User user) {
                Log.d("AUTH", "User: " + user.displayName);
                // Accounts without a mail address are labelled with their userPrincipalName
                // instead.
                String accountName = user.mail == null ? user.userPrincipalName : user.mail;
                Activity activity;
                if ((activity = getActivity()) != null) {
                    activity.runOnUiThread(() -> showAccountLabel(accountName));
                }
            }

            @Override
            public void failure(ClientException ex) {
                Log.e("AUTH", "Error getting /me", ex);
                Activity activity;
                if ((activity = getActivity()) != null) {
                    activity.runOnUiThread(this::dismiss);
                }
            }

            private void dismiss() {
                dismissProgressDialog();
            }

            private void showAccountLabel(final String accountName) {
                dismissProgressDialog();
                // graphSwitch is checked for null because this runs later, on the UI thread, after
                // the Graph request returns.
                if (graphSwitch != null) {
                    graphSwitch.setInfoVisibility(View.VISIBLE);
                    graphSwitch.setInfoText("Account: " + accountName);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_calendar_elegible_events, container, false);


        /*Init AsyncTaskLoader*/
        this.getLoaderManager().initLoader(100, null, this);

        /*Init switch*/
        final SwitchCompat swExcludeRule = (SwitchCompat) rootView.findViewById(R.id.checkbox_rule_exclude);
        final SwitchCompat swIncludeRule = (SwitchCompat) rootView.findViewById(R.id.checkbox_rule_include);
        final CustomSwitchButton swAllDayEvents = rootView.findViewById(R.id.switch_escludi_tutto_il_giorno);

        // Opens the sort popup anchored on the button.
        rootView.findViewById(R.id.button_order).setOnClickListener(v2 -> CalendarEventsFragment.this.showOrderMenu(v2));

        /*Init sliding panel*/
        slidingPanel = rootView.findViewById(R.id.sliding_layout);
        slidingPanel.setFadeOnClickListener(this::collapsePanel);

        // The TimerTask runs on the Timer's own thread, so the collapse is posted to the UI
        // thread, and it is skipped if the fragment has detached within the two seconds.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));
                }
            }
        }, 2000);


        final CompoundButton[] rules = new CompoundButton[]{swIncludeRule, swExcludeRule};
        /*If version is Free, then disable the rules*/
        if (AppUtils.isFreeVersionLimited(getContext())) {
            // In the limited free version, all three switches are forced off, both rule labels are
            // disabled, and false is stored for all three options, so the saved options match what
            // is shown. The two rule titles also get a pro label.
            for (CompoundButton rule : rules) {
                rule.setChecked(false);
            }
            {
                updateIncludeState(false);
                updateExcludeState(false);
            }

            swAllDayEvents.setChecked(false);

            AppPreferences.setOptionA147(false, getContext());
            AppPreferences.setOptionB01(false, getContext());
            AppPreferences.setOptionA37f(false, getContext());

            ((TextView) rootView.findViewById(R.id.textView564)).setText(AppUtils.appendProLabel(getActivity(), ((TextView) rootView.findViewById(R.id.textView564)).getText()));
            ((TextView) rootView.findViewById(R.id.textView53)).setText(AppUtils.appendProLabel(getActivity(), ((TextView) rootView.findViewById(R.id.textView53)).getText()));
        } else {
            // Switch states are restored before any listener is attached below, so setting them
            // here neither saves preferences again nor triggers reloadEvents.
            swExcludeRule.setChecked(AppPreferences.isOptionB01(getContext()));
            swIncludeRule.setChecked(AppPreferences.isOptionA147(getContext()));
            swAllDayEvents.setChecked(AppPreferences.isOptionA37f(getContext()));
            updateIncludeState(AppPreferences.isOptionA147(getContext()));
            updateExcludeState(AppPreferences.isOptionB01(getContext()));
        }

        // Update "All day events" rule
        swAllDayEvents.setOnCustomChechedChangeListener(this::updateAllDayRule);
        // Update "Exclude if contains" rule
        swExcludeRule.setOnCheckedChangeListener((compoundButton, b) -> updateExcludeSwitch(compoundButton, b));
        // Change switch state for "Exclude if contains" rule when user has free version
        swExcludeRule.setOnClickListener(view -> rejectExcludeWhenFree(swExcludeRule, view));
        // Update "Include if contains" rule
        swIncludeRule.setOnCheckedChangeListener((compoundButton, b) -> updateIncludeSwitch(compoundButton, b));
        // Change switch state for "Include if contains" rule when user has free version
        swIncludeRule.setOnClickListener(view -> rejectIncludeWhenFree(swIncludeRule, view));
        // Show "Include keys" dialog
        rootView.findViewById(R.id.lyt_act_cal_rule_include_keys_button).setOnClickListener(this::showIncludeKeysDialog);
        //Show "Exclude keys" dialog
        rootView.findViewById(R.id.lyt_act_cal_rule_exclude_keys_button).setOnClickListener(this::showExcludeKeysDialog);

        // A tap on the main layout runs signIn. A tap on the switch part goes through
        // GraphSwitchListener to onGraphSwitchClick, which clicks graphSwitch itself.
        graphSwitch = (CustomSwitchButton) rootView.findViewById(R.id.microsoft_graph_signin);
        graphSwitch.setOnCustomMainLayoutClickListener(this::signIn);
        graphSwitch.setOnCustomSwitchViewClickListener(new GraphSwitchListener(this));

        /*Instantiate the auth manager*/
        authManager = MsAuthClient.getInstance(getContext());

        // This silent attempt at creation only reflects the current sign-in state. It shows no
        // dialog, and a cancel makes the label INVISIBLE rather than GONE.
        authManager.acquireTokenSilently(new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                graphSwitch.setChecked(true);
                graphSwitch.setInfoVisibility(View.VISIBLE);
                GraphCalendarClient.getInstance().getUser(authenticationResult.getAccessToken(), createGraphCallback());
            }

            @Override
            public void onError(MsalException e) {
                graphSwitch.setInfoVisibility(View.GONE);
                graphSwitch.setChecked(false);
            }

            @Override
            public void onCancel() {
                graphSwitch.setInfoVisibility(View.INVISIBLE);
                graphSwitch.setChecked(false);
            }
        });


        ((CustomSwitchButton) rootView.findViewById(R.id.lyt_ActCal_Scegli_Calendari)).setOnCustomMainLayoutClickListener(this::chooseCalendars);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting the loader on each resume picks up a sort order changed while the fragment
        // was away.
        this.getLoaderManager().restartLoader(100, null, this);
        // Crea la lista degli eventi elegibili per il monitoraggio
        init_elegibleEventsList();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection or selection is passed, so all rows and columns are loaded. The stored
        // string is passed as the sort order and is one of the column names written by
        // handleOrderMenu.
        return new CursorLoader(rootView.getContext(),
                ProviderUris.CALENDAR_URI,
                null, null, null, (AppPreferences.getOptionA49Hn(getContext())));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        if (this.eventsAdapter != null) {
            this.eventsAdapter.changeCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results arriving before init_elegibleEventsList has run are ignored, because no adapter
        // exists yet.
        if (this.eventsAdapter != null) {
            this.eventsAdapter.changeCursor(data);
            updateEmptyLabel();
        }
    }

    /**
     * Each item stores a column name as the sort order and restarts loader 100. For example,
     * choosing the name item stores "nomeEvento", and the reloaded cursor comes back ordered by
     * event name. Unknown items return false, so the popup does not treat them as handled.
     */
    private boolean handleOrderMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_calen_eleg_events_order_date:
                AppPreferences.setOptionA49Hn("dataInizioEffettiva", getContext());
                this.getLoaderManager().restartLoader(100, null, this);
                return true;
            case R.id.menu_calen_eleg_events_order_name:
                AppPreferences.setOptionA49Hn("nomeEvento", getContext());
                this.getLoaderManager().restartLoader(100, null, this);
                return true;
            case R.id.menu_calen_eleg_events_order_calendar:
                AppPreferences.setOptionA49Hn("_idCalendario", getContext());
                this.getLoaderManager().restartLoader(100, null, this);
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Posts EditRunnable on the UI thread only while an activity is attached.
     */
    private void refreshOnUiThread(final Context context) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new EditRunnable(this));
        }
    }

    private void showOrderMenu(View view) {
        PopupMenu popup = new PopupMenu(rootView.getContext(), view);
        popup.setOnMenuItemClickListener(item -> CalendarEventsFragment.this.handleOrderMenu(item));

        popup.getMenuInflater().inflate(R.menu.menu_calen_eleg_events_order, popup.getMenu());
        popup.show();
        // Schedules PopupMenuShowRunnable to close the popup 10 seconds (10000 ms) after it is shown.
        new Handler().postAtTime(new PopupMenuShowRunnable(popup), SystemClock.uptimeMillis() + 10000);
    }

    private void updateEmptyLabel() {
        // While a sync is running, the label is left as it is.
        if (ServiceCalendarEventsHandler.syncRunning) return;
        try {
            TextView lbl_empty = (TextView) rootView.findViewById(R.id.lbl_summary);
            if (eventsAdapter != null) {
                if (eventsAdapter.getCursor() != null) {
                    // An empty cursor shows the empty label; a non-empty one hides it. A null
                    // adapter or cursor leaves the label unchanged, and any exception hides it.
                    if (eventsAdapter.getCursor().getCount() == 0) {
                        lbl_empty.setVisibility(View.VISIBLE);
                    } else {
                        lbl_empty.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (
                Exception ex) {
            TextView lbl_empty = (TextView) rootView.findViewById(R.id.lbl_summary);
            lbl_empty.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In the limited free version, nothing is saved or reloaded; rejectExcludeWhenFree flips the
     * switch back instead.
     */
    private void updateExcludeSwitch(CompoundButton buttonView, boolean isChecked) {

        if (!AppUtils.isFreeVersionLimited(this.getContext())) {
            AppPreferences.setOptionB01(isChecked, getContext());
            reloadEvents();
            updateExcludeState(isChecked);
        }

    }

    /**
     * CompoundButton toggles before it calls the click listener, so isChecked is already the new
     * state. Turning the switch on in the free version shows the premium dialog and unchecks the
     * switch. That uncheck fires updateExcludeSwitch, which does nothing in free mode.
     */
    private void rejectExcludeWhenFree(SwitchCompat swExcludeRule, View view) {

        if (AppUtils.isFreeVersionLimited(this.getContext())) {
            if (swExcludeRule.isChecked()) {
                NotificationHelper.showPremiumInfoDialog(getContext(), getString(R.string.string_attenzione), getString(R.string.string_dialog_freeVersion_summary),
                        AppUtils.getDrawableCompat(R.drawable.ic_attenzione, getContext()));
                swExcludeRule.setChecked(false);
            }
        }
    }

    /**
     * Mirrors updateExcludeSwitch for the include rule and its option.
     */
    private void updateIncludeSwitch(CompoundButton buttonView, boolean isChecked) {

        if (!AppUtils.isFreeVersionLimited(this.getContext())) {
            AppPreferences.setOptionA147(isChecked, getContext());
            reloadEvents();
            updateIncludeState(isChecked);
        }

    }

    /**
     * Mirrors rejectExcludeWhenFree for the include switch.
     */
    private void rejectIncludeWhenFree(SwitchCompat swIncludeRule, View view) {

        if (AppUtils.isFreeVersionLimited(this.getContext())) {
            if (swIncludeRule.isChecked()) {
                NotificationHelper.showPremiumInfoDialog(getContext(), getString(R.string.string_attenzione), getString(R.string.string_dialog_freeVersion_summary),
                        AppUtils.getDrawableCompat(R.drawable.ic_attenzione, getContext()));
                swIncludeRule.setChecked(false);
            }
        }
    }

    /**
     * The words are saved in every case, and the label is refreshed with them. Events are reloaded
     * only while the include rule is on, because the words have no effect otherwise.
     */
    private void saveIncludeRule(final String word) {
        AppPreferences.setDndIncludeText(word, getActivity());
        updateIncludeState(AppPreferences.isOptionA147(getContext()));

        if (AppPreferences.isOptionA147(getActivity())) {
            reloadEvents();
        }
    }

    /**
     * Mirrors saveIncludeRule, using the exclude words and the exclude option.
     */
    private void saveExcludeRule(final String word) {
        AppPreferences.setExcludeMode(word, getActivity());
        updateExcludeState(AppPreferences.isOptionB01(getContext()));

        if (AppPreferences.isOptionB01(getActivity())) {
            reloadEvents();
        }
    }

    /**
     * The dialog opens prefilled with the current include words, and its result goes to a wrapper
     * built around this fragment.
     */
    private void showIncludeKeysDialog(View view) {
        InputDialog inputDialog = new InputDialog(getActivity(), new StringCallbackForwarder(this));
        inputDialog.showInputDialog(
                getString(R.string.string_input_dialog_role_include_title),
                getString(R.string.string_input_dialog_role_message),
                AppPreferences.getDndIncludeText(getActivity()));
    }

    private void showExcludeKeysDialog(View view) {
        InputDialog inputDialog = new InputDialog(getActivity(), new StringCallbackListener(this));
        inputDialog.showInputDialog(
                getString(R.string.string_input_dialog_role_exclude_title),
                getString(R.string.string_input_dialog_role_message),
                AppPreferences.getExcludeMode(getActivity()));
    }

    /**
     * Saves the all-day option and reloads on every change. In the free version this listener is
     * attached only after the switch has been forced off.
     */
    private void updateAllDayRule(CustomSwitchButton buttonView, boolean isChecked) {

        AppPreferences.setOptionA37f(isChecked, getContext());
        reloadEvents();

    }

    private void showProgressDialog() {
        // On Lollipop and later, the dialog uses the app's AlertDialog style.
        if (AppUtils.isLollipopOrLater()) {
            progressDialog = new ProgressDialog(getActivity(), R.style.AlertDialog);
        } else {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A successful silent token means an account is already cached, so the tap signs it out
     * through onSignInSucceeded. A failure starts the dialog-and-login path. A cancel does
     * nothing.
     */
    private void signIn(CustomSwitchButton customSwitchButton) {
        authManager.acquireTokenSilently(new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                onSignInSucceeded();
            }

            @Override
            public void onError(MsalException e) {
                onSignInFailed();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The click goes to graphSwitch rather than to the view that was passed in.
     */
    private void clickGraphSwitch(CustomSwitchButton customSwitchButton) {
        graphSwitch.performClick();
    }

    private void chooseCalendars(CustomSwitchButton customSwitchButton) {
        // While a sync is running, the work is posted to a newly started HandlerThread so it gets
        // its own looper. showLoadingDialog later captures that looper through Looper.myLooper and
        // quits it. With no sync running, the calendar chooser opens at once.
        if (ServiceCalendarEventsHandler.syncRunning) {
            HandlerThread ht = new HandlerThread("ThreadProgressDialog");
            ht.start();
            Handler handler = new Handler(ht.getLooper());
            handler.post(new PrefsRefreshRunnable(this));
        } else {
            Intent mIntent = new Intent(getActivity(), ActivitySceltaCalendari.class);
            startActivity(mIntent);
        }
    }

    private void collapsePanel(View view) {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Signs out of MSAL first, then puts the UI and local data into the signed-out state.
     */
    private void onSignInSucceeded() {
        authManager.signOut();
        setSignedIn(false);
    }

    /**
     * Polls every second, starting after one second; once the service stops updating it opens the
     * calendar chooser if attached, stops polling, cancels the dialog and ends the looper thread
     * the dialog was shown on.
     */
    private void showLoadingDialog() {
        // The looper is captured here because the TimerTask runs on the Timer's own thread, where
        // Looper.myLooper would not return this looper.
        final Looper looper = Looper.myLooper();

        if (AppUtils.isLollipopOrLater()) {
            progressDialog = new ProgressDialog(getActivity(), R.style.AlertDialog);
        } else {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setTitle(getString(R.string.string_loading));
        progressDialog.setMessage(getString(R.string.string_searching));
        progressDialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog, but outside touches cannot. Cancelling it does not stop the
        // timer.
        progressDialog.setCancelable(true);
        progressDialog.show();
        Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // Once a poll finds no sync running, the chooser opens (only if still attached).
                // Polling stops, the dialog is cancelled, and the looper thread is ended, so this
                // happens once.
                if (!ServiceCalendarEventsHandler.syncRunning) {
                    if (getActivity() != null) {
                        Intent mIntent = new Intent(getActivity(), ActivitySceltaCalendari.class);
                        startActivity(mIntent);
                    }
                    t.cancel();
                    progressDialog.cancel();
                    looper.quitSafely();
                }
            }
        };

        // The first check runs after 1000 ms, then every 1000 ms.
        t.scheduleAtFixedRate(tt, 1000, 1000);
    }

    /**
     * Counterpart of reloadEvents: refreshes the empty label and hides the progress bar.
     */
    private void finishLoading() {
        updateEmptyLabel();
        rootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    }

    /**
     * Public entry points let listener and callback classes in this package reach the private
     * handlers below.
     */
    public void onIncludeKeysEntered(String word) {
        saveIncludeRule(word);
    }

    public void onExcludeKeysEntered(String word) {
        saveExcludeRule(word);
    }

    public void onGraphSwitchClick(CustomSwitchButton customSwitchButton) {
        clickGraphSwitch(customSwitchButton);
    }

    public void onEventsChanged(Context context) {
        refreshOnUiThread(context);
    }

    public void startLoadingDialog() {
        showLoadingDialog();
    }

    public void onEventsLoaded() {
        finishLoading();
    }

    /**
     * Builds a one-field text dialog and passes the entered text to the callback.
     */
    static class InputDialog {
        final InputCallback callback;
        private final Context context;

        InputDialog(Context ctx, InputCallback callback) {
            this.context = ctx;
            this.callback = callback;
        }

        void showInputDialog(String title, String subTitle, String defaultText) {

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context, R.style.AlertDialog);

            EditText input = new EditText(context);
            input.setText(defaultText);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Places the cursor after the prefilled text.
            input.setSelection(input.length());

            builderSingle.setIcon(R.mipmap.ic_launcher);
            builderSingle.setTitle(title);
            builderSingle.setMessage(subTitle);
            builderSingle.setCancelable(true);

            builderSingle.setView(input);

            // The text is passed on as typed, with no trimming, so an empty field delivers an
            // empty string.
            builderSingle.setPositiveButton("OK", (dialog, which) -> {
                String m_Text = input.getText().toString();
                callback.onInput(m_Text);
            });
            // Cancelling closes the dialog without calling the callback, so the stored value stays
            // as it was.
            builderSingle.setNegativeButton(context.getString(R.string.string_btAnnulla), (dialog, which) -> dialog.cancel());

            builderSingle.create().show();
        }

        interface InputCallback {
            void onInput(String input);
        }
    }
}
