package br.gov.branotor.icp.dsig;

import java.io.IOException;

/**
 * IOException subtype with no extra state, so any catch of IOException also catches it.
 */
public class CancelReadPasswordException extends IOException {

	public CancelReadPasswordException() {
		super();
	}

	public CancelReadPasswordException(String s) {
		super(s);
	}

}
