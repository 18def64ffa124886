/*
 * Shows a start screen with the Android release and the app's version name. Tapping anywhere on
 * the main layout reads the stored login mode and checks whether the app is configured. If it is,
 * one of three login fragments is added over this one in content_frame with a slide-up animation.
 * If not, setup is opened and PreferencesActivity is started.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import pl.com.galnolix.android.common.login.LoginMode;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.activities.PreferencesActivity;

public class MainFragment extends Fragment implements View.OnClickListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvAndroidVer = (TextView)view.findViewById(R.id.main_tvAndroidVersion);
        // Joins the localized label and Build.VERSION.RELEASE with one space, for example the
        // label followed by "13".
        tvAndroidVer.setText(String.format("%s %s",getString(R.string.activity_main_androidVer),Build.VERSION.RELEASE));

        TextView tvAppVer = (TextView)view.findViewById(R.id.main_tvAppVersion);
        try {
            TAppAndroBiller App = TAppAndroBiller.getInstance();

            // Looks up the app's own package with flags 0, which is enough to read versionName.
            PackageInfo pInfo = App.getPackageManager().getPackageInfo(App.getPackageName(), 0);
            tvAppVer.setText(String.format("%s %s",getString(R.string.fragment_main_appVersion),pInfo.versionName));
        } catch (Exception ignored) {
            tvAppVer.setText("");
        }

        ((ConstraintLayout)view.findViewById(R.id.mainLayout)).setOnClickListener(this);

    }

    /**
     * Runs for taps on mainLayout. The stored login mode is read with "list" as its default and
     * converted by LoginMode.fromValue before the configuration check.
     */
    @Override
    public void onClick(View v) {

        // sprawdz czy poprawnie ustawiona konfiguracja
        // jeśli nie kieruj do preferencji
        // jeśli tak kieruj do ekranu logowania

        LoginMode loginMode = LoginMode.fromValue(TAppAndroBiller.getInstance().getPrefs().getString("pl.com.galnolix.android.androbiller.loginMode", "list"));

        if (TAppAndroBiller.getInstance().isConfigured())
        {

            final FragmentTransaction transaction;
            final Fragment fragment;

            // LoginCardCode and LoginAlpha get their own fragments. Any other mode, including
            // whatever the "list" default maps to, falls to LoginFragment in the default branch.
            switch (loginMode)
            {
                case LoginCardCode:

                    transaction = getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slidein_up, R.anim.slideout_up);

                    fragment = new LoginCardCodeFragment();

                    break;
                case LoginAlpha:

                    transaction = getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slidein_up, R.anim.slideout_up);

                    fragment = new LoginPwdFragment();

                    break;
                default:

                    transaction = getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slidein_up, R.anim.slideout_up);

                    fragment= new LoginFragment();

            }

            // add is used instead of replace, so this fragment stays underneath the login
            // fragment. No back stack entry is recorded.
            transaction.add(R.id.content_frame, fragment)
                    .commit();

        }
        else
        {
            // ustawienia niepoprawne - uzup. je
            TAppAndroBiller.getInstance().openSetup();
            // openSetup runs first, then the preferences screen is started as a separate activity.
            startActivity (new Intent(getActivity(), PreferencesActivity.class));
        }
    }


}
