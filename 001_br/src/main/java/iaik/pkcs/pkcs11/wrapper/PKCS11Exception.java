package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Properties;

public class PKCS11Exception extends TokenException {


  private static volatile Properties exceptionMessages;

  private static boolean messagesLoaded;

  /**
   * The PKCS#11 return value (CKR_...) this exception reports.
   */
  protected long errorCode;

  public PKCS11Exception() {
  }

  public PKCS11Exception(long errorCode) {
    this.errorCode = errorCode;
  }

  public String getMessage() {
    String result;
    // The message table is shared by all instances and loaded once on first use.
    if (exceptionMessages == null) {
      synchronized (getClass()) {
        if (exceptionMessages == null) {
          Properties props = new Properties();
          try {
            props.load(getClass().getClassLoader().getResourceAsStream(
              "iaik/pkcs/pkcs11/wrapper/ExceptionMessages.properties"));
            // The flag is set first, so a thread that sees the table also sees it loaded.
            messagesLoaded = true;
            exceptionMessages = props;
          } catch (Exception ex) {
            System.err.println("Could not read properties for error code names: " + ex.getMessage());
          }
        }
      }
    }

    String errorCodeName = "0x" + a.a(errorCode);

    // Falls back to the "0x" code name when the table is not loaded or has no entry.
    if ((messagesLoaded) && ((result = exceptionMessages.getProperty(errorCodeName)) != null)) {

      return result;
    }

    return errorCodeName;
  }

}
