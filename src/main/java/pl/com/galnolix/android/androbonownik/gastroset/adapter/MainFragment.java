/*
 * Shows the Android release and the app's version name on the start screen, and turns a tap
 * anywhere on the main layout into the next step. If the application reports itself initialized,
 * the tap replaces the content frame with one of three login screens, picked from a stored
 * preference. Otherwise the tap stops the application's services and opens the preferences
 * activity instead.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AppSettingsBase;
import pl.com.galnolix.android.androbonownik.ui.activities.PreferencesActivity;

public class MainFragment extends Fragment implements View.OnClickListener {
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TextView tvAndroVer = view.findViewById(R.id.main_tvAndroidVersion);
    tvAndroVer.setText(String.format("%s %s", getString(R.string.activity_main_androidVer), android.os.Build.VERSION.RELEASE));
    TextView tvAppVer = view.findViewById(R.id.main_tvAppVersion);
    // The version name comes from the package manager for the application's own package. Any
    // failure there leaves the label empty rather than showing a partial value.
    try {
      Application app = TAppAndroBiller.getInstance();
      PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
      tvAppVer.setText(String.format("%s %s", getString(R.string.fragment_main_appVersion), pi.versionName));
    } catch (Exception e) {
      tvAppVer.setText("");
    }

    // The whole main layout is the tap target handled by onClick.
    ConstraintLayout loginFragment = view.findViewById(R.id.mainLayout);
    loginFragment.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The stored mode defaults to "list" when no preference is saved. fromName turns the text into
    // a LoginMode, and every mode other than LoginAlpha and LoginCardCode falls through to the
    // operator list screen below.
    String sLoginModeFromPrefs = TAppAndroBiller.getInstance().getDefaultPrefs().getString(
        "pl.com.galnolix.android.androbiller.loginMode", "list");

    AppSettingsBase.LoginMode loginMode = AppSettingsBase.LoginMode.fromName(sLoginModeFromPrefs);

    if (TAppAndroBiller.getInstance().isInitialized()) {
      FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
      LoginFragmentBase loginFragment;

      // All three branches use the same slide-up animations; only the login fragment differs.
      switch (loginMode) {
        case LoginAlpha:
          ft = ft.setCustomAnimations(R.anim.slidein_up, R.anim.slideout_up);
          loginFragment = new LoginPasswordFragment();
          break;
        case LoginCardCode:
          ft = ft.setCustomAnimations(R.anim.slidein_up, R.anim.slideout_up);
          loginFragment = new LoginCardCodeFragment();
          break;
        default:
          ft = ft.setCustomAnimations(R.anim.slidein_up, R.anim.slideout_up);
          loginFragment = new LoginOperatorsFragment();
          break;
      }

      // The replace is not added to the back stack, so Back does not return from the login screen
      // to this start screen.
      ft.replace(R.id.content_frame, loginFragment).commit();

    } else {
      // Before initialization the services are stopped and the user is sent to the preferences
      // activity, which is started on top of the current activity.
      TAppAndroBiller.getInstance().stopServices();
      Intent intent = new Intent(getActivity(), PreferencesActivity.class);
      startActivity(intent);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_main, container, false);
  }
}
