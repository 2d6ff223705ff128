package br.gov.branotor.icp;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.jar.JarFile;

/**
 * Signs a jar for SignJar by handing on to the JDK's jdk.security.jarsigner.JarSigner. The
 * signature files are named from the alias as the jarsigner tool names them.
 */
public class JarSigner {

	private String signerName;

	private PrivateKey privateKey;

	private X509Certificate[] chain;

	/**
	 * The owner is not used. The chain starts with the signer's certificate.
	 */
	public JarSigner(SignJar owner, String alias, PrivateKey privateKey, X509Certificate[] chain) {
		this.signerName = signerName(alias);
		this.privateKey = privateKey;
		this.chain = chain;
	}

	/**
	 * As the jarsigner tool does: the alias's first 8 characters, upper-cased, with every character
	 * outside A-Z, 0-9, '_' and '-' made '_'. "usuario" gives META-INF/USUARIO.SF.
	 */
	private static String signerName(String alias) {
		String name = alias.length() > 8 ? alias.substring(0, 8) : alias;
		name = name.toUpperCase(Locale.ENGLISH);
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')) {
				c = '_';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Writes the signed jar to out. Both the jar and out are closed at the end, because SignJar
	 * opens them for this call only and never closes them.
	 */
	public void sign(JarFile jarFile, OutputStream out) throws IOException {
		try {
			CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain));
			jdk.security.jarsigner.JarSigner signer = new jdk.security.jarsigner.JarSigner.Builder(privateKey, certPath)
					.signerName(signerName).build();
			signer.sign(jarFile, out);
		} catch (CertificateException e) {
			throw new IOException("Erro ao assinar o arquivo jar", e);
		} finally {
			jarFile.close();
			out.close();
		}
	}
}
