/*
 * Loads a signing key store and uses it to sign content, XML and challenges and to set up
 * client-certificate TLS. The store comes either from a PKCS#12 certificate (a file picked in a
 * dialog, or bytes plus a password callback) or from SunPKCS11 providers registered at
 * construction for several driver libraries over fixed slot ranges. The active KeyStore lives in
 * userKeyStore. getUserKeyStore picks it lazily from userKeyStores, or getUserKeyStoreSel picks it
 * through a selection dialog. Each signing method loads content, password and key store into the
 * shared PrdAssinaturaDigital instance, reloads the store with load(null, null), and signs only
 * when the certificate's CPF (or, for XML, CNPJ) equals the caller's value. The SSL methods change
 * JVM-wide state: system properties, the default Authenticator and the default HttpsURLConnection
 * socket factory.
 */
package br.gov.branotor.icp;

import br.gov.branotor.icp.ssl.CustomTrustManager;
import br.gov.branotor.icp.ssl.KeyStoreKeyManager;
import br.gov.branotor.icp.assinador.CallbackDialogHandler;
import br.gov.branotor.icp.assinador.CertificateFileSelector;
import br.gov.branotor.icp.assinador.CertificateManagerDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.security.AuthProvider;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.xml.sax.SAXException;

/**
 * Instances are stateful: the key store, certificate and password picked once are reused by every
 * later signing and SSL call on the same object.
 */
public class CarregaDispositivoAssinador {

    /**
     * PKCS#11 provider picked in the certificate dialog; null when a software key store was chosen
     * or the dialog was cancelled.
     */
    private AuthProvider provider;

    /**
     * Active key store; once non-null, getUserKeyStore returns it without trying the entries of
     * userKeyStores.
     */
    private KeyStore userKeyStore;

    /**
     * Candidate PKCS#11 key stores, one per provider that offers KeyStore.PKCS11, filled by
     * verificarKeyStores or getUserKeyStoreSel.
     */
    private KeyStore[] userKeyStores;

    /**
     * Shared signer; each signing method overwrites its content, password and key store before
     * signing, so calls on one instance must not overlap.
     */
    private PrdAssinaturaDigital digitalSigner;

    /**
     * Certificate data read back from the signer after each signing setup and compared with the
     * caller's CPF or CNPJ.
     */
    private PrdExtCertificado certDados;

    /**
     * Certificate picked in the dialog; used for alias matching in the SSL methods and passed to
     * the signer by setKeyStoreAndCertificate.
     */
    private X509Certificate certificate;

    /**
     * Only read in the boolean constructor to choose between driver registration and the PKCS#12
     * file dialog.
     */
    private boolean loadDrivers = true;

    /**
     * Key store password kept as a String and handed to the signer and to the A1 key manager; it
     * stays null for instances that never load a PKCS#12 store.
     */
    private String password;

    /**
     * Providers cast to AuthProvider so a callback handler can be attached for their login;
     * refilled on each verificarKeyStore(s) call.
     */
    private AuthProvider[] providers;

    /**
     * Maps each in-memory PKCS#11 configuration text to the provider built from it; handed to the
     * certificate dialog and used by removerProviders.
     */
    private Hashtable providerMap = null;

    /**
     * Password source for the byte-array constructor; set only there.
     */
    private CallbackHandler callbackHandler;

    /**
     * Passed to the signer on file, byte-array and XML signing; defaults to checking.
     */
    private boolean verificarCRL = true;


    /**
     * Passed to the signer only by assinarDocumentoXml.
     */
    private String dirCadeia;

    /**
     * Proxy host and port are forwarded to the signer only by the File and byte-array overloads of
     * assinarDocumento.
     */
    private String hostProxy;
    private String hostPort;

    /**
     * Installs the authenticator JVM-wide through Authenticator.setDefault, so it also answers
     * authentication requests from unrelated connections in the process.
     */
    public void setProxyAuthenticator( Authenticator auth ) {
        Authenticator.setDefault( auth );
    }

    public void setHostProxy( String hostProxy ) {
        this.hostProxy = hostProxy;
    }

    public void setHostPort( String hostPort ) {
        this.hostPort = hostPort;
    }

    /**
     * Registers providers for all six driver families, 16 slots each, so up to 96 registration
     * attempts run; a failing slot is logged and skipped, never thrown.
     */
    public CarregaDispositivoAssinador() {
        digitalSigner = new PrdAssinaturaDigital();
        providerMap = new Hashtable();

        registerAlladinTokens();
        registerRainbowTokens();
        registerEpass2000Tokens();
        registerEpass3003Tokens();
        registerCryptomateTokens();
        registerScTokens();
    }

    /**
     * Undoes provider registration by removing both the providers kept in providerMap and any
     * installed provider whose name starts with SunPKCS11, including ones this instance did not
     * register.
     */
    public void removerProviders() {
        if ( providerMap.size() > 0 ) {
            Enumeration enumeration = providerMap.keys();

            String config;
            while ( enumeration.hasMoreElements() ) {
                config = ( String ) enumeration.nextElement();
                AuthProvider provider = ( AuthProvider ) providerMap.get( config );
                // Security.removeProvider ignores names that are not installed, so a provider
                // already removed here or elsewhere is harmless.
                Security.removeProvider( provider.getName() );
            }
        }

        // Security.getProviders returns a copy of the provider list, so removing entries inside
        // this loop does not disturb the iteration.
        for ( Provider provider : Security.getProviders() ) {
            String name = provider.getName();
            if ( name.startsWith( "SunPKCS11" ) ) {
                Security.removeProvider( provider.getName() );
            }
        }
    }

    /**
     * With carregarDrivers true this behaves like the no-argument constructor; with false it asks
     * for a PKCS#12 file and its password instead and registers no drivers.
     */
    public CarregaDispositivoAssinador( final boolean carregarDrivers ) throws KeyStoreException {
        digitalSigner = new PrdAssinaturaDigital();
        providerMap = new Hashtable();

        this.loadDrivers = carregarDrivers;

        if ( this.loadDrivers ) {
            registerAlladinTokens();
            registerRainbowTokens();
            registerEpass2000Tokens();
            registerEpass3003Tokens();
            registerCryptomateTokens();
            registerScTokens();
            return;
        }

        try {
            CertificateFileSelector dialog = new CertificateFileSelector();
            // A cancelled dialog leaves userKeyStore null, so later calls fall back to
            // getUserKeyStoreSel or userKeyStores.
            if ( !dialog.isConfirmed() )
                return;
            String certificadoFilePath = dialog.getFilePath();

            // An empty path is rejected before opening the file; the exception is caught below and
            // wrapped with the A1 loading message.
            if ( certificadoFilePath.length() == 0 )
                throw new KeyStoreException( "É necessário selecionar um arquivo que contenha o certificado (.PFX or .P12 or .CER file)!" );

            this.password = dialog.getPassword();

            // On Java 9+ a default PKCS12 store empties itself on load( null, null ), which every
            // signing call does; SunJSSE's PKCS12 store keeps its entries.
            KeyStore ks = KeyStore.getInstance( "PKCS12", "SunJSSE" );
            // try-with-resources closes the file even if load fails on a wrong password or a
            // malformed file.
            try ( InputStream arquivo = new FileInputStream( certificadoFilePath ) ) {
                ks.load( arquivo, this.password.toCharArray() );
            }

            this.userKeyStore = ks;
        } catch ( Exception e ) {
            // Every failure, including the missing-file check above, surfaces as one
            // KeyStoreException whose cause holds the real error.
            throw new KeyStoreException( "Erro ao carregar certificado do tipo A1", e );
        }
    }

    /**
     * No token drivers are registered here, so providerMap stays empty for this instance.
     */
    public CarregaDispositivoAssinador( final CallbackHandler callbackHandler, final byte[] certificadoA1 ) throws KeyStoreException {
        digitalSigner = new PrdAssinaturaDigital();
        providerMap = new Hashtable();

        this.callbackHandler = callbackHandler;

        try {

            if ( certificadoA1 == null )
                throw new KeyStoreException( "É necessário selecionar um arquivo que contenha o certificado (.PFX or .P12 or .CER file)!" );

            this.userKeyStore = loadKeyStoreFromBytes( certificadoA1, this.callbackHandler );
        } catch ( Exception e ) {
            throw new KeyStoreException( "Erro ao carregar certificado do tipo A1", e );
        }
    }

    /**
     * Probes three system directories in a fixed order and returns the first full path that
     * exists; when none exists it logs and returns an empty string, which registerProvider then
     * writes into the configuration unchanged.
     */
    private static String findDriverPath( String nomeDriver ) {
        if ( new File( "C:\\WINDOWS\\SYSTEM32\\" + nomeDriver ).exists() )
            return "C:\\WINDOWS\\SYSTEM32\\" + nomeDriver;

        if ( new File( "C:\\WINNT\\SYSTEM32\\" + nomeDriver ).exists() )
            return "C:\\WINNT\\SYSTEM32\\" + nomeDriver;

        if ( new File( "C:\\WINDOWS\\SYSTEM\\" + nomeDriver ).exists() )
            return "C:\\WINDOWS\\SYSTEM\\" + nomeDriver;

        System.out.println( "Arquivo do driver não foi encontrado." );
        return "";
    }

    /**
     * Builds a SunPKCS11 configuration in memory, creates the provider and installs it; it is
     * recorded in providerMap only if it then appears among the KeyStore.PKCS11 providers.
     */
    @SuppressWarnings("unchecked")
    private void registerProvider( String libraryFilePath, String nomeToken, int tokenNumber ) throws KeyStoreException {
        // For nomeToken "X" and tokenNumber 3 the text reads name = Provider-X-3, library = the
        // given path, slot = 3, plus the disabled mechanism line; the name and slot keep each
        // configuration, and so each map key, distinct.
        String pkcs11Config = "name = Provider-" + nomeToken + "-" + tokenNumber + "\n" + "library = " + libraryFilePath + "\n" + "slot = " + tokenNumber + "\n"
                + "disabledMechanisms = { CKM_SHA1_RSA_PKCS }";

        System.out.println( "Adicionar Provider: " + libraryFilePath + " (slot: " + tokenNumber + ")" );
        byte[] pkcs11ConfigBytes = pkcs11Config.getBytes();
        ByteArrayInputStream confStream = new ByteArrayInputStream( pkcs11ConfigBytes );
        try {
            // The SunPKCS11 provider is created reflectively from an in-memory configuration
            Class sunPKCS11Class = Class.forName( "sun.security.pkcs11.SunPKCS11" );
            Constructor pkcs11Const = sunPKCS11Class.getConstructor( new Class[]{ String.class, InputStream.class } );
            // The configuration stream is read by the constructor, so it is used once and not
            // reused for other slots.
            Provider newpkcs11Prov = ( Provider ) pkcs11Const.newInstance( new Object[]{ "configuracao" + tokenNumber, confStream } );
            newpkcs11Prov.list( System.out );

            // The provider is installed before the check below, so one that fails the check stays
            // registered but is left out of providerMap.
            Security.addProvider( newpkcs11Prov );
            if ( !( isPkcs11Provider( newpkcs11Prov ) ) )
                return;

            providerMap.put( pkcs11Config, newpkcs11Prov );
        } catch ( Exception e ) {
            // Walks to the innermost cause so the message shows the driver's own error instead of
            // the reflection wrapper's.
            Throwable causa = e;
            while ( causa.getCause() != null )
                causa = causa.getCause();
            throw new KeyStoreException( "Não foi possível inicializar o provider Sun PKCS#11. " + "Causa: " + causa.getMessage() );
        }
    }

    /**
     * True only when this exact provider instance is among those offering KeyStore.PKCS11;
     * Security.getProviders returns null rather than an empty array when none match.
     */
    private static boolean isPkcs11Provider( Provider provider ) {
        List pkcs11ProvList = new ArrayList();
        Provider[] provs = Security.getProviders( "KeyStore.PKCS11" );
        if ( provs == null )
            return false;

        for ( int i = 0; i < provs.length; ++i ) {
            pkcs11ProvList.add( provs[i] );
        }

        if ( pkcs11ProvList.contains( provider ) )
            return true;

        return false;
    }

    private void registerAlladinTokens() {
        // Slots 0 to 15 are tried one by one; each failure is caught here so one missing slot does
        // not stop the rest.
        for ( int i = 0; i <= 15; ++i ) {
            try {
                registerProvider( findDriverPath( "eTpkcs11.dll" ), "ALLADIN", 0 + i );
            } catch ( Exception e ) {
                System.out.println( "Ocorreu um erro ao inicializar Token com slot " + ( 0 + i ) + "\n" + "Erro: " + e.getMessage() );
            }
        }
        System.out.println( "Driver: " + findDriverPath( "eTpkcs11.dll" ) );
    }

    private void registerRainbowTokens() {
        // Slot numbers here are offset by 10, covering 10 to 25 instead of 0 to 15.
        for ( int i = 0; i <= 15; ++i ) {
            try {
                registerProvider( findDriverPath( "dkck201.dll" ), "RAINBOW", 10 + i );
            } catch ( Exception e ) {
                System.out.println( "Ocorreu um erro ao inicializar Token com slot " + ( 10 + i ) + "\n" + "Erro: " + e.getMessage() );
            }
        }
        System.out.println( "Driver: " + findDriverPath( "dkck201.dll" ) );
    }

    private void registerEpass2000Tokens() {
        for ( int i = 0; i <= 15; ++i ) {
            try {
                registerProvider( findDriverPath( "ngp11v211.dll" ), "EPASS2000", 0 + i );
            } catch ( Exception e ) {
                System.out.println( "Ocorreu um erro ao inicializar Token com slot " + ( 0 + i ) + "\n" + "Erro: " + e.getMessage() );
            }
        }
        System.out.println( "Driver: " + findDriverPath( "ngp11v211.dll" ) );
    }

    private void registerEpass3003Tokens() {
        for ( int i = 0; i <= 15; ++i ) {
            try {
                registerProvider( findDriverPath( "Pronovacsp11.dll" ), "EPASS3003", 0 + i );
            } catch ( Exception e ) {
                System.out.println( "Ocorreu um erro ao inicializar Token com slot " + ( 0 + i ) + "\n" + "Erro: " + e.getMessage() );
            }
        }
        System.out.println( "Driver: " + findDriverPath( "Pronovacsp11.dll" ) );
    }

    private void registerCryptomateTokens() {
        for ( int i = 0; i <= 15; ++i ) {
            try {
                registerProvider( findDriverPath( "acospkcs11.dll" ), "CRYPTOMATE", 0 + i );
            } catch ( Exception e ) {
                System.out.println( "Ocorreu um erro ao inicializar Token com slot " + ( 0 + i ) + "\n" + "Erro: " + e.getMessage() );
            }
        }
        System.out.println( "Driver: " + findDriverPath( "acospkcs11.dll" ) );
    }

    /**
     * Same slot loop with a base of 52480, so slots 52480 to 52495 are tried.
     */
    private void registerScTokens() {
        for ( int i = 0; i <= 15; ++i ) {
            try {
                registerProvider( findDriverPath( "aetpkss1.dll" ), "SC", 52480 + i );
            } catch ( Exception e ) {
                System.out.println( "Ocorreu um erro ao inicializar SC com slot " + ( 52480 + i ) + "\n" + "Erro: " + e.getMessage() );
            }
        }
        System.out.println( "Driver: " + findDriverPath( "aetpkss1.dll" ) );
    }

    /**
     * Asks the handler for the password through a PasswordCallback, keeps it in the password field
     * for later signing, then loads the PKCS#12 bytes with it.
     */
    private KeyStore loadKeyStoreFromBytes( byte[] data, CallbackHandler callbackHandler )
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, LoginException, NoSuchProviderException {
        KeyStore keyStore = null;
        // SunJSSE's PKCS12 store keeps its entries on the load( null, null ) of each signing call.
        keyStore = KeyStore.getInstance( "PKCS12", "SunJSSE" );

        PasswordCallback passwordCallback = new PasswordCallback( "PKCS12", false );
        Callback[] callbacks = new Callback[]{ passwordCallback };
        try {
            // Any exception from the handler is turned into a LoginException with the original as
            // its cause.
            callbackHandler.handle( callbacks );
        } catch ( Exception e ) {
            LoginException loginException = new LoginException( "Unable to perform password callback" );
            loginException.initCause( e );
            throw loginException;
        }
        char[] password = passwordCallback.getPassword();
        // new String fails on a null array, so a handler that leaves the password unset makes the
        // constructor's catch report an A1 loading error.
        this.password = new String( password );

        ByteArrayInputStream bais = new ByteArrayInputStream( data );
        keyStore.load( bais, password );

        bais.close();

        return keyStore;
    }

    /**
     * Builds one PKCS11 KeyStore object per provider offering KeyStore.PKCS11, attaching a shared
     * dialog callback handler for login, and stores the array in userKeyStores.
     */
    public KeyStore[] verificarKeyStores() throws KeyStoreException {
        KeyStore[] ks = null;

        CallbackDialogHandler callbackHandler = new CallbackDialogHandler();

        // Null when no provider offers PKCS11 key stores; ks then stays null and is stored and
        // returned as null.
        Provider[] pkcs11providers = Security.getProviders( "KeyStore.PKCS11" );

        if ( pkcs11providers != null ) {
            this.providers = new AuthProvider[pkcs11providers.length];
            ks = new KeyStore[pkcs11providers.length];
            for ( int i = 0; i < pkcs11providers.length; ++i ) {
                this.providers[i] = ( AuthProvider ) pkcs11providers[i];
                callbackHandler.setPassword( this.providers[i].toString() );
                this.providers[i].setCallbackHandler( callbackHandler );
                // getInstance only creates the store object; the token is not read until load is
                // called later by getUserKeyStore or the signing methods.
                ks[i] = KeyStore.getInstance( "PKCS11", this.providers[i] );
            }
        } else {
            new KeyStoreException( "Não foi encontrado um repositório de certificados do tipo 'token' ou 'smartcard'.\n" + "Possíveis causas:\n" + "1) "
                    + "O driver do 'token' ou 'smartcard' não está instalado.\n" + "2) O 'token' ou 'smartcard' não foi inserido no computador." );
        }

        this.userKeyStores = ks;

        return ks;
    }

    /**
     * Delegates to the static verifier; no key store or instance state is involved.
     */
    public void verificarAssinaturaXml( String xml ) throws SignatureException, ParserConfigurationException, SAXException, TransformerException,
            XMLSecurityException {
        PrdAssinaturaDigital.verifyXmlSignature( xml );
    }

    /**
     * Signs the challenge's bytes, taken in the platform default charset, with the active key
     * store; an empty challenge returns an empty string without touching the store.
     */
    public String autenticarAcesso( String sChallenge ) throws SignatureException {
        KeyStore userKeyStore = null;
        byte[] content;

        content = sChallenge.getBytes();
        try {
            if ( content.length == 0 )
                return "";

            digitalSigner.setContent( content );
            digitalSigner.setPassword( password );

            userKeyStore = getUserKeyStore();
            // Reloading with null stream and password lets a PKCS#11 store log in through its
            // provider's callback handler; the SunJSSE PKCS#12 store keeps its entries across this
            // call.
            userKeyStore.load( null, null );

            digitalSigner.setKeyStore( userKeyStore );
            // Unlike assinarDocumento, no CPF check follows; whatever certificate the signer
            // reports is recorded and the challenge is signed.
            setCertDados( digitalSigner.getCertificateData() );

            return digitalSigner.signChallenge();
        } catch ( Exception e ) {
            throw new SignatureException( "Erro ao autenticar o acesso", e );
        }
    }

    /**
     * Sets the JSSE key and trust store system properties; they take effect only for a default SSL
     * context created after this call, and they replace values for the whole JVM.
     */
    public void autenticarAcessoSSLA1( String keystorePath, String keystoreType, String keystorePass, String trustKeystorePath, String trustKeystoreType, String trustKeystorePass ) {
        System.setProperty( "javax.net.ssl.keyStore", keystorePath );
        System.setProperty( "javax.net.ssl.keyStoreType", keystoreType );
        System.setProperty( "javax.net.ssl.keyStorePassword", keystorePass );
        System.setProperty( "javax.net.ssl.trustStore", trustKeystorePath );
        System.setProperty( "javax.net.ssl.trustStoreType", trustKeystoreType );
        System.setProperty( "javax.net.ssl.trustStorePassword", trustKeystorePass );
    }

    /**
     * Rescans the token key stores, selects one (through the dialog if none is active), then
     * points the JSSE system properties at it, naming the alias whose certificate serial number
     * equals that of the selected certificate.
     */
    public void autenticarAcessoSSLA3( String trustKeystorePath, String trustKeystoreType, String trustKeystorePass ) throws KeyStoreException {
        try {
            setUserKeyStores( verificarKeyStores() );
            if ( getUserKeyStoreSel() == null ) {
                throw new KeyStoreException( "Erro na seleção do keystore." );
            } else {

                KeyStore userKeyStore = getUserKeyStore();

                // Loading here triggers the token login before the aliases are read below.
                userKeyStore.load( null, null );

                String providerName = userKeyStore.getProvider().getName();
                // "NONE" tells JSSE there is no key store file, which is how token-backed stores
                // are named together with the provider property below.
                System.setProperty( "javax.net.ssl.keyStore", "NONE" );

                if ( userKeyStore.getType().equals( "PKCS11" ) ) {
                    System.setProperty( "javax.net.ssl.keyStoreType", "PKCS11" );
                } else if ( userKeyStore.getType().equals( "PKCS12" ) ) {
                    System.setProperty( "javax.net.ssl.keyStoreType", "PKCS12" );
                }

                System.setProperty( "javax.net.ssl.keyStoreProvider", providerName );
                Enumeration aliases = userKeyStore.aliases();

                String alias = "";
                // Stops at the first alias whose serial number matches; if none matches the alias
                // property is set to an empty string.
                while ( aliases.hasMoreElements() ) {
                    String tempAlias = ( String ) aliases.nextElement();

                    X509Certificate tempCert = ( X509Certificate ) userKeyStore.getCertificate( tempAlias );

                    if ( tempCert.getSerialNumber().equals( certificate.getSerialNumber() ) ) {
                        alias = tempAlias;
                        break;
                    }
                }

                System.setProperty( "javax.net.ssl.keyStoreAlias", alias );

                System.setProperty( "javax.net.ssl.trustStore", trustKeystorePath );
                System.setProperty( "javax.net.ssl.trustStoreType", trustKeystoreType );
                System.setProperty( "javax.net.ssl.trustStorePassword", trustKeystorePass );
            }
        } catch ( CertificateException e ) {
            throw new KeyStoreException( e );
        } catch ( NoSuchAlgorithmException e ) {
            throw new KeyStoreException( e );
        } catch ( IOException e ) {
            throw new KeyStoreException( e );
        }
    }

    /**
     * Unlike autenticarAcessoSSLA3 this does not rescan the token stores first; it depends on
     * getUserKeyStoreSel and the active store, then configures TLS according to the store type.
     */
    public void autenticarAcessoSSL( String trustKeystorePath, String trustKeystoreType, String trustKeystorePass ) throws KeyStoreException {
        try {
            if ( getUserKeyStoreSel() == null ) {
                throw new KeyStoreException( "Erro na seleção do keystore." );
            } else {

                KeyStore userKeyStore = getUserKeyStore();
                userKeyStore.load( null, null );

                // In this branch the loop below keeps scanning after a match, so the last matching
                // alias is the one stored, and each alias and certificate is printed.
                if ( userKeyStore.getType().equals( "PKCS10" ) ) {

                    String providerName = userKeyStore.getProvider().getName();
                    System.setProperty( "javax.net.ssl.keyStore", "NONE" );

                    System.setProperty( "javax.net.ssl.keyStoreType", "PKCS11" );

                    System.setProperty( "javax.net.ssl.keyStoreProvider", providerName );
                    Enumeration aliases = userKeyStore.aliases();

                    String alias = "";
                    X509Certificate tempCert;
                    while ( aliases.hasMoreElements() ) {
                        String tempAlias = ( String ) aliases.nextElement();
                        System.out.println( tempAlias );

                        tempCert = ( X509Certificate ) userKeyStore.getCertificate( tempAlias );
                        System.out.println( tempCert );

                        if ( tempCert.getSerialNumber().equals( certificate.getSerialNumber() ) ) {
                            alias = tempAlias;
                        }
                    }

                    System.out.println( alias );

                    System.setProperty( "javax.net.ssl.keyStoreAlias", alias );

                    System.setProperty( "javax.net.ssl.trustStore", trustKeystorePath );
                    System.setProperty( "javax.net.ssl.trustStoreType", trustKeystoreType );
                    System.setProperty( "javax.net.ssl.trustStorePassword", trustKeystorePass );
                } else if ( userKeyStore.getType().equals( "PKCS12" ) ) {
                    KeyManager[] kms = null;
                    try {
                        SSLContext sslContext = SSLContext.getInstance( "TLS" );

                        KeyManager km = new KeyStoreKeyManager( userKeyStore, password, certificate );

                        kms = new KeyManager[]{ km };
                        sslContext.init( kms, null, null );

                        // Replaces the default socket factory for every HttpsURLConnection opened
                        // afterwards in the JVM, not just connections made by this class.
                        HttpsURLConnection.setDefaultSSLSocketFactory( sslContext.getSocketFactory() );
                    } catch ( NoSuchAlgorithmException e ) {
                        throw new KeyStoreException( "Erro na autenticação A1.", e );
                    } catch ( KeyManagementException e ) {
                        throw new KeyStoreException( "Erro na autenticação A1.", e );
                    } catch ( Exception e ) {
                        throw new KeyStoreException( "Erro na autenticação A1.", e );
                    }

                } else if ( userKeyStore.getType().equals( "PKCS11" ) ) {
                    KeyManager[] kms = null;
                    try {
                        SSLContext sslContext = SSLContext.getInstance( "TLS" );

                        // The token key manager gets a null password because the provider has
                        // already logged in through its callback handler.
                        KeyManager km = new KeyStoreKeyManager( userKeyStore, null, certificate );

                        kms = new KeyManager[]{ km };

                        TrustManager[] tms = null;

                        // Token connections use the given trust store through CustomTrustManager
                        // rather than the platform default.
                        TrustManager tm = new CustomTrustManager( trustKeystorePath, trustKeystoreType, trustKeystorePass );

                        tms = new TrustManager[]{ tm };

                        sslContext.init( kms, tms, null );
                        HttpsURLConnection.setDefaultSSLSocketFactory( sslContext.getSocketFactory() );
                    } catch ( NoSuchAlgorithmException e ) {
                        throw new KeyStoreException( "Erro na autenticação A3.", e );
                    } catch ( KeyManagementException e ) {
                        throw new KeyStoreException( "Erro na autenticação A3.", e );
                    } catch ( Exception e ) {
                        throw new KeyStoreException( "Erro na autenticação A3.", e );
                    }
                }
            }
        } catch ( CertificateException e ) {
            throw new KeyStoreException( e );
        } catch ( NoSuchAlgorithmException e ) {
            throw new KeyStoreException( e );
        } catch ( IOException e ) {
            throw new KeyStoreException( e );
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, signs it with the active key store and the
     * selected certificate, and returns the signer's output; an empty file yields null.
     */
    public OutputStream assinarDocumento( File file, String cpf ) throws SignatureException {
        InputStream is = null;
        KeyStore userKeyStore = null;
        byte[] content;

        try {
            is = new FileInputStream( file );

            byte[] buf = new byte[8192];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int n;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so a test of at
            // least 1 ends the loop exactly at end of file.
            while ( ( n = is.read( buf ) ) >= 1 ) {
                bos.write( buf, 0, n );
            }

            is.close();

            content = bos.toByteArray();
            if ( content.length == 0 )
                return null;

            digitalSigner.setContent( content );

            digitalSigner.setPassword( password );
            digitalSigner.setHostProxy( hostProxy );
            digitalSigner.setHostPort( hostPort );
            digitalSigner.setEVerificarCRL( verificarCRL );
            userKeyStore = getUserKeyStore();
            userKeyStore.load( null, null );
            // Passing the selected certificate lets the signer use that entry instead of choosing
            // one from the store on its own.
            digitalSigner.setKeyStoreAndCertificate( userKeyStore, certificate );
            setCertDados( digitalSigner.getCertificateData() );

            // The CPF must match exactly, as strings; the exception thrown here is caught by the
            // catch below and becomes the cause of the generic signing error.
            if ( !certDados.getNumCpf().equals( cpf ) )
                throw new SignatureException( "Erro de autenticação: cpf não existe no certificado!" );

            return digitalSigner.sign();
        } catch ( Exception e ) {
            throw new SignatureException( "Erro ao assinar documento", e );
        }
    }

    /**
     * Same flow as the File overload without the reading step; a null array fails on length and is
     * reported as a signing error.
     */
    public OutputStream assinarDocumento( byte[] content, String cpf ) throws SignatureException {
        KeyStore userKeyStore = null;

        try {
            if ( content.length == 0 )
                return null;

            digitalSigner.setContent( content );

            digitalSigner.setPassword( password );
            digitalSigner.setHostProxy( hostProxy );
            digitalSigner.setHostPort( hostPort );
            digitalSigner.setEVerificarCRL( verificarCRL );
            userKeyStore = getUserKeyStore();
            userKeyStore.load( null, null );
            digitalSigner.setKeyStoreAndCertificate( userKeyStore, certificate );
            setCertDados( digitalSigner.getCertificateData() );

            if ( !certDados.getNumCpf().equals( cpf ) )
                throw new SignatureException( "Erro de autenticação: cpf não existe no certificado!" );

            return digitalSigner.sign();
        } catch ( Exception e ) {
            throw new SignatureException( "Erro ao assinar documento", e );
        }
    }

    /**
     * Drains the caller's stream into memory; the stream is not closed here, so the caller keeps
     * ownership of it.
     */
    public OutputStream assinarDocumento( InputStream is, String cpf ) throws SignatureException {
        KeyStore userKeyStore = null;
        byte[] content;

        try {
            byte[] buf = new byte[8192];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int n;
            while ( ( n = is.read( buf ) ) >= 1 ) {
                bos.write( buf, 0, n );
            }

            content = bos.toByteArray();
            if ( content.length == 0 )
                return null;

            digitalSigner.setContent( content );

            // This overload passes neither proxy settings nor the CRL flag, and uses setKeyStore,
            // so the signer is not handed the selected certificate.
            digitalSigner.setPassword( password );
            userKeyStore = getUserKeyStore();
            userKeyStore.load( null, null );
            digitalSigner.setKeyStore( userKeyStore );
            setCertDados( digitalSigner.getCertificateData() );

            if ( !certDados.getNumCpf().equals( cpf ) )
                throw new SignatureException( "Erro de autenticação: cpf não existe no certificado!" );

            return digitalSigner.sign();
        } catch ( Exception e ) {
            throw new SignatureException( "Erro ao assinar documento", e );
        }
    }

    /**
     * Downloads the document in full before signing; like the InputStream overload it sets no
     * proxy or CRL flag and uses setKeyStore only.
     */
    public OutputStream assinarDocumento( URL url, String cpf ) throws SignatureException {
        KeyStore userKeyStore = null;
        byte[] content;

        try {
            content = downloadBytes( url );
            if ( content.length == 0 )
                return null;

            digitalSigner.setContent( content );

            digitalSigner.setPassword( password );
            userKeyStore = getUserKeyStore();
            userKeyStore.load( null, null );
            digitalSigner.setKeyStore( userKeyStore );
            setCertDados( digitalSigner.getCertificateData() );

            if ( !certDados.getNumCpf().equals( cpf ) )
                throw new SignatureException( "Erro de autenticação: cpf não existe no certificado!" );

            return digitalSigner.sign();
        } catch ( Exception e ) {
            throw new SignatureException( "Erro ao assinar documento", e );
        }
    }

    /**
     * Signs XML with the active key store and returns the signed text; the caller's value may
     * match either the certificate's CPF or its CNPJ.
     */
    public String assinarDocumentoXml( String xml, String cpfCnpj, String idDocument, String signatureId ) throws SignatureException {
        KeyStore userKeyStore = null;
        byte[] content;

        try {
            // The UTF-8 length is used only to return null for an empty document; the signer
            // receives the original String.
            content = xml.getBytes( "UTF-8" );
            if ( content.length == 0 )
                return null;

            digitalSigner.setXmlContent( xml );

            digitalSigner.setPassword( password );

            digitalSigner.setEVerificarCRL( verificarCRL );
            digitalSigner.setDirCadeia( dirCadeia );

            userKeyStore = getUserKeyStore();
            userKeyStore.load( null, null );
            digitalSigner.setKeyStore( userKeyStore );
            setCertDados( digitalSigner.getCertificateData() );
            // The CPF is checked first; when it differs, the CNPJ is compared, and either match
            // signs with the same identifiers.
            if ( certDados.getNumCpf().equals( cpfCnpj ) ) {
                return digitalSigner.signXml( idDocument, signatureId );
            } else if ( certDados.getNumCnpj().equals( cpfCnpj ) ) {
                return digitalSigner.signXml( idDocument, signatureId );
            }
            // Reached only when neither identifier matches; the catch below wraps this as the
            // generic signing error.
            throw new SignatureException( "Erro de autenticação: cpf não existe no certificado!" );
        } catch ( Exception e ) {
            throw new SignatureException( "Erro ao assinar documento", e );
        }
    }

    /**
     * Opens the URL with the JVM's default connection settings, so the default Authenticator and
     * HTTPS socket factory set elsewhere in this class apply, and returns the whole body as a byte
     * array.
     */
    private static byte[] downloadBytes( URL url ) throws IOException {
        InputStream input = null;
        URLConnection connection = null;
        try {
            System.out.println( url );
            connection = url.openConnection();
            input = connection.getInputStream();
        } catch ( IOException e ) {
            // Connection failures, including errors raised when the response stream is opened,
            // become one IOException with a fixed message and no cause.
            throw new IOException( "Download do Arquivo: não foi possível fazer a conexão!" );
        }

        try {
            byte[] buf = new byte[8192];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int bytesRead = 0;

            // Loops until read returns -1; any read failure is rethrown below with a fixed
            // message.
            while ( ( bytesRead = input.read( buf ) ) != -1 ) {
                bos.write( buf, 0, bytesRead );
            }

            input.close();

            return bos.toByteArray();
        } catch ( FileNotFoundException e ) {
            throw new IOException( "Download do Arquivo: arquivo não encontrado!" );
        } catch ( IOException e ) {
            throw new IOException( "Download do Arquivo: ocorreu um erro de I/O ao ler o arquivo!" );
        }
    }

    /**
     * Same scan as verificarKeyStores, but it sets no password on the handler and leaves
     * userKeyStores unchanged; the caller stores the result.
     */
    public KeyStore[] verificarKeyStore() throws KeyStoreException {
        KeyStore[] ks = null;

        CallbackDialogHandler callbackHandler = new CallbackDialogHandler();

        Provider[] pkcs11providers = Security.getProviders( "KeyStore.PKCS11" );

        if ( pkcs11providers != null ) {
            this.providers = new AuthProvider[pkcs11providers.length];
            ks = new KeyStore[pkcs11providers.length];
            for ( int i = 0; i < pkcs11providers.length; ++i ) {
                this.providers[i] = ( AuthProvider ) pkcs11providers[i];
                this.providers[i].setCallbackHandler( callbackHandler );
                ks[i] = KeyStore.getInstance( "PKCS11", providers[i] );
            }
        } else {
            new KeyStoreException( "Não foi encontrado um repositório de certificados do tipo 'token' ou 'smartcard'.\n" + "Possíveis causas:\n" + "1) "
                    + "O driver do 'token' ou 'smartcard' não está instalado.\n" + "2) O 'token' ou 'smartcard' não foi inserido no computador." );
        }
        return ks;
    }

    /**
     * Refreshes userKeyStores with any scan failure ignored, then opens the certificate dialog
     * only when no store is active yet; a cancelled dialog makes it return null.
     */
    public KeyStore getUserKeyStoreSel() throws KeyStoreException {
        try {
            setUserKeyStores( verificarKeyStore() );
        } catch ( Exception e ) {
        }
        if ( this.userKeyStore == null ) {
            this.userKeyStore = loadUserKeyStoreFromDialog();
        }

        return this.userKeyStore;
    }

    /**
     * Shows the certificate dialog with the registered provider configurations and returns either
     * a PKCS11 store for the chosen provider or the software store the dialog loaded; null on
     * cancel.
     */
    private KeyStore loadUserKeyStoreFromDialog() throws KeyStoreException {
        KeyStore userKeyStore = null;

        try {
            CertificateManagerDialog dialog = new CertificateManagerDialog();
            System.out.println( "provs " + ( this.providerMap == null ? 0 : this.providerMap.size() ) );
            // An empty providerMap, as after the byte-array constructor, is not passed to the
            // dialog.
            if ( ( providerMap != null ) && ( providerMap.size() > 0 ) )
                dialog.setLibraries( providerMap );

            if ( dialog.loadCertificates() ) {
                this.provider = dialog.getProvider();
                this.certificate = dialog.getCertificate();
                dialog.setVisible( false );

                if ( provider != null ) {
                    // The new store is loaded right away, so a token login through the provider
                    // happens while the dialog is closing.
                    userKeyStore = KeyStore.getInstance( "PKCS11", provider );
                    userKeyStore.load( null, null );
                } else if ( dialog.getKeyStore() != null ) {
                    userKeyStore = dialog.getKeyStore();
                    this.certificate = dialog.getCertificate();
                    // Here the password field is set from dialog.getAlias(), and later signing
                    // calls pass that value to the signer.
                    this.password = dialog.getAlias();
                }
            } else {
                // Clearing provider and certificate on cancel keeps the alias matching and signing
                // code from using an earlier selection.
                this.provider = null;
                this.certificate = null;
            }
        } catch ( CertificateException e ) {
            throw new KeyStoreException( "Erro seleção de certificado", e );
        } catch ( IOException e ) {
            throw new KeyStoreException( "Erro seleção de certificado", e );
        } catch ( NoSuchAlgorithmException e ) {
            throw new KeyStoreException( "Erro seleção de certificado", e );
        }

        return userKeyStore;
    }

    /**
     * Requires either an active store or a non-null userKeyStores array. It tries the candidates
     * in order and keeps the first that loads, so with three candidates where the first throws
     * IOException and the second loads, the second becomes active and the third is never touched.
     */
    public KeyStore getUserKeyStore() throws KeyStoreException {
        String errorMsg = "";
        Throwable causa = null;
        if ( this.userKeyStore == null ) {
            for ( int i = 0; i < userKeyStores.length; ++i ) {
                try {
                    this.userKeyStore = userKeyStores[i];
                    this.userKeyStore.load( null, null );
                    break;
                } catch ( NoSuchAlgorithmException e ) {
                    errorMsg = e.getMessage();
                    this.userKeyStore = null;
                    e.printStackTrace();
                    causa = e;
                } catch ( CertificateException e ) {
                    errorMsg = e.getMessage();
                    this.userKeyStore = null;
                    e.printStackTrace();
                    causa = e;
                } catch ( IOException e ) {
                    errorMsg = e.getMessage();
                    this.userKeyStore = null;
                    e.printStackTrace();
                    causa = e;
                }
            }
            // With an empty candidate array no load is tried, so the exception carries an empty
            // message and a null cause; otherwise it carries the last failure seen.
            if ( this.userKeyStore == null )
                throw new KeyStoreException( errorMsg, causa );
        }
        return this.userKeyStore;
    }

    public KeyStore[] getUserKeyStores() {
        return this.userKeyStores;
    }

    /**
     * Setting a store here bypasses both the candidate scan and the dialog for all later calls.
     */
    public void setUserKeyStore( KeyStore userKeyStore ) {
        this.userKeyStore = userKeyStore;
    }

    public void setUserKeyStores( KeyStore[] userKeyStores ) {
        this.userKeyStores = userKeyStores;
    }

    public PrdExtCertificado getCertDados() {
        return certDados;
    }

    public void setCertDados( PrdExtCertificado certDados ) {
        this.certDados = certDados;
    }

    public void setEVerificarCRL( boolean verificarCRL ) {
        this.verificarCRL = verificarCRL;
    }

    /**
     * Exposes the password held for the loaded store, which may come from a dialog, the callback
     * or dialog.getAlias().
     */
    public final String getPassword() {
        return password;
    }

    public void setDirCadeia( String dirCadeia ) {
        this.dirCadeia = dirCadeia;
    }
}
