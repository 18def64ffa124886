/*
 * Login screen where an operator signs in with a login name and password. tryPasswordLogin finds
 * the operator by login among those from the database and compares the typed password with the
 * stored one. On a match it stores the operator on the application object and runs loginOperator
 * before reporting success to a BaseActivity. The password field's Done action and the Login
 * button both trigger it, and another button moves to card-code login. Both fields take digits
 * only in the LoginDigit mode.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.data.operators.Operator;
import pl.com.galnolix.android.settings.login.LoginMode;

/**
 * Fragment ten umożliwia logowanie do aplikacji za pomocą loginu i hasła.
 */


public class LoginPwdFragment extends BaseLoginFragment {
    /**
     * Both fields are assigned in onCreateView, so onViewCreated can attach listeners and input
     * types to them.
     */
    private EditText passwordEdit, loginEdit;

    /**
     * Metoda służąca komunikacji z bazą danych w celu zalogowania sprzedawcy na podstawie loginu i hasła
     *
     */
    private void tryPasswordLogin() {
        try {
            TAppAndroBiller billerApp = TAppAndroBiller.getInstance();
            Operator operator = billerApp.getDatabase().getOperators(false, true, false).findByLogin(loginEdit.getText().toString());
            // An unknown login and a wrong password raise the same bad-login message, so the alert
            // does not tell which of the two failed.
            if (operator == null)
                throw new Exception(getString(R.string.fragment_login_badLogin));
            else if (!passwordEdit.getText().toString().equals(operator.getPassword()))
                throw new Exception(getString(R.string.fragment_login_badLogin));
            else {
                billerApp.setOperator(operator);
                loginOperator(operator);
            }
            // onLoginSuccess is reached only when nothing threw, that is after a match and a
            // successful loginOperator.
            if (s() instanceof BaseActivity)
                ((BaseActivity) s()).onLoginSuccess();
        } catch (Exception ex) {
            // Every failure, including the mismatch exceptions above, is shown with its message
            // under the generic error title.
            TAppAndroBiller.getAlertUi().showError(s(), getString(R.string.alertUi_error), ex.getMessage());
        }
        // Both fields are cleared and focus returns to the login field after every attempt,
        // successful or not.
        loginEdit.getText().clear();
        passwordEdit.getText().clear();
        loginEdit.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflacja
        View ret = inflater.inflate(R.layout.fragment_login_pwd, container, false);
        passwordEdit = ret.findViewById(R.id.login_edPassword);
        loginEdit = ret.findViewById(R.id.login_edLogin);

        return ret;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnLogin = view.findViewById(R.id.loginPwd_btnLogin);
        Button btnByCardCode = view.findViewById(R.id.login_btnByCardCode);

        /**
         * Metoda służąca komunikacji z bazą danych w celu zalogowania sprzedawcy na podstwaie loginu i hasła
         *
         */
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password field submits the form. Other editor actions return false
                // and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tryPasswordLogin();
                    return true;
                } else
                    return false;
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPasswordLogin();
            }
        });

        /**
         * Metoda uruchamiająca panel logowania za pomocą kodu karty
         *
         */
        btnByCardCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a transaction that passes a new LoginCardCodeFragment and the
                // content_frame container, with slide-left animations.
                if ((s() != null))
                    s().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slidein_left, R.anim.slideout_left)
                            .a(R.id.content_frame, new LoginCardCodeFragment())
                            .b();
            }
        });

        // The login mode is read from default preferences each time the view is created, with list
        // as the default, and mapped by LoginMode.fromString.
        LoginMode loginMode = LoginMode.fromString(PreferenceManager.getDefaultSharedPreferences(q())
                .getString("pl.com.galnolix.android.androbiller.loginMode", "list"));

        int inputTypeLogin = InputType.TYPE_CLASS_TEXT;

        // Only LoginDigit changes the input type. Every other mode, such as the default list,
        // keeps plain text.
        switch (loginMode) {
            case LoginDigit:
                inputTypeLogin = InputType.TYPE_CLASS_NUMBER;
                break;
            default:
                break;
        }

        loginEdit.setInputType(inputTypeLogin);
        // The password field shares the login field's input class, so in LoginDigit mode both are
        // numeric. The transformation set next hides the typed characters.
        passwordEdit.setInputType(inputTypeLogin);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void b(@Nullable Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }
}
