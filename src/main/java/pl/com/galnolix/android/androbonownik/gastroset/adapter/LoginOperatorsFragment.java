/*
 * Lists the operators from the database in a RecyclerView, marks each one's shift state, and logs
 * in the operator whose row is tapped. A login-security preference decides whether a tap logs in
 * at once or first opens a dialog asking for the password or card code. The dialog checks the
 * input against that operator before completeLogin runs. If the products have a recorded sync
 * time, a background thread rereads operators and shift states and swaps them into the adapter on
 * the UI thread. That thread starts in onViewCreated and is stopped in onDestroyView.
 * operatorsAdapter is shared by the list, the refresh task and the click listener.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.logging.Level;

import app.data.DataException;
import app.gastro.set.Operator;
import app.gastro.set.OperatorList;
import app.sync.SyncTimes;
import app.dialog.BaseApplication;
import pl.com.galnolix.utils.threads.PeriodicTask;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.database.DataExchangeStore;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.activities.PreferencesActivity;
import pl.com.galnolix.android.commonui.RecyclerTouchListener;

/**
 * 
 * Fragment wyboru operatora.
 * Pokazuje listę oraz formularz wprowadzenia hasła/kodu operatora.
 *
 */
public class LoginOperatorsFragment extends LoginFragmentBase {

    /**
     * Asynchronous task refreshing list of Operators.
     */
    private class OperatorListRefreshTask extends PeriodicTask {

        /**
         * 5000 is the period value handed to PeriodicTask.
         */
        OperatorListRefreshTask() {
            super(5000);
        }

        /**
         * Runs on the refresh thread, not the UI thread. All database reads happen here, and only
         * the adapter change is posted to the UI thread.
         */
        @Override
        protected void onTick() {

            // Skips the tick while the fragment is detached or no database is available, so a tick
            // during teardown does nothing.
            if(getActivity() != null && TAppAndroBiller.getInstance().getDatabase() != null) {

                //Load list of operators
                OperatorList tempOperatorList;
                SparseBooleanArray operatorClosedShifts;
                try {
                    // Uses the same flags as the first load in onViewCreated, so the refreshed
                    // list holds the same kind of operators.
                    tempOperatorList = TAppAndroBiller.getInstance().getDatabase().loadOperators(true, true, false);
                    //No list - skip update
                    if (tempOperatorList == null)
                        return;

                    //Load operators shift info
                    operatorClosedShifts = loadClosedShifts(tempOperatorList);
                } catch (DataException e) {
                    // A read failure drops this tick's update, and the list keeps its previous
                    // data.
                    e.printStackTrace();
                    return;
                }

                // Copied into final locals so the Runnable posted below can capture them.
                final OperatorList newList = tempOperatorList;
                final SparseBooleanArray updatedClosedShifts = operatorClosedShifts;

                // Read again because the fragment may have detached while the database reads were
                // running.
                Activity activity = getActivity();
                if (activity == null)
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is null when the first load in onViewCreated failed. The
                        // first successful tick then creates it and attaches it to the list.
                        if (operatorsAdapter != null) {
                            operatorsAdapter.updateData(newList, updatedClosedShifts);
                        } else {
                            operatorsAdapter = new OperatorsAdapter(newList, updatedClosedShifts);
                            View root = getView();
                            // getView() returns null once the view is destroyed; the new adapter
                            // is then kept but not attached.
                            if (root != null) {
                                ((RecyclerView) root.findViewById(R.id.listLoginOperators)).setAdapter(operatorsAdapter);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Set in onCreate. The security type is read from it on every tap, so a changed setting
     * applies without reopening the screen.
     */
    private SharedPreferences preferences;
    /**
     * Written by onViewCreated and by the refresh Runnable on the UI thread, and read by the click
     * listener to turn a row position into an operator.
     */
    private OperatorsAdapter operatorsAdapter;

    /**
     * Set only when startRefreshTask found a product sync time; otherwise it stays null and
     * onDestroyView has nothing to stop.
     */
    private OperatorListRefreshTask refreshTask;

    /**
     * <p>
     * Creates ItemClickListener for the operator list.
     * Item click checks settings for login security and runs proper action.
     * When login security is used, prompts for card code or password.
     * Otherwise login operator automatically.
     *
     * @return new ItemClickListener
     */
    private RecyclerTouchListener.ItemClickListener createItemClickListener() {

        return new RecyclerTouchListener.ItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // The position indexes the adapter's current list, which a refresh may have
                // replaced since the row was drawn.
                final Operator operator = operatorsAdapter.getOperator(position);

                // A missing preference falls back to "no_password"; a stored name that matches no
                // constant makes valueOf throw IllegalArgumentException.
                PreferencesActivity.LoginSecurityType securityType =
                        PreferencesActivity.LoginSecurityType.valueOf(preferences.getString("pl.com.galnolix.android.androbiller.loginModeSecurityType", "no_password"));

                // When security turned on open alert dialog (prompt to fill password or card code)
                if (securityType == PreferencesActivity.LoginSecurityType.by_password ||
                        securityType == PreferencesActivity.LoginSecurityType.by_cardCode) {

                    // The dialog checks the input itself and calls completeLogin only on a match.
                    AlertDialog.Builder passwordBuilder = buildPasswordDialog(operator, securityType);
                    AlertDialog passwordDialog = passwordBuilder.create();
                    if(passwordDialog.getWindow() != null) {
                        // SOFT_INPUT_STATE_VISIBLE opens the keyboard together with the dialog so
                        // the code can be typed at once.
                        passwordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                    passwordDialog.show();

                } else { //When there is no security turned on
                    // Finish the login
                    TAppAndroBiller.getInstance().setCurrentCatalog(operator);
                    // Every type other than by_password and by_cardCode logs the tapped operator
                    // in without a prompt.
                    try {
                        completeLogin(operator);
                    } catch (Exception x) {
                        // Any exception raised while starting the login is reported as a database
                        // error.
                        AndroBaseApp.getProvider().showFailure(getActivity(),
                        R.string.app_err_DatabaseError);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                //Nothing
            }
        };

    }

    /**
     * Maps each operator ID to hasNoOpenShift. For example, operators 3 and 7 where only 7 has no
     * open shift give {3: false, 7: true}. A DataException for any operator aborts the whole map.
     * Duplicate IDs keep the last value, because append falls back to put for a key not above the
     * last one.
     */
    private SparseBooleanArray loadClosedShifts(OperatorList operatorList) throws DataException {
        SparseBooleanArray operatorClosedShifts = new SparseBooleanArray();
        // Issues one database query per operator.
        for (int i = 0; i < operatorList.size(); i++) {
            //Load operators shift info
            int operatorId = operatorList.get(i).getOperatorId();
            operatorClosedShifts.append(operatorId, TAppAndroBiller.getInstance().getDatabase().hasNoOpenShift(operatorId));
        }
        return operatorClosedShifts;
    }

    /**
     * <p>
     * Builds Alert Dialog for entering given operator password.
     *
     *  @param operator       operator to login
     *  @param loginMode      authorization mode
     * @return new AlertDialog.Builder
     */
    private AlertDialog.Builder buildPasswordDialog(final Operator operator, final PreferencesActivity.LoginSecurityType loginMode) {

        // The dialog and its EditText use the fragment's Context, and the EditText becomes the
        // dialog's only content view.
        AlertDialog.Builder builder =  new AlertDialog.Builder(getContext());

        //Build Alert Dialog
        final EditText passwordEdit =  new EditText(getContext());

        int hintResId;
        // Password mode gets a text keyboard with the password variation; every other mode passed
        // here gets a numeric keyboard. The dialog title shows the matching prompt.
        if(loginMode == PreferencesActivity.LoginSecurityType.by_password) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                                      InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hintResId = R.string.fragment_login_enterThePassword;
        } else {
            passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            hintResId = R.string.fragment_login_enterCardCode;
        }

        builder.setTitle(hintResId);

        // Cancelable, so Back dismisses the dialog without logging in, like the Cancel button.
        builder.setCancelable(true);

        // Cancel is just cancel, does nothing
        builder.setNegativeButton(R.string.app_cancel, null);

        // OK is ok, and can fail
        builder.setPositiveButton(R.string.app_ok,new DialogInterface.OnClickListener()	{
            public void onClick(DialogInterface dialog, int which) {
                // Validation failures throw an Exception carrying a localized message, so both
                // modes share the alert in the second catch.
                try {
                    // Render proper alert
                    if(loginMode == PreferencesActivity.LoginSecurityType.by_password) {
                        // Test to validate password
                        if (!passwordEdit.getText().toString().equals(operator.getLoginHash())) {
                            // The typed text is compared as-is with getLoginHash(); a mismatch
                            // aborts before the operator is stored as current.
                            throw new Exception(getString(R.string.fragment_login_badPassword));
                        }

                        // Finish the login
                        TAppAndroBiller.getInstance().setCurrentCatalog(operator);
                        completeLogin(operator);

                        if(getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).updateMenuForRole();
                        }
                    }
                    else if (loginMode == PreferencesActivity.LoginSecurityType.by_cardCode) {
                        // Pusty kod jest zawsze odrzucany
                        if(passwordEdit.getText().toString().isEmpty()){
                            // Empty input is rejected before the comparison, so an operator whose
                            // card code is empty cannot be matched by an empty field.
                            throw new Exception(getString(R.string.fragment_login_badCardCode));
                        }
                        // Test to validate password
                        if (!passwordEdit.getText().toString().equals(operator.getIdCardCode())) {
                            // An exact, case-sensitive match against getIdCardCode() is required.
                            throw new Exception(getString(R.string.fragment_login_badCardCode));
                        }

                        // Finish the login
                        TAppAndroBiller.getInstance().setCurrentCatalog(operator);
                        completeLogin(operator);

                        if(getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).updateMenuForRole();
                        }
                    }

                } catch (DataException x) {
                    // A DataException gets the generic database-error message instead of its own
                    // text.
                    AndroBaseApp.getProvider().showFailure(getActivity(),
                            R.string.app_err_DatabaseError);
                } catch (Exception x) {
                    // All other exceptions, including the validation ones above, show their own
                    // message under the error title.
                    AndroBaseApp.getProvider().showAlertText(getActivity(),
                            getString(R.string.alertUi_error), x.getMessage());
                }

            }});

        builder.setView(passwordEdit);

        return builder;
    }

    /**
     * Reads the stored sync time for t01_Products. A value of 0 milliseconds means no sync was
     * recorded, so no refresh thread starts and the list stays as first loaded.
     */
    private void startRefreshTask() {

        //Refresh only when products have already been synchronized
        Calendar operatorsLastUpdate = new SyncTimes(new DataExchangeStore(TAppAndroBiller.getInstance()
                .getDatabase()))
                .loadTime(SyncTimes.SyncKey.t01_Products)
                .toCalendar();
        if (operatorsLastUpdate.getTimeInMillis() != 0) {
            refreshTask = new OperatorListRefreshTask();
            // Each call starts a new thread named after the class, e.g.
            // "LoginOperatorsFragment.TOperatorListRefreshRunnable".
            new Thread(refreshTask, this.getClass().getSimpleName() + ".TOperatorListRefreshRunnable").start();
        }
    }

    /**
     * If loading fails, only a log line is written. operatorsAdapter keeps its earlier value (null
     * on first creation), so the list stays empty until a refresh tick creates the adapter.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Show list of POS Operators
        try {
            //primarily, loads list of available operators
            OperatorList operatorList = TAppAndroBiller.getInstance().getDatabase().loadOperators(true, true, false);

            // The shift map is built from this same list, so its keys match the rows being shown.
            operatorsAdapter = new OperatorsAdapter(operatorList, loadClosedShifts(operatorList));

        } catch (DataException e) {
            BaseApplication.getLogger().log(Level.SEVERE, "Problem z pobraniem listy Operatorów.");
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.listLoginOperators);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(operatorsAdapter);
        // Row taps are detected by RecyclerTouchListener rather than by the adapter's views.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(),
                                                                      recyclerView,
                                                                      createItemClickListener()));
        // Runs every time the view is created; onDestroyView stops the task it starts.
        startRefreshTask();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here and kept for the fragment's lifetime.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Stop the refresh task
        if(refreshTask != null){
            // Stops further periodic ticks; the null checks in onTick cover a tick that is still
            // running.
            refreshTask.stop();
        }
        // Cleared so a later onDestroyView does not stop the same task twice.
        refreshTask = null;

        super.onDestroyView();
    }
}
