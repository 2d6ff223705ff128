package br.gov.branotor.icp.assinador;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Classe para o <i>listener</i> do bot&atilde;o prim&aacute;rio.
 */
final class PrimaryActionListener implements ActionListener {
    /**Objeto LoginWindow.*/
    private LoginWindow dialog;

    /**
     * Construtor.
     * @param dialog <code>LoginWindow</code>
     */
    PrimaryActionListener(final LoginWindow dialog) {
        this.dialog = dialog;
    }
    
    /**
     * M&eacute;todo chamando pelo bot&atilde;o de Confirmar da janela de Login.
     * @param e <code>ActionEvent</code>
     */
    public final void actionPerformed(final ActionEvent e) {
        // All confirm logic lives in LoginWindow. This listener only forwards the click.
        this.dialog.confirm();
    }
}
