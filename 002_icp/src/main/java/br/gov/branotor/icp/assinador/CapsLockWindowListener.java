package br.gov.branotor.icp.assinador;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener para o caso da aberta a tela de login.
 */
final class CapsLockWindowListener extends WindowAdapter {
    
    /**Objeto LoginWindow.*/
    private LoginWindow dialog;
    
    /**
     * Construtor.
     * @param dialog <code>LoginWindow</code>
     */
    CapsLockWindowListener(final LoginWindow dialog) {
        super();
        this.dialog = dialog;
    }
    
    /**
     * M&eacute;todo que ser&aacute; chamado no caso da tela ser aberta.
     * @param e <code>WindowEvent</code>
     */
    public final void windowOpened(final WindowEvent e) {
        // Focus goes to the password field as soon as the dialog opens, so the user can type the
        // PIN at once.
        this.dialog.passwordField.requestFocus();
    }
    
    /**
     * M&eacute;todo que ser&aacute; chamado no caso da tela ser aberta ou por um
     * foco ser devolvido.
     * @param e <code>WindowEvent</code>
     */
    public final void windowActivated(final WindowEvent e) {
        // Rechecked on every activation because Caps Lock may have been toggled while another
        // window had focus.
        if (this.dialog.isCapsLockOn()) {
            this.dialog.capsLockLabel.setText("Caps Lock - Ligado");
        } else {
            this.dialog.capsLockLabel.setText("");
        }
        this.dialog.validate();
    }
}
