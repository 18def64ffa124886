package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.dialog.BaseApplication;

/**
 * Network state, addresses and TLS set-up from a key store the app ships.
 */
public final class Connectivity {

    private Connectivity() {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        return isOnline();
    }

    /**
     * Addresses of the interfaces that are up, without loopback; with ipv4Only only IPv4 ones.
     */
    public static String[] getIpAddresses(boolean ipv4Only) {
        ArrayList<String> result = new ArrayList<>();
        try {
            // null when the device has no interfaces at all
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!ipv4Only || address instanceof Inet4Address)
                        result.add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            // no interfaces to list
        }
        return result.toArray(new String[0]);
    }

    public static String[] listNetworks(boolean ipv4Only) {
        return getIpAddresses(ipv4Only);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * A TLS context trusting the certificates of the given key store.
     */
    public static SSLContext createSslContext(InputStream keyStore, String password) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(keyStore, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            keyStore.close();
        }
    }

    public static SSLSocketFactory createSocketFactory(InputStream keyStore, String password) throws IOException {
        return createSslContext(keyStore, password).getSocketFactory();
    }

    public static SSLSocketFactory loadKeyStore(InputStream keyStore, String password) throws IOException {
        return createSocketFactory(keyStore, password);
    }
}
