/*
 * Login screen that lists operators and signs one in when an entry is tapped, first asking for a
 * password or card code when the stored security setting requires it. onViewCreated loads the
 * operators and a has-password flag per operator into OperatorAdapter. It then starts
 * OperatorListRefresher on its own thread, which queries the same data with a period of 5000 and
 * posts it to the adapter through runOnUiThread. The refresher starts only if product sync has run
 * at least once, and the l() override stops it. A verified operator is stored on the application
 * object and passed to loginOperator, and then onLoginSuccess is called on a BaseActivity.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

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

import java.util.logging.Level;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.sync.SyncDataSource;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.activities.PreferencesActivity;
import pl.com.galnolix.android.commonui.RecyclerItemClickListener;
import pl.com.galnolix.android.data.DataException;
import pl.com.galnolix.android.data.operators.Operator;
import pl.com.galnolix.android.data.operators.OperatorList;
import pl.com.galnolix.android.sync.SyncState;
import pl.com.galnolix.util.tasks.PeriodicTask;

public class LoginFragment extends BaseLoginFragment {
    /**
     * Stays null until onViewCreated loads operators successfully or the refresher creates it on
     * the UI thread. Both the click handler and the refresher read it.
     */
    private OperatorAdapter operatorAdapter;
    /**
     * Running refresher, kept so the l() override can stop it. It stays null when product data has
     * never been synced.
     */
    private OperatorListRefresher refreshTask;
    private RecyclerView operatorsView;
    /**
     * Default shared preferences, assigned in the b() override and read by the click listener for
     * the login security type.
     */
    private SharedPreferences prefs;

    /**
     * @param: operator - dane operatora
     * @param: loginMode - tryb logowania
     * @return: Zwraca wyskakujące okno z polem do wpisania hasła lub kodu karty
     */
    private AlertDialog.Builder buildPasswordDialog(Operator operator, PreferencesActivity.SecurityType loginMode) {
        AlertDialog.Builder alert = new AlertDialog.Builder(q());
        final EditText input = new EditText(q());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // One dialog serves both modes: only the title and the compared value differ, and the
        // field always uses the password text variation.
        alert.setTitle((loginMode == PreferencesActivity.SecurityType.by_password)
                ? R.string.fragment_login_enterThePassword
                : R.string.fragment_login_enterCardCode);
        alert.setCancelable(true);
        // A null listener on Cancel just closes the dialog, with no login.
        alert.setNegativeButton(R.string.app_cancel, null);
        alert.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            /**
             * Metoda sprawdzająca wpisane hasło lub kod karty i logująca operatora
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The typed text must equal the stored password exactly, so an empty entry
                    // passes only when the stored password is also empty.
                    if (loginMode == PreferencesActivity.SecurityType.by_password) { // Login by password
                        if (!input.getText().toString().equals(operator.getPassword()))
                            throw new Exception(getString(R.string.fragment_login_badPassword));
                        TAppAndroBiller.getInstance().setOperator(operator); // Zapamiętaj operator próbujący się zalogować
                        loginOperator(operator);
                        if (s() instanceof BaseActivity)
                            ((BaseActivity) s()).onLoginSuccess();
                    } else if (loginMode == PreferencesActivity.SecurityType.by_cardCode) { // Login by card code
                        // Card-code mode rejects an empty entry outright, so a blank field never
                        // matches, even for an operator whose card code is empty.
                        if ((input.getText().toString().isEmpty()) ||
                                (!input.getText().toString().equals(operator.getCardCode())))
                            throw new Exception(getString(R.string.fragment_login_badCardCode));
                        TAppAndroBiller.getInstance().setOperator(operator); // Zapamiętaj operator próbujący się zalogować
                        loginOperator(operator);
                        if (s() instanceof BaseActivity)
                            ((BaseActivity) s()).onLoginSuccess();
                    }
                } catch (DataException ex) {
                    // Database errors get the generic database message. This handler comes first
                    // because the broader Exception handler below would otherwise catch them.
                    TAppAndroBiller.getAlertUi().showErrorMessage(LoginFragment.this.s(), R.string.app_err_DatabaseError);
                } catch (Exception ex) {
                    // Any other failure, including the mismatch exceptions thrown above, shows its
                    // message under the generic error title.
                    TAppAndroBiller.getAlertUi().showError(s(), getString(R.string.alertUi_error), ex.getMessage());
                }
            }
        });
        alert.setView(input);
        return alert;
    }

    private SparseBooleanArray loadPasswordFlags(OperatorList operatorDb) throws DataException {
        // Maps each operator id to whether the database reports a password for it, with one
        // database call per operator.
        SparseBooleanArray passwords = new SparseBooleanArray();

        for (int i = 0; i < operatorDb.size(); i++) {
            int operatorId = operatorDb.get(i).getId();
            // SparseBooleanArray.append is fastest for ascending keys but still inserts keys that
            // are out of order. A duplicate id keeps only the last flag.
            passwords.append(operatorId, TAppAndroBiller.getInstance().getDatabase().hasPassword(operatorId));
        }
        return passwords;
    }

    /**
     *  @return: zwraca obiekt obsługujący kliknięcia na liście operatorów
     */
    private RecyclerItemClickListener.OnItemClickListener createOperatorClickListener() {
        return new RecyclerItemClickListener.OnItemClickListener() {
            /**
             * Metoda wywołująca odpowiedni tryb logowania
             *
             * @param view Widok
             * @param position Pozycja
             */
            @Override
            public void onItemClick(View view, int position) {
                final Operator operator = operatorAdapter.getOperator(position);
                // The security type is read on every tap, so a changed preference applies without
                // rebuilding the screen. An unset value falls back to no_password, and a stored
                // name outside SecurityType makes valueOf throw IllegalArgumentException.
                PreferencesActivity.SecurityType loginMode = PreferencesActivity.SecurityType.valueOf(prefs.getString("pl.com.galnolix.android.androbiller.loginModeSecurityType", "no_password"));
                if ((loginMode == PreferencesActivity.SecurityType.by_password) || (loginMode == PreferencesActivity.SecurityType.by_cardCode)) { // Wymagane hasło lub kod karty
                    AlertDialog.Builder passwordDialog = buildPasswordDialog(operator, loginMode);
                    final AlertDialog passwordAlert = passwordDialog.create();
                    // The window exists only after create, so the soft input mode is set between
                    // create and show to open the keyboard with the dialog.
                    if (passwordAlert.getWindow() != null)
                        passwordAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    passwordAlert.show();
                } else { // Logowanie bez weryfikacji
                    // Without verification the operator is stored and passed straight to
                    // loginOperator. Any exception from it is reported as a database error.
                    TAppAndroBiller.getInstance().setOperator(operator);
                    try {
                        loginOperator(operator);
                    } catch (Exception ex) {
                        TAppAndroBiller.getAlertUi().showErrorMessage(s(), R.string.app_err_DatabaseError);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        };
    }

    private void startOperatorRefresh() {
        // Check if products are loaded
        SyncState loader = new SyncState(new SyncDataSource(TAppAndroBiller.getInstance().getDatabase()));
        // A last product sync time of zero milliseconds is taken to mean products were never
        // synced, and then no refresher is started.
        if (loader.getTableInfo(SyncState.Table.t01_Products).getLastSyncTime().getTimeInMillis() != 0) {
            refreshTask = new OperatorListRefresher();
            // Each call starts a new named thread. Stopping goes through refreshTask, not through
            // the thread.
            Thread t = new Thread(refreshTask, this.getClass().getSimpleName()
                    + ".TOperatorListRefreshRunnable");
            t.start();
        }
    }

    //Inflacja
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Wczytaj listę operatorów
        try {
            OperatorList operators = TAppAndroBiller.getInstance().getDatabase().getOperators(true, true, false);
            // On DataException the adapter stays null and the list is set up without one, so the
            // refresher can create it later.
            operatorAdapter = new OperatorAdapter(operators, loadPasswordFlags(operators));
        } catch (DataException ex) {
            TAppAndroBiller.getLogger().log(Level.SEVERE, "Problem z pobraniem listy Operatorów.");
        }
        RecyclerView operators = view.findViewById(R.id.listLoginOperators);
        operatorsView = operators;
        operators.setLayoutManager(new LinearLayoutManager(q()));
        operators.setItemAnimator(new DefaultItemAnimator());
        operators.setAdapter(operatorAdapter);
        operators.addOnItemTouchListener(new RecyclerItemClickListener(q(), operators, createOperatorClickListener()));
        startOperatorRefresh();
    }

    @Override
    public void b(@Nullable Bundle savedInstanceState) {
        super.b(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(q());
    }

    @Override
    public void l() {
        // Stops the periodic refresh and drops the reference before delegating to the superclass.
        if (refreshTask != null) refreshTask.stop();
        refreshTask = null;
        super.l();
    }

    private class OperatorListRefresher extends PeriodicTask {
        private OperatorListRefresher() {
            super(5000);
        }

        @Override
        protected void execute() {
            final Activity activity = s();
            // Skips the round when s() returns null or no database is available, so nothing is
            // posted.
            if ((activity == null) || (TAppAndroBiller.getInstance().getDatabase() == null))
                return;
            try {
                final OperatorList operators = TAppAndroBiller.getInstance().getDatabase().getOperators(true, true, false);
                if (operators == null)
                    return;
                // The list and the password flags are both built on the refresher's thread, so
                // only the adapter update runs on the UI thread.
                final SparseBooleanArray passwords = loadPasswordFlags(operators);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the initial load in onViewCreated failed, the adapter is created
                        // here and attached to the list view.
                        if (operatorAdapter != null)
                            operatorAdapter.updateOperators(operators, passwords);
                        else {
                            operatorAdapter = new OperatorAdapter(operators, passwords);
                            operatorsView.setAdapter(operatorAdapter);
                        }
                    }
                });
            } catch (DataException ex) {
                // A database error only prints the stack trace, and nothing is posted for this
                // round.
                ex.printStackTrace();
            }
        }
    }
}
