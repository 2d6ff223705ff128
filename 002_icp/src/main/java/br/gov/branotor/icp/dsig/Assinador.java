/*
 * Runs three signature workflows in order from main. First it decodes a Base64 PKCS#7 file,
 * verifies it with VerificadorAssinatura and prints the envelope, its certificates, the CRL count
 * and each signer's checks. Next it lets the user pick an XML file, signs it with XmlSigner as
 * "Prefeitura", verifies that result, signs it again as "Contribuinte" and writes it out. Last it
 * verifies a signature file against a separate data file and prints the same report, adding each
 * certificate's CRL distribution point and each signer's digest algorithm. readFile supplies the
 * raw bytes for both file reads.
 */
package br.gov.branotor.icp.dsig;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.AssinanteInfo;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.EnvelopeAssinatura;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.X509CertificatePrd;
import br.gov.branotor.icp.VerificadorAssinatura;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Authenticator;
import java.security.SignatureException;

import javax.swing.JFileChooser;

import java.util.Base64;

public class Assinador {

	/**
	 * The three steps have separate try blocks, so a SignatureException or IOException in the
	 * first step is printed and the file chooser still opens.
	 */
	public static void main(String[] args) {
		File file = new File(
				"D:/Java/eclipse-ganymede-sr2/workspace/PrdCertificacaoDigitalSmarrA1Ass/ExemploArquivoAssinado.TXT.p7s");
		// new String uses the platform default charset, which is enough here because Base64 text
		// is plain ASCII.
		String textoBase64 = new String(readFile(file));

		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so .p7s text wrapped over many lines still decodes to the raw PKCS#7 bytes.
			byte[] pkcs7 = Base64.getMimeDecoder().decode(textoBase64);
			VerificadorAssinatura verificador = new VerificadorAssinatura();
			EnvelopeAssinatura env = verificador.verificarPkcs7(pkcs7);
			System.out.println("Versão pkcs7 : " + env.getVersao());
			System.out.println("Envelope valido :" + env.getEValido());
			System.out.println("Quantidade de certificados : "
					+ env.getCertificados().length);
			// percorrer certificados
			for (int i = 0; i < env.getCertificados().length; i++) {
				X509CertificatePrd cert = env.getCertificados()[i];
				System.out.println(cert);
				// Both exceptions from getStrCPF are caught inside the loop, so one certificate
				// that fails here still prints its other fields and the loop goes on to the next
				// certificate.
				try {
					System.out.println(cert.getStrCPF());
				} catch (NullPointerException ex) {
					System.out.println(ex);
				} catch (IOException ex) {
					System.out.println(ex);
				}
				System.out.println(cert.getSubjectName());
				System.out.println(cert.getType());
				System.out.println(cert.getVersion());
				System.out.println(cert.hasValidDate());
				System.out.println("outras informações verificar apis");
				System.out.println("=================================");

			}
			// The CRL and signer-info arrays are checked for null before their lengths are read;
			// the certificate array is not checked.
			if (env.getCrls() != null)
				System.out.println("Quantidade de crls : "
						+ env.getCrls().length);
			if (env.getAssinanteInfos() != null)
				System.out.println("Quantidade de assinaturas : "
						+ env.getAssinanteInfos().length);
			// percorrer assinaturas
			for (int i = 0; env.getAssinanteInfos() != null && i < env.getAssinanteInfos().length; i++) {
				AssinanteInfo assinante = env.getAssinanteInfos()[i];
				System.out.println("Informações do assinante");
				System.out.println("========================");
				System.out.println("Versão " + assinante.getSignerversion());
				System.out.println("Certificado " + assinante.getSignCert());
				System.out.println("Nome certificado :"
						+ assinante.getSignCert().getSubjectDN());
				System.out
						.println("Assinatura válida: "
								+ assinante.getEValidoAssinatura());
				System.out.println("Cadeia de certificação válida : "
						+ assinante.getEValidoCadeia());
				System.out
						.println("Certificado do assinante válido : "
								+ assinante.getEValidoCertificado());
				System.out.println("Certificado ICP-BRASIL : "
						+ assinante.getEICPBrasil());
			}
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The chooser opens in the process working directory.
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileFilter(new ArquivoFileFilter());
		File arquivoXml = null;

		// Only cancel exits; if the dialog closes with an error, arquivoXml stays null and is still
		// passed to readFile.
		int res = chooser.showOpenDialog(null);
		if (res == JFileChooser.APPROVE_OPTION) {
			arquivoXml = chooser.getSelectedFile();
		} else if (res == JFileChooser.CANCEL_OPTION) {
			System.exit(0);
		}

		String xml = new String(readFile(arquivoXml));
		final CallbackHandlerImpl callback = new CallbackHandlerImpl();
		callback.setCallback(new EmptyCallback());

		try {
			PfxLoader pfxLoader = new PfxLoader();
			XmlSigner signer = new XmlSigner(callback, pfxLoader);

			String cpf = "";
			String cnpj = "";

			// The Contribuinte signing takes the Prefeitura-signed text as its input, so the order
			// of the two calls matters, and the second signing runs only if the first result
			// verifies.
			final String prefeitura = signer.signDocument(xml, cpf, cnpj, "Prefeitura");
			if (signer.verifySignature(prefeitura)) {
				final String contribuinte = signer.signDocument(prefeitura, cpf, cnpj, "Contribuinte");
                System.out.println("assinatura valida");
                // The output file is written only on the valid branch; FileWriter encodes with the
                // platform default charset.
                FileWriter arq = new FileWriter("c:/nfseAss.xml");
				arq.write(contribuinte);
				arq.close();

			} else {
                System.out.println("assinatura invalida");
            }
			File arquivoDados = new File(
					"D:/eclipse-europa/workspace/PrdCertificacaoDigitalSmarrA1Ass/arquivos/DTVM_M012009.TXT");
			File arquivoAssinatura = new File(
					"D:/eclipse-europa/workspace/PrdCertificacaoDigitalSmarrA1Ass/arquivos/DTVM_M012009.TXT.p7s");
			VerificadorAssinatura verificador = new VerificadorAssinatura();
			// Authenticator.setDefault(null) removes the JVM-wide default authenticator, which
			// affects every later authenticated connection in this process, not just this
			// verifier.
			verificador.setHostProxy(null);
			verificador.setHostPort(null);
			Authenticator.setDefault(null);
			// The data file and the signature file are passed as two separate files.
			EnvelopeAssinatura env = verificador.verificaAssinaturaPkcs7(
					arquivoDados, arquivoAssinatura);
			System.out.println("Versão pkcs7 : " + env.getVersao());
			System.out.println("Envelope valido :" + env.getEValido());
			System.out.println("Quantidade de certificados : "
					+ env.getCertificados().length);
			// percorrer certificados
			for (int i = 0; i < env.getCertificados().length; i++) {
				X509CertificatePrd cert = env.getCertificados()[i];
				System.out.println(cert);
				try {
					System.out.println(cert.getStrCPF());
				} catch (NullPointerException ex) {
					System.out.println(ex);
				} catch (IOException ex) {
					System.out.println(ex);
				}
				System.out.println(cert.getSubjectName());
				// The CRL distribution point is printed only in this second report, not in the
				// first one.
				System.out.println(cert.getCrlDistributionPoint());
				System.out.println(cert.getType());
				System.out.println(cert.getVersion());
				System.out.println(cert.hasValidDate());
				System.out.println("outras informações verificar apis");
				System.out.println("=================================");

			}
			if (env.getCrls() != null)
				System.out.println("Quantidade de crls : "
						+ env.getCrls().length);
			if (env.getAssinanteInfos() != null)
				System.out.println("Quantidade de assinaturas : "
						+ env.getAssinanteInfos().length);
			// percorrer assinaturas
			for (int i = 0; env.getAssinanteInfos() != null && i < env.getAssinanteInfos().length; i++) {
				AssinanteInfo assinante = env.getAssinanteInfos()[i];
				System.out.println("Informações do assinante");
				System.out.println("========================");
				System.out.println("Versão " + assinante.getSignerversion());
				// The digest algorithm likewise appears only in this second signer report.
				System.out.println("Algoritmo digesto "
						+ assinante.getDigestAlgorithm());
				System.out.println("Certificado " + assinante.getSignCert());
				System.out.println("Nome certificado :"
						+ assinante.getSignCert().getSubjectDN());
				System.out
						.println("Assinatura válida: "
								+ assinante.getEValidoAssinatura());
				System.out.println("Cadeia de certificação válida : "
						+ assinante.getEValidoCadeia());
				System.out
						.println("Certificado do assinante válido : "
								+ assinante.getEValidoCertificado());
				System.out.println("Certificado ICP-BRASIL : "
						+ assinante.getEICPBrasil());

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the whole file in 8192-byte chunks into a growing buffer, so a 20000-byte file is read
	 * as 8192, 8192 and 3616 bytes before read returns -1. Errors are printed and null is
	 * returned.
	 */
	private static byte[] readFile(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			byte buf[] = new byte[8192];
			int n;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((n = fis.read(buf)) >= 1)
				baos.write(buf, 0, n);
			fis.close();
			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
