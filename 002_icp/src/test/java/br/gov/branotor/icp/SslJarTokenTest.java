/*
 * Tests the signer loader and jar signing end to end against test credentials made fresh for each
 * test. The HTTPS test points the JSSE trust-store system properties at a temporary JKS that holds
 * only the test root. It lets the loader set up client authentication, then connects to a loopback
 * server that demands a client certificate and echoes back the subject it received. The jar test
 * answers the certificate dialog through Dialogs while signJar runs by reflection, and the last
 * two tests check the signature file name and the logged token driver failures. Global state that
 * the tests change is saved first and restored in finally blocks: system properties, the default
 * socket factory, System.out and the SunPKCS11 provider.
 */
package br.gov.branotor.icp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.gov.branotor.icp.ssl.CustomTrustManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * TLS client authentication with an A1, SignJar, and the token drivers on Java 17.
 */
public class SslJarTokenTest {

    /**
     * The names are kept in the same order as the values array built in the HTTPS test, because
     * the set and restore loops index both arrays with the same i.
     */
    private static final String[] CONFIANCA = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword" };

    /**
     * TemporaryFolder gives each test a new directory and deletes it afterwards, so the JKS, pfx
     * and jar files never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /** After autenticarAcessoSSL an HTTPS server that requires a client certificate sees the A1's. */
    @Test
    public void autenticarAcessoSSLApresentaOCertificadoA1() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        // The server's trust manager and the loader are both handed this JKS path with type "JKS"
        // and password "changeit", so both sides trust the same single root.
        File confianca = pasta.newFile( "confianca.jks" );
        KeyStore ts = KeyStore.getInstance( "JKS" );
        ts.load( null, null );
        ts.setCertificateEntry( "raiz", a1.root.cert );
        try ( OutputStream out = new FileOutputStream( confianca ) ) {
            ts.store( out, "changeit".toCharArray() );
        }
        String[] valores = { confianca.getPath(), "JKS", "changeit" };
        // Holds what setProperty returns, which is the previous value or null, so that finally can
        // restore each property or clear it.
        String[] antes = new String[3];
        // The default factory is saved before the loader runs so that finally can put it back, and
        // later tests do not inherit a factory carrying the A1 client key.
        SSLSocketFactory fabrica = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The server checks client certificates with a CustomTrustManager built on the same JKS,
        // so it accepts a client certificate issued by the test root.
        HttpsServer servidor = servidor( a1.root, new CustomTrustManager( confianca.getPath(), "JKS", "changeit" ) );
        try {
            // The A1 branch trusts what JSSE's default trust store properties name.
            for ( int i = 0; i < 3; i++ )
                antes[i] = System.setProperty( CONFIANCA[i], valores[i] );
            // The callback answers with TestPki.SENHA, which is the password the pfx bytes were
            // stored under.
            new CarregaDispositivoAssinador( TestPki.senha( TestPki.SENHA ), a1.pfx ).autenticarAcessoSSL( confianca.getPath(), "JKS", "changeit" );

            // No socket factory is set on this connection, so the handshake uses whatever default
            // autenticarAcessoSSL installed. The IP literal matches the iPAddress entry in the
            // server certificate.
            HttpsURLConnection c = ( HttpsURLConnection ) new URL( "https://127.0.0.1:" + servidor.getAddress().getPort() + "/" ).openConnection();
            assertEquals( 200, c.getResponseCode() );
            // The server writes the peer's subject as UTF-8, so equality shows that the A1
            // certificate was the one presented.
            assertEquals( a1.cert.getSubjectX500Principal().getName(), new String( c.getInputStream().readAllBytes(), "UTF-8" ) );
        } finally {
            for ( int i = 0; i < 3; i++ ) {
                // System.setProperty throws on a null value, so a property that was unset before
                // the test is cleared instead of being set back.
                if ( antes[i] == null )
                    System.clearProperty( CONFIANCA[i] );
                else
                    System.setProperty( CONFIANCA[i], antes[i] );
            }
            HttpsURLConnection.setDefaultSSLSocketFactory( fabrica );
            // A delay of 0 stops the server without waiting for open exchanges.
            servidor.stop( 0 );
        }
    }

    /** A loopback HTTPS server (certificate for 127.0.0.1 issued by the root) that needs a client certificate and answers its subject. */
    private static HttpsServer servidor( TestPki.Ca raiz, TrustManager confianca ) throws Exception {
        // The server gets its own key pair, and its certificate is signed by the given root, so a
        // client that trusts that root accepts it.
        KeyPair kp = TestPki.keyPair();
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        // The serial comes from nanoTime rather than TestPki's counter.
        g.setSerialNumber( BigInteger.valueOf( System.nanoTime() ) );
        g.setIssuerDN( raiz.cert.getSubjectX500Principal() );
        g.setSubjectDN( new X500Principal( "CN=127.0.0.1" ) );
        // The certificate is valid from one minute ago (60000 ms) for one hour (3600000 ms).
        g.setNotBefore( new Date( System.currentTimeMillis() - 60000 ) );
        g.setNotAfter( new Date( System.currentTimeMillis() + 3600000 ) );
        g.setPublicKey( kp.getPublic() );
        g.setSignatureAlgorithm( "SHA256WithRSAEncryption" );
        // A client connecting to an IP literal checks the host against iPAddress SAN entries, so
        // the address is carried here and not only in the CN.
        g.addExtension( X509Extensions.SubjectAlternativeName, false, new GeneralNames( new GeneralName( GeneralName.iPAddress, "127.0.0.1" ) ) );
        KeyStore ks = KeyStore.getInstance( "PKCS12" );
        ks.load( null, null );
        // The key password "s" has to match the one given to kmf.init below. The chain is the
        // server certificate followed by the root.
        ks.setKeyEntry( "servidor", kp.getPrivate(), "s".toCharArray(), new Certificate[]{ g.generate( raiz.keys.getPrivate(), "BC" ), raiz.cert } );
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( ks, "s".toCharArray() );
        SSLContext ctx = SSLContext.getInstance( "TLS" );
        // A null SecureRandom makes SSLContext use its default source of randomness.
        ctx.init( kmf.getKeyManagers(), new TrustManager[]{ confianca }, null );

        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpsServer servidor = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        servidor.setHttpsConfigurator( new HttpsConfigurator( ctx ) {
            public void configure( HttpsParameters p ) {
                SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                // With need-client-auth set, the handshake fails unless the client sends a
                // certificate that the trust manager accepts.
                sp.setNeedClientAuth( true );
                p.setSSLParameters( sp );
            }
        } );
        servidor.createContext( "/", troca -> {
            // Element 0 of the peer certificates is the client's own certificate; any chain
            // certificates follow it.
            X509Certificate cliente = ( X509Certificate ) ( ( HttpsExchange ) troca ).getSSLSession().getPeerCertificates()[0];
            byte[] corpo = cliente.getSubjectX500Principal().getName().getBytes( "UTF-8" );
            // The exact body length is passed, so the response is sent with a Content-Length
            // header.
            troca.sendResponseHeaders( 200, corpo.length );
            troca.getResponseBody().write( corpo );
            troca.close();
        } );
        servidor.start();
        return servidor;
    }

    /** SignJar with the A1 chosen in CertificateFileSelector writes a signed "...Ass.jar". */
    @Test
    public void signJarAssinaComA1EscolhidoNoDialogo() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        // The dialog asks for a file path, so the pfx bytes are first written to disk.
        final File pfx = pasta.newFile( "a1.pfx" );
        Files.write( pfx.toPath(), a1.pfx );
        File jar = pasta.newFile( "app.jar" );
        // The input jar has a single entry, a.txt, whose text contains a non-ASCII character
        // written as UTF-8.
        try ( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ) ) ) {
            out.putNextEntry( new JarEntry( "a.txt" ) );
            out.write( "conteúdo".getBytes( "UTF-8" ) );
        }
        // The lambda fills field 0 with the pfx path and field 1 with the password, then clicks
        // Ok. Whatever the returned reference holds is asserted null once signing has returned.
        AtomicReference<Throwable> falha = Dialogs.answer( "Certificado tipo A1", JPasswordField.class, d -> {
            Dialogs.fill( d, 0, pfx.getPath() );
            Dialogs.fill( d, 1, TestPki.SENHA );
            Dialogs.click( d, "Ok" );
        } );
        // signJar is looked up as a declared method and made accessible; any exception it throws
        // comes back wrapped in InvocationTargetException.
        Method signJar = SignJar.class.getDeclaredMethod( "signJar", File.class );
        signJar.setAccessible( true );
        signJar.invoke( new SignJar(), jar );
        assertNull( falha.get() );

        // The output path is the input path with "Ass.jar" appended, so app.jar becomes
        // app.jarAss.jar. Passing true opens the jar with signature verification.
        try ( JarFile assinado = new JarFile( new File( jar.getPath() + "Ass.jar" ), true ) ) {
            JarEntry entrada = assinado.getJarEntry( "a.txt" );
            // JarFile reports code signers only after the entry has been read to the end, so the
            // bytes are read and discarded first.
            assinado.getInputStream( entrada ).readAllBytes();
            // The first certificate in the signer's path is the end-entity certificate, which must
            // be the A1's.
            assertEquals( a1.cert, entrada.getCodeSigners()[0].getSignerCertPath().getCertificates().get( 0 ) );
            // The name matches the pfx alias "usuario", upper-cased.
            assertNotNull( assinado.getEntry( "META-INF/USUARIO.SF" ) );
        }
    }

    /** The signature file name from a long alias with characters the jarsigner tool replaces. */
    @Test
    public void nomeDaAssinaturaDerivadoDoAlias() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        File jar = pasta.newFile( "b.jar" );
        // An empty jar is enough for this test, since only the name of the signature file is
        // checked.
        new JarOutputStream( new FileOutputStream( jar ) ).close();
        File assinado = pasta.newFile( "bAss.jar" );
        // A worked example of the name: "fulano.de tal" is cut to its first eight characters,
        // "fulano.d", the '.' becomes '_', and the result is upper-cased to "FULANO_D".
        new JarSigner( null, "fulano.de tal", a1.keys.getPrivate(), new X509Certificate[]{ a1.cert, a1.root.cert } ).sign(
                new JarFile( jar ), new FileOutputStream( assinado ) );
        try ( JarFile j = new JarFile( assinado ) ) {
            assertNotNull( j.getEntry( "META-INF/FULANO_D.SF" ) );
        }
    }

    /** On Java 17 every token driver registration fails and is logged; no token store is offered. */
    @Test
    public void driversDeTokenFalhamSemInterromper() throws Exception {
        // The driver errors are printed to System.out, so the original stream is saved and
        // replaced with a buffer for the count below.
        PrintStream saida = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The provider is saved because the test asserts that removerProviders takes it away, and
        // finally must re-register it.
        Provider pkcs11 = Security.getProvider( "SunPKCS11" );
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut( new PrintStream( log, true, "UTF-8" ) );
        try {
            CarregaDispositivoAssinador carregador = new CarregaDispositivoAssinador();
            new CarregaDispositivoAssinador( true );
            // A null result means no token key store was loaded.
            assertNull( carregador.verificarKeyStores() );
            carregador.removerProviders();
            assertNull( Security.getProvider( "SunPKCS11" ) );
            // A loader made from A1 bytes registered no driver and has none to remove.
            new CarregaDispositivoAssinador( TestPki.senha( TestPki.SENHA ), TestPki.a1().pfx ).removerProviders();
        } finally {
            System.setOut( saida );
            // The provider is re-added only if it existed before the test and is now missing, so
            // it is never registered twice.
            if ( pkcs11 != null && Security.getProvider( "SunPKCS11" ) == null )
                Security.addProvider( pkcs11 );
        }
        // Six drivers of 16 slots for each constructor.
        assertEquals( 2 * 6 * 16, log.toString( "UTF-8" ).split( "Ocorreu um erro ao inicializar" ).length - 1 );
    }
}
