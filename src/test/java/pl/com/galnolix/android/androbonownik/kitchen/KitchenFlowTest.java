package pl.com.galnolix.android.androbonownik.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.DataRepository;
import app.gastro.set.Operator;
import pl.com.galnolix.android.androbonownik.AppTestSupport;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.KitchenServersConfigFragment;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.ReceiptListFragment;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.synchronization.ForegroundSyncService;
import pl.com.galnolix.android.androbonownik.ui.dialogs.FiscalPrinterDialog;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import stubs.KitchenDisplayServer;
import stubs.PrintServer;
import stubs.Udr;

/**
 * Kitchen jobs from the app, against the kitchen display and print server stand-ins and mosquitto:
 * a saved order goes to the kitchen display (printer 1) and the remote kitchen printer (printer 2)
 * on the next sync; broker messages set the kitchen status on the order list and start a sync; the
 * settings' Test buttons; resending from the order list menu; a failed print or display post kept
 * for the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class KitchenFlowTest {
    private KitchenDisplayServer kds;
    private PrintServer printServer;
    private Process broker;
    private int brokerPort;

    @After
    public void stopServers() throws Exception {
        AppTestSupport.stopServer();
        if (kds != null) kds.stop();
        if (printServer != null) printServer.stop();
        if (broker != null) {
            broker.destroy();
            broker.waitFor();
        }
    }

    /** Debian's mosquitto on a free port, bound to 127.0.0.1 by a config file in a temp dir; the app's broker port pref points at it. */
    private void startBroker() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            brokerPort = s.getLocalPort();
        }
        File dir = Files.createTempDirectory("mosquitto").toFile();
        File conf = new File(dir, "mosquitto.conf");
        Files.write(conf.toPath(), ("listener " + brokerPort + " 127.0.0.1\nallow_anonymous true\npersistence false\n").getBytes(StandardCharsets.UTF_8));
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "mosquitto.log")).start();
        AppTestSupport.waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", brokerPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("KitchenServer__MessageBrokerPort", String.valueOf(brokerPort)).commit();
    }

    /** Publishes on the app's topic, retained so that it reaches a subscription made later. */
    private void publish(String message) {
        Mqtt3BlockingClient client = MqttClient.builder().useMqttVersion3().serverHost("127.0.0.1").serverPort(brokerPort).buildBlocking();
        client.connect();
        client.publishWith().topic("PCGMB").payload(message.getBytes(StandardCharsets.UTF_8)).qos(MqttQos.AT_LEAST_ONCE).retain(true).send();
        client.disconnect();
    }

    /** Kitchen display 1 and the fiscal kitchen printer (config number 2) on the stand-ins; lists and products synced. */
    private BaseActivity startWithKitchen() throws Exception {
        kds = new KitchenDisplayServer(0).start();
        printServer = new PrintServer(0).start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("pl.com.galnolix.android.androbiller.kitchenActive", true)
                .putInt("KitchenServersCount", 1)
                .putString("KitchenServer_1_IpAddress", "127.0.0.1").putInt("KitchenServer_1_PortNumber", kds.getPort())
                .putBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", true)
                .putString("KitchenServer_FISCAL_IpAddress", "127.0.0.1").putInt("KitchenServer_FISCAL_PortNumber", printServer.getPort())
                .putInt("KitchenServer_FISCAL_ConfigNumber", 2)
                .putBoolean("pl.com.galnolix.android.androbiller.kitchenAutoSendFreeze", true).commit();
        BaseActivity activity = AppTestSupport.startWithServer();
        TAppAndroBiller app = TAppAndroBiller.getInstance();
        app.updateListsWithDialog(activity);
        AppTestSupport.waitFor(() -> app.hasProductSync() && !app.isPaused());
        Operator anna = app.getDatabase2().loadOperators(false, true, true).findByLoginName("anna");
        app.setCurrentCatalog(anna);
        return activity;
    }

    /** Opens an order at the table with the given products, saves it as the back key does, and waits until it is pushed to the kitchen. */
    private Receipt saveOrder(BaseActivity activity, int table, int... productIds) throws Exception {
        TAppAndroBiller app = TAppAndroBiller.getInstance();
        app.createReceipt(table);
        Receipt receipt = app.getCurrentReceipt();
        for (int id : productIds)
            receipt.addItem(new ReceiptItem(receipt, app.getDatabase2().loadProduct(id), null));
        activity.freezeActiveReceipt();
        AppTestSupport.waitFor(() -> {
            try {
                Receipt.KitchenOrderStatus status = receipt.getReceiptId() == 0 ? null
                        : app.getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId()).getKitchenOrderStatus();
                return status == Receipt.KitchenOrderStatus.ksWaiting || status == Receipt.KitchenOrderStatus.ksErrorKitchenConnection;
            } catch (Exception e) {
                return false;
            }
        });
        return receipt;
    }

    @Test
    public void savedOrderReachesKitchenDisplayAndPrintServer() throws Exception {
        BaseActivity activity = startWithKitchen();
        // The kitchen order number takes two digits: after 99 comes 1.
        TAppAndroBiller.getInstance().getDatabase2().saveDocCounter(DataRepository.DocumentType.dtFrozenReceipt, 99);
        saveOrder(activity, 5, 1, 6);
        assertEquals(1, TAppAndroBiller.getInstance().getDatabase2().getDocCounter(DataRepository.DocumentType.dtFrozenReceipt));

        TAppAndroBiller.getInstance().syncFrozenReceiptsManually(activity, true);
        AppTestSupport.waitFor(() -> kds.getDocuments().size() == 1 && printServer.getPrinted().size() == 1);
        assertEquals("A01", Udr.string(kds.getDocuments().get(0), "orderNo"));

        List<Map<String, Object>> kdsItems = Udr.structs(kds.getDocuments().get(0), "Items");
        assertEquals(1, kdsItems.size());
        assertEquals("Rosół z makaronem", Udr.string(kdsItems.get(0), "ItemName"));
        assertEquals(1, Double.parseDouble(Udr.string(kdsItems.get(0), "ItemQuantity")), 0);
        assertEquals("5", Udr.string(kds.getDocuments().get(0), "GastroTableNo"));
        Map<String, Object> printed = printServer.getPrinted().get(0);
        assertEquals("Kompot", ((Map<?, ?>) ((List<?>) printed.get("Items")).get(0)).get("ItemName"));
    }

    @Test
    public void kitchenStatusAndRefreshFromBroker() throws Exception {
        startBroker();
        BaseActivity activity = startWithKitchen();
        TAppAndroBiller app = TAppAndroBiller.getInstance();
        // Leaving the settings restarts sync; with products synced the app starts ForegroundSyncService, created here as the system would.
        app.restartSync();
        AppTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ForegroundSyncService.class, started).create();
        Receipt receipt = saveOrder(activity, 7, 1);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ReceiptListFragment()).commitNow();
        RecyclerView list = activity.findViewById(R.id.receiptList_recyclerView);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getLayoutManager().findViewByPosition(0) != null);

        publish("KITCHEN_ORDER_STATUS:Done:A01");

        AppTestSupport.waitFor(() -> {
            View row = list.getLayoutManager().findViewByPosition(0);
            ImageView icon = row == null ? null : row.findViewById(R.id.rowlayout_receiptlist_imgKitchenStatus);
            return icon != null && icon.getDrawable() != null
                    && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.mipmap.icon_potboiling_120;
        });
        assertEquals(Receipt.KitchenOrderStatus.ksDone,
                app.getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId()).getKitchenOrderStatus());

        // A refresh request from the broker runs the receipt sync, which sends the queued kitchen
        // order and keeps the status.
        publish("REFRESH_RECEIPT_LIST");
        AppTestSupport.waitFor(() -> kds.getDocuments().size() == 1 && !app.isPaused());
        assertEquals(Receipt.KitchenOrderStatus.ksDone,
                app.getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId()).getKitchenOrderStatus());
    }

    @Test
    public void kitchenServerTestButtonChecksDisplayAndBroker() throws Exception {
        startBroker();
        BaseActivity activity = startWithKitchen();
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new KitchenServersConfigFragment()).commit();
        activity.getFragmentManager().executePendingTransactions();
        AppTestSupport.idle();
        RecyclerView list = activity.findViewById(R.id.kitchenservers_list);
        View test = null;
        for (int i = 0; test == null && i < list.getChildCount(); i++)
            test = list.getChildAt(i).findViewById(R.id.btn_test);
        test.performClick();

        String connected = activity.getString(R.string.uzyskano_polczenie_z_uslug_szybkich_powiadomien);
        AppTestSupport.waitAnswering(() -> AppTestSupport.messages.contains(connected));
        assertEquals(1, kds.getTestCount());
    }

    /**
     * A server added to the first of two instances is saved in instance order and loads back whole;
     * the instances' minus then drops the highest instance, not the one of the last-added server.
     */
    @Test
    public void kitchenServersConfigKeepsInstanceOrder() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("KitchenServersCount", 2).putInt("KitchenServer_2_InstanceId", 2).commit();
        BaseActivity activity = AppTestSupport.startWithServer();

        addServerToFirstInstance(activity);
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("[1, 1, 2]", savedInstanceIds(prefs));

        addServerToFirstInstance(activity);
        activity.findViewById(R.id.ksinstances_minus).performClick();
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("[1, 1, 1]", savedInstanceIds(prefs));
    }

    private static void addServerToFirstInstance(BaseActivity activity) {
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new KitchenServersConfigFragment()).commit();
        activity.getFragmentManager().executePendingTransactions();
        AppTestSupport.idle();
        RecyclerView list = activity.findViewById(R.id.kitchenservers_list);
        list.getChildAt(0).findViewById(R.id.instances_plus).performClick();
        AppTestSupport.idle();
    }

    private static String savedInstanceIds(SharedPreferences prefs) {
        SparseArray<KitchenServer> servers = KitchenServerSettings.loadServers(prefs, false);
        List<Integer> ids = new java.util.ArrayList<>();
        for (int i = 0; i < servers.size(); i++) ids.add(servers.valueAt(i).getInstanceId());
        return ids.toString();
    }

    /** Binds again to a port just closed, once the closed server's accept has let go of it. */
    private static <T> T bound(java.util.concurrent.Callable<T> server) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return server.call();
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * A print server that registers and releases the resource but drops the connection on the
     * print request.
     */
    private static ServerSocket droppingPrintServer(int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    StringBuilder buf = new StringBuilder();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0; ) {
                        buf.append(new String(b, 0, n, StandardCharsets.UTF_8));
                        int end;
                        while ((end = buf.indexOf("</Packet>")) >= 0) {
                            String packet = buf.substring(0, end);
                            buf.delete(0, end + "</Packet>".length());
                            Matcher d = Pattern.compile("Description=\"([^\"]*)\"").matcher(packet);
                            Matcher id = Pattern.compile(" Id=\"([^\"]*)\"").matcher(packet);
                            if (!d.find() || !id.find() || d.group(1).equals("UdrData")) return;
                            out.write(("<Packet Description=\"" + d.group(1) + "\" Id=\"" + id.group(1) + "\"><Item Type=\"STRUCT\" Name=\"\">"
                                    + "<Item Type=\"BOOLEAN\" Name=\"IsSuccess\" Value=\"true\" IsNull=\"false\"/></Item></Packet>").getBytes(StandardCharsets.UTF_8));
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // next connection
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** A print that fails ends the batch: the order stays queued, marked, and goes out on the next sync. */
    @Test
    public void failedKitchenPrintIsRequeuedForNextSync() throws Exception {
        BaseActivity activity = startWithKitchen();
        TAppAndroBiller app = TAppAndroBiller.getInstance();
        int port = printServer.getPort();
        printServer.stop();
        ServerSocket dropping = bound(() -> droppingPrintServer(port));
        saveOrder(activity, 3, 6);

        app.syncFrozenReceiptsManually(activity, true);
        AppTestSupport.waitFor(() -> app.getMessages().size() > 0 && !app.isPaused());
        dropping.close();

        printServer = bound(() -> new PrintServer(port).start());
        app.syncFrozenReceiptsManually(activity, true);
        AppTestSupport.waitFor(() -> printServer.getPrinted().size() == 1);
        assertEquals("Kompot", ((Map<?, ?>) ((List<?>) printServer.getPrinted().get(0).get("Items")).get(0)).get("ItemName"));
    }

    /** A post to the kitchen display that fails keeps the order queued; the next send delivers it once. */
    @Test
    public void failedKitchenPostIsRequeuedForNextSend() throws Exception {
        BaseActivity activity = startWithKitchen();
        KitchenConnection kitchen = TAppAndroBiller.getInstance().getKitchenPrinter();
        int port = kds.getPort();
        kds.stop();
        saveOrder(activity, 4, 1);

        kitchen.sendPending(activity, null);
        kds = bound(() -> new KitchenDisplayServer(port).start());
        kitchen.sendPending(activity, null);
        assertEquals(1, kds.getDocuments().size());
        assertEquals("4", Udr.string(kds.getDocuments().get(0), "GastroTableNo"));
    }

    /** An order saved while the kitchen display is down is marked; "send to kitchen" from the list menu sends it again. */
    @Test
    public void resendFromOrderListMenu() throws Exception {
        BaseActivity activity = startWithKitchen();
        TAppAndroBiller app = TAppAndroBiller.getInstance();
        int port = kds.getPort();
        kds.stop();
        Receipt receipt = saveOrder(activity, 4, 1);
        assertEquals(Receipt.KitchenOrderStatus.ksErrorKitchenConnection,
                app.getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId()).getKitchenOrderStatus());
        kds = bound(() -> new KitchenDisplayServer(port).start());
        AppTestSupport.answerDialog();
        app.syncReceiptsFromServer(app.getDefaultPrefs(), null);   // the mark is kept through a receipt sync
        assertEquals(Receipt.KitchenOrderStatus.ksErrorKitchenConnection,
                app.getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId()).getKitchenOrderStatus());
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ReceiptListFragment()).commitNow();
        RecyclerView list = activity.findViewById(R.id.receiptList_recyclerView);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getLayoutManager().findViewByPosition(0) != null);

        AppTestSupport.tap(list, 0);
        AppTestSupport.clickPopupItem(R.id.menu_receiptlist_sendToKitchen);
        AppTestSupport.waitFor(() -> kds.getTestCount() == 1 && !app.isPaused());
        AppTestSupport.waitFor(() -> {
            try {
                return app.getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId()).getKitchenOrderStatus()
                        == Receipt.KitchenOrderStatus.ksWaiting;
            } catch (Exception e) {
                return false;
            }
        });
        app.syncFrozenReceiptsManually(activity, true);
        AppTestSupport.waitFor(() -> !kds.getDocuments().isEmpty());
    }

    @Test
    public void fiscalPrinterDialogTestsAndSaves() throws Exception {
        BaseActivity activity = startWithKitchen();
        FiscalPrinterDialog.show(activity, true);
        AppTestSupport.idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) AppTestSupport.shownDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();

        String connected = activity.getString(R.string.pl_com_galnolix_android_androbiller_kitchenFiscalPrinter_test_establishedConnection);
        AppTestSupport.waitAnswering(() -> AppTestSupport.messages.contains(connected));
        assertTrue(printServer.getEvents().stream().anyMatch("ReleaseResource"::equalsIgnoreCase));
        ((EditText) dialog.findViewById(R.id.fiscal_number_edit)).setText("5");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(5, TAppAndroBiller.getInstance().getPreferences().getInt("KitchenServer_FISCAL_ConfigNumber", -1));
    }
}
