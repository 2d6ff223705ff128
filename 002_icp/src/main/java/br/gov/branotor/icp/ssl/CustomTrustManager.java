/*
 * Reads the trust store file once, in the constructor, and keeps only the first X509TrustManager
 * that the platform factory builds from it, so later changes to the file have no effect on this
 * instance. Each of the three trust methods forwards its arguments to that delegate unchanged.
 */
package br.gov.branotor.icp.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An X509TrustManager that trusts the certificates of one trust store file. It loads the store and
 * hands every check on to the X509TrustManager that the default TrustManagerFactory makes for it.
 */
public class CustomTrustManager implements X509TrustManager {

    private X509TrustManager trustManager;

    public CustomTrustManager( String path, String type, String password ) throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance( type );
        FileInputStream in = new FileInputStream( path );
        try {
            // A null password is passed on as a null array instead of being converted.
            trustStore.load( in, password == null ? null : password.toCharArray() );
        } finally {
            // The stream is closed even when load throws, for a wrong password or a wrong store
            // type.
            in.close();
        }

        // The factory is initialised with this store alone, so only its certificates serve as
        // trust anchors.
        TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        factory.init( trustStore );

        TrustManager[] trustManagers = factory.getTrustManagers();
        // The first X509TrustManager in the returned array wins and the loop stops there.
        for ( int i = 0; i < trustManagers.length; ++i ) {
            if ( trustManagers[i] instanceof X509TrustManager ) {
                trustManager = ( X509TrustManager ) trustManagers[i];
                break;
            }
        }
    }

    /**
     * A chain that does not reach an anchor in the store makes the delegate throw
     * CertificateException, which reaches the caller unchanged.
     */
    public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
        trustManager.checkClientTrusted( chain, authType );
    }

    public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
        trustManager.checkServerTrusted( chain, authType );
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
