/*
 * Lets an operator log in by typing a card code, which is matched against the operators loaded
 * from the database. On a match the operator becomes current, the base class's completeLogin runs,
 * the role menu refreshes and the soft keyboard hides. On a failed match an alert is shown
 * instead. The login button and the keyboard's Done action both go through submitCardCode. Another
 * button swaps this fragment for the login-and-password screen, and an icon switches the masked
 * code field between a numeric and a text keyboard.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gastro.set.Operator;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

public class LoginCardCodeFragment extends LoginFragmentBase {
    /**
     * Bound in onViewCreated, and every handler in this class reads it, so none of them may run
     * before the view has been created.
     */
    private EditText cardCodeField;

    // Przełącza klawiaturę pola kodu między numeryczną a tekstową
    private void togglePasswordVisibility(View view) {
        // Only an exact TYPE_CLASS_NUMBER counts as numeric, so the first tap turns any other
        // starting type into the numeric keyboard, and later taps alternate.
        if (cardCodeField.getInputType() == InputType.TYPE_CLASS_NUMBER) {
            cardCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            cardCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Focus goes back to the field so the user can keep typing after tapping the icon.
        cardCodeField.requestFocus();
    }

    private void submitCardCode() {
        try {
            // The lookup runs before the empty check, so an empty field is also searched, and the
            // check below rejects it whatever the search returned.
            Operator operator = TAppAndroBiller.getInstance().getDatabase()
                    .loadOperators(false, true, false)
                    .findByIdCard(cardCodeField.getText().toString());

            if (operator == null || cardCodeField.getText().toString().isEmpty()) {
                // An unknown code and an empty code raise the same message, which the catch below
                // shows as an alert.
                throw new Exception(getString(R.string.fragment_login_badCardCode));
            }

            // Finish the login
            TAppAndroBiller.getInstance().setCurrentCatalog(operator);
            // completeLogin only starts a background task, so the role menu update and keyboard
            // hiding below run before the profile check and navigation happen.
            completeLogin(operator);

            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).updateMenuForRole();
            }

            //Ukryj klawiaturę kiedy wszystko przebiegło pomyślnie
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // requireView throws IllegalStateException if the fragment's view no longer
                // exists, and the catch below then reports that as an alert.
                imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
            }
        } catch (Exception x) {
            // Every failure ends here, including the validation exceptions thrown above, and its
            // message becomes the alert text.
            AndroBaseApp.getProvider().showAlertText(getActivity(),
                    getString(R.string.alertUi_error), x.getMessage());
        }

        // Clear fields for new usage
        cardCodeField.getText().clear();
        // Reached after both success and failure, so the field has been emptied either way and the
        // next code can be typed straight away.
        cardCodeField.requestFocus();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each id must exist in fragment_login_codecard, otherwise findViewById returns null and
        // attaching the listeners below fails.
        cardCodeField = (EditText) view.findViewById(R.id.login_edCodeCard);
        Button loginCodeCardButton = (Button) view.findViewById(R.id.loginCodeCard_btnLogin);  //logowanie przez kod karty
        Button passwordButton = (Button) view.findViewById(R.id.login_btnByPassword);          //logowanie przez nazwisko i hasło

        ImageView keyboardImageView = (ImageView) view.findViewById(R.id.keyboard);

        loginCodeCardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                submitCardCode();
            }
        });

        passwordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                // Change fragment to by password
                if (getActivity() != null) {
                    // The replace is not added to the back stack, so Back from the password screen
                    // does not return to this one.
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slidein_left, R.anim.slideout_left)
                            .replace(R.id.content_frame, new LoginPasswordFragment())
                            .commit();
                }
            }
        });

        cardCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; returning false for other actions leaves them to
                // the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCardCode();
                    return true;
                }
                return false;
            }
        });

        keyboardImageView.setOnClickListener(view1 -> {
            togglePasswordVisibility(view1);
        });

        // Wpisywany kod karty jest maskowany
        cardCodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view itself.
        View root = inflater.inflate(R.layout.fragment_login_codecard, container, false);
        return root;
    }
}
