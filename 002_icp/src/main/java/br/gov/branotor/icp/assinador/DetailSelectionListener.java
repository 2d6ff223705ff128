package br.gov.branotor.icp.assinador;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * To display the certificate detail when I select a certificate in the list.
 *
 */
final class DetailSelectionListener implements
        ListSelectionListener {

    /** Painel.*/
    private CertificateTablePanel certificateTablePanel;

    /**
     * Constructor store the reference to the panel where I want to show the
     * details of the certificate.
     * 
     * @param cp
     *            the panel where to append the detail of the selected certificate.
     */
    DetailSelectionListener(final CertificateTablePanel cp) {
        this.certificateTablePanel = cp;
    }

    /**
     * Just implementing the required for Listener List selection. In our specific case, when an item in the list of certificates is selected,
     * this method will be called.In this case we are appending the certificate 
     * details at the right side of the list of certificates.
     * 
     * @param e
     *            the event of selecting an item in the list of certificates
     */
    public final void valueChanged(final ListSelectionEvent e) {
        // Intermediate events while the selection is still changing are ignored. Only the final
        // one rebuilds the detail view.
        if (e.getValueIsAdjusting()) {
            return;
        }

        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty()) {
            System.out.println("Nenhuma linha selecionada.");
        } else {
            //Retira o item selecionado
            int selectedRow = lsm.getMinSelectionIndex();
            // The previous detail view is removed first so the panel holds only the newest one. It
            // is null before the first selection.
            if (this.certificateTablePanel.detailScrollPane != null) {
                this.certificateTablePanel.detailPanel.remove(
                        this.certificateTablePanel.detailScrollPane);
            }

            // Column 1 of the row holds the detail text. With several rows selected, only the
            // lowest index is shown.
            Object value = this.certificateTablePanel.table.getValueAt(selectedRow, 1);

            JTextArea textAreaDetalhes = new JTextArea(value.toString());
            this.certificateTablePanel.detailScrollPane =
                new JScrollPane(textAreaDetalhes);

            this.certificateTablePanel.detailPanel.add(
                    this.certificateTablePanel.detailScrollPane);

            // Re-adding detailPanel on every selection does not duplicate it, because Swing moves
            // a component that already has this parent.
            this.certificateTablePanel.add(this.certificateTablePanel.detailPanel);
            this.certificateTablePanel.validate();
        }
    }
}
