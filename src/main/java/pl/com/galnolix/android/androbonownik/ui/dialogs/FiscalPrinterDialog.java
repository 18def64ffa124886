/*
 * Lets the user edit the fiscal printer's connection and print options, test the connection, and
 * store the values in the application's SharedPreferences. show creates the instance; showDialog
 * then inflates the form, fills it from the stored preferences and wires the buttons once the
 * dialog is up. Save runs validateFields and then saveSettings, and closes the dialog only when
 * every field is filled. Test validates IP and port and hands them to testConnection, which opens
 * a wait dialog and tries KitchenConnection on a background thread. The keys read in showDialog
 * must match those written in saveSettings.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import app.dialog.WaitDialog;
import app.ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenConnection;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenServerSettings;

// Dialog ustawień drukarki fiskalnej.

public class FiscalPrinterDialog {

    // activity bazowe dla dialogu
    private final Activity activity;

    // Okno ustawień parametrów
    private FiscalPrinterDialog(Activity activity) {
        this.activity = activity;
    }

    // weryfikacja wypełnienia pól
    final boolean validateFields(String ip, String port, String number) {
        // All three values must be non-empty after the callers' trim. On failure a warning alert
        // is shown and false is returned, so the caller skips saving or testing.
        boolean result = !ip.isEmpty() && !port.isEmpty() && !number.isEmpty() ;
        if (!result)
            AndroBaseApp.getProvider().showAlertText(
                    activity,
                    "Ostrzeżenie!",
                    "Wykryto puste pola. Proszę je uzupełnić."
            );
        return result;

    }

    // zapamiętuje ustawienia
    final void saveSettings(String ip, String port, String number, boolean formulae, boolean gastroset, boolean changes, int positionName) {
        SharedPreferences.Editor editor = TAppAndroBiller.getInstance().getPreferences().edit();
        editor.putString("KitchenServer_FISCAL_IpAddress", ip);
        // Port and number are stored as ints, so both texts must parse as decimal integers, e.g.
        // "9100" becomes 9100.
        editor.putInt("KitchenServer_FISCAL_PortNumber", Integer.parseInt(port));
        editor.putInt("KitchenServer_FISCAL_ConfigNumber", Integer.parseInt(number));
        editor.putBoolean("KitchenServer_FISCAL_PrintFormulaItems", formulae);
        editor.putBoolean("KitchenServer_FISCAL_PrintGastrosetItems", gastroset);
        editor.putBoolean("KitchenServer_FISCAL_PrintOnlyChanges", changes);
        // Spinner position 0 stores FULL_NAME and any other position stores ABBREV_NAME;
        // showDialog maps the stored text back to 0 or 1.
        editor.putString("KitchenServer_FISCAL_ProductNameType", (positionName == 0)
                ? KitchenServerSettings.NameFormat.FULL_NAME.toString()
                : KitchenServerSettings.NameFormat.ABBREV_NAME.toString()
        );
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values when it returns.
        editor.apply();
    }

    // Wyświetla okno parametrów drukarki fiskalnej
    public static void show(Activity activity, boolean cancelable) {
        FiscalPrinterDialog dialog = new FiscalPrinterDialog(activity);
        dialog.showDialog(cancelable);
    }

    // wyświetla dialog
    private void showDialog(boolean cancelable) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pl_com_galnolix_android_androbiller_kitchenFiscalPrinter_title);

        final View contentView;
        {
            final LayoutInflater layoutInflater = activity.getLayoutInflater();
            contentView = layoutInflater.inflate(R.layout.dialog_fiscalprinter, (ViewGroup)activity.findViewById(R.id.dialog_fiscal_root));
        }

        // wejścia
        final EditText ipEdit;
        final EditText portEdit;
        final EditText numEdit;
        // przełączniki
        final Switch formula;
        final Switch gastroset;
        final Switch changes;
        // wykaz typów nazwy pozycji
        final Spinner spinner;

        // znajdujemy wszysko na ekranie
        ipEdit     = (EditText)contentView.findViewById(R.id.fiscal_ip_edit);
        portEdit   = (EditText)contentView.findViewById(R.id.fiscal_port_edit);
        numEdit    = (EditText)contentView.findViewById(R.id.fiscal_number_edit);
        formula    = (Switch)contentView.findViewById(R.id.fiscal_formula_switch);
        gastroset  = (Switch)contentView.findViewById(R.id.fiscal_gastroset_switch);
        changes    = (Switch)contentView.findViewById(R.id.fiscal_onlychanges_switch);
        spinner    = (Spinner)contentView.findViewById(R.id.fiscal_nametype_spinner);

        // wypełniamy spinner wykazem rodzajów nazw
        ArrayAdapter<CharSequence> nameAdapter = ArrayAdapter.createFromResource(
                activity,
                R.array.fiscal_product_name_type,
                android.R.layout.simple_spinner_item
        );
        nameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // saveSettings and the restore step below treat spinner position 0 as full names and
        // position 1 as abbreviated names.
        spinner.setAdapter(nameAdapter);

        // czytamy dotychczasowe ustawienia
        final SharedPreferences prefs = TAppAndroBiller.getInstance().getPreferences();
        final String prefIP = prefs.getString("KitchenServer_FISCAL_IpAddress", "");
        // -1 marks a missing int. Any stored value of 0 or more is shown, so a saved port 9100
        // appears as "9100" and an absent key leaves the field empty.
        final Integer prefPort = prefs.getInt("KitchenServer_FISCAL_PortNumber", -1);
        final Integer prefNumber = prefs.getInt("KitchenServer_FISCAL_ConfigNumber", -1);
        final boolean prefFormula = prefs.getBoolean("KitchenServer_FISCAL_PrintFormulaItems", false);
        final boolean prefGastroset = prefs.getBoolean("KitchenServer_FISCAL_PrintGastrosetItems", false);
        final boolean prefChanges = prefs.getBoolean("KitchenServer_FISCAL_PrintOnlyChanges", false);
        final String prefNameType = prefs.getString("KitchenServer_FISCAL_ProductNameType", "FULL_NAME");
        // i wstawiamy je do wejścia
        if (!prefIP.isEmpty())
            ipEdit.setText(prefIP);
        if (prefPort.compareTo(-1) > 0)
            portEdit.setText(String.valueOf(prefPort));
        if (prefNumber.compareTo(-1) > 0)
            numEdit.setText(String.valueOf(prefNumber));
        // Position 0 is chosen only when the stored text equals FULL_NAME ignoring case; any other
        // text, ABBREV_NAME included, selects 1.
        spinner.setSelection(prefNameType.equalsIgnoreCase("FULL_NAME") ? 0 : 1);
        formula.setChecked(prefFormula);
        gastroset.setChecked(prefGastroset);
        changes.setChecked(prefChanges);

        // konfigurujemy okno
        builder.setView(contentView);
        // The null listeners keep the buttons but add no action. The real handlers are attached in
        // onShow, so a failed validation does not close the dialog as the default button handling
        // would.
        builder.setPositiveButton(R.string.app_save, null);
        builder.setNeutralButton(R.string.pl_com_galnolix_android_androbiller_kitchenFiscalPrinter_testBtn, null);
        // A non-cancelable dialog has no Cancel button and ignores back, so in this code it closes
        // only after a successful save.
        if (cancelable) {
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.app_cancel, null);
        }
        else {
            builder.setCancelable(false);
        }

        // tworzymy
        final AlertDialog dialog = builder.create();

        // dorzucamy obsługę przycisków
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // test drukarki
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String ip, port;
                        ip = ipEdit.getText().toString().trim();
                        port = portEdit.getText().toString().trim();
                        // The literal "1" fills the number argument, so only IP and port decide
                        // whether the test runs; the port text must still parse as an int.
                        if (validateFields(ip, port, "1"))
                            testConnection(ip, Integer.parseInt(port));
                    }
                });
                // zatwierdzenie ustawień
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String ip, port, number;
                        ip = ipEdit.getText().toString().trim();
                        port = portEdit.getText().toString().trim();
                        number = numEdit.getText().toString().trim();
                        // The dialog is dismissed only after saving, so a form with an empty field
                        // stays open for correction.
                        if (validateFields(ip, port, number)) {
                            saveSettings(ip, port, number,
                                    formula.isChecked(), gastroset.isChecked(), changes.isChecked(), spinner.getSelectedItemPosition()
                            );
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    // Testuje połączenie z drukarką fiskalną
    final void testConnection(String ipAddress, final Integer port) {

        // This non-cancelable wait dialog stays up while the test runs, and the reporter wraps it
        // for the worker thread.
        WaitDialog waitDialog = new WaitDialog(activity);
        waitDialog.setTitle(R.string.pl_com_galnolix_android_androbiller_kitchenFiscalPrinter_test_title);
        waitDialog.setIndeterminate(false);
        waitDialog.setCancelable(false);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();
        ProgressDialogReporter reporter =
                new ProgressDialogReporter(waitDialog, activity);

        final ProgressDialogReporter reporterWork = reporter;
        final String ip = ipAddress;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reporterWork.onMessage(activity.getString(R.string.pl_com_galnolix_android_androbiller_kitchenFiscalPrinter_test_stage));
                    // Success is reported only if connectAndRelease returns. Any Exception it
                    // throws goes to the error alert along with the exception itself.
                    KitchenConnection.connectAndRelease(activity, ip, port, true);
                    AndroBaseApp.getProvider().showInfo(
                            reporterWork.getActivity(),
                            R.string.alertUi_info,
                            R.string.pl_com_galnolix_android_androbiller_kitchenFiscalPrinter_test_establishedConnection
                    );
                }
                catch (Exception e) {
                    AndroBaseApp.getProvider().showError(
                            reporterWork.getActivity(),
                            R.string.alertUi_error,
                            R.string.pl_com_galnolix_android_androbiller_kitchenFiscalPrinter_test_error,
                            e
                    );
                }
                finally {
                    // Sits in finally, so release runs on success and on failure alike once the
                    // attempt ends.
                    reporterWork.release();
                }
            }
        }, FiscalPrinterDialog.class.getSimpleName() + ".ConnectionTest"))
                .start();
    }
}
