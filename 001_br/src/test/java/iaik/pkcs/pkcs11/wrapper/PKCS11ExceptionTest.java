package iaik.pkcs.pkcs11.wrapper;

import org.junit.Assert;
import org.junit.Test;

/**
 * The error text read from ExceptionMessages.properties.
 */
public class PKCS11ExceptionTest {

	@Test
	public void mensagemDoCodigo() {
		Assert.assertEquals("CKR_OK", new PKCS11Exception().getMessage());
		// A code the table does not name is given as its hexadecimal name.
		Assert.assertEquals("0x000000A0", new PKCS11Exception(0xA0L).getMessage());
	}
}
