package app.backup;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import app.net.Connectivity;
import app.crypto.CipherUtil;
import app.crypto.CryptoException;
import pl.com.galnolix.android.androbonownik.R;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import resource.callback.ResourceCallback;

/**
 * Holds the connection settings and opens the client session.
 */
public class ServerConnection {

    /**
     * Each setting is decrypted once, when the instance is created. If decryption fails, the field
     * is left as an empty string.
     */
    private final String userName = decryptString( "021196129054023156116199238012186158197157165050235010247219158105064240187244015196015012049141252254162119030017060235111243056077157072132241" );
    private final String password = decryptString( "049099074151196018022194152212014178003232185197032027039024147089222171050022075244104099086209017038140200242209118144168206019160222040128134" );
    private final String host = decryptString( "171050132006139245158137214015209180117111221129236054077157073196252186159121008159097229176234222077188002183112209186092026070099189000006077" );
    private final int port = 989;
    /**
     * certFile names an asset opened in connect(), and certPassword is passed with it to build the
     * SSL context.
     */
    private final String certFile = decryptString( "202043017174055208106073191135150084095080160145141168024233106076163008209031195214090113094017110207087006214032024107013239234127121049107002" );
    private final String certPassword = decryptString( "158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048" );

    /**
     * This is public and replaced by every connect(). It stays null until the first call.
     */
    public FTPSClient client = null;

    private String decryptString( final String encyptedStr ) {
        try {
            return CipherUtil.decryptString( encyptedStr, "<DECRYPTION_KEY_PLACEHOLDER>" );
        } catch( CryptoException e ) {
            return "";
        }
    }

    /**
     * An IOException propagates when the certificate asset cannot be opened. The message callback
     * fires before any of that work starts.
     */
    public void connect( final ResourceCallback callback, Context context ) throws IOException {

        SSLContext sslContext;

        callback.onMessage( context.getString( R.string.connectingToServer ) );

        sslContext = Connectivity.createSslContext( context.getResources().getAssets().open( certFile ), certPassword );

        client = new FTPSClient( true, sslContext );
        // The protocol list is handed to the client before host, port and credentials, in the
        // order shown.
        client.setEnabledProtocols( new String[]{ "TLSv1.1", "TLSv1.2" } );
        client.connect( host, port );
        client.login( userName, password );
        client.setFileType( FTP.BINARY_FILE_TYPE );
        client.execPBSZ( 0L );
        client.execPROT( "P" );
        client.enterLocalPassiveMode();
    }

    /**
     * Returns the name of each entry in input order. An empty array gives an empty result.
     */
    public String[] fileNames( FTPFile[] files ) {

        ArrayList<String> sl = new ArrayList<>();

        for( FTPFile f : files ) {
            sl.add( f.getName() );
        }

        return sl.toArray( new String[ sl.size() ] );
    }
}
