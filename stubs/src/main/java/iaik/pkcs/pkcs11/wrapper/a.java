/*
 * Stand-in: a small replacement for a class of the IAIK PKCS#11 wrapper, outside code that cannot
 * be had. It holds only what 001_br's PKCS11Exception calls.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * Stand-in for the wrapper's helper class: formats a PKCS#11 return value for the error message
 * table, e.g. 0 gives "00000000".
 */
public class a {

  /**
   * @return the value's low 32 bits as 8 hexadecimal digits
   */
  public static String a(long value) {
    return String.format("%08X", value & 0xFFFFFFFFL);
  }
}
