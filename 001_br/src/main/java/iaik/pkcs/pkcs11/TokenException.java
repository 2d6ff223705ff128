/*
 * Checked token error whose toString is final, keeping Throwable's format.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {
  public final String toString() {
    return super.toString();
  }
}
