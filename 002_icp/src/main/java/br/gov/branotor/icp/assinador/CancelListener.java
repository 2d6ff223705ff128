package br.gov.branotor.icp.assinador;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Montando o <code>ActionListener</code> que vai responder o evento criado pelo
 * bot&atilde;o Cancelar.
 */
final class CancelListener implements ActionListener {
    /**{@link CertificateManagerDialog}.*/
    private CertificateManagerDialog dialog;

    /**
     * Construtor.
     * @param dialog {@link CertificateManagerDialog}
     */
    CancelListener(final CertificateManagerDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * M&eacute;todo a ser executado quando o bot&atilde;o for acionado.
     * @param e ActionEvent
     */
    public final void actionPerformed(final ActionEvent e) {
        // Hiding the modal dialog returns control to loadCertificates, which then returns false.
        this.dialog.selected = false;
        this.dialog.setVisible(false);
    }
}
