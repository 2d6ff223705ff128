/*
 * Signs with a loader built from test A1 bytes and feeds the results to the verifier classes. The
 * tests check envelope fields and flags, that altered content or data is refused, and that
 * revocation is seen from a CRL served on a loopback server, either directly or through a proxy.
 * carregar and assinar form the shared signing path, with the loader's CRL check turned off.
 * pkcs7ComAtributos builds a SignedData by hand from Bouncy Castle structures. The last tests read
 * the holder's fields from the SAN otherName entries through PrdExtCertificado, X509CertificatePrd
 * and, by reflection, PrdExtCertificadoRFB41.
 */
package br.gov.branotor.icp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.AssinanteInfo;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.AssinaturaDTO;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.CertificadoDTO;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.EnvelopeAssinatura;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.X509CertificatePrd;

import com.sun.net.httpserver.HttpServer;

/**
 * PKCS#7 (embedded and detached) and XML-DSig verification as envelopes, chain
 * check of a certificate and the holder's data.
 */
public class VerificacaoTest {

    /**
     * The content is plain ASCII, so its bytes appear verbatim inside an embedded PKCS#7, where
     * the tamper step can find them.
     */
    private static final byte[] CONTEUDO = "conteudo assinado".getBytes();

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private static CarregaDispositivoAssinador carregar( TestPki.A1 a1 ) throws Exception {
        CarregaDispositivoAssinador dispositivo = new CarregaDispositivoAssinador( TestPki.senha( TestPki.SENHA ), a1.pfx );
        // The loader's CRL check is off, so signing does not look up revocation; the tests that
        // want revocation turn it on in the verifier instead.
        dispositivo.setEVerificarCRL( false );
        return dispositivo;
    }

    private static byte[] assinar( TestPki.A1 a1 ) throws Exception {
        // The cast relies on assinarDocumento returning a ByteArrayOutputStream.
        return ( ( ByteArrayOutputStream ) carregar( a1 ).assinarDocumento( CONTEUDO, TestPki.CPF ) ).toByteArray();
    }

    /** Version, certificates and the signer's flags; a changed content byte is refused. */
    @Test
    public void verificarPkcs7Embutido() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        byte[] p7 = assinar( a1 );
        EnvelopeAssinatura env = new VerificadorAssinatura().verificarPkcs7( p7 );
        assertEquals( Integer.valueOf( 1 ), env.getVersao() );
        // The two certificates are the user's and the root's, taken from the pfx chain.
        assertEquals( 2, env.getCertificados().length );
        AssinanteInfo info = env.getAssinanteInfos()[0];
        assertEquals( a1.cert, info.getSignCert() );
        assertEquals( 2, info.getMCadeiaCerts().length );
        assertTrue( info.getEValidoAssinatura() && info.getEValidoCadeia() && info.getEValidoCertificado() && info.getEICPBrasil() );
        assertFalse( info.getECertificadoRevogado() || info.getECertificadoExpirado() );
        assertTrue( env.getEValido() );

        // ISO-8859-1 maps each byte to exactly one char, so indexOf gives the byte offset of the
        // content. Flipping its low bit turns 'c' (0x63) into 'b' (0x62).
        int i = new String( p7, "ISO-8859-1" ).indexOf( new String( CONTEUDO, "ISO-8859-1" ) );
        p7[ i ] ^= 1;
        try {
            new VerificadorAssinatura().verificarPkcs7( p7 );
            // This line is reached only when the altered signature is accepted, which makes the
            // test fail.
            fail();
        } catch ( SignatureException e ) {
        }

        // As CMS signers make it: SHA-256, signed attributes with the content's digest.
        assertTrue( new VerificadorAssinatura().verificarPkcs7( pkcs7ComAtributos( a1, CONTEUDO ) ).getAssinanteInfos()[0]
                .getEValidoAssinatura() );
        try {
            // The attributes hold the digest of "outro", while CONTEUDO is supplied as the
            // detached data, so the digests cannot match.
            new VerificadorAssinatura().verificarPkcs7( CONTEUDO, pkcs7ComAtributos( a1, "outro".getBytes() ) );
            fail();
        } catch ( Exception e ) {
            assertTrue( e instanceof SignatureException );
        }
    }

    /** A PKCS#7 whose signer has a SHA-256 digest and signed attributes (content type, message digest). */
    private static byte[] pkcs7ComAtributos( TestPki.A1 a1, byte[] conteudo ) throws Exception {
        // This is the SHA-256 algorithm identifier with NULL parameters, used both in the digest
        // set and in the SignerInfo.
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE );
        ASN1EncodableVector atributos = new ASN1EncodableVector();
        atributos.add( new Attribute( PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet( PKCSObjectIdentifiers.data ) ) );
        atributos.add( new Attribute( PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet( new DEROctetString(
                MessageDigest.getInstance( "SHA-256" ).digest( conteudo ) ) ) ) );
        // The signature covers the DER encoding of the attributes as a SET, which is how CMS
        // signers sign signed attributes.
        DERSet assinados = new DERSet( atributos );
        Signature assinatura = Signature.getInstance( "SHA256withRSA" );
        assinatura.initSign( a1.keys.getPrivate() );
        assinatura.update( assinados.getDEREncoded() );
        // The certificate is re-parsed into Bouncy Castle's structure to supply the issuer name
        // and the embedded certificate.
        X509CertificateStructure cert = X509CertificateStructure.getInstance( ASN1Object.fromByteArray( a1.cert.getEncoded() ) );
        // Version 1 identifies the signer by issuer and serial number; there are no unsigned
        // attributes.
        SignerInfo signer = new SignerInfo( new DERInteger( 1 ), new IssuerAndSerialNumber( cert.getIssuer(), a1.cert.getSerialNumber() ), sha256,
                assinados, new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE ), new DEROctetString( assinatura.sign() ),
                null );
        // The SignedData has one digest algorithm, the content embedded as data, one certificate,
        // no CRLs and one signer.
        SignedData dados = new SignedData( new DERInteger( 1 ), new DERSet( sha256 ), new ContentInfo( PKCSObjectIdentifiers.data,
                new DEROctetString( conteudo ) ), new DERSet( cert ), null, new DERSet( signer ) );
        return new ContentInfo( PKCSObjectIdentifiers.signedData, dados ).getDEREncoded();
    }

    /**
     * The three detached forms (signed data first, PKCS#7 second) accept, other data is
     * refused; with CRL checking the signer revoked in its distribution point's CRL shows revoked.
     */
    @Test
    public void verificarPkcs7Destacado() throws Exception {
        HttpServer server = TestPki.server();
        try {
            // The user certificate's CRL URL points at this server's /ac.crl, which stays
            // unpublished until CRL checking is turned on below.
            TestPki.A1 a1 = TestPki.a1( TestPki.RAIZ, TestPki.CPF, null, TestPki.url( server, "/ac.crl" ) );
            byte[] p7 = assinar( a1 );
            File dados = pasta.newFile( "doc.txt" );
            File assinatura = pasta.newFile( "doc.p7s" );
            Files.write( dados.toPath(), CONTEUDO );
            Files.write( assinatura.toPath(), p7 );
            VerificadorAssinatura verificador = new VerificadorAssinatura();
            // The three detached entry points take files, streams and byte arrays respectively.
            EnvelopeAssinatura[] envs = { verificador.verificaAssinaturaPkcs7( dados, assinatura ),
                    verificador.verificaAssinaturaPkcs7( new ByteArrayInputStream( CONTEUDO ), new ByteArrayInputStream( p7 ) ),
                    verificador.verificarPkcs7( CONTEUDO, p7 ) };
            for ( EnvelopeAssinatura env : envs )
                assertTrue( env.getEValido() );
            try {
                verificador.verificarPkcs7( "outro".getBytes(), p7 );
                fail();
            } catch ( Exception e ) {
                assertTrue( e instanceof SignatureException );
            }

            // This CRL, signed by the root, lists a1.cert as revoked; it is served from the path
            // named in the certificate.
            TestPki.publish( server, "/ac.crl", TestPki.crl( a1.root, a1.cert ).getEncoded() );
            verificador.setEVerificarCRL( true );
            AssinanteInfo info = verificador.verificaAssinaturaPkcs7( dados, assinatura ).getAssinanteInfos()[0];
            assertTrue( info.getECertificadoRevogado() );
            // A revoked signer makes both the certificate flag and the envelope invalid.
            assertFalse( info.getEValidoCertificado() || info.getEValido() );
            assertTrue( verificador.verificarPkcs7( CONTEUDO, p7 ).getAssinanteInfos()[0].getECertificadoRevogado() );
            // The embedded form also reports revocation, using the same verifier with CRL checking
            // on.
            assertTrue( verificador.verificarPkcs7( p7 ).getAssinanteInfos()[0].getECertificadoRevogado() );
        } finally {
            server.stop( 0 );
        }
    }

    /** Revocation through an HTTP proxy: the CRL's host cannot be resolved, only the proxy reaches it. */
    @Test
    public void revogadoPeloProxy() throws Exception {
        HttpServer proxy = TestPki.server();
        try {
            // Names under .invalid never resolve, so the CRL can only be fetched through the
            // proxy.
            TestPki.A1 a1 = TestPki.a1( TestPki.RAIZ, TestPki.CPF, null, "http://lcr.teste.invalid/ac.crl" );
            // The proxy receives the absolute URL, whose path /ac.crl matches this context.
            TestPki.publish( proxy, "/ac.crl", TestPki.crl( a1.root, a1.cert ).getEncoded() );
            VerificadorAssinatura verificador = new VerificadorAssinatura();
            verificador.setEVerificarCRL( true );
            verificador.setHostProxy( "127.0.0.1" );
            verificador.setHostPort( String.valueOf( proxy.getAddress().getPort() ) );
            EnvelopeAssinatura env = verificador.verificaAssinaturaPkcs7( new ByteArrayInputStream( CONTEUDO ),
                    new ByteArrayInputStream( assinar( a1 ) ) );
            assertTrue( env.getAssinanteInfos()[0].getECertificadoRevogado() );
        } finally {
            proxy.stop( 0 );
        }
    }

    /** One entry per signature, kept by CPF; a changed document does not validate. */
    @Test
    public void verificarDsig() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        // The XML is signed with the CPF plus the strings "rps1" and "Ass1", and "rps1" is the Id
        // of the Rps element in the XML.
        String xml = carregar( a1 ).assinarDocumentoXml( "<Lote><Rps Id=\"rps1\">100,00</Rps></Lote>", TestPki.CPF, "rps1", "Ass1" );
        VerificadorAssinatura verificador = new VerificadorAssinatura();
        AssinanteInfo info = verificador.verificarDsig( xml.getBytes( "UTF-8" ) ).getAssinanteInfos()[0];
        assertEquals( a1.cert, info.getSignCert() );
        assertTrue( info.getEValidoAssinatura() );
        // ObjectOutputStream throws NotSerializableException if any field reached is not
        // serializable, so the write itself is the check.
        new ObjectOutputStream( new ByteArrayOutputStream() ).writeObject( new AssinaturaDTO( info ) );
        assertEquals( 1, verificador.verificarDsig( xml.getBytes( "UTF-8" ), TestPki.CPF ).getAssinanteInfos().length );
        // Changing 100,00 to 900,00 inside the signed element makes the signature invalid; this is
        // reported as a false flag, not as an exception.
        assertFalse( verificador.verificarDsig( xml.replace( "100,00", "900,00" ).getBytes( "UTF-8" ) ).getAssinanteInfos()[0]
                .getEValidoAssinatura() );
        try {
            // A CPF that is not in the certificate makes verificarDsig throw with the message
            // checked below.
            verificador.verificarDsig( xml.getBytes( "UTF-8" ), "98765432100" );
            fail();
        } catch ( Exception e ) {
            assertTrue( e.getMessage().contains( "cpf não existe no certificado" ) );
        }
    }

    /** The holder's data and the flags of a valid ICP-Brasil chain. */
    @Test
    public void verificarCertificado() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        // The chain passed in is the user certificate followed by the root.
        CertificadoDTO dto = new VerificadorCertificado().verificarCertificado( a1.chain );
        assertTrue( dto.getEmitidoPara().contains( "FULANO DE TAL" ) );
        assertTrue( dto.getEmitidoPor().contains( "AC Raiz Teste" ) );
        assertEquals( TestPki.CPF, dto.getCpf() );
        assertEquals( "fulano@teste.gov.br", dto.getEmail() );
        assertEquals( "PF", dto.getEmissorCertificado() );
        assertEquals( a1.cert, dto.getCertificate() );
        assertTrue( dto.isECadeiaValida() && dto.isECertificadoValido() && dto.isEICPBrasil() );
        assertFalse( dto.isECertificadoExpirado() || dto.isECertificadoRevogado() );
    }

    /** The otherName fields through PrdExtCertificado, and X509CertificatePrd's reads. */
    @Test
    public void dadosDoTitular() throws Exception {
        // The CRL URL is only read back from the certificate here and is never fetched.
        TestPki.A1 a1 = TestPki.a1( TestPki.RAIZ, TestPki.CPF, TestPki.CNPJ, "http://127.0.0.1/ac.crl" );
        PrdExtCertificado dados = new PrdExtCertificado();
        dados.setDados( a1.cert );
        assertEquals( "FULANO DE TAL:" + TestPki.CPF, dados.getNome() );
        assertEquals( "fulano@teste.gov.br", dados.getEnderecoemail() );
        // The expected values are the slices of the 2.16.76.1.3.1 value that TestPki.user builds.
        assertEquals( "01011980", dados.getDataNascimento() );
        assertEquals( TestPki.CPF, dados.getNumCpf() );
        assertEquals( "12345678901", dados.getNumPisPasep() );
        assertEquals( "000001234567890", dados.getNumRG() );
        assertEquals( "SSPSP", dados.getOrgUF() );
        assertEquals( TestPki.CNPJ, dados.getNumCnpj() );
        assertEquals( "PF", dados.getTipoPessoa() );

        X509CertificatePrd prd = X509CertificatePrd.fromCertificate( a1.cert );
        assertEquals( TestPki.CPF, prd.getStrCPF() );
        assertEquals( "FULANO DE TAL:" + TestPki.CPF, prd.getSubjectName() );
        assertEquals( "http://127.0.0.1/ac.crl", prd.getCrlDistributionPoint() );
        assertTrue( prd.hasValidDate() );

        // The RFB reader skips the e-mail entry, as PrdExtCertificado does.
        assertEquals( TestPki.CPF, cpfRfb41( a1.cert ) );
        // A DNS entry beside the otherName, whose value is a PrintableString.
        X509V3CertificateGenerator g = TestPki.generator( null, TestPki.USUARIO, a1.keys.getPublic(), new Date( System.currentTimeMillis() - 60000 ),
                new Date( System.currentTimeMillis() + 3600000 ) );
        g.addExtension( X509Extensions.SubjectAlternativeName, false, new GeneralNames( new DERSequence( new ASN1Encodable[]{
                new GeneralName( GeneralName.dNSName, "fulano.teste.gov.br" ),
                new GeneralName( GeneralName.otherName, new DERSequence( new ASN1Encodable[]{ new DERObjectIdentifier( "2.16.76.1.3.1" ),
                        new DERTaggedObject( true, 0, new DERPrintableString( "01011980" + TestPki.CPF + "12345678901000001234567890SSPSP" ) ) } ) ) } ) ) );
        X509Certificate impressa = g.generate( a1.keys.getPrivate(), "BC" );
        assertEquals( TestPki.CPF, cpfRfb41( impressa ) );
        PrdExtCertificado outro = new PrdExtCertificado();
        outro.setDados( impressa );
        assertEquals( TestPki.CPF, outro.getNumCpf() );
    }

    /** The CPF that PrdExtCertificadoRFB41 reads from the certificate. */
    private static String cpfRfb41( X509Certificate cert ) throws Exception {
        PrdExtCertificadoRFB41 rfb = new PrdExtCertificadoRFB41();
        // loadData and numCpf are looked up as declared members and made accessible before use.
        Method loadData = PrdExtCertificadoRFB41.class.getDeclaredMethod( "loadData", X509Certificate.class );
        loadData.setAccessible( true );
        loadData.invoke( rfb, cert );
        Field numCpf = PrdExtCertificadoRFB41.class.getDeclaredField( "numCpf" );
        numCpf.setAccessible( true );
        return ( String ) numCpf.get( rfb );
    }
}
