package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenRuntimeException;

/**
 * Runtime exception of the PKCS#11 wrapper.
 */
public class PKCS11RuntimeException extends TokenRuntimeException {
}
