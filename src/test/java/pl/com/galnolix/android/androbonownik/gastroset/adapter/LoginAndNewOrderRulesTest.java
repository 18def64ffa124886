package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.*;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.payment.model.OperatorShift;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

/**
 * The rules of the login (LoginFragmentBase.completeLogin, LoginPasswordFragment) and of a new
 * order (ReceiptListFragment: the demo limit of 5 open orders while unlicensed), on the demo data.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndNewOrderRulesTest {

    private BaseActivity activity;

    @Before
    public void startInPasswordMode() {
        // No REST server (port 0): the start's receipt sync fails at once, is logged, and the start goes on.
        activity = start(0, "1");
        assertTrue(TAppAndroBiller.getInstance().isInitialized());
        openPasswordLogin(activity);
    }

    /** Logs in and returns the message of the refusal dialog, or null when the receipt list opened. */
    private String login(String user, String password) {
        messages.clear();
        enterLogin(activity, user, password);
        waitFor(() -> answerDialog() || shown(activity) instanceof ReceiptListFragment);
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Test
    public void loginRefusals() {
        assertEquals(activity.getString(R.string.fragment_login_badLogin), login("jan", "x"));
        assertEquals(activity.getString(R.string.fragment_login_badLogin), login("nobody", ""));

        sql("UPDATE OperatorProfile SET Type = ? WHERE ProfileId = 2", 2 /* Manager */);
        assertEquals(activity.getString(R.string.fragment_login_operatorIsNotSalesman), login("piotr", ""));

        sql("UPDATE OperatorShift SET ShiftStatus = ? WHERE OperatorId = 1", OperatorShift.ShiftStatus.st04_DayClosed.getCode());
        assertEquals(activity.getString(R.string.fragment_login_operatorClosedShift), login("jan", ""));

        assertEquals(null, login("anna", ""));
        assertTrue(shown(activity) instanceof ReceiptListFragment);
    }

    @Test
    public void demoLimitOfFiveOpenOrders() throws Exception {
        assertEquals(null, login("jan", ""));
        TAppAndroBiller app = TAppAndroBiller.getInstance();
        for (int table = 1; table <= 4; table++) {
            app.createReceipt(table);
            app.getDatabase2().saveReceipt(app.getCurrentReceipt(), true, true);
            app.clearCurrentReceipt();
        }
        // Four open orders: the table dialog opens. With the people count required, OK needs a
        // picked table and a count, and is disabled again when the count is cleared.
        app.getDatabase2().setConfigValue("Application", "PeopleAtTableRequired", "1");
        activity.findViewById(R.id.receiptList_floatingButton).performClick();
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.dialog_tablenumber) != null);
        GridView tables = shownDialog().findViewById(R.id.dialog_tablenumber);
        EditText people = shownDialog().findViewById(R.id.peopleAtTable);
        Button ok = ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        tables.performItemClick(tables.getChildAt(4), 4, 4);
        people.setText("2");
        assertTrue(ok.isEnabled());
        people.setText("");
        assertFalse(ok.isEnabled());
        shownDialog().cancel();
        idle();

        app.createReceipt(5);
        app.getDatabase2().saveReceipt(app.getCurrentReceipt(), true, true);
        app.clearCurrentReceipt();
        // Five: refused while unlicensed.
        messages.clear();
        activity.findViewById(R.id.receiptList_floatingButton).performClick();
        waitFor(() -> answerDialog());
        assertEquals(activity.getString(R.string.fragment_receiptlist_cannotCreateNewReceiptDueToSerialCondition), messages.get(0));
    }
}
