package br.gov.branotor.icp.assinador;

import java.security.cert.X509Certificate;

/**
 * Nodo da árvore de certificados: guarda o certificado e mostra o CN do seu titular
 */
final class CertificateNode {

	/**
	 * Certificado do nodo
	 */
	private X509Certificate certificate;

	CertificateNode(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public final X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Rótulo do nodo na árvore: o CN do titular, e.g. "CN=Ana Silva,OU=X,O=ICP-Brasil" gives
	 * "Ana Silva".
	 */
	public final String toString() {
		String subject = certificate.getSubjectX500Principal().getName();
		String cn = subject.substring(subject.indexOf("CN=") + 3);
		int indexEnd = cn.indexOf(",");
		return indexEnd != -1 ? cn.substring(0, indexEnd) : cn;
	}
}
