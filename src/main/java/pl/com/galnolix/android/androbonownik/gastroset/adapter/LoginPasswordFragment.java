/*
 * Lets an operator log in with a login name and password. submitLogin finds the operator by login
 * name and compares the typed password. On a match it stores the operator as current, runs the
 * base class's completeLogin, refreshes the role menu and hides the keyboard. The login button and
 * the Done action on the password field both submit, and another button swaps in the card code
 * fragment. A login-mode preference chooses numeric or text keyboards for both fields.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gastro.set.Operator;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.application.AppSettingsBase;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

public class LoginPasswordFragment extends LoginFragmentBase {
    /**
     * Bound in onCreateView, before onViewCreated attaches listeners to it.
     */
    private EditText passwordField;
    /**
     * Bound in onCreateView, and receives focus again after every submit.
     */
    private EditText loginField;

    // Logowanie loginem i hasłem
    private void submitLogin() {
        try {
            // Find operator using login
            Operator operator = TAppAndroBiller.getInstance().getDatabase()
                    .loadOperators(false, true, false)
                    .findByLoginName(loginField.getText().toString());

            // An unknown login and a wrong password raise the same message, so the alert does not
            // show which of the two failed.
            if (operator == null) {
                throw new Exception(getString(R.string.fragment_login_badLogin));
            }

            // Test to validate password
            if (!passwordField.getText().toString().equals(operator.getLoginHash())) {
                throw new Exception(getString(R.string.fragment_login_badLogin));
            }

            // Finish the login
            TAppAndroBiller.getInstance().setCurrentCatalog(operator);
            // completeLogin only starts a background task, so the lines below run before the role
            // check and navigation.
            completeLogin(operator);

            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).updateMenuForRole();
            }

            //Ukryj klawiaturę po pomyślnym logowaniu
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // requireView throws IllegalStateException if the view is gone, and the catch
                // below reports that as an alert.
                imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
            }

        } catch (Exception x) {
            // Every failure, including the validation exceptions above, shows its message as the
            // alert text.
            AndroBaseApp.getProvider().showAlertText(getActivity(),
                    getString(R.string.alertUi_error), x.getMessage());
        }

        // Clear fields for new usage
        loginField.getText().clear();
        // Both fields are cleared after success and failure alike, and focus returns to the login
        // field.
        passwordField.getText().clear();
        loginField.requestFocus();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button loginPWdButton = (Button) view.findViewById(R.id.loginPwd_btnLogin);    //logowanie hasło
        Button cardCodeButton = (Button) view.findViewById(R.id.login_btnByCardCode);  //logowanie kodem zbliżeniowym

        // Only the password field's Done action submits; the login field has no editor listener
        // here.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });

        loginPWdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                submitLogin();
            }
        });

        cardCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                // Change fragment to by card code
                if (getActivity() != null) {
                    // Not added to the back stack, so Back does not return to the password screen.
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slidein_left, R.anim.slideout_left)
                            .replace(R.id.content_frame, new LoginCardCodeFragment())
                            .commit();
                }
            }
        });

        // Render proper keyboard on UI
        AppSettingsBase.LoginMode loginMode = AppSettingsBase.LoginMode.fromName(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pl.com.galnolix.android.androbiller.loginMode", "list"));
        // The preference falls back to "list". Only LoginDigit gives both fields numeric
        // keyboards; every other mode gets text keyboards.
        switch (loginMode) {
            case LoginDigit:
                loginField.setInputType(InputType.TYPE_CLASS_NUMBER);
                passwordField.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                loginField.setInputType(InputType.TYPE_CLASS_TEXT);
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        // Wpisywane hasło jest maskowane
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fields are looked up here rather than in onViewCreated, which reads them right after
        // this returns.
        View root = inflater.inflate(R.layout.fragment_login_pwd, container, false);

        passwordField = (EditText) root.findViewById(R.id.login_edPassword);
        loginField = (EditText) root.findViewById(R.id.login_edLogin);
        return root;
    }
}
