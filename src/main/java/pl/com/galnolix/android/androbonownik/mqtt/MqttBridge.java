/*
 * Connects the app to an MQTT 3 broker through one asynchronous client with automatic reconnect,
 * and subscribes to the configured topic once the connect started by connect() succeeds. Incoming
 * receipt-refresh messages go into a subject that is debounced for two seconds before one
 * frozen-receipt sync runs, while kitchen order status messages are parsed and forwarded at once.
 * connect() must run first so the debounce subscription exists, and pause() replaces that
 * subscription. testConnection and showConnectionStatus check reachability with a separate
 * short-lived client and block the calling thread up to a timeout.
 */
package pl.com.galnolix.android.androbonownik.mqtt;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.suback.Mqtt3SubAck;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.document.CompletionStatus;
import app.ui.progress.DialogReporter;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;

public class MqttBridge {
    private final String topic;

    // Subject do emitowania żądań odświeżenia
    private final PublishSubject<Object> refreshSubject = PublishSubject.create();
    private final Mqtt3AsyncClient client;
    private final Logger logger;
    /**
     * Holds the debounce subscription; null until the first connect() or pause().
     */
    private Disposable refreshTimer;

    /**
     * The port string goes through Integer.parseInt, so a non-numeric port throws
     * NumberFormatException here; reconnect attempts start 500 ms apart and back off to at most 3
     * s.
     */
    public MqttBridge(Logger logger, String brokerAddress, String port, String topic, String clientId) {
        this.topic = topic;
        this.client = MqttClient.builder()
                                .useMqttVersion3()
                                .identifier(clientId)
                                .serverHost(brokerAddress)
                                .serverPort(Integer.parseInt(port))
                                .automaticReconnect()
                                .initialDelay(500, TimeUnit.MILLISECONDS)  // Opóźnienie między próbami
                                .maxDelay(3, TimeUnit.SECONDS)
                                .applyAutomaticReconnect()
                                .buildAsync();

        this.logger = LoggerFactory.create("MBB", logger);

    }

    /**
     * A new subscription on refreshSubject is made only when refreshTimer is null or
     * disposed, so repeated connect() calls do not add more refresh handlers.
     */
    private void scheduleRefresh()
    {
        if ((this.refreshTimer != null) && (!this.refreshTimer.isDisposed())) {
            return;
        }

        // Each emission restarts the 2000 ms window, so the sync runs only after two quiet
        // seconds; refresh messages at 0 s, 1.5 s and 3 s produce one sync at about 5 s.
        this.refreshTimer = refreshSubject
                .debounce(2000L, TimeUnit.MILLISECONDS)
                .subscribe(ignored -> {
                            TAppAndroBiller.getInstance().syncFrozenReceiptsAsync(true);
                }, this::onRefreshError);
    }

    private void handleMessage(String topic, String message) {
        logger.log(Level.INFO, "Odebrano wiadomosc od MB: " + message);

        // Exact matches only, and both variants trigger the same debounced refresh.
        if (message.equals("REFRESH_RECEIPT_LIST") || message.equals("REFRESH_RECEIPT_LIST_ONLY_BONOWNIK")) {
            emitRefresh();
        } else if (message.contains("KITCHEN_ORDER_STATUS")) {
            // Expected form is "...KITCHEN_ORDER_STATUS:<STATUS>:<value>": parts[1] must be a
            // CompletionStatus constant name and parts[2] is passed on as a string. Fields after
            // the third are ignored, so a value containing ':' is cut short.
            var parts = message.split(":");
            try {
                TAppAndroBiller.getInstance().notifyKitchenOrderStatusChanged(CompletionStatus.valueOf(parts[1]), parts[2]);
            } catch (Exception ex) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
    }

    /**
     * On failure nothing is subscribed and no retry starts here.
     */
    private void onConnected(Mqtt3ConnAck connAck, Throwable throwable) {
        if (throwable != null) {
            logger.log(Level.INFO, "Błąd połączenia z MQTT message brokerem: " + throwable.getMessage());
        } else {
            logger.log(Level.INFO,"Połączono z MQTT message brokerem");
            // Subscribes the configured topic; handleMessage receives the topic but decides only
            // by message text.
            subscribe(topic, this::handleMessage);
        }
    }

    private void onRefreshError(Throwable throwable) {
        logger.log(Level.WARNING, "Błąd odświeżania rachunków z message brokera: " + throwable.getMessage());
    }

    private void onSubscribed(String topic, Mqtt3SubAck subAck, Throwable throwable) {
        if (throwable != null) {
            logger.log(Level.WARNING, "Błąd subskrypcji na temat: " + topic);
        } else {
            logger.log(Level.INFO, "Subskrybowano temat: " + topic);
        }
    }

    private void onUnsubscribed(String topic, Void unused, Throwable throwable) {
        if (throwable != null) {
            logger.log(Level.INFO, "Błąd anulowania subskrypcji tematu: " + topic);
        } else {
            logger.log(Level.INFO, "Anulowano subskrypcję tematu: " + topic);
        }
    }

    private void emitRefresh() {
        // Only the timing of emissions matters, because the subscriber ignores the value. With no
        // active subscriber, for example before connect(), PublishSubject drops the emission.
        refreshSubject.onNext(new Object());
    }

    public void connect() {
        scheduleRefresh();

        // With a persistent session the broker keeps subscriptions and queued QoS 2 messages for
        // this client identifier across reconnects.
        client.connectWith()
              .cleanSession(false)
              .send()
              .whenComplete(this::onConnected);
    }

    public void disconnect() {
        // Leaves refreshTimer as it is, so a refresh already waiting in the debounce window can
        // still run.
        client.disconnect();
    }

    /**
     * Drops a refresh still waiting out the debounce window; the connection stays up, so kitchen
     * status messages keep arriving.
     */
    public void pause() {
        if (refreshTimer != null) refreshTimer.dispose();
        scheduleRefresh();
    }

    public void publish(String topic, String message) {
        // The outcome is only logged, and callers get no result or error back.
        client.publishWith()
              .topic(topic)
              .payload(message.getBytes(StandardCharsets.UTF_8))
              .qos(MqttQos.EXACTLY_ONCE)  // Możesz zmienić poziom jakości usługi
              .send()
              .whenComplete((publish, throwable) -> {
                  if (throwable != null) {
                      logger.log(Level.WARNING, "Błąd podczas publikacji wiadomości: " + throwable.getMessage());
                  } else {
                      logger.log(Level.INFO, "Wiadomość opublikowana w temacie: " + topic);
                  }
              });
    }

    public void requestReceiptRefresh() {
        // Publishes to the same topic this client subscribes to, so under MQTT 3 this instance
        // also receives the message and runs its own debounced sync.
        publish(topic, "REFRESH_RECEIPT_LIST");
    }

    public void subscribe(String topic, MessageListener messageListener) {
        client.subscribeWith()
              .topicFilter(topic)
              .qos(MqttQos.EXACTLY_ONCE) // Możesz zmienić poziom jakości usługi
              .callback(publish -> {
                  // The listener gets the subscription's topic filter, not the topic of the actual
                  // publish, and the payload decoded as UTF-8.
                  String messageContent = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
                  messageListener.onMessage(topic, messageContent);
              })
              .send()
              .whenComplete((subAck, throwable) -> onSubscribed(topic, subAck, throwable));
    }


    public boolean testConnection(long timeout, TimeUnit unit) {
        // Tworzymy CompletableFuture, żeby poczekać na wynik testu
        CompletableFuture<Boolean> connectionTest = new CompletableFuture<>();

        // When the main client is already connected, no probe is made and the future stays unused.
        if (client.getState().isConnected()) {
            return true;
        }

        // This connect uses a separate client with the library's default session setting, not the
        // persistent session used by connect().
        Mqtt3AsyncClient probe = MqttClient.builder()
                                           .useMqttVersion3()
                                           .serverHost(client.getConfig().getServerHost())
                                           .serverPort(client.getConfig().getServerPort())
                                           .buildAsync();
        probe.connectWith()
              .send()
              .whenComplete((connAck, throwable) -> {
                  if (throwable != null) {
                      System.out.println("Błąd podczas testowania połączenia: " + throwable.getMessage());
                      connectionTest.complete(false); // Połączenie nieudane
                  } else {
                      System.out.println("Test połączenia zakończony sukcesem.");
                      probe.disconnect();
                      connectionTest.complete(true); // Połączenie udane
                  }
              });

        try {
            // A timeout, an interrupt or an execution failure all end in the catch below and give
            // false.
            return connectionTest.get(timeout, unit); // Czeka na zakończenie z timeoutem
        } catch (Exception e) {
            System.out.println("Połączenie nieudane lub przekroczono limit czasu: " + e.getMessage());
            return false;
        }
    }

    /**
     * Blocks up to 10 seconds inside testConnection. The activity is checked again afterwards
     * because it may be gone by the time the test finishes.
     */
    public void showConnectionStatus(DialogReporter reporter) {
        try {
            if (reporter.getActivity() != null)
                reporter.onMessage(reporter.getActivity().getString(R.string.laczenie_z_usluga_szybkich_powiadomien));

            boolean connected = testConnection(10, TimeUnit.SECONDS);
            if (reporter.getActivity() == null)
                return;
            if (connected)
                AndroBaseApp.getProvider().showAlertText(
                        reporter.getActivity(),
                        reporter.getActivity().getString(R.string.szybkie_powiadomienia),
                        reporter.getActivity().getString(R.string.uzyskano_polczenie_z_uslug_szybkich_powiadomien));
            else
                AndroBaseApp.getProvider().showAlertText(
                        reporter.getActivity(),
                        reporter.getActivity().getString(R.string.alertUi_error),
                        reporter.getActivity().getString(R.string.blad_polaczenia_z_usluga_szybkich_powiadomien));
        } finally {
            // Runs even when the test or the alert throws, so the reporter is always released.
            if (reporter != null)
                reporter.release();
        }
    }

    /**
     * Only the topic subscription is removed; the debounce subscription and the connection stay
     * active.
     */
    public void unsubscribeDefault() {
        unsubscribe(topic);
    }

    public void unsubscribe(String topic) {
        client.unsubscribeWith()
                .topicFilter(topic)
                .send()
                .whenComplete((unsubAck, throwable) -> onUnsubscribed(topic, unsubAck, throwable));
    }

    /**
     * Receives the topic filter that was subscribed and the payload decoded as UTF-8.
     */
    public interface MessageListener {
        void onMessage(String topic, String message);
    }
}
