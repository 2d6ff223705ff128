package br.gov.branotor.icp.dsig;

import java.io.IOException;

/**
 * IOException subtype with only a no-argument constructor and no message.
 */
public class CancelSelectCertificateException extends IOException {

	public CancelSelectCertificateException() {
		super();
	}

}
