/*
 * Drives the 001_br loader end to end with real key material from TestPki: PKCS#7, challenge and
 * XML signatures checked through SignedDataVerifier, the driver log of the providers file, and the
 * certificate tree dialog answered on another thread. Each GUI test registers its answer through
 * dialogo before the call that opens the modal dialog, since that call blocks until the dialog is
 * hidden. Swing changes go through invokeLater, and the tests then poll with espera until the
 * dialog shows the expected state. TokenSpi.CERTIFICADOS is static and shared by every test in the
 * JVM.
 */
package br.gov.branotor.icp;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreSpi;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.SignedDataVerifier;
import br.gov.branotor.icp.assinador.CertificateSelectionDialog;

/**
 * The 001_br loader signing with an A1, its token drivers read from
 * providers.xml, and its tree dialog (run under Xvfb).
 */
public class CarregaDispositivoAssinadorBrTest {

	/**
	 * The Id attribute lets signing reference "#dados". Replacing the text "conteudo" later
	 * changes the digest of that element, so verification must fail.
	 */
	private static final String XML = "<doc><dados Id=\"dados\">conteudo</dados></doc>";

	/**
	 * PKCS#7, challenge and XML signatures made with the A1 bytes and password; the signer's
	 * CRL is checked first (the default), here from a loopback server.
	 */
	@Test
	public void assinaComA1() throws Exception {
		HttpServer servidor = TestPki.server();
		// The certificate's CRL distribution point is a URL on the loopback server, so the default
		// CRL check fetches it over HTTP.
		TestPki.A1 a1 = TestPki.a1(TestPki.RAIZ, TestPki.CPF, null, TestPki.url(servidor, "/ac.crl"));
		TestPki.publish(servidor, "/ac.crl", TestPki.crl(a1.root).getEncoded());
		CarregaDispositivoAssinador loader = new CarregaDispositivoAssinador(TestPki.senha(TestPki.SENHA), a1.pfx);
		byte[] conteudo = "conteudo".getBytes();
		Assert.assertTrue(verifica(conteudo, ((ByteArrayOutputStream) loader.assinarDocumento(conteudo, TestPki.CPF)).toByteArray()));
		// The MIME decoder skips line breaks, so the check holds whether or not the Base64
		// challenge answer is wrapped.
		Assert.assertTrue(verifica("desafio".getBytes(), Base64.getMimeDecoder().decode(loader.autenticarAcesso("desafio"))));
		// A response without Content-Length, sent in chunks.
		servidor.createContext("/doc.txt", troca -> {
			// The loader must read this URL to its end rather than trust a declared length.
			troca.sendResponseHeaders(200, 0);
			troca.getResponseBody().write(conteudo);
			troca.close();
		});
		Assert.assertTrue(verifica(conteudo, ((ByteArrayOutputStream) loader.assinarDocumento(new URL(TestPki.url(servidor, "/doc.txt")),
				TestPki.CPF)).toByteArray()));
		String assinado = loader.assinarDocumentoXml(XML, TestPki.CPF, "dados", "assinatura");
		loader.verificarAssinaturaXml(assinado);
		try {
			loader.verificarAssinaturaXml(assinado.replace("conteudo", "alterado"));
			Assert.fail("XML alterado aceito");
		} catch (SignatureException e) {
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			servidor.stop(0);
		}
	}

	/**
	 * Every driver of the bundled providers.xml is missing here, and each is logged; so is
	 * the driver of a providers file set afterwards.
	 */
	@Test
	public void registraDriversDoProvidersXml() throws Exception {
		File xml = File.createTempFile("providers", ".xml");
		xml.deleteOnExit();
		Files.write(xml.toPath(), ("<providers><providerInfo><library>personalizado.dll</library><name>P</name><slot>0</slot>"
				+ "<tipoToken>token</tipoToken></providerInfo></providers>").getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// The loader reports missing drivers on standard output, so it is captured here and
		// restored in finally.
		System.setOut(new PrintStream(saida, true, "UTF-8"));
		try {
			new CarregaDispositivoAssinador().setCaminhoArquivoProvidersXml(xml.getPath());
		} finally {
			System.setOut(out);
		}
		String log = saida.toString("UTF-8");
		// These are the first and last of the six bundled drivers that ProvidersServiceTest lists,
		// and the third line comes from the temporary file.
		Assert.assertTrue(log, log.contains("Erro: Arquivo do driver eTpkcs11.dll não foi encontrado."));
		Assert.assertTrue(log, log.contains("Erro: Arquivo do driver aetpkss1.dll não foi encontrado."));
		Assert.assertTrue(log, log.contains("Erro: Arquivo do driver personalizado.dll não foi encontrado."));
	}

	/** The A1 chosen under the tree's A1 node, its fields and details shown, Ok, then signing. */
	@Test
	public void escolheA1NaArvore() throws Exception {
		final TestPki.A1 a1 = TestPki.a1();
		CarregaDispositivoAssinador loader = new CarregaDispositivoAssinador();
		AtomicReference<Throwable> falha = dialogo(d -> {
			final JTable campos = abreA1(d, a1.pfx, a1.cert);
			// invokeLater keeps the selection on the event thread. Selecting field row 1 must
			// bring its details, holding the name FULANO DE TAL, into the text area.
			SwingUtilities.invokeLater(() -> campos.setRowSelectionInterval(1, 1));
			espera(d, JTextArea.class, t -> t.getText().contains("FULANO DE TAL"));
			Dialogs.click(d, "Ok");
		});
		// This call opens the dialog answered above and returns only after dialogo hides it.
		Assert.assertNotNull(loader.getUserKeyStoreSel());
		Assert.assertNull(falha.get());
		// The CRL check is turned off so that signing does not try to fetch a CRL for this
		// certificate.
		loader.setEVerificarCRL(false);
		Assert.assertNotNull(loader.assinarDocumento("conteudo".getBytes(), TestPki.CPF));
	}

	/** Ok on an expired A1 shows its message and keeps the dialog; Cancelar gives no store. */
	@Test
	public void recusaA1Expirado() throws Exception {
		TestPki.Ca raiz = TestPki.root(TestPki.RAIZ);
		KeyPair kp = TestPki.keyPair();
		// One day is 86,400,000 ms, so the certificate was valid from two days ago until one day
		// ago.
		long dia = 24L * 3600 * 1000, agora = System.currentTimeMillis();
		final X509Certificate vencido = TestPki.user(raiz, TestPki.USUARIO, kp.getPublic(), TestPki.CPF, null, null,
				new Date(agora - 2 * dia), new Date(agora - dia));
		final byte[] pfx = TestPki.pfx(kp.getPrivate(), new Certificate[] { vencido, raiz.cert }, TestPki.SENHA);
		final AtomicReference<Object> mensagem = new AtomicReference<Object>();
		AtomicReference<Throwable> falha = dialogo(d -> {
			abreA1(d, pfx, vencido);
			Dialogs.click(d, "Ok");
			// Ok on the expired certificate opens a separate option pane. Its message is read
			// before pressing its "OK" and then Cancelar on the selection dialog.
			JDialog aviso = Dialogs.await(null, JOptionPane.class);
			mensagem.set(Dialogs.all(aviso, JOptionPane.class).get(0).getMessage());
			Dialogs.click(aviso, "OK");
			Dialogs.click(d, "Cancelar");
		});
		// After Cancelar the loader holds no key store.
		Assert.assertNull(new CarregaDispositivoAssinador().getUserKeyStoreSel());
		Assert.assertNull(falha.get());
		Assert.assertEquals("Certificado está expirado favor selecionar um certificado válido.", mensagem.get());
	}

	/** A token certificate chosen in the tree after an A1 file was loaded is confirmed with its provider. */
	@Test
	public void escolheTokenAposA1() throws Exception {
		final TestPki.A1 a1 = TestPki.a1();
		final TestPki.A1 token = TestPki.a1();
		// TokenSpi lists this certificate under the alias "token", and showDialog reads it from
		// there.
		TokenSpi.CERTIFICADOS.put("token", token.cert);
		// The provider's only service is a "PKCS11" KeyStore backed by TokenSpi. Because login and
		// the other methods do nothing, KeyStore.load(null, null) in showDialog needs no PIN.
		AuthProvider provider = new AuthProvider("TokenTeste", "1.0", "token de teste") {
			{
				putService(new Service(this, "KeyStore", "PKCS11", TokenSpi.class.getName(), null, null));
			}

			public void login(Subject subject, CallbackHandler handler) {
			}

			public void logout() {
			}

			public void setCallbackHandler(CallbackHandler handler) {
			}
		};
		Hashtable<String, AuthProvider> providers = new Hashtable<String, AuthProvider>();
		// showDialog only walks the values, so the key just mirrors the form of a configuration
		// string.
		providers.put("library = token.so", provider);
		CertificateSelectionDialog selecao = new CertificateSelectionDialog();
		selecao.setProviders(providers);
		AtomicReference<Throwable> falha = dialogo(d -> {
			abreA1(d, a1.pfx, a1.cert);
			final JTree arvore = Dialogs.all(d, JTree.class).get(0);
			// Row 1 is expected to be the token certificate. The wait below confirms this by its
			// serial number in the field table.
			SwingUtilities.invokeLater(() -> arvore.setSelectionRow(1));
			espera(d, JTable.class, t -> token.cert.getSerialNumber().toString(16).toUpperCase().equals(t.getValueAt(2, 1)));
			Dialogs.click(d, "Ok");
		});
		// True only when Ok closed the dialog.
		Assert.assertTrue(selecao.showDialog());
		Assert.assertNull(falha.get());
		// The provider must be the very instance registered, because signing with a token goes
		// through it.
		Assert.assertSame(provider, selecao.getSelectedProvider());
		Assert.assertEquals(token.cert, selecao.getSelectedCertificate());
	}

	/** The token's key store: the certificates put in CERTIFICADOS, no keys. */
	public static final class TokenSpi extends KeyStoreSpi {
		static final Map<String, Certificate> CERTIFICADOS = new HashMap<String, Certificate>();

		public Enumeration<String> engineAliases() {
			return Collections.enumeration(CERTIFICADOS.keySet());
		}

		public Certificate engineGetCertificate(String alias) {
			return CERTIFICADOS.get(alias);
		}

		public boolean engineContainsAlias(String alias) {
			return CERTIFICADOS.containsKey(alias);
		}

		public int engineSize() {
			return CERTIFICADOS.size();
		}

		public boolean engineIsCertificateEntry(String alias) {
			return engineContainsAlias(alias);
		}

		public boolean engineIsKeyEntry(String alias) {
			// No alias is a key entry, so this store can list certificates but not sign.
			return false;
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		public Key engineGetKey(String alias, char[] senha) {
			return null;
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		public Date engineGetCreationDate(String alias) {
			return null;
		}

		public void engineSetKeyEntry(String alias, Key chave, char[] senha, Certificate[] cadeia) {
		}

		public void engineSetKeyEntry(String alias, byte[] chave, Certificate[] cadeia) {
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) {
		}

		public void engineDeleteEntry(String alias) {
		}

		public void engineStore(OutputStream out, char[] senha) {
		}

		/**
		 * Loading does nothing, which lets showDialog's load(null, null) succeed with no input.
		 */
		public void engineLoad(InputStream in, char[] senha) {
		}
	}

	private static boolean verifica(byte[] conteudo, byte[] p7) throws Exception {
		// The verifier gets the content both at construction and through update before verify.
		SignedDataVerifier verificador = new SignedDataVerifier(conteudo, p7);
		verificador.update(conteudo, 0, conteudo.length);
		return verificador.verify();
	}

	/** Answers the selection dialog; it is hidden afterwards even when the answer fails. */
	private static AtomicReference<Throwable> dialogo(final Dialogs.Action acao) {
		// Dialogs.answer gets the dialog title and JTree.class, and the failure it returns is
		// checked by each test after the blocking call.
		return Dialogs.answer("Seleção de certificado", JTree.class, d -> {
			try {
				acao.run(d);
			} finally {
				// Hiding on the event thread lets the blocked modal call return even when acao
				// threw, so a failed test cannot hang.
				SwingUtilities.invokeLater(() -> d.setVisible(false));
			}
		});
	}

	/** Selects the "Certificado tipo A1" node, answers the file selector; the field table of the certificate. */
	private static JTable abreA1(JDialog d, byte[] pfx, final X509Certificate cert) throws Exception {
		File arquivo = File.createTempFile("certificado", ".pfx");
		arquivo.deleteOnExit();
		Files.write(arquivo.toPath(), pfx);
		final JTree arvore = Dialogs.all(d, JTree.class).get(0);
		// The A1 node must be the tree's last row, which is the row selected next.
		Assert.assertEquals("Certificado tipo A1", arvore.getPathForRow(arvore.getRowCount() - 1).getLastPathComponent().toString());
		SwingUtilities.invokeLater(() -> arvore.setSelectionRow(arvore.getRowCount() - 1));
		// Selecting that node opens a window with the same title and a password field. Its field 0
		// takes the file path, and field 1 the password.
		JDialog seletor = Dialogs.await("Certificado tipo A1", JPasswordField.class);
		Dialogs.fill(seletor, 0, arquivo.getPath());
		Dialogs.fill(seletor, 1, TestPki.SENHA);
		Dialogs.click(seletor, "Ok");
		// Column 1 of row 2 holds the serial number in upper-case hex, for example 255 as "FF", so
		// the matching table is the one showing this certificate.
		return espera(d, JTable.class, t -> cert.getSerialNumber().toString(16).toUpperCase().equals(t.getValueAt(2, 1)));
	}

	/** Waits up to 10 s for a component of the type in the dialog that passes the test. */
	private static <T extends Component> T espera(JDialog d, Class<T> tipo, Predicate<T> teste) throws Exception {
		// There are 100 passes with a 100 ms sleep after each, about 10 s in all, and the first
		// component that passes the test is returned.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (T c : Dialogs.all(d, tipo))
				if (teste.test(c))
					return c;
		throw new AssertionError("Não apareceu: " + tipo.getSimpleName());
	}
}
