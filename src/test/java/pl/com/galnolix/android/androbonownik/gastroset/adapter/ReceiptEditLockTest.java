package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.*;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.gastro.set.Operator;
import app.gastro.set.OperatorList;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import stubs.BackOfficeServer;

/**
 * Opening an order from the list takes its edit lock on the server: refused with the conflict
 * message while another POS holds it, opened in the editor once it is free.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptEditLockTest {

    private static Fragment shown(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void postEditFlag(BackOfficeServer server, int receiptId, int posId, int fromPosId, boolean edit) throws Exception {
        String json = "{\"I_ReceiptId\":\"" + receiptId + "\",\"I_PosId\":\"" + posId + "\",\"I_FromPosId\":\"" + fromPosId
                + "\",\"B_Edit\":\"" + edit + "\"}";
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.getPort() + "/receipt/editflag/post")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute()) {
            assertEquals(200, r.code());
        }
    }

    @Test
    public void openOrderTakesEditLock() throws Exception {
        BackOfficeServer server = new BackOfficeServer(0).start();
        try {
            BaseActivity activity = start(server.getPort(), "1");
            TAppAndroBiller app = TAppAndroBiller.getInstance3();
            TextView click = activity.findViewById(R.id.main_tvClick);
            waitFor(() -> activity.getString(R.string.fragment_main_clickEnter).contentEquals(click.getText()));

            // jan's saved order, then locked by POS 9
            OperatorList operators = app.getDatabase2().loadOperators(true, true, false);
            for (int i = 0; i < operators.size(); i++)
                if ("jan".equals(((Operator) operators.get(i)).getLoginName())) app.setCurrentCatalog((Operator) operators.get(i));
            app.createReceipt(4);
            Receipt order = app.getCurrentReceipt();
            order.addItem(new ReceiptItem(order, app.getDatabase2().loadProduct(4), null));
            app.freezeReceipt();
            app.releaseCurrentReceipt();
            postEditFlag(server, order.getReceiptId(), order.getPosId(), 9, true);

            app.getDefaultPrefs().edit().putString("pl.com.galnolix.android.androbiller.loginMode", "login_alpha").commit();
            activity.findViewById(R.id.mainLayout).performClick();
            waitFor(() -> shown(activity) instanceof LoginPasswordFragment);
            ((EditText) activity.findViewById(R.id.login_edLogin)).setText("jan");
            ((EditText) activity.findViewById(R.id.login_edPassword)).setText("");
            activity.findViewById(R.id.loginPwd_btnLogin).performClick();
            waitFor(() -> shown(activity) instanceof ReceiptListFragment);
            RecyclerView list = activity.findViewById(R.id.receiptList_recyclerView);
            waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);

            tap(list, 0);
            String conflict = activity.getString(R.string.app_edit_flag_conflict_last_update);
            waitFor(() -> { answerDialog(); return messages.contains(conflict); });
            assertTrue(shown(activity) instanceof ReceiptListFragment);
            assertEquals(Integer.valueOf(9), server.getLockHolder(order.getPosId(), order.getReceiptId()));

            postEditFlag(server, order.getReceiptId(), order.getPosId(), 9, false);
            tap(list, 0);
            waitFor(() -> shown(activity) instanceof ProductParentFragment);
            assertEquals(Integer.valueOf(app.getStartingNumber()), server.getLockHolder(order.getPosId(), order.getReceiptId()));
            assertEquals(order.getReceiptId(), app.getCurrentReceipt().getReceiptId());
        } finally {
            server.stop();
        }
    }
}
