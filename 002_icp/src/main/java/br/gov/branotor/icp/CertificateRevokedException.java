/*
 * A separate CertificateException subtype, built with or without a message, so callers can catch
 * it on its own.
 */
package br.gov.branotor.icp;

import java.security.cert.CertificateException;

public class CertificateRevokedException extends CertificateException {

	public CertificateRevokedException() {
		super();
	}

	public CertificateRevokedException(String message) {
		super(message);
	}

}
