/*
 * Answers login callbacks in array order: text messages appear in Swing message dialogs, a name is
 * read as one line from standard input, and a password comes from the LoginWindow prompt, which is
 * first given the value passed to setPassword. That value therefore has to be set before handle
 * runs to reach the prompt. An unknown message type or callback type throws an exception, and the
 * remaining callbacks in the array are left unfilled.
 */
package br.gov.branotor.icp.assinador;

import br.gov.branotor.icp.dsig.CancelReadPasswordException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;

/**
 * Una implementaci&oacute;n de {@link CallbackHandler} de nombre y
 * contrase&ntilde;a que pregunta los detalles del usuario a trav&eacute;s
 * del di&aacute;logo del JFC.
 */
public final class CallbackDialogHandler implements CallbackHandler {

    /**<code>Prompt</code>(pregunta) a utilizar*/
    private LoginWindow prompt;
    
    /**<code>String</code> con la contrase&ntilde;a del <code>keystore</code>.*/
    private String password;
    
    /**
     * Constructor de la clase.
     */
    public CallbackDialogHandler() {
        // One prompt is created per handler and reused for every PasswordCallback that this
        // handler receives.
        this.prompt = new LoginWindow();
    }

    /**
     * Implementaci&oacute;n del m&eacute;todo de la interface.
     */
    public final void handle(Callback[] callbacks) throws IOException,
    UnsupportedCallbackException {
        // Any exception here ends the loop, so callbacks after the failing one are never handled.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof TextOutputCallback) {
                TextOutputCallback textOutputCallback =
                    (TextOutputCallback) callbacks[i];
                // Message types other than the three handled below raise an IOException instead of
                // being ignored.
                switch (textOutputCallback.getMessageType()) {
                case TextOutputCallback.INFORMATION:
                    JOptionPane.showMessageDialog(null,
                            textOutputCallback.getMessage());
                    break;
                case TextOutputCallback.WARNING:
                    JOptionPane.showMessageDialog(null,
                            "Aviso: " + 
                            textOutputCallback.getMessage());
                    break;
                case TextOutputCallback.ERROR:
                    JOptionPane.showMessageDialog(null,
                            "Erro: " + 
                            textOutputCallback.getMessage());
                    break;
                default:
                    throw new IOException("Tipo de erro desconhecido: " +
                            textOutputCallback.getMessageType());
                }
            } else if (callbacks[i] instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback) callbacks[i];
                // The prompt goes to stderr and is flushed so it appears before readLine blocks.
                System.err.print(nameCallback.getPrompt());
                System.err.flush();
                // A new reader wraps System.in on each call, and at end of input readLine returns
                // null, which becomes the name.
                nameCallback.setName(
                        (new BufferedReader(
                                new InputStreamReader(System.in))).readLine());
            } else if (callbacks[i] instanceof PasswordCallback) {
                PasswordCallback passwordCallback =
                    (PasswordCallback) callbacks[i];
                // Copies the stored password into the prompt before asking; it is null if
                // setPassword was never called.
                this.prompt.password = this.password;
                // A false result becomes CancelReadPasswordException, so the caller can tell a
                // cancel apart from other I/O failures.
                if (!this.prompt.isConfirmed()) {
                    throw new CancelReadPasswordException();
                }
                passwordCallback.setPassword(
                        this.prompt.getPassword().toCharArray());
                // Only a fixed notice is printed, never the password itself.
                System.out.println("Senha obtida.");
            } else {
                throw new UnsupportedCallbackException(
                        callbacks[i], "Chamada de volta n\u00e3o reconhecida");
            }
        }
    }
    
    /**
     * M&eacute;todo para passarmos o <code>PIN</code> no conjunto.
     * @param password <code>String</code> com o <code>PIN</code>
     */
    public final void setPassword(final String password) {
        // The value is kept and read only by the PasswordCallback branch of handle.
        this.password = password;
    }
}
