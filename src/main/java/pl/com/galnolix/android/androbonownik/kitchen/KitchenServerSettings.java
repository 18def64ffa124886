package pl.com.galnolix.android.androbonownik.kitchen;

import android.content.SharedPreferences;
import android.util.SparseArray;

/**
 * Klasa do zarządzania ustawieniami Kitchen Servers
 */
public class KitchenServerSettings {

    // Format nazw
    public enum NameFormat {FULL_NAME, ABBREV_NAME};

    // Indeksy serwerów KDS
    private static int[] readServerIds(final SharedPreferences settings) {
        // stworzenie tablicy indeksów serwerów - pobranie liczby serwerów
        int count = settings.getInt("KitchenServersCount", 1);
        // uzupełnienie tablicy indeksów serwerów
        int[] serverIds = new int[count];
        // Ids are always 1..count, with a default count of 1; a count of 0 yields no servers.
        // loadServersWithFiscal relies on this, taking size() + 1 as the next free key. With three
        // servers, the fiscal entry lands at key 4. Unset ports default to 8000 + id, so server 2
        // gets 8002, and the instance and config numbers default to the id.
        for(int i = 0; i < count; i++)
            serverIds[i] = i + 1;
        // przekazanie tablicy indeksów
        return serverIds;
    }

    // pobranie adresów serwerów KDS z danych aplikacji
    public static SparseArray<KitchenServer> loadServers(final SharedPreferences settings, final boolean debug) {
        // utworzenie pustej tablicy serwerów KDS
        SparseArray<KitchenServer> array = new SparseArray<>();
        // jeżeli nie pracujemy w trybie debugowania
        if (!debug) {
            // pętla po tablicy indeksów serwerów
            for(int serverId : readServerIds(settings))
                // utworzenie obiektu opisującego połączenie
                array.put(serverId, new KitchenServer(
                    serverId,
                    settings.getString("KitchenServer_" + serverId + "_IpAddress", "192.168.0.17").trim(),
                    settings.getInt("KitchenServer_" + serverId + "_PortNumber", serverId + 8000),
                    settings.getInt("KitchenServer_" + serverId + "_InstanceId", serverId),
                    settings.getInt("KitchenServer_" + serverId + "_ConfigNumber", serverId)));
        } else {
            // dodanie pojedynczego serwera w wersji debug
            array.put(
                    1,
                    new KitchenServer(1, "192.168.0.17",
                            8001, 1,
                            1));
        }
        // przekazanie tablicy serwerów KDS
        return array;
    }

    // pobranie adresów serwerów KDS z danych aplikacji plus serwer drukarki fiskalnej
    public static SparseArray<KitchenServer> loadServersWithFiscal(final SharedPreferences settings) {
        // utworzenie pustej tablicy serwerów
        SparseArray<KitchenServer> array = new SparseArray<>();
        // jeżeli tryb pracy z kuchennymi ekranami
        if(settings.getBoolean("pl.com.galnolix.android.androbiller.kitchenActive", false))
            // stworzenie tablicy serwerów
            array = KitchenServerSettings.loadServers(settings, false);
        // jeżeli tryb pracy z drukarką fiskalną
        if(settings.getBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", false))
            // dodanie serwera drukarki
            array.put(
                    array.size() + 1,
                    new KitchenServer(
                            settings.getString("KitchenServer_FISCAL_IpAddress", "").trim(),
                            settings.getInt("KitchenServer_FISCAL_PortNumber", 4444),
                            settings.getInt("KitchenServer_FISCAL_ConfigNumber", 3)));
        // przekazanie tablicy serwerów
        return array;
    }

    // Odczyt numeru portu brokera wiadomości
    public static String getMessageBrokerPort(final SharedPreferences settings) {
        // Stored as a string, unlike the int port keys. Reading it with getInt would throw
        // ClassCastException.
        return settings.getString("KitchenServer__MessageBrokerPort", "8100");
    }

}
