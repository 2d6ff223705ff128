package iaik.pkcs.pkcs11.wrapper;

import org.junit.Assert;
import org.junit.Test;

/**
 * Job 23: the error text read from ExceptionMessages.properties.
 */
public class PKCS11ExceptionTest {

	@Test
	public void mensagemDoCodigo() {
		Assert.assertEquals("CKR_OK", new PKCS11Exception().getMessage());
	}
}
