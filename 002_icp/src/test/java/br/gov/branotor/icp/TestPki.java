/*
 * Builds a throwaway PKI on each call: RSA keys, certificates and CRLs from Bouncy Castle's
 * generators, PKCS#12 bytes, and a loopback HTTP server that publishes bytes. generator is the
 * common base; root, subCa and user add their extensions to it and sign with the issuer's private
 * key. a1 runs root, keyPair and user in turn, and the A1 constructor then packs the key and chain
 * into a pfx. Every serial comes from one shared counter, so certificates made in the same run get
 * distinct serials. The static block registers the "BC" provider, which every generate call here
 * names.
 */
package br.gov.branotor.icp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CRLReason;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpServer;

/**
 * Test PKI made at run time: CAs, ICP-Brasil style user certificates, CRLs, A1 (.pfx) files and a
 * loopback HTTP server that publishes CRLs (it also answers proxy-style requests, so it can stand
 * as the HTTP proxy).
 */
public final class TestPki {

    /**
     * Every pfx built through A1 is stored under this password, and senha(SENHA) is the callback
     * that unlocks it.
     */
    public static final String SENHA = "senha";
    public static final String CPF = "12345678909";
    public static final String CNPJ = "11222333000181";
    public static final String RAIZ = "CN=AC Raiz Teste, OU=Teste, O=ICP-Brasil, C=BR";
    /**
     * The CN holds the name, a colon and the CPF, so getNome is expected to return "FULANO DE
     * TAL:12345678909".
     */
    public static final String USUARIO = "CN=FULANO DE TAL:" + CPF + ", OU=Teste, O=ICP-Brasil, C=BR";
    /**
     * The long literal keeps the arithmetic in long: 365 * DIA is 31,536,000,000 ms, which is
     * beyond the int range.
     */
    private static final long DIA = 24L * 3600 * 1000;
    /**
     * The counter is seeded with the current time so serials differ from those of earlier runs;
     * incrementAndGet gives each call a new value, even across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong( System.currentTimeMillis() );

    static {
        // The provider is registered only when missing, so it is not added twice. Without it,
        // generate(..., "BC") cannot find the provider.
        if ( Security.getProvider( "BC" ) == null )
            Security.addProvider( new BouncyCastleProvider() );
    }

    private TestPki() {
    }

    /** A certification authority and its keys. */
    public static final class Ca {
        public final KeyPair keys;
        public final X509Certificate cert;

        Ca( KeyPair keys, X509Certificate cert ) {
            this.keys = keys;
            this.cert = cert;
        }
    }

    /** A user's A1: its root, keys, certificate, chain (user first) and .pfx protected by SENHA. */
    public static final class A1 {
        public final Ca root;
        public final KeyPair keys;
        public final X509Certificate cert;
        public final Certificate[] chain;
        public final byte[] pfx;

        A1( Ca root, KeyPair keys, X509Certificate cert ) throws Exception {
            this.root = root;
            this.keys = keys;
            this.cert = cert;
            // The chain puts the user certificate first and the root second, which is the order
            // setKeyEntry and the verifier tests expect.
            this.chain = new Certificate[]{ cert, root.cert };
            // The pfx is built once, here in the constructor, from the private key and the chain.
            this.pfx = pfx( keys.getPrivate(), chain, SENHA );
        }
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance( "RSA" );
        // Each call makes a new 1024-bit RSA pair, so every CA, user and server gets its own key.
        kpg.initialize( 1024 );
        return kpg.generateKeyPair();
    }

    static X509V3CertificateGenerator generator( X509Certificate issuer, String dn, PublicKey key, Date notBefore, Date notAfter ) {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber( BigInteger.valueOf( SERIAL.incrementAndGet() ) );
        // A null issuer makes the certificate self-signed by name: the issuer DN is the same as
        // the subject DN.
        g.setIssuerDN( issuer == null ? new X500Principal( dn ) : issuer.getSubjectX500Principal() );
        g.setSubjectDN( new X500Principal( dn ) );
        g.setNotBefore( notBefore );
        g.setNotAfter( notAfter );
        g.setPublicKey( key );
        // Certificates and CRLs made here are signed with SHA-1 with RSA, while the HTTPS test's
        // server certificate uses SHA-256.
        g.setSignatureAlgorithm( "SHA1WithRSAEncryption" );
        return g;
    }

    /** A self-signed root CA, valid from yesterday for a year. */
    public static Ca root( String dn ) throws Exception {
        KeyPair kp = keyPair();
        // The start date is back-dated by a day, so the certificate is already valid when it is
        // checked.
        X509V3CertificateGenerator g = generator( null, dn, kp.getPublic(), new Date( System.currentTimeMillis() - DIA ),
                new Date( System.currentTimeMillis() + 365 * DIA ) );
        // Both extensions are critical. keyCertSign and cRLSign let this root sign user
        // certificates and the CRLs that crl() builds.
        g.addExtension( X509Extensions.BasicConstraints, true, new BasicConstraints( true ) );
        g.addExtension( X509Extensions.KeyUsage, true, new KeyUsage( KeyUsage.keyCertSign | KeyUsage.cRLSign ) );
        return new Ca( kp, g.generate( kp.getPrivate(), "BC" ) );
    }

    /** A CA issued by another CA. */
    public static Ca subCa( Ca issuer, String dn ) throws Exception {
        KeyPair kp = keyPair();
        X509V3CertificateGenerator g = generator( issuer.cert, dn, kp.getPublic(), new Date( System.currentTimeMillis() - DIA ),
                new Date( System.currentTimeMillis() + 365 * DIA ) );
        g.addExtension( X509Extensions.BasicConstraints, true, new BasicConstraints( true ) );
        g.addExtension( X509Extensions.KeyUsage, true, new KeyUsage( KeyUsage.keyCertSign | KeyUsage.cRLSign ) );
        return new Ca( kp, g.generate( issuer.keys.getPrivate(), "BC" ) );
    }

    /** A user certificate valid from yesterday for a year. */
    public static X509Certificate user( Ca issuer, String dn, PublicKey key, String cpf, String cnpj, String crlUrl ) throws Exception {
        return user( issuer, dn, key, cpf, cnpj, crlUrl, new Date( System.currentTimeMillis() - DIA ),
                new Date( System.currentTimeMillis() + 365 * DIA ) );
    }

    /**
     * A user certificate: e-mail and, when not null, the otherName entries 2.16.76.1.3.1 (birth
     * date, CPF, PIS, RG and issuer, 52 characters) and 2.16.76.1.3.3 (CNPJ), and a CRL
     * distribution point URL.
     */
    public static X509Certificate user( Ca issuer, String dn, PublicKey key, String cpf, String cnpj, String crlUrl, Date notBefore,
            Date notAfter ) throws Exception {
        X509V3CertificateGenerator g = generator( issuer.cert, dn, key, notBefore, notAfter );
        // The e-mail entry is added first, ahead of any otherName entries.
        ASN1EncodableVector names = new ASN1EncodableVector();
        names.add( new GeneralName( GeneralName.rfc822Name, "fulano@teste.gov.br" ) );
        if ( cpf != null )
            names.add( otherName( "2.16.76.1.3.1", "01011980" + cpf + "12345678901" + "000001234567890" + "SSPSP" ) );
        if ( cnpj != null )
            names.add( otherName( "2.16.76.1.3.3", cnpj ) );
        g.addExtension( X509Extensions.SubjectAlternativeName, false, new GeneralNames( new DERSequence( names ) ) );
        g.addExtension( X509Extensions.KeyUsage, true, new KeyUsage( KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                | KeyUsage.keyEncipherment ) );
        // clientAuth lets the A1 act as a TLS client certificate in SslJarTokenTest;
        // emailProtection is also listed.
        g.addExtension( X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage( new DERSequence( new ASN1Encodable[]{
                KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection } ) ) );
        if ( crlUrl != null ) {
            GeneralNames uri = new GeneralNames( new GeneralName( GeneralName.uniformResourceIdentifier, crlUrl ) );
            // The distribution point names only the full-name URI, with no reasons and no CRL
            // issuer.
            g.addExtension( X509Extensions.CRLDistributionPoints, false, new CRLDistPoint( new DistributionPoint[]{
                    new DistributionPoint( new DistributionPointName( DistributionPointName.FULL_NAME, uri ), null, null ) } ) );
        }
        return g.generate( issuer.keys.getPrivate(), "BC" );
    }

    private static GeneralName otherName( String oid, String value ) {
        // The otherName is a SEQUENCE of the OID and an explicit [0] OCTET STRING. The value is
        // encoded with the platform charset, which gives the same bytes for these digit and letter
        // strings.
        return new GeneralName( GeneralName.otherName, new DERSequence( new ASN1Encodable[]{ new DERObjectIdentifier( oid ),
                new DERTaggedObject( true, 0, new DEROctetString( value.getBytes() ) ) } ) );
    }

    /** A CRL of the issuer, valid from now for a week, revoking the given certificates. */
    public static X509CRL crl( Ca issuer, X509Certificate... revoked ) throws Exception {
        X509V2CRLGenerator g = new X509V2CRLGenerator();
        g.setIssuerDN( issuer.cert.getSubjectX500Principal() );
        // thisUpdate is set one minute in the past and nextUpdate seven days ahead.
        g.setThisUpdate( new Date( System.currentTimeMillis() - 60000 ) );
        g.setNextUpdate( new Date( System.currentTimeMillis() + 7 * DIA ) );
        g.setSignatureAlgorithm( "SHA1WithRSAEncryption" );
        for ( X509Certificate c : revoked )
            g.addCRLEntry( c.getSerialNumber(), new Date( System.currentTimeMillis() - 60000 ), CRLReason.KEY_COMPROMISE.ordinal() );
        return g.generate( issuer.keys.getPrivate(), "BC" );
    }

    /** A PKCS#12 file holding the key under the alias "usuario". */
    public static byte[] pfx( PrivateKey key, Certificate[] chain, String password ) throws Exception {
        KeyStore ks = KeyStore.getInstance( "PKCS12" );
        ks.load( null, null );
        // The key entry takes the same password as the store, since the PKCS#12 file is opened
        // with that single password.
        ks.setKeyEntry( "usuario", key, password.toCharArray(), chain );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store( out, password.toCharArray() );
        return out.toByteArray();
    }

    /** The usual A1: ICP-Brasil test root and a user certificate holding CPF, no CNPJ, no CRL URL. */
    public static A1 a1() throws Exception {
        return a1( RAIZ, CPF, null, null );
    }

    public static A1 a1( String rootDn, String cpf, String cnpj, String crlUrl ) throws Exception {
        // Each call makes a new root, so two A1 objects never share a CA.
        Ca root = root( rootDn );
        KeyPair kp = keyPair();
        return new A1( root, kp, user( root, USUARIO, kp.getPublic(), cpf, cnpj, crlUrl ) );
    }

    /** A handler that answers every PasswordCallback with the password. */
    public static CallbackHandler senha( final String password ) {
        return new CallbackHandler() {
            public void handle( Callback[] callbacks ) {
                // Every callback is cast to PasswordCallback, so a handler given any other
                // callback type throws ClassCastException.
                for ( Callback c : callbacks )
                    ( ( PasswordCallback ) c ).setPassword( password.toCharArray() );
            }
        };
    }

    /** An HTTP server on 127.0.0.1 and a free port, already started. */
    public static HttpServer server() throws Exception {
        // Port 0 gives a free port. The server starts with no contexts; publish adds them
        // afterwards, while it is running.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.start();
        return server;
    }

    public static String url( HttpServer server, String path ) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the bytes at the path, for direct and proxy-style requests alike. */
    public static void publish( HttpServer server, String path, final byte[] body ) {
        server.createContext( path, exchange -> {
            exchange.sendResponseHeaders( 200, body.length );
            OutputStream out = exchange.getResponseBody();
            out.write( body );
            // Closing the response body ends the exchange.
            out.close();
        } );
    }
}
