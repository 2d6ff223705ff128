package br.gov.branotor.icp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.CertificadoDTO;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.X509CertificatePrd;

/**
 * Error paths of the chain and CRL checks: an expired certificate, an unreachable CRL, a chain
 * without a self-signed root, and the ICP-Brasil root test.
 */
public class CadeiaCrlTest {

    private static final long DIA = 24L * 3600 * 1000;

    /** An expired certificate: the DTO shows it expired, not valid. */
    @Test
    public void certificadoExpirado() throws Exception {
        TestPki.Ca raiz = TestPki.root( TestPki.RAIZ );
        KeyPair kp = TestPki.keyPair();
        long agora = System.currentTimeMillis();
        X509Certificate cert = TestPki.user( raiz, TestPki.USUARIO, kp.getPublic(), TestPki.CPF, null, null, new Date( agora - 10 * DIA ),
                new Date( agora - DIA ) );
        CertificadoDTO dto = new VerificadorCertificado().verificarCertificado( new Certificate[]{ cert, raiz.cert } );
        assertTrue( dto.isECertificadoExpirado() );
        assertFalse( dto.isECertificadoValido() || dto.isECertificadoRevogado() );
        assertFalse( X509CertificatePrd.fromCertificate( cert ).hasValidDate() );
    }

    /**
     * A CRL on a closed loopback port: verifying with CRL checking fails (validarCadeia), and
     * verificarCertificado gives the cause CertificateCRLConnectionException.
     */
    @Test
    public void lcrInacessivel() throws Exception {
        int porta;
        try ( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) ) ) {
            porta = socket.getLocalPort();
        }
        TestPki.A1 a1 = TestPki.a1( TestPki.RAIZ, TestPki.CPF, null, "http://127.0.0.1:" + porta + "/ac.crl" );
        CarregaDispositivoAssinador dispositivo = new CarregaDispositivoAssinador( TestPki.senha( TestPki.SENHA ), a1.pfx );
        dispositivo.setEVerificarCRL( false );
        byte[] p7 = ( ( ByteArrayOutputStream ) dispositivo.assinarDocumento( "doc".getBytes(), TestPki.CPF ) ).toByteArray();
        VerificadorAssinatura verificador = new VerificadorAssinatura();
        verificador.setEVerificarCRL( true );
        try {
            verificador.verificaAssinaturaPkcs7( new ByteArrayInputStream( "doc".getBytes() ), new ByteArrayInputStream( p7 ) );
            fail();
        } catch ( Exception e ) {
            assertTrue( e instanceof CertificateException && e.getCause() instanceof CertificateCRLConnectionException );
        }

        PrdAssinaturaDigital prd = new PrdAssinaturaDigital();
        prd.setEVerificarCRL( true );
        try {
            prd.verificarCertificado( a1.cert, null, a1.chain );
            fail();
        } catch ( CertificateException e ) {
            assertTrue( e.getCause() instanceof CertificateCRLConnectionException );
        }
    }

    /**
     * validarCadeia orders the given certificates from the signer up to the root; without the
     * self-signed root the chain is refused.
     */
    @Test
    public void cadeiaSemRaiz() throws Exception {
        TestPki.Ca raiz = TestPki.root( TestPki.RAIZ );
        TestPki.Ca ac = TestPki.subCa( raiz, "CN=AC Teste, O=ICP-Brasil, C=BR" );
        X509Certificate cert = TestPki.user( ac, TestPki.USUARIO, TestPki.keyPair().getPublic(), TestPki.CPF, null, null );

        PrdAssinaturaDigital prd = new PrdAssinaturaDigital();
        prd.setCertificadoAssinante( cert );
        prd.setCadeiaCertificados( new Certificate[]{ raiz.cert, cert, ac.cert } );
        assertTrue( prd.validarCadeia() );
        assertArrayEquals( new Certificate[]{ cert, ac.cert, raiz.cert }, prd.getCadeiaCertificados() );

        prd.setCadeiaCertificados( new Certificate[]{ cert, ac.cert } );
        try {
            prd.validarCadeia();
            fail();
        } catch ( CertPathValidatorException e ) {
        }
    }

    /** ICP-Brasil: the chain must end in a self-signed certificate whose subject has O=ICP-Brasil. */
    @Test
    public void verificarEICPBrasil() throws Exception {
        PrdAssinaturaDigital prd = new PrdAssinaturaDigital();
        TestPki.A1 icp = TestPki.a1();
        assertTrue( prd.verificarEICPBrasil( icp.chain ) );
        // the user's subject also has O=ICP-Brasil, but it is not self-signed
        assertFalse( prd.verificarEICPBrasil( new Certificate[]{ icp.cert } ) );
        assertFalse( prd.verificarEICPBrasil( TestPki.a1( "CN=AC Outra, O=Outra, C=BR", TestPki.CPF, null, null ).chain ) );
    }
}
