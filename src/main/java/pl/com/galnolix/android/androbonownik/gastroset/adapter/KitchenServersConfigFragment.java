/*
 * Loads the kitchen server list from the app preferences, lets the user edit it in a RecyclerView
 * grouped by instance id, and writes it back on save. onViewCreated fills the shared servers
 * SparseArray and the instanceIds set, then hands servers to KitchenServersAdapter. The adapter
 * turns servers into one header row per instance (ServerItem) followed by one row per server
 * (InstanceItem). Text watchers write edits straight into the KitchenServer objects held in
 * servers. The add and remove methods change servers and instanceIds and then call updateItems to
 * rebuild every row. Each header can also run an HTTP check and then an MQTT check against its
 * host on a worker thread.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenServer;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenServerSettings;
import pl.com.galnolix.android.androbonownik.mqtt.MqttBridge;
import app.dialog.BaseApplication;
import app.dialog.LoadingDialog;
import app.ui.progress.DialogReporter;
import app.datetime.DateUtils;
import app.datetime.Stopwatch;

public class KitchenServersConfigFragment extends Fragment {
    /**
     * Adapter positions of header rows whose port field has been unlocked by a long press;
     * onBindViewHolder reads it to restore that state on rebind, and updateItems clears it because
     * positions shift when rows are rebuilt.
     */
    private final HashSet<Integer> editablePositions = new HashSet<>();

    private SharedPreferences preferences;
    /**
     * Keys are server ids, starting at 1. Key order is the order used for validation; saving
     * renumbers the servers in instance order.
     */
    private SparseArray<KitchenServer> servers;
    private KitchenServersAdapter adapter;
    /**
     * Distinct instance ids currently in servers. It is collected once in onViewCreated and then
     * kept in step by addInstances and removeInstances; its size is the count shown in
     * instancesEdit.
     */
    private Set<Integer> instanceIds;
    private EditText instancesEdit;
    private EditText brokerPortEdit;

    /**
     * Adds one more server to the given server's instance under the lowest free key, copying the
     * address, port and instance id. For example, with keys 1, 2 and 4 in use the loop stops at 3.
     */
    private void addServer(KitchenServer server) {
        int id = 1;
        while (servers.get(id) != null) {
            ++id;
        }

        // Tworzy nową podsieć
        servers.put(id, new KitchenServer(id, server.getIpAddress(), server.getPort(),
                server.getInstanceId(), id));

        // Rebuilds all rows so the new server gets its own row and the header's server count is
        // refreshed.
        adapter.updateItems(servers);
    }

    /**
     * Appends instances, each holding one server under the lowest free key and using an instance
     * id one above the current maximum. instanceIds must not be empty, because Collections.max
     * throws on an empty collection. For example, with instances {1, 2} and keys 1 to 3, one call
     * puts key 4 with instance id 3.
     */
    private void addInstances(int instances) {
        String ipAddress;
        Integer port;
        int id = 1;
        // id is not reset between iterations: the key found last time is now taken, so the search
        // carries on upward from it.
        for (int i = 0; i < instances ; i++) {
            // Szuka pierwszego wolnego indeksu
            while (servers.get(id) != null) {
                id++;
            }

            // Domyślnie Id instancji dla kolejnej instancji
            final Integer instanceId = Collections.max(instanceIds) + 1;

            // Domyślny adres IP
            ipAddress = "192.168.0.16";
            port = 8001;

            // Jeżeli istnieje poprzednia podsieć, kopiuje jej adres i port
            if (id > 0 && servers.get(id - 1) != null) {
                // The new server inherits the address and port of the server just below its key.
                // This gives it the same host as the previous entry, which the user can change
                // later in its header row.
                ipAddress = servers.get(id - 1).getIpAddress();
                port = servers.get(id - 1).getPort();
            }

            // Tworzy nową instancję
            servers.put(id, new KitchenServer(id, instanceId, ipAddress, port));

            // Dodaje nową instancję do zbioru
            instanceIds.add(instanceId);
        }

        adapter.updateItems(servers);
    }

    /**
     * Writes the count and four entries per server under keys 1..count, in ascending instance
     * order, as loadServers reads them back and the order check expects. Any exception is logged
     * and returns false, which keeps the fragment open.
     */
    private boolean saveSettings() {
        try {
            // Nothing is written until apply below. If an exception is thrown earlier, the editor
            // is dropped and the stored settings stay as they were.
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("KitchenServersCount", servers.size());
            // The TreeSet gives ascending instance ids, and getServersByInstance keeps key order
            // inside each instance. With instances 2 and 1 at keys 1 and 2, the server of instance
            // 1 is written first.
            ArrayList<KitchenServer> ordered = new ArrayList<>();
            for (Integer instanceId : new TreeSet<>(instanceIds)) {
                ordered.addAll(getServersByInstance(instanceId));
            }
            for (int i = 0; i < ordered.size(); i++) {

                // Pobiera konfigurację danej podsieci
                KitchenServer server = ordered.get(i);
                // Stored keys are renumbered 1..count with no gaps, even when servers has holes
                // left by removals.
                int id = i + 1;

                editor.putString("KitchenServer_" + id + "_IpAddress", server.getIpAddress().trim());
                editor.putInt("KitchenServer_" + id + "_PortNumber", server.getPort());
                editor.putInt("KitchenServer_" + id + "_ConfigNumber", server.getConfigNumber());
                editor.putInt("KitchenServer_" + id + "_InstanceId", server.getInstanceId());
            }

            // Zapisujemy port message brokera
            editor.putString("KitchenServer__MessageBrokerPort", brokerPortEdit.getText().toString());

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            // Ponowna inicjalizacja drukarki kuchennej
            TAppAndroBiller.getInstance().initKitchenPrinter();
        } catch (Exception ex) {
            BaseApplication.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    /**
     * Returns true only if instance ids are non-decreasing in key order; an empty list passes. For
     * example, keys 1, 2 and 3 with instances 1, 2 and 1 give [1, 2, 1], which differs from the
     * sorted [1, 1, 2] and fails.
     */
    private boolean isOrderValid() {

        // Sprawdza, czy id instancji podsieci występują w kolejności rosnącej
        ArrayList<Integer> idOrder = new ArrayList<>();

        // SparseArray.valueAt walks entries in ascending key order, so idOrder follows the keys.
        for (int i = 0; i < servers.size(); i++) {
            idOrder.add(servers.valueAt(i).getInstanceId());
        }

        ArrayList<Integer> sortedIds = new ArrayList<>();
        sortedIds.addAll(idOrder);
        Collections.sort(sortedIds);

        if (!idOrder.equals(sortedIds)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the instance ids in the order they first appear in key order, with duplicates
     * removed, or null when servers has not been loaded yet.
     */
    private Set<Integer> collectInstanceIds() {
        if (servers == null) {
            return null;
        }

        final Set<Integer> instanceIds = new LinkedHashSet<>();
        for (int i = 0; i < servers.size(); i++) {
            instanceIds.add(servers.valueAt(i).getInstanceId());
        }

        return instanceIds;
    }

    /**
     * The local list shadows the field, so the field is reached through this.servers. Matches come
     * back in ascending key order.
     */
    private ArrayList<KitchenServer> getServersByInstance(Integer instanceId) {
        final ArrayList<KitchenServer> servers = new ArrayList<>();
        for (int i = 0; i < this.servers.size(); i++) {
            KitchenServer server = this.servers.valueAt(i);
            if (server.getInstanceId().equals(instanceId)) {
                servers.add(server);
            }
        }

        return servers;
    }

    /**
     * Gives the number shown in each header's server counter and the value the per-instance minus
     * button checks before removing.
     */
    private int countServersByInstance(Integer instanceId) {
        int count = 0;
        for (int i = 0; i < servers.size(); i++) {
            if (servers.valueAt(i).getInstanceId().equals(instanceId)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Removes the server of the same instance that has the highest key, not necessarily the one
     * passed in. The loop stops before index 0, so the entry with the lowest key is never removed
     * here. For example, with instance 2 at keys 2 and 4, key 4 goes.
     */
    private void removeServer(KitchenServer server) {
        for (int i = servers.size() - 1; i > 0 ; i--) {
            if (servers.valueAt(i).getInstanceId().equals(server.getInstanceId())) {
                servers.removeAt(i);
                break;
            }
        }

        adapter.updateItems(servers);
    }

    /**
     * Each step takes the highest instance id and deletes all of its servers by key. The minus
     * button only calls this while more than one instance remains.
     */
    private void removeInstances(int instances) {
        for (int i = 0; i < instances; i++) {

            // Pobiera instancję z tyłu
            final Integer instanceId = Collections.max(instanceIds);

            // Usuwa wszystkie podsieci należące do instancji
            for (KitchenServer server : getServersByInstance(instanceId)) {
                // Removes by the server's id, which matches its key for servers put by addServer
                // and addInstances.
                servers.remove(server.getId());
            }

            // Usuwa instancję ze zbioru instancji
            instanceIds.remove(instanceId);
        }

        adapter.updateItems(servers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kitchenserversconfig, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Everything below reads and writes this preferences object, including saveSettings.
        preferences = TAppAndroBiller.getInstance().getPreferences();

        final ImageButton instancesPlus = (ImageButton) view.findViewById(R.id.ksinstances_plus);
        final ImageButton instancesMinus = (ImageButton) view.findViewById(R.id.ksinstances_minus);

        // Ładuje podsieci z ustawień
        servers = KitchenServerSettings.loadServers(preferences, false);

        // Saved data whose instance ids are out of key order is shown as an alert, then loaded
        // again with the flag set to true.
        if (!isOrderValid()) {
            String message = String.format(getResources().getString(
                            R.string.fragment_kitchenserversconfig_instanceid_error_idOrder));

            AndroBaseApp.getProvider().showAlertText(getActivity(), "Zrestartuj konfigurację", message);

            // Ponownie ładuje podsieci z ustawień
            servers = KitchenServerSettings.loadServers(preferences, true);
        }

        // Needs the final servers, so it runs after any reload above.
        instanceIds = collectInstanceIds();

        String brokerPort = KitchenServerSettings.getMessageBrokerPort(preferences);
        brokerPortEdit = (EditText) view.findViewById(R.id.ed_ksmessagebrokerport);
        brokerPortEdit.setText(brokerPort, TextView.BufferType.EDITABLE);

        instancesEdit = (EditText) view.findViewById(R.id.ed_ksinstances);
        // The field is disabled, so the count changes only through the plus and minus buttons
        // below. The filter keeps values in 1..999.
        instancesEdit.setText("" + instanceIds.size(), TextView.BufferType.EDITABLE);
        instancesEdit.setEnabled(false);
        instancesEdit.setFilters(new InputFilter[] { new InputRangeFilter(1, 999) });
        instancesPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String value = instancesEdit.getText().toString();
                    if (!value.equals("")) {
                        // A new instance is added only below 999, and the text is then reset from
                        // instanceIds. An unparsable value is swallowed by the catch, and the
                        // field keeps its text.
                        if (Integer.parseInt(value) < 999) {
                            addInstances(1);
                            value =  "" + instanceIds.size();
                        }
                    }

                    instancesEdit.setText(value, TextView.BufferType.EDITABLE);
                } catch (Exception ex) {

                }
            }
        });

        instancesMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String value = instancesEdit.getText().toString();
                    if (!value.equals("")) {
                        // Removal stops at one instance, which keeps instanceIds non-empty for the
                        // Collections.max calls in addInstances and removeInstances.
                        if (Integer.parseInt(value) > 1) {
                            removeInstances(1);
                            value = "" + instanceIds.size();
                        }
                    }

                    instancesEdit.setText(value, TextView.BufferType.EDITABLE);
                } catch (Exception ex) {

                }
            }
        });

        // Configure the RecyclerView
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.kitchenservers_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter field is assigned here. addServer and the other methods that call
        // adapter.updateItems are reached only from click handlers, which can run only after this
        // point.
        recyclerView.setAdapter(adapter = new KitchenServersAdapter(servers));

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        Button saveButton = (Button) view.findViewById(R.id.btn_save);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving. The edits lived only in servers, and onViewCreated loads
                // servers again from the preferences next time.
                getActivity().getFragmentManager().popBackStack();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment stays open when saving fails, so the user keeps the edits and can
                // retry.
                if (saveSettings()) {
                    getActivity().getFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Common view of an adapter row, used for sorting by instance id and for finding the server
     * behind a row.
     */
    private interface Item {

        Integer getInstanceId();
        KitchenServer getServer();
    }

    /**
     * Row for one server, shown with card_kitcheninstance (view type 1). It edits that server's
     * config number.
     */
    private class InstanceItem implements Item {

        private final KitchenServer server;

        private InstanceItem(KitchenServer server) {
            this.server = server;
        }

        @Override
        public Integer getInstanceId() {
            return server.getInstanceId();
        }

        @Override
        public KitchenServer getServer() {
            return server;
        }
    }

    /**
     * Header row for one instance, shown with card_kitchenserver (view type 0). It wraps the first
     * server of the instance by key; its address and port edits apply to every server of the
     * instance.
     */
    private class ServerItem implements Item {

        private final KitchenServer server;

        private ServerItem(KitchenServer server) {
            this.server = server;
        }

        @Override
        public Integer getInstanceId() {
            return server.getInstanceId();
        }

        @Override
        public KitchenServer getServer() {
            return server;
        }
    }

    /**
     * Flattens servers into rows: each instance gives one ServerItem header followed by one
     * InstanceItem per server.
     */
    private class KitchenServersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Rebuilt from scratch by buildItems on every change, so positions are valid only until
         * the next updateItems.
         */
        private final ArrayList<Item> items = new ArrayList<>();

        KitchenServersAdapter(SparseArray<KitchenServer> servers) {
            buildItems(servers);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * View type 1 marks per-server rows and 0 marks instance headers. onCreateViewHolder and
         * onBindViewHolder use the same numbers.
         */
        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof InstanceItem) {
                return 1;
            }

            return 0;
        }

        private Item getItem(int adapterPosition) {
            return items.get(adapterPosition);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new InstanceViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_kitcheninstance, parent, false));
            }

            return new ServerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_kitchenserver, parent, false));
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final Item item = items.get(position);
            if (holder.getItemViewType() == 1) {
                KitchenServer server = ((InstanceItem) item).server;

                InstanceViewHolder instanceHolder = (InstanceViewHolder) holder;
                // setText also fires the row's TextWatcher, which writes the same config number
                // back to the server.
                instanceHolder.quantityEdit.setText(server.getConfigNumber().toString(), TextView.BufferType.EDITABLE);
                instanceHolder.nameView.setText(getString(R.string.fragment_kitchenserversconfig_instanceid) +
                        server.getId().toString());

            } else {
                KitchenServer server = ((ServerItem) item).server;

                ServerViewHolder serverHolder = (ServerViewHolder) holder;

                // These setText calls fire the header's watchers, which write the same port and
                // address to every server of the instance.
                serverHolder.portEdit.setText(server.getPort().toString(), TextView.BufferType.EDITABLE);
                serverHolder.ipEdit.setText(server.getIpAddress(), TextView.BufferType.EDITABLE);
                serverHolder.instancesEdit.setText("" + countServersByInstance(server.getInstanceId()), TextView.BufferType.EDITABLE);

                // The lambda captures the position at bind time, and onServerLongClick records
                // that position.
                serverHolder.portEdit.setOnLongClickListener(view -> onServerLongClick(serverHolder, position, view));

                // Rebinding a recycled holder must set both states; otherwise a holder unlocked
                // for one position could show its port unlocked at another.
                if (editablePositions.contains(position)){
                    serverHolder.portEdit.setFocusable(true);
                    serverHolder.portEdit.setFocusableInTouchMode(true);
                    serverHolder.portEdit.setAlpha(1.0f);
                    serverHolder.portMinus.setEnabled(true);
                    serverHolder.portPlus.setEnabled(true);
                }else {
                    serverHolder.portEdit.setFocusable(false);
                    serverHolder.portEdit.setAlpha(0.5f);
                    serverHolder.portMinus.setEnabled(false);
                    serverHolder.portPlus.setEnabled(false);
                }
            }

        }

        /**
         * Adds one per-server row for each server in key order and records the first server seen
         * for each instance id. It then sorts and inserts the headers. For example, keys 1, 2 and
         * 3 with instances 1, 2 and 1 become [H1, key 1, key 3, H2, key 2]. Collections.sort is
         * stable, so key order is kept within an instance.
         */
        private void buildItems(SparseArray<KitchenServer> servers) {
            final SparseArray<KitchenServer> instances = new SparseArray<>();

            for (int i = 0; i < servers.size(); i++) {
                KitchenServer server = servers.valueAt(i);
                items.add(new InstanceItem(server));

                if (instances.get(server.getInstanceId()) == null) {
                    instances.put(server.getInstanceId(), server);
                }
            }

            // With one row there is nothing to sort, and the single server gets its header
            // directly in the else branch.
            if (items.size() > 1) {
                // Sortuje po id instancji
                Collections.sort(items, new Comparator<Item>() {
                    @Override
                    public int compare(Item i1, Item i2) {
                        return i1.getInstanceId().compareTo(i2.getInstanceId());
                    }
                });

                // Wstawia element serwera przed pierwszym elementem każdej instancji
                for (int i = 0; i < items.size(); i++) {
                    // After a header is inserted at i, the next pass sees the shifted server row.
                    // Its instance has already been removed from instances, so each instance gets
                    // exactly one header.
                    Integer instanceId = items.get(i).getInstanceId();
                    if (instances.get(instanceId) != null) {
                        items.add(i, new ServerItem(instances.get(instanceId)));
                        instances.remove(instanceId);
                    }
                }
            } else {
                // Puts the only server's header in front of its row.
                items.add(0, new ServerItem(servers.valueAt(0)));
            }
        }

        private void updateItems(SparseArray<KitchenServer> servers) {
            items.clear();
            // Unlocked positions are cleared because the rebuilt rows may land at different
            // positions.
            editablePositions.clear();
            buildItems(servers);

            this.notifyDataSetChanged();
        }

        /**
         * A long press unlocks the port field for this position and records it, so a later rebind
         * keeps it unlocked until the rows are rebuilt. Returning true consumes the long click.
         */
        private boolean onServerLongClick(ServerViewHolder holder, int position, View view) {
            holder.portEdit.setFocusable(true);
            holder.portEdit.setFocusableInTouchMode(true);
            holder.portEdit.requestFocus();
            holder.portEdit.setAlpha(1.0f);
            holder.portMinus.setEnabled(true);
            holder.portPlus.setEnabled(true);

            editablePositions.add(position);
            return true;
        }

        /**
         * Holder for a per-server row. Its field edits the config number of the server with the
         * row's id.
         */
        class InstanceViewHolder extends RecyclerView.ViewHolder {

            final EditText quantityEdit;
            final ImageButton minusButton;
            final ImageButton plusButton;
            final TextView nameView;

            InstanceViewHolder(View view) {
                super(view);

                quantityEdit = view.findViewById(R.id.etNo);
                minusButton = view.findViewById(R.id.no_minus);
                plusButton = view.findViewById(R.id.no_plus);
                nameView = view.findViewById(R.id.tvName);

                // The filter keeps the config number within 1..999 while typing.
                quantityEdit.setFilters(new InputFilter[] { new InputRangeFilter(1, 999) });
                quantityEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().equals("")) {
                            return;
                        }

                        try {
                            final int configNumber = Integer.parseInt(s.toString());
                            // The row is looked up by its current adapter position at edit time,
                            // not at bind time.
                            final Item item = getAdapter().getItem(getAdapterPosition());
                            final Integer id = item.getServer().getId();

                            // Every entry whose id equals the row's server id is updated.
                            for (int i = 0; i < servers.size(); i++) {
                                if (servers.valueAt(i).getId().equals(id)) {
                                    servers.valueAt(i).setConfigNumber(configNumber);
                                }
                            }
                        } catch (NumberFormatException ex) {

                        }
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = quantityEdit.getText().toString();
                        if (!value.equals("")) {
                            // The buttons step by one within 1..999 and leave the value unchanged
                            // at the ends. setText then triggers the watcher above, which stores
                            // the value.
                            if (Integer.parseInt(value) < 999) {
                                value = String.valueOf(Integer.parseInt(value) + 1);
                            }
                        }

                        quantityEdit.setText(value);
                    }
                });

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = quantityEdit.getText().toString();
                        if (!value.equals("")) {
                            if (Integer.parseInt(value) > 1) {
                                value = String.valueOf(Integer.parseInt(value) - 1);
                            }
                        }

                        quantityEdit.setText(value);
                    }
                });
            }

            private KitchenServersAdapter getAdapter() {
                return KitchenServersAdapter.this;
            }
        }

        /**
         * Holder for an instance header. It edits the address and port shared by the whole
         * instance, changes how many servers the instance has, and runs the connection test.
         */
        class ServerViewHolder extends RecyclerView.ViewHolder {

            final ImageButton portMinus;
            final ImageButton portPlus;
            final EditText portEdit;
            final EditText ipEdit;
            final Button testButton;
            final EditText instancesEdit;
            final ImageButton instancesMinus;
            final ImageButton instancesPlus;

            ServerViewHolder(View view) {
                super(view);

                testButton = (Button) view.findViewById(R.id.btn_test);
                portEdit = (EditText) view.findViewById(R.id.etPORT);
                ipEdit = (EditText) view.findViewById(R.id.etIP);

                instancesEdit = (EditText) view.findViewById(R.id.etInstances);
                instancesMinus = (ImageButton) view.findViewById(R.id.instances_minus);
                instancesPlus = (ImageButton) view.findViewById(R.id.instances_plus);

                portMinus = (ImageButton) view.findViewById(R.id.port_minus);
                portPlus = (ImageButton) view.findViewById(R.id.port_plus);

                // The filter keeps the port in 1..99999 while typing.
                portEdit.setFilters(new InputFilter[] { new InputRangeFilter(1, 99999) });
                portEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().equals("")) {
                            return;
                        }

                        try {
                            final int port = Integer.parseInt(s.toString());
                            final Item item = getAdapter().getItem(getAdapterPosition());
                            final Integer instance = item.getInstanceId();

                            // Every server of the header's instance gets the same port, which
                            // keeps one port per instance.
                            for (int i = 0; i < servers.size(); i++) {
                                if (servers.valueAt(i).getInstanceId().equals(instance)) {
                                    servers.valueAt(i).setPort(port);
                                }
                            }

                        } catch (NumberFormatException ex) {

                        }
                    }
                });

                // No filter here. Any non-empty text is copied as the address of every server of
                // the instance, and saveSettings trims it later.
                ipEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().equals("")) {
                            return;
                        }

                        final Item item = getAdapter().getItem(getAdapterPosition());
                        final Integer instance = item.getInstanceId();

                        for (int i = 0; i < servers.size(); i++) {
                            if (servers.valueAt(i).getInstanceId().equals(instance)) {
                                servers.valueAt(i).setIpAddress(s.toString());
                            }
                        }
                    }
                });

                instancesEdit.setFilters(new InputFilter[] { new InputRangeFilter(1, 999) });
                instancesEdit.setEnabled(false);
                // The count field is disabled, so only these buttons change the number of servers
                // in the instance.
                instancesPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = instancesEdit.getText().toString();
                        if (!value.equals("")) {
                            if (Integer.parseInt(value) < 999) {

                                // addServer copies the header's server and rebuilds all rows; the
                                // count is then read again from servers.
                                final Item item = getAdapter().getItem(getAdapterPosition());
                                addServer(item.getServer());

                                value = "" + countServersByInstance(item.getInstanceId());
                            }
                        }

                        instancesEdit.setText(value);
                    }
                });

                instancesMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = instancesEdit.getText().toString();
                        if (!value.equals("")) {
                            if (Integer.parseInt(value) > 1) {

                                final Item item = getAdapter().getItem(getAdapterPosition());
                                // Goes through removeServer, which drops the highest-keyed server
                                // of this instance.
                                removeServer(item.getServer());

                                value = "" + countServersByInstance(item.getInstanceId());
                            }
                        }

                        instancesEdit.setText(value);
                    }
                });

                // The port buttons step by one within 1..99999. setText triggers the port watcher,
                // which stores the new port.
                portPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = portEdit.getText().toString();
                        if (!value.equals("")) {
                            if (Integer.parseInt(value) < 99999) {
                                value = String.valueOf(Integer.parseInt(value) + 1);
                            }
                        }

                        portEdit.setText(value);
                    }
                });

                portMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = portEdit.getText().toString();
                        if (!value.equals("")) {
                            if (Integer.parseInt(value) > 1) {
                                value = String.valueOf(Integer.parseInt(value) - 1);
                            }
                        }

                        portEdit.setText(value);
                    }
                });

                // The dialog can't be cancelled, so the user waits until the test reports back
                // through the DialogReporter.
                testButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                        loadingDialog.setTitle(R.string.pl_com_galnolix_android_androbiller_connectionTest_title);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();

                        DialogReporter reporter = new DialogReporter(loadingDialog, getActivity());
                        // Runs the test off the UI thread, so the blocking setup and the MQTT
                        // check don't stall the screen.
                        Thread t = new Thread(() -> {
                            runConnectionTest(reporter);
                        }, getClass().getSimpleName() + ".ConnectionTest");

                        t.start();
                    }

                    // Builds the URL from this header's server address and the port text, then
                    // sends an async HTTP request. Only if it succeeds does it go on to an MQTT
                    // check against the same host and the broker port field.
                    private void runConnectionTest(DialogReporter reporter) {
                        OkHttpClient client  = new OkHttpClient();

                        try {
                            reporter.onMessage(getString(R.string.app_connectingDb));

                            // Gives this new worker thread a Looper so code run on it that needs
                            // one can use it. Each test has its own thread, so prepare is called
                            // only once per thread.
                            Looper.prepare();

                            // Pobiera adres ip i port dla tej podsieci
                            String hostAddress = "";
                            String hostPort = "";

                            // The row is looked up when the test runs. The address comes from the
                            // server with the header's id, and the port comes from the field's
                            // current text.
                            final Item item = getAdapter().getItem(getAdapterPosition());
                            final Integer id = item.getServer().getId();

                            for (int i = 0; i < servers.size(); i++) {
                                if (servers.valueAt(i).getId().equals(id)) {
                                    hostAddress = servers.valueAt(i).getIpAddress();
                                }

                                hostPort = portEdit.getText().toString();
                            }

                            String url = hostAddress + ":" + hostPort;
                            final Stopwatch stopwatch = DateUtils.createStopwatch();
                            stopwatch.start();
                            Request request = new Request.Builder()
                                    .url("http://" + url + "/kitchen/test")
                                    .build();

                            // The callback needs a final copy, because hostAddress is reassigned
                            // above.
                            final String testHostAddress = hostAddress;
                            // enqueue returns at once, and OkHttp runs the callback on its own
                            // thread, so the catch below only covers errors raised before the
                            // request is queued.
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    AndroBaseApp.getProvider().showAlert(reporter.getActivity(), R.string.alertUi_error,
                                            R.string.pl_com_galnolix_android_androbiller_connectionTest_rest_kitchen_error);
                                    reporter.release();
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    stopwatch.stop();
                                    // Only the status code is used, so the body is closed at once;
                                    // isSuccessful reads the code, not the body.
                                    response.close();
                                    // isSuccessful means a 2xx status.
                                    if (response.isSuccessful()){
                                        AndroBaseApp.getProvider().showInfo(reporter.getActivity(), R.string.pl_com_galnolix_android_androbiller_kitchenSrv,
                                                R.string.pl_com_galnolix_android_androbiller_connectionTest_rest_kitchen_establishedConnection);

                                        // Testuje połączenie MQTT
                                        final MqttBridge mqttBridge = new MqttBridge(BaseApplication.getLogger(), testHostAddress,
                                                brokerPortEdit.getText().toString(), "PCGMB",
                                                "Bonownik" + TAppAndroBiller.getInstance().getVersionName());

                                        mqttBridge.showConnectionStatus(reporter);
                                        mqttBridge.disconnect();
                                    } else {
                                        AndroBaseApp.getProvider().showAlert(reporter.getActivity(), R.string.alertUi_error,
                                                R.string.pl_com_galnolix_android_androbiller_connectionTest_rest_kitchen_error);
                                        reporter.release();
                                    }
                                }
                            });
                        }
                        catch (Exception ex) {
                            // Covers any failure while building or queuing the request and
                            // releases the dialog.
                            AndroBaseApp.getProvider().showError(reporter.getActivity(), R.string.alertUi_error,
                                    R.string.pl_com_galnolix_android_androbiller_connectionTest_error, ex);
                            reporter.release();
                        }
                    }
                });
            }

            private KitchenServersAdapter getAdapter() {
                return KitchenServersAdapter.this;
            }

        }
    }

    /**
     * Accepts an edit only if the resulting number lies in [min, max]. It returns null to keep the
     * input and an empty string to drop it.
     */
    private class InputRangeFilter implements InputFilter {

        private final int min;
        private final int max;

        InputRangeFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Accepts the bounds in either order, so InputRangeFilter(999, 1) behaves like (1, 999).
         */
        private boolean isInRange(int a, int b, int value) {
            return b > a ? value >= a && value <= b : value >= b && value <= a;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate is the new text appended to the whole current text, whatever the
                // insert position. With range 1..999, typing 9 after "99" gives 999 and is kept,
                // while a fourth 9 gives 9999 and is dropped. A 0 typed into an empty field is
                // dropped, because 0 is below 1.
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(min, max, input)) {
                    return null;
                }
            } catch (NumberFormatException nfe) { }
            // Non-numeric or out-of-range input is dropped.
            return "";
        }
    }
}
