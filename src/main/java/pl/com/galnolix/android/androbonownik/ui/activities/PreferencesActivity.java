/*
 * Builds the settings screen as a list of headers whose fragments cover general, database,
 * interface and sync settings. Each fragment loads its XML and then attaches listeners. Some
 * listeners let the framework store the new value. Others, mostly for custom dialogs, write
 * SharedPreferences keys themselves through an editor. The sync fragment records changes in two
 * static flags, and when it is destroyed it asks the application singleton to reload the fiscal
 * printer and restart sync. The database fragment builds the POS number list from the database and
 * runs a REST connection test on a worker thread. The summary listener and the screen-size check
 * are static helpers shared by the fragments.
 */
package pl.com.galnolix.android.androbonownik.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import app.dialog.BaseApplication;
import app.dialog.LoadingDialog;
import app.data.DataException;
import app.data.PosEntity;
import app.gastro.set.ElementList;
import app.common.CompletionListener;
import app.ui.progress.DialogReporter;
import app.datetime.Stopwatch;
import app.datetime.DateUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pl.com.galnolix.android.androbonownik.LegacyBackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.application.AppSettingsBase;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.KitchenServersConfigFragment;
import pl.com.galnolix.android.androbonownik.ui.dialogs.CustomTableNumberDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.FiscalPrinterDialog;

/**
 * A {@link PreferenceActivity} that presents a set of application settings,
 * grouped by category headers.
 */
public class PreferencesActivity extends DelegatePreferenceActivity {

    /**
     * Only the settings fragments of this activity may be loaded.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The framework calls this before attaching a fragment by class name, for example from a
        // header or an incoming intent. A name outside these five classes is rejected, so a new
        // settings fragment needs a matching line here or it will not load.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DatabasePreferenceFragment.class.getName().equals(fragmentName)
                || InterfacePreferenceFragment.class.getName().equals(fragmentName)
                || SyncPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        // This always returns true, so the framework goes on to store the new value after the
        // summary has been updated.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value must be non-null here because toString is called on it. bindSummaryToValue
            // passes a string read with an empty default.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not one of the entry values, and the
                // summary is then cleared to null instead of showing the raw value. Example: with
                // entry values {"a","b"} and value "b", the index is 1 and the second display
                // entry becomes the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryListener
     */
    private static void bindSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    private static boolean isLargeScreen(Context context) {
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout. Because XLARGE is the
        // highest size value, the comparison holds only for extra-large screens. A large screen
        // that is not extra-large gives false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Headers and the chosen fragment appear side by side only on extra-large screens. On
        // other screens the header list and each fragment take the whole screen in turn.
        return isLargeScreen(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Header entries come from the XML resource, and each header's fragment name must also
        // pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Turns on the action bar home button. Each fragment answers android.R.id.home by starting
     * this activity again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null when the theme has no action bar, which is why these
        // calls are guarded.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Shows the general preferences.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Loads the general settings and then attaches the dialogs and listeners. Each setup
         * method looks up its preference by key, so a key missing from the XML ends in a
         * NullPointerException.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // From API 26 the running-notification switch is removed from the general_app
            // category, so it cannot be changed here on those versions. The category key must
            // exist in the XML because removePreference is called on the lookup result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SwitchPreference preference = (SwitchPreference) findPreference("pl.com.galnolix.android.androbiller.runningnotification");
                PreferenceCategory category = (PreferenceCategory) findPreference("general_app");
                category.removePreference(preference);
            }

            setupTableCustomNumbers();
            setupTableFirstNumber();
            setupLoginModeClick();
            setupPriceLevelClick();
        }

        /**
         * Opens the custom table numbers dialog with the table numbers the application singleton
         * currently holds. If the list is empty, a long toast is shown and no dialog opens.
         */
        private void setupTableCustomNumbers() {
            Preference customTableNumbers = findPreference("pl.com.galnolix.android.androbiller.tableCustomNumbers");
            customTableNumbers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    List<Integer> tableNumbers = TAppAndroBiller.getInstance().getTableNumbers();
                    if (tableNumbers.isEmpty()) {
                        Toast.makeText(getActivity(), getString(R.string.pl_com_galnolix_android_androbiller_noTables),
                                Toast.LENGTH_LONG).show();
                    } else {
                        CustomTableNumberDialog.create(tableNumbers, getActivity(), true);
                    }
                    // Returning false leaves the click unhandled, so the rest of the framework's
                    // click handling for this preference still runs.
                    return false;
                }
            });
        }

        /**
         * Handles changes to the first table number by writing the value itself instead of letting
         * the framework store it.
         */
        private void setupTableFirstNumber() {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final int tbFirstValue = prefs.getInt("pl.com.galnolix.android.androbiller.tableFirstNumber", 1);
            Preference table = findPreference("pl.com.galnolix.android.androbiller.tableFirstNumber");
            table.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The comparison is against the currently stored value. Example: with 1 stored, choosing 5
                    // clears the custom-numbers flag and saves 5. newValue must be an Integer or
                    // the cast throws.
                    if (((Integer) newValue).compareTo(prefs.getInt("pl.com.galnolix.android.androbiller.tableFirstNumber", 1)) != 0) {
                        // Choosing a new first number also resets tbNumbersWasCustomDefined to
                        // false, so numbers set earlier through the custom dialog no longer count
                        // as defined. Both keys go through one editor and are applied together.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("tbNumbersWasCustomDefined", false);
                        editor.putInt("pl.com.galnolix.android.androbiller.tableFirstNumber", (Integer) newValue);
                        editor.apply();
                    }
                    // Returning false tells the framework not to store newValue, which is why the
                    // editor above writes it. Picking the number that is already stored writes
                    // nothing at all.
                    return false;
                }
            });
        }

        /**
         * Builds the login configuration dialog from the stored preferences on each click. Nothing
         * is saved unless OK is pressed, and Cancel or a tap outside the dialog discards the
         * choices.
         */
        private void setupLoginModeClick() {
            Preference loginMode = findPreference("pl.com.galnolix.android.androbiller.loginMode");
            loginMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.pl_com_galnolix_android_androbiller_loginMode_title);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.app_cancel, null);

                    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_loginconfig, null);
                    builder.setView(view);

                    final RadioGroup loginModeGroup = view
                            .findViewById(R.id.radioGroup_loginMode);

                    final Spinner securitySpinner = view.findViewById(R.id.spinner_loginMode);
                    // The stored mode name defaults to "list" and is turned into a numeric code by
                    // AppSettingsBase.LoginMode. The switch below maps codes 0, 1 and 3 to radio
                    // buttons.
                    int loginMode = AppSettingsBase.LoginMode.fromName(prefs.getString("pl.com.galnolix.android.androbiller.loginMode",
                            "list")).getCode();

                    // valueOf needs the stored text to match one of the LoginSecurityType constant
                    // names exactly, otherwise it throws IllegalArgumentException. The default,
                    // no_password, has value 0, which is the first spinner position.
                    int loginSecurityType = LoginSecurityType.valueOf(prefs.getString("pl.com.galnolix.android.androbiller.loginModeSecurityType",
                            LoginSecurityType.no_password.name())).getValue();

                    final TextView tvSecurityTyp = view.findViewById(R.id.tv_securityType);
                    // For codes 1 and 3 the security spinner and its label start disabled. This
                    // matches the state the radio listener below sets when the alpha or card-code
                    // button is checked.
                    if ((loginMode == 1)
                            || (loginMode == 3)) {
                        securitySpinner.setEnabled(false);
                        tvSecurityTyp.setEnabled(false);
                    }
                    // Any code other than 1 or 3 checks the list button, so an unknown code opens
                    // the dialog in list mode.
                    switch (loginMode) {
                        case 0:
                            loginModeGroup.check(R.id.radioLogin_list);
                            break;
                        case 1:
                            loginModeGroup.check(R.id.radioLogin_alpha);
                            break;
                        case 3:
                            loginModeGroup.check(R.id.radioLogin_codeCard);
                            break;
                        default:
                            loginModeGroup.check(R.id.radioLogin_list);
                            break;
                    }
                    // The enum value is used directly as the spinner position. The spinner entries
                    // must therefore be ordered no_password, by_password, by_cardCode, at
                    // positions 0, 1 and 2.
                    securitySpinner.setSelection(loginSecurityType);

                    builder.setPositiveButton(R.string.app_ok,
                            new DialogInterface.OnClickListener() {
                                // On OK, the checked radio button becomes a mode name and the
                                // spinner position becomes a security-type name. Both are written
                                // together even when the spinner is disabled, so the last selected
                                // security type is also stored for the alpha and card-code modes.
                                public void onClick(DialogInterface dialog, int id) {
                                    String loginModeStr;
                                    // Only the alpha and card-code buttons map to their own names.
                                    // Any other checked id, including no selection (-1), saves
                                    // "list".
                                    switch (loginModeGroup.getCheckedRadioButtonId()) {
                                        case R.id.radioLogin_alpha:
                                            loginModeStr = "login_alpha";
                                            break;
                                        case R.id.radioLogin_codeCard:
                                            loginModeStr = "login_cardCode";
                                            break;
                                        default:
                                            loginModeStr = "list";
                                    }

                                    String securityTypeStr;
                                    // Positions other than 1 and 2 fall back to no_password. This
                                    // reverses the getValue mapping used above to preselect the
                                    // spinner.
                                    switch (securitySpinner.getSelectedItemPosition()) {
                                        case 1:
                                            securityTypeStr = LoginSecurityType.by_password.name();
                                            break;
                                        case 2:
                                            securityTypeStr = LoginSecurityType.by_cardCode.name();
                                            break;
                                        default:
                                            securityTypeStr = LoginSecurityType.no_password.name();
                                            break;
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("pl.com.galnolix.android.androbiller.loginMode", loginModeStr);
                                    editor.putString("pl.com.galnolix.android.androbiller.loginModeSecurityType", securityTypeStr);
                                    editor.apply();
                                    dialog.dismiss();
                                }
                            });
                    // Keeps the spinner's enabled state in step with the chosen mode while the
                    // dialog is open. It is attached after the initial check, so the opening state
                    // comes from the explicit block above and not from this listener.
                    loginModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.radioLogin_alpha:
                                case R.id.radioLogin_codeCard:
                                    securitySpinner.setEnabled(false);
                                    tvSecurityTyp.setEnabled(false);
                                    break;
                                default:
                                    securitySpinner.setEnabled(true);
                                    tvSecurityTyp.setEnabled(true);
                            }
                        }
                    });
                    builder.create().show();

                    return false;
                }
            });
        }

        /**
         * Sends the click to showPriceLevelDialog. Its false result leaves the click unhandled for
         * the framework.
         */
        private void setupPriceLevelClick() {
            Preference priceLevel = findPreference("pl.com.galnolix.android.androbiller.priceLevel");
            priceLevel.setOnPreferenceClickListener((preference) -> showPriceLevelDialog(preference));
        }

        /**
         * Shows a retail or wholesale choice and stores it as an integer level of 1 or 2 under the
         * price level key.
         */
        private boolean showPriceLevelDialog(Preference preference) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pl_com_galnolix_android_androbiller_priceLevel_title);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.app_cancel, null);

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_price_level_config, null);
            builder.setView(view);

            final RadioGroup group = view.findViewById(R.id.items);

            int priceLevel = prefs.getInt("pl.com.galnolix.android.androbiller.priceLevel",
                    1);

            // A stored level of 2 checks wholesale, and any other value, including the default 1,
            // checks retail. Example: a stored 3 opens with retail checked and is saved back as 1
            // if OK is pressed.
            switch (priceLevel) {
                case 2:
                    group.check(R.id.wholesale_price);
                    break;
                default:
                    group.check(R.id.retail_price);
                    break;
            }

            builder.setPositiveButton(R.string.app_ok, (di, i1) -> {
                int priceLevelId;
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.wholesale_price:
                        priceLevelId = 2;
                        break;
                    case R.id.retail_price:
                    default:
                        priceLevelId = 1;
                        break;
                }

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads see the new level immediately.
                prefs.edit().putInt("pl.com.galnolix.android.androbiller.priceLevel",
                        priceLevelId).apply();
                di.dismiss();
            });

            builder.create().show();
            return false;
        }

        /**
         * The home button starts PreferencesActivity again, which brings back the header list.
         * Other menu items go to the default handling.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Shows the synchronization and kitchen printing preferences.
     */
    public static class SyncPreferenceFragment extends PreferenceFragment {

        /**
         * Set when kitchen sending, list sync or any sync period changes, and onDestroy then
         * restarts sync. The flag is static, so every instance of this fragment shares it.
         */
        static private boolean periodChanged;
        /**
         * Set when fiscal sending or the fiscal printer value changes, or when the fiscal printer
         * entry is clicked. onDestroy then reloads the fiscal printer and restarts sync.
         */
        static private boolean fiscalChanged;
        /**
         * These keys are used both for findPreference and for reading stored values, so each must
         * match a key in the sync XML.
         */
        private final String autoSendFreezeAskKey = "pl.com.galnolix.android.androbiller.kitchenAutoSendFreezeAsk";
        private final String autoSendFreezeKey = "pl.com.galnolix.android.androbiller.kitchenAutoSendFreeze";
        private final String periodSecKey = "syncList_PeriodSec";
        private final String kitchenActiveKey = "pl.com.galnolix.android.androbiller.kitchenActive";
        private final String syncActiveKey = "syncList_Active";
        private final String fiscalActiveKey = "pl.com.galnolix.android.androbiller.kitchenFiscalActive";
        private final String fiscalPrinterKey = "pl.com.galnolix.android.androbiller.kitchenFiscalPrinter";


        /**
         * Loads the sync settings and sets the enabled state of each dependent preference from the
         * stored values. It then attaches listeners that keep those states current and record
         * which restarts are needed.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sync);
            setHasOptionsMenu(true);

            final SwitchPreference sendActive =
                    (SwitchPreference) findPreference(kitchenActiveKey);

            final SwitchPreference autoAfterFreeze =
                    (SwitchPreference) findPreference(autoSendFreezeKey);

            final SwitchPreference syncActive =
                    (SwitchPreference) findPreference(syncActiveKey);

            final SwitchPreference fiscalActive =
                    (SwitchPreference) findPreference(fiscalActiveKey);

            // The starting switch states are read from storage with false as the default. These
            // readings drive the first enabled state of the dependent preferences.
            boolean sndActive = PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .getBoolean(kitchenActiveKey, false);

            boolean fsclActive = PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .getBoolean(fiscalActiveKey, false);

            updateKitchenDependents(sndActive, fsclActive);

            boolean askAection = PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .getBoolean(autoSendFreezeKey, false) && (sndActive || fsclActive);
            // updateKitchenDependents applies the same rule: the ask switch starts enabled only
            // when auto-send after freeze is on as well as kitchen or fiscal sending.
            setPreferenceEnabled(autoSendFreezeAskKey, askAection);
            // The list sync period can be edited only while list sync is stored as on.
            setPreferenceEnabled(periodSecKey, PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).getBoolean(syncActiveKey, false));

            // The fiscal printer entry can be edited only while fiscal sending is stored as on.
            setPreferenceEnabled("pl.com.galnolix.android.androbiller.kitchenFiscalPrinter", PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).getBoolean(fiscalActiveKey, false));



            // onPreferenceChange runs before the new value is stored. The kitchen switch's own
            // state therefore comes from the argument, while the fiscal state is read from
            // storage, where it is already current.
            sendActive.
                    setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                                      @Override
                                                      public boolean onPreferenceChange(Preference arg0, Object isEnabled) {
                                                          boolean fisclActive = PreferenceManager
                                                                  .getDefaultSharedPreferences(getActivity())
                                                                  .getBoolean(fiscalActiveKey, false);
                                                          updateKitchenDependents((Boolean) isEnabled, fisclActive);
                                                          // Turning kitchen sending on or off also marks sync
                                                          // for a restart when the screen closes.
                                                          periodChanged = true;
                                                          return true;
                                                      }
                                                  }
                    );

            autoAfterFreeze.
                    setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                                      @Override
                                                      public boolean onPreferenceChange(Preference arg0, Object isEnabled) {
                                                          // The ask-before-sending switch is enabled or
                                                          // disabled to match the new auto-send value alone.
                                                          setPreferenceEnabled(autoSendFreezeAskKey, (Boolean) isEnabled);
                                                          return true;
                                                      }
                                                  }
                    );

            syncActive.
                    setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                                      @Override
                                                      public boolean onPreferenceChange(Preference arg0, Object isEnabled) {
                                                          // Turning list sync on or off toggles the period
                                                          // preference and marks sync for a restart.
                                                          setPreferenceEnabled(periodSecKey,(Boolean) isEnabled);
                                                          periodChanged=true;
                                                          return true;
                                                      }
                                                  }
                    );

            // Fiscal sending toggles the printer entry and recomputes the kitchen dependents from
            // the stored kitchen state and the new fiscal state. It then sets fiscalChanged, which
            // leads to a printer reload and a sync restart in onDestroy.
            fiscalActive.
                    setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                                      @Override
                                                      public boolean onPreferenceChange(Preference arg0, Object isEnabled) {
                                                          setPreferenceEnabled(fiscalPrinterKey,(Boolean) isEnabled);
                                                          boolean sndActive = PreferenceManager
                                                                  .getDefaultSharedPreferences(getActivity())
                                                                  .getBoolean(kitchenActiveKey, false);
                                                          updateKitchenDependents(sndActive, (Boolean) isEnabled);

                                                          fiscalChanged=true;
                                                          return true;
                                                      }
                                                  }
                    );

            // Any stored change to the fiscal printer value marks fiscalChanged.
            Preference fiscalPrinter = findPreference(fiscalPrinterKey);
            fiscalPrinter.
                    setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                                      @Override
                                                      public boolean onPreferenceChange(Preference arg0, Object isEnabled) {
                                                          fiscalChanged=true;
                                                          return true;
                                                      }
                                                  }
                    );

            // The listener returns true, so the framework stores the switch state. The choice is
            // also written to the database as a config value by a background task that shows a
            // saving message.
            final SwitchPreference hideOnPos =
                    (SwitchPreference) findPreference("syncList_HideOnPos");
            hideOnPos.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, final Object value) {
                    LegacyBackgroundTask bgTask = new LegacyBackgroundTask(getActivity(),
                            new LegacyBackgroundTask.LegacyCallback() {

                                @Override
                                public Object compute() throws DataException {
                                    // Only Boolean values are written. Any other value finishes
                                    // with null and makes no database call.
                                    if (value instanceof Boolean) {
                                        try {
                                            // The value is stored as the text "true" or "false"
                                            // under the AndroBiller and HideOnPos config names.
                                            TAppAndroBiller.getInstance().getDatabase().setConfigValue(
                                                    "AndroBiller",
                                                    "HideOnPos",
                                                    (Boolean) value ? "true" : "false");
                                        } catch (DataException e) {
                                            // The error is logged at SEVERE and rethrown, so
                                            // LegacyBackgroundTask decides how a failed write is
                                            // reported.
                                            BaseApplication.getLogger().log(Level.SEVERE, e.getMessage(), e);
                                            throw e;
                                        }
                                    }
                                    return null;
                                }

                                // compute returns null in every case, so there is no result to
                                // handle.
                                @Override
                                public void onResult(Object result) {


                                }
                            }, R.string.pl_com_galnolix_android_androbiller_hideonpos_saving);
                    // The listener returns without waiting for the task, so the switch shows its
                    // new state before the database write finishes.
                    bgTask.startTask();
                    return true;
                }
            });

            // One listener instance serves all three period preferences. Each one only marks a
            // sync restart and accepts the value.
            Preference.OnPreferenceChangeListener periodListener = periodChangeListener();
            Preference syncTablePeriod = findPreference("syncList_PeriodSec");
            syncTablePeriod.setOnPreferenceChangeListener(periodListener);
            Preference syncReceiptPeriod = findPreference("syncReceipt_PeriodSec");
            syncReceiptPeriod.setOnPreferenceChangeListener(periodListener);
            Preference syncKitchenPeriod = findPreference("syncKitchen_PeriodSec");
            syncKitchenPeriod.setOnPreferenceChangeListener(periodListener);

            setupKitchenServersClick();
            setupFiscalPrinterClick();
        }

        /**
         * Returns a listener that accepts every value and sets periodChanged.
         */
        private Preference.OnPreferenceChangeListener periodChangeListener() {
            return new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    periodChanged = true;
                    return true;
                }
            };
        }

        /**
         * Enables the preferences that apply when kitchen or fiscal sending is active, while the
         * kitchen servers entry depends on kitchen sending alone. Example: with kitchen off and
         * fiscal on, auto-send, the kitchen period and print-after-weight are enabled, but kitchen
         * servers is disabled.
         */
        private void updateKitchenDependents(boolean kitchenActive, boolean fiscalActive) {
            setPreferenceEnabled(autoSendFreezeKey, kitchenActive || fiscalActive);
            setPreferenceEnabled("pl.com.galnolix.android.androbiller.kitchenServers", kitchenActive);
            setPreferenceEnabled("syncKitchen_PeriodSec", kitchenActive || fiscalActive);
            setPreferenceEnabled("pl.com.galnolix.android.androbiller.printChangesAfterWeightUpdate", kitchenActive || fiscalActive);
            // The ask switch also needs auto-send after freeze. That value is read from storage,
            // so this call reflects the saved auto-send setting and not a change still in
            // progress.
            setPreferenceEnabled("pl.com.galnolix.android.androbiller.kitchenAutoSendFreezeAsk", (kitchenActive || fiscalActive)
                    && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(autoSendFreezeKey, false));
        }

        /**
         * Replaces the activity content with the kitchen servers configuration. addToBackStack
         * lets Back return to the sync settings.
         */
        private void setupKitchenServersClick() {
            Preference kitchenServers = findPreference("pl.com.galnolix.android.androbiller.kitchenServers");
            kitchenServers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, new KitchenServersConfigFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();
                    return false;
                }

            });
        }

        /**
         * Shows the fiscal printer dialog and sets fiscalChanged at click time, whether or not the
         * dialog then changes anything.
         */
        private void setupFiscalPrinterClick() {
            Preference kitchenServers = findPreference(fiscalPrinterKey);
            kitchenServers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FiscalPrinterDialog.show(getActivity(),true);
                    fiscalChanged=true;
                    return false;
                }

            });
        }

        /**
         * The key must name a preference in the loaded XML. Otherwise findPreference returns null
         * and setEnabled throws a NullPointerException.
         */
        private void setPreferenceEnabled(String key, boolean isEnabled) {
            Preference pref = findPreference(key);
            pref.setEnabled(isEnabled);
        }

        /**
         * Handles home the same way as the general fragment.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onDestroy() {
            // Restarts happen when the fragment is destroyed, so changes take effect on leaving
            // the screen. A fiscal change reloads the printer before sync restarts, and with both
            // flags set restartSync is called twice.
            if (fiscalChanged) {
                TAppAndroBiller.getInstance().reloadFiscalPrinter();
                TAppAndroBiller.getInstance().restartSync();
            }
            if (periodChanged) {
                TAppAndroBiller.getInstance().restartSync();
            }

            super.onDestroy();
        }
    }

    /**
     * Shows the user interface preferences.
     */
    public static class InterfacePreferenceFragment extends PreferenceFragment {

        /**
         * The request code sent with every permission request in this fragment.
         * onRequestPermissionsResult checks it to match the answer to the request.
         */
        private final int permissionRequestCode = 4533;
        /**
         * The images catalog preference. It stays disabled until the image read permission is
         * known to be granted.
         */
        private Preference imagesCatalogPref;
        /**
         * The EditText of the images catalog dialog opened most recently. It is null until that
         * dialog has opened once, and openImagesChooser reads it for the starting folder.
         */
        private EditText pathEdit;

        /**
         * Attaches the click handlers and disables the images catalog entry. It enables the entry
         * again only if the read permission is already granted; otherwise it requests the
         * permission and the result callback decides.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_interface);
            setHasOptionsMenu(true);

            imagesCatalogPref = findPreference("pl.com.galnolix.android.androbiller.imagesCatalog");
            setupImagesCatalogClick();
            setupItemsViewClick();
            imagesCatalogPref.setEnabled(false);

            // API 33 and later use READ_MEDIA_IMAGES, and older versions use
            // READ_EXTERNAL_STORAGE. The early return keeps the entry disabled while the request
            // is pending.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, permissionRequestCode);
                    return;
                }
            } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                return;
            }

            imagesCatalogPref.setEnabled(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Builds a dialog for choosing list or grid item view, with a slider for the column count.
         * Values are stored only when OK is pressed.
         */
        private void setupItemsViewClick() {
            Preference itemsViewType = findPreference("pl.com.galnolix.android.androbiller.itemsViewType");
            itemsViewType.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.pl_com_galnolix_android_androbiller_itemsViewType_title);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.app_cancel, null);

                    View view = getActivity().getLayoutInflater().
                            inflate(R.layout.dialog_items_view_type_config, null);
                    builder.setView(view);

                    final RadioGroup viewTypeGroup = view.findViewById(R.id.radioGroup_items_view_type);

                    // We can have on tablets 2,3,4 columns
                    // On smaller devices 2 and 3 columns are all
                    final TextView columnLabel = view.findViewById(R.id.sb_text);
                    final SeekBar columnQuantity = view.findViewById(R.id.sb_columnQuantity);
                    // Progress counts from 0 and the column count is progress plus 2. The max set
                    // here is what limits the counts to the ranges given above.
                    columnQuantity.setMax(isLargeScreen(getActivity()) ? 2 : 1);
                    columnQuantity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The label shows the column count, so progress 1 reads as 3.
                            columnLabel.setText(String.valueOf(progress + 2));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    // The stored name defaults to "list". Code 1 is the grid case below, and any
                    // other code is treated as list.
                    int type = AppSettingsBase.ItemsViewType.fromName(prefs.getString("pl.com.galnolix.android.androbiller.itemsViewType",
                            "list")).getCode();

                    int columnQuantityValue = prefs.getInt("pl.com.galnolix.android.androbiller.itemsViewType_columnQuantity",
                            2);
                    final TextView columnQuantityLabel = view.findViewById(R.id.tv_columnQuantity);

                    // The slider and both labels can be used only in grid mode.
                    columnQuantity.setEnabled(type == 1);
                    columnQuantityLabel.setEnabled(type == 1);
                    columnLabel.setEnabled(type == 1);
                    // The stored count is turned back into progress, so a count of 3 gives
                    // progress 1. The label is then set from the stored count directly.
                    columnQuantity.setProgress(columnQuantityValue - 2);
                    columnLabel.setText(String.valueOf(columnQuantityValue));
                    switch (type) {
                        case 1:
                            viewTypeGroup.check(R.id.radio_items_view_type_grid);
                            break;
                        default:
                            viewTypeGroup.check(R.id.radio_items_view_type_list);
                            break;
                    }

                    builder.setPositiveButton(R.string.app_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AppSettingsBase.ItemsViewType viewType;
                                    // The grid button saves Grid and anything else saves List. The
                                    // stored text is the name ItemsViewType.nameOf returns for the
                                    // chosen code.
                                    switch (viewTypeGroup.getCheckedRadioButtonId()) {
                                        case R.id.radio_items_view_type_grid:
                                            viewType = AppSettingsBase.ItemsViewType.Grid;
                                            break;
                                        default:
                                            viewType = AppSettingsBase.ItemsViewType.List;
                                            break;
                                    }

                                    // The column count is saved even in list mode, taken from the
                                    // slider's current position. Example: progress 2 stores 4.
                                    int columnQuantityNum = 2 + (int) columnQuantity.getProgress();

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("pl.com.galnolix.android.androbiller.itemsViewType",
                                            AppSettingsBase.ItemsViewType.nameOf(viewType.getCode()));
                                    editor.putInt("pl.com.galnolix.android.androbiller.itemsViewType_columnQuantity",
                                            columnQuantityNum);
                                    editor.apply();
                                    dialog.dismiss();
                                }
                            });

                    // Enables the column controls only while the grid button is checked. It is
                    // attached after the initial check, so it reacts only to later changes.
                    viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            boolean enabled = false;
                            switch (checkedId) {
                                case R.id.radio_items_view_type_grid:
                                    enabled = true;
                                    break;
                            }
                            columnQuantity.setEnabled(enabled);
                            columnQuantityLabel.setEnabled(enabled);
                            columnLabel.setEnabled(enabled);
                        }
                    });

                    builder.create().show();

                    return false;
                }
            });
        }

        /**
         * The dialog shows the stored catalog path in an editable field. OK stores whatever text
         * the field holds, and Change opens the folder chooser after checking permission again.
         */
        private void setupImagesCatalogClick() {
            imagesCatalogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.pl_com_galnolix_android_androbiller_imagesCatalog_title);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.app_cancel, null);

                    View view = getActivity().getLayoutInflater().
                            inflate(R.layout.dialog_images_catalog_config, null);
                    builder.setView(view);
                    // Kept in a field so that the chooser callback can write the picked folder
                    // into this dialog.
                    pathEdit = view.findViewById(R.id.images_catalog_configuration_etPath);
                    pathEdit.setText(prefs.getString("pl.com.galnolix.android.androbiller.imagesCatalog",
                            ""));

                    builder.setPositiveButton(R.string.app_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("pl.com.galnolix.android.androbiller.imagesCatalog",
                                            pathEdit.getText().toString());
                                    editor.apply();
                                    dialog.dismiss();
                                }
                            });

                    final Button btnChange = view.findViewById(R.id.images_catalog_configuration_btnChange);
                    btnChange.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The permission may have been revoked since onCreate, so it is
                            // checked again. If it is missing, a request is made and the chooser
                            // does not open on this click.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, permissionRequestCode);
                                    return;
                                }
                            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                                return;
                            }

                            openImagesChooser();
                        }
                    });
                    builder.create().show();

                    return false;
                }
            });
        }

        /**
         * Sets up the file picker rooted at /mnt. It starts at the path in the dialog's field, or
         * at /mnt when no dialog field exists yet.
         */
        private void openImagesChooser() {
            DialogProperties config = new DialogProperties();
            config.selection_mode = 0;
            config.selection_type = 1;
            config.root = new File("/mnt");
            config.error_dir = new File("/mnt");
            config.offset = new File(pathEdit != null ? pathEdit.getText().toString() : "/mnt");
            config.extensions = null;

            FilePickerDialog fileChooser = new FilePickerDialog(getActivity(), config);
            fileChooser.setTitle(getText(R.string.pl_com_galnolix_android_androbiller_imagesCatalog_chooser_title));
            fileChooser.setPositiveBtnName(getText(R.string.pl_com_galnolix_android_androbiller_imagesCatalog_chooser_positivebtn));
            fileChooser.setNegativeBtnName(getText(R.string.app_cancel));
            fileChooser.setDialogSelectionListener(new DialogSelectionListener() {
                @Override
                public void onSelectedFilePaths(String[] strings) {
                    // Only the first selected path is used. A folder the app cannot write to
                    // raises a warning and leaves both the field and the stored preference
                    // unchanged.
                    String selectedPath = strings[0];
                    if (!new File(selectedPath).canWrite()) {
                        AndroBaseApp.getProvider().showWarning(getActivity(),
                                R.string.pl_com_galnolix_android_androbiller_imagesCatalog_error);
                        return;
                    }
                    if (pathEdit != null) {
                        pathEdit.setText(selectedPath);

                    }

                    // The folder is stored at once through the application singleton's default
                    // preferences, so it stays saved even if the catalog dialog is then cancelled.
                    // Pressing OK there writes the field text under the same key.
                    SharedPreferences.Editor editor2 = TAppAndroBiller.getInstance().getDefaultPrefs().edit();
                    editor2.putString("pl.com.galnolix.android.androbiller.imagesCatalog", selectedPath);
                    editor2.apply();

                }
            });

            fileChooser.show();
        }

        @Override
        public void onRequestPermissionsResult(
                int requestCode, String[] permissions, int[] grantResults) {
            // Only answers to this fragment's own request code are handled. An empty result array,
            // as when the request is interrupted, counts as denied and leaves the catalog entry
            // disabled.
            if (requestCode == permissionRequestCode) {
                boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                imagesCatalogPref.setEnabled(isGranted);

            }
        }
    }

    /**
     * Shows the database connection preferences.
     */
    public static class DatabasePreferenceFragment extends PreferenceFragment {
        /**
         * Key of the POS number preference. Its stored value when the fragment is created is kept
         * for detecting a later change.
         */
        private final String posNoKey = "pl.com.galnolix.android.androbiller.posNo";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_database);
            setHasOptionsMenu(true);

            // Keep the REST host summary in sync with its value.
            bindSummaryToValue(findPreference("pl.com.galnolix.android.db.dbase.rest.host"));

            // The POS list is prepared in code and added to this category, so the category key
            // must exist in the XML.
            PreferenceCategory androbiller = (PreferenceCategory) findPreference("pl.com.galnolix.android.androbiller");
            // This is the POS number stored when the screen opens, with "0" as the default. The
            // change listener compares each new pick with this value, not with the previous pick.
            final String originalPosNo = PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .getString(posNoKey, "0");

            // populatePosNoList fills the list from the database. It creates a new ListPreference
            // if the XML lookup returns null.
            ListPreference posNo = populatePosNoList(
                    (ListPreference) findPreference("pl.com.galnolix.android.androbiller.posNo"),
                    getActivity());

            // Each click on the list also shows an informational reminder alongside the list's own
            // dialog.
            posNo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AndroBaseApp.getProvider().showInfo(getActivity(),
                            R.string.alertUi_info,
                            R.string.pl_com_galnolix_android_androbiller_posNo_individual_no_remind);
                    return false;
                }
            });

            posNo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A restart reminder is shown only when the new number differs from the one
                    // stored when the screen opened. Returning true lets the framework store the
                    // pick.
                    if (!originalPosNo.equals(newValue)) {
                        AndroBaseApp.getProvider().showInfo(getActivity(),
                                R.string.alertUi_info,
                                R.string.pl_com_galnolix_android_androbiller_posNo_restart_app_remind);
                    }
                    return true;
                }
            });
            // Adds the prepared list to the category so that a preference created in code appears
            // on screen.
            androbiller.addPreference(posNo);

            setupConnectionTest();
            setupImportClick();
        }

        /**
         * Starts a database import through the application singleton. On success the POS list is
         * rebuilt from the imported data and its dialog is opened so a number can be chosen.
         */
        private void setupImportClick() {
            Preference importDbase = findPreference("pl.com.galnolix.android.androbiller.database.operations.import.all");
            importDbase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TAppAndroBiller.getInstance().importDatabase(getActivity(),
                            true, new CompletionListener() {
                                @Override
                                public void onSuccess(Object data) {
                                    ListPreference posNo = populatePosNoList(
                                            (ListPreference) findPreference("pl.com.galnolix.android.androbiller.posNo"),
                                            getActivity());

                                    PreferenceScreen root = getPreferenceScreen();
                                    ListAdapter listAdapter = root.getRootAdapter();
                                    // Searches the root adapter for the position of the rebuilt
                                    // list and simulates a click there, which opens the list
                                    // dialog.
                                    for (int i = 0; i < listAdapter.getCount(); i++) {
                                        if (listAdapter.getItem(i).equals(posNo)) {
                                            // Open the refreshed POS number list
                                            PreferenceScreen currentScreen = getPreferenceScreen();
                                            currentScreen.onItemClick(null, null, i, 0);
                                        }

                                    }

                                }

                                @Override
                                public void onFailure(Object data) {

                                }
                            });
                    // Returns true, so the framework treats the click as handled.
                    return true;
                }
            });
        }

        /**
         * Fills posNo with active POS entries of type 5. Entry values are their numbers as text,
         * and labels read as name followed by the column label in brackets. A load error is logged
         * and handled like an empty list.
         */
        private ListPreference populatePosNoList(ListPreference posNo, Activity activity) {
            if (posNo == null) {
                posNo = new ListPreference(activity);
            }

            posNo.setDialogTitle(R.string.pl_com_galnolix_android_androbiller_posNo_title);

            ElementList posList = null;
            try {
                posList = TAppAndroBiller.getInstance().getDatabase().loadActivePos(true);
            } catch (Exception e) {
                BaseApplication.getLogger().log(Level.SEVERE, "[PreferencesActivity.setListPreferenceData]", e);
            }

            List<String> _numbers = new ArrayList<String>();
            List<String> _labels = new ArrayList<String>();

            // When the list loads with entries but none of type 5, the entries stay empty and no
            // default value is set. The empty-list message is not set in that case.
            if ((posList != null) && (posList.size() > 0)) {
                for (int i = 0; i < posList.size(); i++) {
                    PosEntity pos = (PosEntity) posList.get(i);
                    if (pos.getType() == 5) {
                        _numbers.add(String.valueOf(pos.getNumber()));
                        // The label is formatted with the device locale. Example: a POS named Bar
                        // with number 3 gives the value "3" and a label made of Bar and
                        // toColumnLabel(3) in brackets.
                        _labels.add(String.format(Locale.getDefault(),
                                "%s (%s)", pos.getName(),
                                TAppAndroBiller.toColumnLabel(pos.getNumber())));
                    }
                }

                CharSequence[] numbers = _numbers.toArray(new String[]{});
                CharSequence[] labels = _labels.toArray(new String[]{});
                posNo.setEntries(labels);
                posNo.setEntryValues(numbers);
                // The first matching number becomes the default value, which applies only when no
                // value has been stored yet.
                if (numbers.length > 0) {
                    posNo.setDefaultValue(numbers[0]);
                }
            } else {
                CharSequence[] noData = new CharSequence[]{};
                posNo.setEntries(noData);
                posNo.setEntryValues(noData);
                posNo.setDialogMessage(R.string.pl_com_galnolix_android_androbiller_posNo_empty);
            }

            // The key is set in every case, so a list created here reads and stores the same
            // preference as the one from the XML.
            posNo.setKey("pl.com.galnolix.android.androbiller.posNo");
            return posNo;
        }

        /**
         * A click shows a loading dialog that cannot be cancelled and runs the HTTP test on a
         * worker thread. Every outcome ends by releasing the reporter, which holds that dialog.
         */
        private void setupConnectionTest() {
            Preference connectionTest = findPreference("pl.com.galnolix.android.androbiller.restConnectionTest");
            connectionTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                private void runConnectionTest(DialogReporter reporter) {
                    OkHttpClient client = new OkHttpClient();

                    try {
                        reporter.onMessage(getString(R.string.app_connectingDb));
                        // Looper.prepare attaches a message queue to this worker thread. Each
                        // click starts a fresh thread, so each thread is prepared only once.
                        Looper.prepare();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The host is read as host:port text and placed straight into the URL. The
                        // test request is a GET to /shifts/get with a Test header set to true.
                        String host = prefs.getString("pl.com.galnolix.android.db.dbase.rest.host",
                                "127.0.0.0:8000");
                        final Stopwatch stopWatch = DateUtils.createStopwatch();
                        stopWatch.start();
                        String url = "http://" + host + "/shifts/get";
                        Call call = client.newCall(
                                new Request.Builder()
                                        .addHeader("Test", String.valueOf(true))
                                        .url(url)
                                        .build()
                        );


                        // enqueue returns at once, and the callbacks run on OkHttp's own threads,
                        // not on this worker or on the main thread.
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A network failure, such as an unreachable host, shows the
                                // database error alert and then releases the reporter.
                                AndroBaseApp.getProvider().showAlert(reporter.getActivity(), R.string.alertUi_error,
                                        R.string.pl_com_galnolix_android_androbiller_connectionTest_dberror);
                                reporter.release();
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                stopWatch.stop();
                                // Only a 2xx status counts as success. The Snackbar is skipped
                                // when the fragment no longer has a view, for example after
                                // leaving the screen.
                                if (response.isSuccessful()) {

                                    if (getView() != null) {
                                        Snackbar
                                                .make(getView(), R.string.pl_com_galnolix_android_androbiller_connectionTest_rest_gastronom_establishedConnection
                                                        , Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    AndroBaseApp.getProvider().showAlert(reporter.getActivity(), R.string.alertUi_error,
                                            R.string.pl_com_galnolix_android_androbiller_connectionTest_rest_gastronom_error);
                                }
                                // Closing the response frees its connection. The reporter is
                                // released after every response, whether it succeeded or not.
                                response.close();
                                reporter.release();
                            }
                        });

                    } catch (Exception e) {
                        // Errors while building or queueing the request, such as an invalid URL
                        // built from the host setting, are shown with the exception before the
                        // reporter is released.
                        AndroBaseApp.getProvider().
                                showError(reporter.getActivity(),
                                        R.string.alertUi_error,
                                        R.string.pl_com_galnolix_android_androbiller_connectionTest_error,
                                        e);
                        reporter.release();
                    }
                }

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The user cannot dismiss the dialog, so it stays open until one of the
                    // release calls runs.
                    LoadingDialog progress = new LoadingDialog(getActivity());
                    progress.setTitle(R.string.pl_com_galnolix_android_androbiller_connectionTest_title);
                    progress.setCancelable(false);
                    progress.show();
                    DialogReporter reporter = new DialogReporter(progress, getActivity());

                    // The test runs off the main thread, so the click returns false at once while
                    // the dialog shows progress.
                    new Thread(
                            () -> runConnectionTest(reporter),
                            getClass().getSimpleName()
                                    + ".ConnectionTest").start();
                    return false;
                }
            });
        }

        /**
         * Handles home the same way as the other fragments and reopens the header list.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Login security types whose value is also the spinner position in the login dialog. name() is
     * what gets stored in preferences, so renaming a constant would make existing stored values
     * fail in valueOf.
     */
    public enum LoginSecurityType {
        no_password(0),
        by_password(1),
        by_cardCode(2);

        private final int value;

        LoginSecurityType(int value) {
            this.value = value;
        }

        /**
         * Private, but the fragments can call it because they are nested in the same outer class.
         */
        private int getValue() {
            return value;
        }
    }

}
