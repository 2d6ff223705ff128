package br.gov.branotor.icp.assinador;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Listener para o caso de pressionar uma tecla.
 */
final class CapsLockKeyListener implements KeyListener {

    /**Objeto {@link LoginWindow}.*/
    private LoginWindow dialog;
    
    /**
     * Construtor.
     * @param dialog <code>LoginWindow</code>
     */
    CapsLockKeyListener(final LoginWindow dialog) {
        this.dialog = dialog;
    }
    
    /**
     * M&eacute;todo que ser&aacute; chamado caso seja solta uma tecla.
     * @param e Evento para teclado
     */
    public final void keyReleased(final KeyEvent e) {
    }

    /**
     * M&eacute;todo que ser&aacute; chamado caso seja digitada uma tecla.
     * @param e Evento para teclado
     */
    public final void keyTyped(final KeyEvent e) {
        // Checked on typed and pressed events alike, so the label follows the key state while the
        // user types.
        if (this.dialog.isCapsLockOn()) {
            this.dialog.capsLockLabel.setText("Caps Lock - Ligado");
        } else {
            this.dialog.capsLockLabel.setText("");
        }
        // Revalidation lets the layout adjust when the label switches between the warning and an
        // empty string.
        this.dialog.validate();
    }

   /**
     * M&eacute;todo que ser&aacute; chamado caso seja pressionada uma tecla.
     * @param e Evento para teclado
     */
   public final void keyPressed(final KeyEvent e) {
        // Caps Lock itself fires a pressed event but no typed event, so this handler is the one
        // that sees the toggle.
        if (this.dialog.isCapsLockOn()) {
            this.dialog.capsLockLabel.setText("Caps Lock - Ligado");
        } else {
            this.dialog.capsLockLabel.setText("");
        }
        this.dialog.validate();
    }    
}
