package br.gov.branotor.icp.dsig;

import br.gov.branotor.icp.assinador.CallbackDialogHandler;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * CallbackHandler of the demos: the password is asked in the password dialog of
 * CallbackDialogHandler.
 */
public class CallbackHandlerImpl implements CallbackHandler {

	private EmptyCallback callback;

	public void setCallback(EmptyCallback callback) {
		this.callback = callback;
	}

	/**
	 * A new dialog handler is made on each call, so no window exists until a password is asked
	 * (XmlSigner makes this handler even where it is never used). Cancelling throws
	 * CancelReadPasswordException.
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		new CallbackDialogHandler().handle(callbacks);
	}
}
