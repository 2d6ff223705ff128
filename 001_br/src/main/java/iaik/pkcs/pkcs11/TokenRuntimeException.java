/*
 * Unchecked token error with an optional message; its final toString keeps Throwable's format.
 */
package iaik.pkcs.pkcs11;

public class TokenRuntimeException extends RuntimeException {
  
  public TokenRuntimeException() {
    super();
  }
  
  public TokenRuntimeException(String msg) {
    super(msg);
  }

  public final String toString() {
    return super.toString();
  }
}
