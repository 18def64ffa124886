/*
 * Shows a read-only status screen for the TPK receipt export: whether it is enabled and
 * registered, the registration date, terminal info, shop and fiscal addresses, the last response
 * status and receipt counts since registration. onCreate reads the prefs and the database, builds
 * the counting period from the stored registration date and fills the static rows. The count
 * queries then run on a worker thread and post their results back to the UI thread. The period
 * field must be set before any count query runs, and onCreate sets it before starting the refresh.
 * The register button only re-reads the status and restarts the counts.
 */
package pl.com.galnolix.receiptexport;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.galnolix.android.androbonownik.R;
import app.dialog.BaseApplication;
import app.data.DataException;
import app.data.DataRepository;
import app.filter.criteria.CommonFilter;
import app.filter.criteria.DocumentFilter;
import app.filter.criteria.ReportFilter;
import app.prefs.StringLookup;
import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateRange;
import app.datetime.DateUtils;

public class NielsenInfoActivity extends AppCompatActivity {

    /**
     * Date range from the registration date to now, built in onCreate and read by every count
     * filter; it is null until then.
     */
    private DateRange period;
    /**
     * Last response details are kept in static fields, so every instance of this screen shares
     * them and they outlive a recreated activity; an empty code and an empty message together mean
     * there is no response to show.
     */
    private static String responseCode = "";
    private static String responseMessage = "";
    private static String responseTitle = "";

    private TextView receiptCountText;
    private TextView returnCountText;
    private TextView cancelledCountText;
    private TextView diagnosticDateText;
    private TextView salesAmountText;
    private TextView statusText;

    private ProgressBar progressBar;
    private TextView progressLabel;
    
    /**
     * Preference lookup taken from the application in onCreate; isEnabled, isRegistered and
     * getRegistrationDate read it, so they cannot be called before onCreate assigns it.
     */
    StringLookup settings;
    /**
     * Reads the stored diagnostic export date; a database error and a missing value both yield
     * "-".
     */
    private String getDiagnosticExportDate() {
        DataRepository database = BaseApplication.getInstance().getDatabase();
        String nielsenDate;
        try {
            nielsenDate = database.getConfigValue("TPK", "DiagnosticExportDate");
        } catch (DataException e) {
            e.printStackTrace();
            nielsenDate = null;
        }
        return nielsenDate == null ? "-" : nielsenDate;
    }

    /**
     * Returns the display text of the cached terminal record for the TPK id, or an empty string
     * when nothing is cached.
     */
    private String getTerminalInfoText() {
        var cachedInfo = TerminalHolder.findCachedInfo(TerminalHolder.terminalId);
        String s = cachedInfo == null ? "" : cachedInfo.getDisplayText();
        return s;
    }

    private String getRegistrationDate() {
        return settings.lookupString("TPK", "RegistrationDate", "");
    }

    /**
     * Builds a three-line address from either the fiscal-sourced keys or the plain keys. A
     * DataException stops the reading, so keys read before it keep their values and the rest stay
     * empty. With street "Main", building "5" and local "2" the middle line is "Main 5/2"; with
     * local empty it is "Main 5". When not registered, the whole result is "-" even though the
     * keys were read.
     */
    private String getAddressText(boolean fromFiscal) {
        var database = BaseApplication.getInstance().getDatabase();

        String shopName = "";
        String street = "";
        String building = "";
        String local = "";
        String city = "";
        String postalCode = "";
        String postOffice = "";

        try {
            if (fromFiscal) {
                shopName = database.getConfigValue("TPK", "FullNameFromFiscal");
                String shortName = database.getConfigValue("TPK", "ShortNameFromFiscal");

                // Wyciągnij szczegóły: ulica, numer budynku, lokal, kod pocztowy, miasto, poczta
                street = database.getConfigValue("TPK", "StreetFromFiscal");
                building = database.getConfigValue("TPK", "BuildingFromFiscal");
                local = database.getConfigValue("TPK", "LocalFromFiscal");
                city = database.getConfigValue("TPK", "CityFromFiscal");
                postalCode = database.getConfigValue("TPK", "PostalCodeFromFiscal");
                postOffice = database.getConfigValue("TPK", "PostOfficeFromFiscal");
            } else {
                shopName = database.getConfigValue("TPK", "FullName");
                String shortName = database.getConfigValue("TPK", "ShortName");
                street = database.getConfigValue("TPK", "Street");
                building = database.getConfigValue("TPK", "Building");
                local = database.getConfigValue("TPK", "Local");
                city = database.getConfigValue("TPK", "City");
                postalCode = database.getConfigValue("TPK", "PostalCode");
                postOffice = database.getConfigValue("TPK", "PostOffice");
            }

        } catch (DataException e) {
            e.printStackTrace();
        }
        // Nulls are replaced so that the concatenation below does not print "null" and
        // local.isEmpty() does not throw.
        if (shopName == null) shopName = "";
        if (street == null) street = "";
        if (building == null) building = "";
        if (local == null) local = "";
        if (city == null) city = "";
        if (postalCode == null) postalCode = "";

        boolean isPosReg = isRegistered();

        String addressBlock = !isPosReg ? "-" : shopName + "\n"
                + street + " " + building + (local.isEmpty() ? "" : "/" + local) + "\n"
                + postalCode + " " + city;
        return addressBlock;
    }

    private boolean isEnabled() {
        return settings.lookupBoolean("TPK", "Enabled", false);
    }

    private boolean isRegistered() {
        return settings.lookupBoolean("TPK", "Registered", false);
    }

    /**
     * Button handler: redraws the status line and, only when registered, starts a fresh count on a
     * new thread.
     */
    private void onRegisterClick() {
        updateStatusText();
        if (isRegistered()) {
            refreshStatistics();
        }
    }

    /**
     * Counts receipts in the period that match the exported filter set to true; the result is a
     * record count returned as text.
     */
    private String getSalesAmount() {
        ReportFilter[] filters = new ReportFilter[]{
                CommonFilter.activeIn(true, false),
                DocumentFilter.documentType(DataRepository.DocumentType.dtReceipt),
                DocumentFilter.nielsenExported(true),
                CommonFilter.operationPeriod(period)
        };
        int count = countReceipts(filters);
        return String.valueOf(count);
    }

    /**
     * Shared query for all four counts; a DataException is logged and reported as 0, so a failed
     * query looks the same as having no matching records.
     */
    private int countReceipts(ReportFilter[] filters) {
        try {
            return BaseApplication.getInstance().getDatabase().countRecords(filters);
        } catch (DataException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts receipts in the period that match the not-exported filter set to true.
     */
    private String getReturnCount() {
        ReportFilter[] filters = new ReportFilter[]{
                CommonFilter.activeIn(true, false),
                DocumentFilter.documentType(DataRepository.DocumentType.dtReceipt),
                DocumentFilter.nielsenNotExported(true),
                CommonFilter.operationPeriod(period)
        };
        int count = countReceipts(filters);
        return String.valueOf(count);
    }

    /**
     * Counts every active receipt in the period, with no export filter applied.
     */
    private String getReceiptCount() {
        ReportFilter[] filters = new ReportFilter[]{
                CommonFilter.activeIn(true, false),
                DocumentFilter.documentType(DataRepository.DocumentType.dtReceipt),
                CommonFilter.operationPeriod(period)
        };
        int count = countReceipts(filters);
        return String.valueOf(count);
    }

    /**
     * Counts receipts in the period with both the exported and the not-exported filters set to
     * false.
     */
    private String getCancelledCount() {
        ReportFilter[] filters = new ReportFilter[]{
                CommonFilter.activeIn(true, false),
                DocumentFilter.documentType(DataRepository.DocumentType.dtReceipt),
                DocumentFilter.nielsenNotExported(false),
                DocumentFilter.nielsenExported(false),
                CommonFilter.operationPeriod(period)
        };
        int count = countReceipts(filters);
        return String.valueOf(count);
    }

    /**
     * The four counts are computed on the worker thread; the view updates are posted through
     * runOnUiThread.
     */
    private void refreshStatistics() {
        // The progress views are shown on the calling thread before the worker starts, so this
        // method must be called on the UI thread.
        progressBar.setVisibility(View.VISIBLE);
        progressLabel.setVisibility(View.VISIBLE);

        // The four queries run one after another on a new thread, each as a separate database
        // count.
        new Thread(() -> {
            String receiptCount = getReceiptCount();
            String returnCount = getReturnCount();
            String cancelledCount = getCancelledCount();
            String amount = getSalesAmount();

        runOnUiThread(() -> {

            // isRegistered is read again here on the UI thread, so counts computed while
            // registered still show "-" if the flag was cleared in the meantime.
            receiptCountText.setText(isRegistered() ? receiptCount : "-");
            returnCountText.setText(isRegistered() ? returnCount : "-");
            cancelledCountText.setText(isRegistered() ? cancelledCount : "-");
            salesAmountText.setText(isRegistered() ? amount : "-");
            // The diagnostic date is read from the database here, on the UI thread, not on the
            // worker.
            diagnosticDateText.setText(isRegistered() ? getDiagnosticExportDate() : "-");

            progressBar.setVisibility(View.GONE);
            progressLabel.setVisibility(View.GONE);

        });

        }).start();
    }

    /**
     * Counts are computed on the worker thread; the progress views are shown before it starts, and
     * the text updates and progress hiding are posted to the UI thread.
     */
    private void refreshStatisticsInBackground() {
        progressBar.setVisibility(View.VISIBLE);
        progressLabel.setVisibility(View.VISIBLE);
        new Thread(() -> {
            String receiptCount = getReceiptCount();
            String returnCount = getReturnCount();
            String cancelledCount = getCancelledCount();
            String amount = getSalesAmount();

            // Posted only after all four counts finish; each field shows "-" unless the flag is
            // set when this runs.
            runOnUiThread(() -> {
                receiptCountText.setText(isRegistered() ? receiptCount : "-");
                returnCountText.setText(isRegistered() ? returnCount : "-");
                cancelledCountText.setText(isRegistered() ? cancelledCount : "-");
                salesAmountText.setText(isRegistered() ? amount : "-");
                diagnosticDateText.setText(isRegistered() ? getDiagnosticExportDate() : "-");
                progressBar.setVisibility(View.GONE);
                progressLabel.setVisibility(View.GONE);
            });
        }).start();
    }

    /**
     * Sets the status line to "-" when not registered. Otherwise it shows the stored title, code
     * and message, or a no-response text when both code and message are empty.
     */
    private void updateStatusText() {
        if (!isRegistered()) {
            statusText.setText("-");
        } else {
            if (!responseCode.isEmpty() || !responseMessage.isEmpty()) {
                String fullStatus = responseTitle + "\n" + responseCode + " " + responseMessage;
                statusText.setText(fullStatus);

                // Only the codes "200" and "201" turn the line green; any other code, such as
                // "404", or an empty code alongside a message, turns it red.
                if (responseCode.equals("200") || responseCode.equals("201")) {
                    statusText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                } else {
                    statusText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                }
            } else {
                statusText.setText(getString(R.string.status_no_response));
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find anything.
        setContentView(R.layout.activity_nielsen_info);

        // Must be assigned before the first isEnabled or isRegistered call below.
        settings = BaseApplication.getInstance().getPrefs();

        TextView enabledText = findViewById(R.id.enabled_status);
        TextView autoEnabledText = findViewById(R.id.auto_registration_row);
        TextView registeredText = findViewById(R.id.registered_status);
        TextView dateText = findViewById(R.id.registration_date);
        TextView terminalText = findViewById(R.id.terminal_info);
        TextView addressText = findViewById(R.id.shop_address);
        TextView fiscalAddressText = findViewById(R.id.fiscal_address);
        receiptCountText = findViewById(R.id.receipt_count);
        returnCountText = findViewById(R.id.return_count);
        cancelledCountText = findViewById(R.id.cancelled_count);
        diagnosticDateText = findViewById(R.id.diagnostic_date);
        salesAmountText = findViewById(R.id.sales_amount);
        statusText = findViewById(R.id.status);
        Button registerButton = findViewById(R.id.register_button);
        progressBar = findViewById(R.id.progress_bar);
        progressLabel = findViewById(R.id.progress_label);
        TextView autoEnabledLabelText = findViewById(R.id.auto_registration_status);

        // A DataException from reading the setting is swallowed, which leaves both
        // auto-registration views at their layout defaults.
        try {
            // Boolean.parseBoolean treats null, and any value other than "true" ignoring case, as
            // false, so a missing setting reads as disabled.
            boolean autoEnabled = Boolean.parseBoolean(SettingsReader.getSetting("AutoRegistration"));

            if (isEnabled()) {
                if (autoEnabled) {
                    // The auto-registration row is only ever made visible here; in every other
                    // case it keeps its layout visibility.
                    autoEnabledText.setVisibility(View.VISIBLE);
                }
                autoEnabledLabelText.setText(getString(autoEnabled ? R.string.auto_registration_enabled : R.string.auto_registration_disabled));
                autoEnabledLabelText.setTextColor(getResources().getColor(autoEnabled ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));
            } else {
                autoEnabledLabelText.setText("-");
            }
        } catch (DataException e) {
        }

        // The stored registration date is the start of the counting period.
        String rawDate = settings.lookupString("TPK", "RegistrationDate", "");

        CalendarDate start;
        try {
            start = DateUtils.parseWithFormat("yyyy-MM-dd HH:mm:ss", rawDate);
        } catch (DateException e) {
            // An empty or malformed date falls back to the current time, so start and end are
            // nearly the same moment.
            start = DateUtils.now();
        }

        CalendarDate end = DateUtils.now();

        // Built before the counts start, because every count filter reads this range.
        this.period = DateUtils.createRange(0, DateRange.RangeKind.START_DAY, start, end);

        enabledText.setText(getString(isEnabled() ? R.string.enabled : R.string.disabled));
        // Only the enabled case sets a color; the disabled text keeps its layout color.
        if (isEnabled()) enabledText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

        registeredText.setText(getString(isRegistered() ? R.string.registered : R.string.not_registered));

            // The date is shown only when registered and the stored value is non-empty.
            if (isRegistered() && !getRegistrationDate().isEmpty()) {
                dateText.setText(getRegistrationDate());
            } else {
                dateText.setText("-");
            }

        terminalText.setText(getTerminalInfoText());

        addressText.setText(getAddressText(false));
        // On non-fiscal devices the fiscal address and its label are hidden, and the fiscal keys
        // are never read.
        boolean showFiscal = BaseApplication.getInstance().getDeviceType().isFiscal();

        if (!showFiscal) {
            TextView shopAddressLabelText = findViewById(R.id.fiscal_address_label);
            shopAddressLabelText.setVisibility(View.GONE);
            fiscalAddressText.setVisibility(View.GONE);
        } else {
            fiscalAddressText.setText(getAddressText(true));
        }

        updateStatusText();
        // Counts start only when registered; otherwise the count fields keep their layout text.
        if (isRegistered()) {
            refreshStatisticsInBackground();
        }

        // The button is active only when the feature is both registered and enabled.
        registerButton.setEnabled(isRegistered() && isEnabled());

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClick();
            }
        });

    }

}
