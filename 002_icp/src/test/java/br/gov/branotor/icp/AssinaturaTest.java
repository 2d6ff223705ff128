/*
 * Exercises CarregaDispositivoAssinador end to end with A1 stores and a certificate hierarchy
 * built by TestPki, plus a local HttpServer that serves content and CRLs. The PKCS#7 tests pass
 * each result through one shared check based on VerificadorAssinatura. The XML test signs,
 * verifies and then tampers with the signed text. The refusal tests inspect exception causes at
 * fixed depths, so they depend on how the signer wraps its errors.
 */
package br.gov.branotor.icp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.EnvelopeAssinatura;

import com.sun.net.httpserver.HttpServer;

/**
 * PKCS#7 and XML-DSig signing with an A1 through CarregaDispositivoAssinador, XML
 * signature verification and access authentication.
 */
public class AssinaturaTest {

    /**
     * One byte array is written to the file, served over HTTP and signed in memory, so all four
     * sources carry identical bytes.
     */
    private static final byte[] CONTEUDO = "conteúdo a assinar".getBytes();

    /**
     * Each test gets its own folder, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * CRL checking is off by default, so signing needs no reachable distribution point;
     * assinaturaRecusada switches it on only for its revocation case.
     */
    private static CarregaDispositivoAssinador carregar( byte[] pfx ) throws Exception {
        CarregaDispositivoAssinador dispositivo = new CarregaDispositivoAssinador( TestPki.senha( TestPki.SENHA ), pfx );
        dispositivo.setEVerificarCRL( false );
        return dispositivo;
    }

    /**
     * Expects envelope version 1, exactly two certificates, the A1's certificate on the first
     * signer, and an overall valid result.
     */
    private static void assertAceito( byte[] p7, TestPki.A1 a1 ) throws Exception {
        EnvelopeAssinatura env = new VerificadorAssinatura().verificarPkcs7( p7 );
        assertEquals( Integer.valueOf( 1 ), env.getVersao() );
        assertEquals( 2, env.getCertificados().length );
        assertEquals( a1.cert, env.getAssinanteInfos()[0].getSignCert() );
        assertTrue( env.getEValido() );
    }

    /** The four sources give a PKCS#7 that verificarPkcs7 accepts; empty content gives null. */
    @Test
    public void assinarDocumento() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        CarregaDispositivoAssinador dispositivo = carregar( a1.pfx );
        File arquivo = pasta.newFile( "doc.txt" );
        Files.write( arquivo.toPath(), CONTEUDO );
        HttpServer server = TestPki.server();
        try {
            TestPki.publish( server, "/doc.txt", CONTEUDO );
            // Each overload (File, byte[], InputStream, URL) is cast to ByteArrayOutputStream, so
            // a different return type fails here with ClassCastException.
            ByteArrayOutputStream[] assinados = {
                    ( ByteArrayOutputStream ) dispositivo.assinarDocumento( arquivo, TestPki.CPF ),
                    ( ByteArrayOutputStream ) dispositivo.assinarDocumento( CONTEUDO, TestPki.CPF ),
                    ( ByteArrayOutputStream ) dispositivo.assinarDocumento( new ByteArrayInputStream( CONTEUDO ), TestPki.CPF ),
                    ( ByteArrayOutputStream ) dispositivo.assinarDocumento( new URL( TestPki.url( server, "/doc.txt" ) ), TestPki.CPF ) };
            for ( ByteArrayOutputStream assinado : assinados )
                assertAceito( assinado.toByteArray(), a1 );
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop( 0 );
        }
        // Empty content yields null instead of a signature.
        assertNull( dispositivo.assinarDocumento( new byte[0], TestPki.CPF ) );
        assertEquals( TestPki.CPF, dispositivo.getCertDados().getNumCpf() );
    }

    /** The signing call is refused: the certificate does not hold that CPF. */
    private static void assertCpfRecusado( Callable<Object> assinatura ) throws Exception {
        try {
            assinatura.call();
            fail();
        } catch ( SignatureException e ) {
            // The CPF message sits on the cause, not on the SignatureException itself.
            assertTrue( e.getCause().getMessage().contains( "cpf não existe no certificado" ) );
        }
    }

    /** A CPF the certificate does not hold, and a signer revoked in the CRL of its distribution point. */
    @Test
    public void assinaturaRecusada() throws Exception {
        HttpServer server = TestPki.server();
        try {
            // The certificate's distribution point is the local server, and the CRL published
            // next, issued by the root, lists that certificate.
            TestPki.A1 a1 = TestPki.a1( TestPki.RAIZ, TestPki.CPF, null, TestPki.url( server, "/ac.crl" ) );
            TestPki.publish( server, "/ac.crl", TestPki.crl( a1.root, a1.cert ).getEncoded() );
            CarregaDispositivoAssinador dispositivo = carregar( a1.pfx );
            // CRL checking is still off here, so only the CPF check can cause these refusals.
            assertCpfRecusado( () -> dispositivo.assinarDocumento( new ByteArrayInputStream( CONTEUDO ), "98765432100" ) );
            assertCpfRecusado( () -> dispositivo.assinarDocumento( CONTEUDO, "98765432100" ) );
            dispositivo.setEVerificarCRL( true );
            try {
                dispositivo.assinarDocumento( CONTEUDO, TestPki.CPF );
                fail();
            } catch ( SignatureException e ) {
                // The revocation surfaces three causes deep.
                assertTrue( e.getCause().getCause().getCause() instanceof CertificateRevokedException );
            }
        } finally {
            server.stop( 0 );
        }
    }

    /**
     * The signature (Id given) goes to the referenced element's parent, KeyInfo holds
     * the chain completed from dirCadeia; it verifies, and no longer once one signed byte changes.
     */
    @Test
    public void assinarEVerificarXml() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        // The .pfx holds only the user certificate: the root comes from dirCadeia.
        byte[] pfx = TestPki.pfx( a1.keys.getPrivate(), new Certificate[]{ a1.cert }, TestPki.SENHA );
        File dir = pasta.newFolder( "cadeia" );
        Files.write( new File( dir, "raiz.cer" ).toPath(), a1.root.cert.getEncoded() );
        // A file that is not a certificate lies beside the root, and signing below must still
        // succeed with it present.
        Files.write( new File( dir, "leiame.txt" ).toPath(), "não é certificado".getBytes() );
        CarregaDispositivoAssinador dispositivo = carregar( pfx );
        dispositivo.setDirCadeia( dir.getPath() );

        String xml = "<Lote><Rps Id=\"rps1\"><Valor>100,00</Valor></Rps></Lote>";
        String assinado = dispositivo.assinarDocumentoXml( xml, TestPki.CPF, "rps1", "Ass1" );
        // The Signature element, with any prefix and Id Ass1, must follow </Rps> and close just
        // before </Lote>.
        assertTrue( assinado, assinado.matches( "(?s).*</Rps><(\\w+:)?Signature [^>]*Id=\"Ass1\".*</(\\w+:)?Signature></Lote>" ) );
        assertTrue( assinado.contains( "URI=\"#rps1\"" ) );
        // Five pieces mean four matches, one opening and one closing tag per certificate, so
        // KeyInfo holds two certificates.
        assertEquals( 5, assinado.split( "X509Certificate>" ).length );
        dispositivo.verificarAssinaturaXml( assinado );

        try {
            // Changing a signed value must break verification.
            dispositivo.verificarAssinaturaXml( assinado.replace( "100,00", "900,00" ) );
            fail();
        } catch ( SignatureException e ) {
            assertTrue( e.getMessage().contains( "não é válida" ) );
        }

        // No Id: the whole document is signed, the signature appended to the document element.
        String inteiro = dispositivo.assinarDocumentoXml( xml, TestPki.CPF, null, "" );
        // An empty URI references the whole document.
        assertTrue( inteiro.contains( "URI=\"\"" ) );
        dispositivo.verificarAssinaturaXml( inteiro );
        try {
            dispositivo.verificarAssinaturaXml( xml );
            fail();
        } catch ( SignatureException e ) {
            assertTrue( e.getMessage().contains( "Nenhuma assinatura" ) );
        }
    }

    /** Base64 of a PKCS#7 that embeds the challenge. */
    @Test
    public void autenticarAcesso() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        CarregaDispositivoAssinador dispositivo = carregar( a1.pfx );
        String resposta = dispositivo.autenticarAcesso( "desafio-123" );
        byte[] p7 = Base64.getDecoder().decode( resposta );
        assertAceito( p7, a1 );
        // signed over the challenge itself
        assertTrue( new VerificadorAssinatura().verificarPkcs7( "desafio-123".getBytes(), p7 ).getEValido() );
    }
}
