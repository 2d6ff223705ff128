package br.gov.branotor.icp.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509KeyManager;

/**
 * An X509KeyManager for TLS client authentication that offers one entry of a key store: the key
 * entry whose certificate has the serial number of the given certificate, or the store's first key
 * entry when no certificate is given. The server-side methods return null.
 */
public class KeyStoreKeyManager implements X509KeyManager {

    private String alias;

    private X509Certificate[] certificateChain;

    private PrivateKey privateKey;

    /**
     * The entry is read here. The password is null for a token store, whose login goes through
     * the provider's callback handler.
     */
    public KeyStoreKeyManager( KeyStore keyStore, String password, X509Certificate certificate ) throws GeneralSecurityException {
        Enumeration aliases = keyStore.aliases();
        while ( aliases.hasMoreElements() ) {
            String tempAlias = ( String ) aliases.nextElement();
            if ( !keyStore.isKeyEntry( tempAlias ) )
                continue;

            X509Certificate tempCert = ( X509Certificate ) keyStore.getCertificate( tempAlias );
            if ( certificate == null || tempCert.getSerialNumber().equals( certificate.getSerialNumber() ) ) {
                alias = tempAlias;
                break;
            }
        }

        if ( alias == null )
            throw new KeyStoreException( "Certificado não encontrado no repositório." );

        Certificate[] chain = keyStore.getCertificateChain( alias );
        certificateChain = new X509Certificate[chain.length];
        for ( int i = 0; i < chain.length; ++i ) {
            certificateChain[i] = ( X509Certificate ) chain[i];
        }

        privateKey = ( PrivateKey ) keyStore.getKey( alias, password == null ? null : password.toCharArray() );
    }

    public String[] getClientAliases( String keyType, Principal[] issuers ) {
        return new String[]{ alias };
    }

    public String chooseClientAlias( String[] keyType, Principal[] issuers, Socket socket ) {
        return alias;
    }

    public String[] getServerAliases( String keyType, Principal[] issuers ) {
        return null;
    }

    public String chooseServerAlias( String keyType, Principal[] issuers, Socket socket ) {
        return null;
    }

    public X509Certificate[] getCertificateChain( String alias ) {
        return certificateChain;
    }

    public PrivateKey getPrivateKey( String alias ) {
        return privateKey;
    }
}
