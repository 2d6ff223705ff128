/*
 * CertificateException subtype that carries a message and a cause; setDados and loadData wrap
 * every failure in it.
 */
package br.gov.branotor.icp;

import java.security.cert.CertificateException;

public class CertificateExtensionDetailException extends CertificateException {

	public CertificateExtensionDetailException() {
		super();
	}

	public CertificateExtensionDetailException(String message, Throwable cause) {
		super(message, cause);
	}

}
