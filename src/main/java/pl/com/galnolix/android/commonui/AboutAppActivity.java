/*
 * Builds an about screen in onCreate by loading a layout and filling its views with values from
 * the AppInfo singleton, the package manager, the OS build and DeviceUtils. The serial and
 * demo-limit rows are hidden together when there is no serial, and the demo limit shows "-" when
 * it is at or past a fixed far-future cutoff. onCreateOptionsMenu adds a Licenses item whose id
 * onOptionsItemSelected matches, and that method also handles the home button.
 */
package pl.com.galnolix.android.commonui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import pl.com.galnolix.android.app.AppInfo;
import pl.com.galnolix.android.device.DeviceUtils;
import pl.com.galnolix.util.datetime.DateTime;
import pl.com.galnolix.util.datetime.DateTimes;
import pl.com.galnolix.util.datetime.InvalidDateException;
import pl.com.galnolix.ui.R;

@TargetApi(14)
public class AboutAppActivity extends AppCompatActivity {

    /**
     * Both adding and matching the Licenses item use this id, and being a constant value lets it
     * serve as a switch case label.
     */
    private final int licensesMenuId = 453463;

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_app);

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, for example under a theme without an action bar,
        // and then every bar setting is skipped.
        if (ab != null) {
            ab.b(true);
            ab.a(R.drawable.ic_arrow_back_white_24dp);
            ab.c(true);

            ab.a(getString(R.string.activity_about_title));

            // The bar color comes from a resource id that AppInfo supplies, wrapped in a
            // ColorDrawable so it can be set as a drawable.
            ColorDrawable colorDrawable
                    = new ColorDrawable(getResources().getColor(AppInfo.getInstance().getActionBarColorResId()));
            ab.a(colorDrawable);
        }

        ConstraintLayout aboutLayout = (ConstraintLayout) findViewById(R.id.about_layout);
        aboutLayout.setBackgroundResource(AppInfo.getInstance().getBackgroundResId());

        ImageView logo = (ImageView) findViewById(R.id.about_imgLogo);
        logo.setImageResource(AppInfo.getInstance().getLogoResId());

        TextView tvAndroidVersion = (TextView) findViewById(R.id.about_tvAndroidVersion);
        tvAndroidVersion.setText(Build.VERSION.RELEASE);

        TextView tvAppVersion = (TextView) findViewById(R.id.about_tvAppVersion);
        PackageInfo packageInfo;
        try {
            // Flags 0 ask for basic package info only, which is enough for versionName. If the
            // lookup fails, the version text is set empty instead of failing the screen.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvAppVersion.setText(packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            tvAppVersion.setText("");
        }

        TextView tvAppSerialNo = (TextView) findViewById(R.id.about_tvAppSerialNo);
        String serialNo = AppInfo.getInstance().getSerialNumber();
        // without a serial number neither the serial nor the demo date is shown
        if (serialNo.equals("NoSerial")) {
            findViewById(R.id.rowAppSerialNo).setVisibility(View.GONE);
            findViewById(R.id.rowDemoDate).setVisibility(View.GONE);
        } else {
            tvAppSerialNo.setText(serialNo);
        }

        // If building the cutoff throws, the current time becomes the cutoff, so any demo limit
        // not before now shows "-".
        DateTime demoLmtLimit;
        try {
            demoLmtLimit = DateTimes.create(2030,12,31, 23,59,59);
        } catch (InvalidDateException e) {
            demoLmtLimit = DateTimes.now();
        }

        TextView tvAppDemoDate = (TextView) findViewById(R.id.about_tvAppDemoDate);
        DateTime demoLmt = AppInfo.getInstance().getDemoLimitDate();
        // a demo limit at or past the far-future date means no limit
        if (demoLmt.compareTo(demoLmtLimit) >= 0) {
            tvAppDemoDate.setText("-");
        } else {
            tvAppDemoDate.setText(demoLmt.format("yyyy-MM-dd HH:mm"));
        }

        TextView tvAppInstallDate = (TextView) findViewById(R.id.about_tvAppInstallDate);
        // Starts at 0 because the empty catch below leaves it unchanged if the lookup fails, and
        // the install row is then still given a formatted value.
        long installTime = 0;
        try {
            // firstInstallTime is in milliseconds since the epoch, which fromMillis takes as its
            // input.
            PackageInfo packageInfo2 = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            installTime = packageInfo2.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        tvAppInstallDate.setText(DateTimes.fromMillis(installTime).format("yyyy-MM-dd HH:mm"));

        TextView deviceId = findViewById(R.id.about_tvDeviceID);
        deviceId.setText("ID: "+ DeviceUtils.getDeviceId((Context) this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title is a literal rather than a string resource. SHOW_AS_ACTION_IF_ROOM puts the
        // item on the bar only when it fits and otherwise in the overflow menu, and returning true
        // lets the menu be shown.
        MenuItem item = menu.add(0, licensesMenuId, 0, "Licenses");
        item.setIcon(R.drawable.ic_help_white_24dp);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow reports android.R.id.home, and it is treated as a back press that
            // leaves this screen.
            case (android.R.id.home): {
                onBackPressed();
                return true;
            }
            case (licensesMenuId): {
                AppInfo.getInstance().showLicenses(this);
                return true;
            }
        }
        // Any other id is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
