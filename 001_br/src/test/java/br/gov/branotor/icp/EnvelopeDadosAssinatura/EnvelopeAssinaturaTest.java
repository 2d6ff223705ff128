/*
 * Signs content with the 001_br loader, then reads that PKCS#7 back into an EnvelopeAssinatura and
 * builds a second envelope from a plain certificate list with validity flags. The signer's
 * AssinaturaDTO is also put through Java serialization.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

import br.gov.branotor.icp.CarregaDispositivoAssinador;
import br.gov.branotor.icp.TestPki;

/**
 * The 001_br envelope of a PKCS#7 made by the 001_br loader and of a certificate list,
 * with its signer DTO and X509CertificatePrd.
 */
public class EnvelopeAssinaturaTest {

	@Test
	public void envelopes() throws Exception {
		TestPki.A1 a1 = TestPki.a1();
		byte[] conteudo = "conteudo".getBytes();
		CarregaDispositivoAssinador loader = new CarregaDispositivoAssinador(TestPki.senha(TestPki.SENHA), a1.pfx);
		// The CRL is not checked, so the test needs no network.
		loader.setEVerificarCRL(false);
		byte[] p7 = ((ByteArrayOutputStream) loader.assinarDocumento(conteudo, TestPki.CPF)).toByteArray();
		// There is no proxy and no CRL check while reading the envelope.
		EnvelopeAssinatura envelope = new EnvelopeAssinatura(new SignedDataVerifier(conteudo, p7), conteudo, null, null, false);
		Assert.assertEquals(Integer.valueOf(1), envelope.getVersao());
		Assert.assertEquals(2, envelope.getCertificados().length);
		Assert.assertTrue(envelope.getEValido());
		AssinaturaDTO assinatura = new AssinaturaDTO(envelope.getAssinanteInfos()[0]);
		Assert.assertEquals(TestPki.CPF, assinatura.getCertificadoUsuario().getCpf());
		ByteArrayOutputStream serializado = new ByteArrayOutputStream();
		// A write and read round trip must keep the user certificate intact.
		new ObjectOutputStream(serializado).writeObject(assinatura);
		Object lido = new ObjectInputStream(new ByteArrayInputStream(serializado.toByteArray())).readObject();
		Assert.assertEquals(a1.cert, ((AssinaturaDTO) lido).getCertificadoUsuario().getCertificate());

		// In the list form, each certificate is paired with the flag at the same index.
		// Boolean.FALSE marks the signature as invalid.
		EnvelopeAssinatura lista = new EnvelopeAssinatura(Arrays.asList(a1.cert), Arrays.asList(Boolean.FALSE), null, null, false);
		Assert.assertFalse(lista.getAssinanteInfos()[0].getEValidoAssinatura());
		// The subject name joins the holder name and the CPF with a colon.
		Assert.assertEquals("FULANO DE TAL:" + TestPki.CPF, lista.getCertificados()[0].getSubjectName());
		Assert.assertEquals(TestPki.CPF, lista.getCertificados()[0].getStrCPF());
	}
}
