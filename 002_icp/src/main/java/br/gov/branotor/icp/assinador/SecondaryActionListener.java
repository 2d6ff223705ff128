package br.gov.branotor.icp.assinador;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Classe para o <i>listener</i> do botao secundario.
 */
final class SecondaryActionListener implements ActionListener {
    /**Objeto LoginWindow.*/
    private LoginWindow dialog;

    /**
     * Construtor.
     * @param dialog <code>LoginWindow</code>
     */
    SecondaryActionListener(final LoginWindow dialog) {
        this.dialog = dialog;
    }
    
    /**
     * M&eacute;todo chamando pelo bot&atilde;o de Cancelar da janela de Login.
     * @param e <code>ActionEvent</code>
     */
    public final void actionPerformed(final ActionEvent e) {
        // All cancel logic lives in LoginWindow. This listener only forwards the click.
        this.dialog.cancel();
    }
}
