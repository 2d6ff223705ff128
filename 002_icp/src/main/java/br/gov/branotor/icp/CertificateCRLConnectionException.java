/*
 * Marks a certificate failure as its own CertificateException subtype, built with or without a
 * message.
 */
package br.gov.branotor.icp;

import java.security.cert.CertificateException;

public class CertificateCRLConnectionException extends CertificateException {

	public CertificateCRLConnectionException() {
		super();
	}

	public CertificateCRLConnectionException(String message) {
		super(message);
	}

}
