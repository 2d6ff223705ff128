package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Properties;

public class PKCS11Exception extends TokenException {


  private static Properties exceptionMessages;

  private static boolean messagesLoaded;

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
            exceptionMessages = props;
            messagesLoaded = true;
          } catch (Exception ex) {
            System.err.println("Could not read properties for error code names: " + ex.getMessage());
          }
        }
      }
    }

    String errorCodeName = "0x" + a.a(0);

    // Falls back to the bare "0x" key when the table is not loaded or has no entry.
    if ((messagesLoaded) && ((result = exceptionMessages.getProperty(errorCodeName)) != null)) {

      return result;
    }

    return errorCodeName;
  }

}
