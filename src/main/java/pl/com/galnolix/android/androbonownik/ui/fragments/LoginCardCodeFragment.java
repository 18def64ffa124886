/*
 * Login screen where an operator signs in by typing a card code into a masked text field.
 * tryCardLogin looks the code up among the operators from the database, stores the match on the
 * application object and runs loginOperator. It then calls onLoginSuccess when s() returns a
 * BaseActivity. Both the Login button and the keyboard Done action call it, and a second button
 * moves to the password login fragment.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.os.Bundle;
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

public class LoginCardCodeFragment extends BaseLoginFragment {
    private EditText cardCodeEdit;

    private void tryCardLogin() {
        try {
            TAppAndroBiller billerApp = TAppAndroBiller.getInstance();
            Operator operator = billerApp.getDatabase().getOperators(false, true, false).findByCardCode(cardCodeEdit.getText().toString());
            // The field is checked for emptiness as well as for a match, so an empty entry is
            // rejected even if findByCardCode returns an operator for it.
            if ((operator == null) || cardCodeEdit.getText().toString().isEmpty())
                throw new Exception(getString(R.string.fragment_login_badCardCode));
            // The operator is stored before loginOperator runs, and onLoginSuccess is reached only
            // if neither step throws.
            billerApp.setOperator(operator);
            loginOperator(operator);
            if (s() instanceof BaseActivity)
                ((BaseActivity) s()).onLoginSuccess();
        } catch (Exception ex) {
            // Any failure, whether no match or an error from the database or loginOperator, is
            // shown with the exception's message as the text.
            TAppAndroBiller.getAlertUi().showError(s(), getString(R.string.alertUi_error), ex.getMessage());
        }
        // The field is cleared and refocused after every attempt, successful or not, ready for the
        // next code.
        cardCodeEdit.getText().clear();
        cardCodeEdit.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_codecard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cardCodeEdit = view.findViewById(R.id.login_edCodeCard);
        Button btnByPassword = view.findViewById(R.id.login_btnByPassword);
        Button btnLoginByCard = view.findViewById(R.id.loginCodeCard_btnLogin);

        btnLoginByCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryCardLogin();
            }
        });

        /**
         * Metoda uruchamiająca panel logowania za pomocą hasła
         *
         */

        btnByPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a transaction that passes a new LoginPwdFragment and the content_frame
                // container, with slide-left animations.
                if ((s() != null))
                    s().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slidein_left, R.anim.slideout_left)
                            .a(R.id.content_frame, new LoginPwdFragment())
                            .b();
            }
        });

        cardCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers a login. Returning false leaves other actions to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tryCardLogin();
                    return true;
                } else
                    return false;
            }
        });

        // Plain text input masked by the password transformation, so any characters can be entered
        // while the code stays hidden on screen.
        cardCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        cardCodeEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void b(@Nullable Bundle bundle) {
        super.b(bundle);
    }
}
