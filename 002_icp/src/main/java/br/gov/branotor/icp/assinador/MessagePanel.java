package br.gov.branotor.icp.assinador;

import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel to include a JLabel.
 *
 */
final class MessagePanel extends JPanel {
    
    /** Label.*/
    private JLabel messageLabel;

    /**
     * Constructor constructs a message panel.
     * @param fr
     *            the manager frame, {@link CertificateManagerDialog}
     * @param fl
     *            the layout
     */
    public MessagePanel(final CertificateManagerDialog fr,
                        final LayoutManager fl) {
        super(fl);
    }

    /**
     * This method add a label with a message to this panel.
     * 
     * @param message
     *            the message you want to show, as a String
     */
    public final void showMessage(final String message) {
        // Each call adds another label rather than replacing the text, so two calls show both
        // messages side by side.
        this.messageLabel = new JLabel(message);
        this.add(this.messageLabel);
    }
}
