package br.gov.branotor.icp.assinador;

import java.awt.LayoutManager;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A JPanel to include the Ok and Cancel buttons of the dialog.
 *
 */
final class ButtonPanel extends JPanel {

    /**
     * Constructor stores the frame manager and set the layout manager of this panel.
     * @param frame CertificateManagerDialog
     * @param layout LayoutManager
     */
    public ButtonPanel(final CertificateManagerDialog frame,
                        final LayoutManager layout) {
        super(layout);
    }

    /**
     * Creates a button with the given text and listener and adds it to this panel.
     * @param text text of the button
     * @param listener listener of the button
     */
    void addButton(final String text, final ActionListener listener) {
        // Buttons appear in call order under the panel's layout, for example Ok then Cancelar.
        // Every call adds a new button, even with the same text.
        JButton button = new JButton(text);
        button.addActionListener(listener);
        this.add(button);
    }
}
