/*
 * Builds a read-only "about" screen from values gathered once in onCreate: the toolbar colour,
 * background and logo come from the AndroBaseApp singleton, and the Android release, app version
 * and first-install time come from the platform. The screen also shows the serial number, the demo
 * expiry and the device id from LicenseManager. When the serial equals the "NoSerial" marker, both
 * the serial row and the demo-date row are hidden. The options menu adds a licenses item that
 * hands this activity to AndroBaseApp.onInitFinished, and the home arrow acts as Back. Nothing is
 * refreshed after onCreate.
 */
package pl.com.galnolix.android.androbonownik.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.license.LicenseManager;
import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AboutAppBonownikActivity extends AppCompatActivity {

    /**
     * Custom menu item id, used both in menu.add and as a switch case label. It must stay a final
     * field with a constant initializer, or the case label in onOptionsItemSelected will not
     * compile.
     */
    private final int licensesMenuId = 453463;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app_bonownik);

        // Toolbar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up arrow enabled here is the android.R.id.home item handled in
            // onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.activity_about_title));
            // The toolbar is tinted with a colour resource id chosen by the app singleton, so it
            // follows whatever primary colour the app reports.
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(AndroBaseApp.getInstance().getPrimaryColorResId())));
        }

        // Background and logo
        final ConstraintLayout aboutLayout = findViewById(R.id.about_layout);
        aboutLayout.setBackgroundResource(AndroBaseApp.getInstance().getBackgroundResId());

        final ImageView imvLogo = findViewById(R.id.about_imgLogo);
        imvLogo.setImageResource(AndroBaseApp.getInstance().getLogoResId());

        // Android Version
        final TextView tvAndroidVersion = findViewById(R.id.about_tvAndroidVersion);
        tvAndroidVersion.setText(Build.VERSION.RELEASE);

        // Application Version
        final TextView tvAppVersion = findViewById(R.id.about_tvAppVersion);
        try {
            // The version name comes from this package's own PackageInfo. If the lookup fails, the
            // field is left blank instead of failing the screen.
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            tvAppVersion.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            tvAppVersion.setText("");
        }

        // Serial No.
        final TextView tvAppSerialNo = findViewById(R.id.about_tvAppSerialNo);
        final String appSerialNo = AndroBaseApp.getInstance().getSerialNo();
        // Only the literal marker hides the rows. The demo date below is still computed and set on
        // its now-hidden view.
        if (appSerialNo.equals("NoSerial")) {
            findViewById(R.id.rowAppSerialNo).setVisibility(View.GONE);
            findViewById(R.id.rowDemoDate).setVisibility(View.GONE);
        } else {
            tvAppSerialNo.setText(appSerialNo);
        }

        // Demo expiry date
        CalendarDate endDate;
        try {
            // This cutoff splits real expiry dates from ones too far ahead to show. If it cannot
            // be built, the current time is used instead, so every expiry at or after now prints
            // "-".
            endDate = DateUtils.createDateTime(2030, 12, 31, 23, 59, 59);
        } catch (DateException ex) {
            endDate = DateUtils.now();
        }
        final TextView tvDemoExpiry = findViewById(R.id.about_tvAppDemoDate);
        final CalendarDate demoExpiryDate = AndroBaseApp.getInstance().getDemoExpiryDate();
        String dateStr;
        // An expiry equal to or later than the cutoff prints "-". An earlier one prints as
        // year-month-day hour:minute. For example, an expiry one minute before the cutoff is still
        // shown as a date.
        if (demoExpiryDate.compareTo(endDate) >= 0)
            dateStr = "-";
        else
            dateStr = demoExpiryDate.format2("yyyy-MM-dd HH:mm");
        tvDemoExpiry.setText(dateStr);

        // App install date
        final TextView tvAppInstallDate = findViewById(R.id.about_tvAppInstallDate);
        // Stays 0 when the package lookup fails, so the label then shows whatever
        // DateUtils.fromMillis(0) formats to.
        long InstallTime = 0L;
        try {
            InstallTime = this.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0)
                    .firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignore) {}
        tvAppInstallDate.setText(DateUtils.fromMillis(InstallTime).format2("yyyy-MM-dd HH:mm"));

        // Device ID
        ((TextView) findViewById(R.id.about_tvDeviceID)).setText("ID: " + LicenseManager.getDeviceId(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item1 = menu.add(0, licensesMenuId, 0, getString(R.string.licenses));
        item1.setIcon(R.drawable.ic_help_white_24dp);
        item1.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case licensesMenuId:
                // The licenses item delegates entirely to the app singleton and consumes the
                // event.
                AndroBaseApp.getInstance().onInitFinished(this);
                return true;
            case android.R.id.home:
                // Reached via the toolbar arrow enabled in onCreate.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
