package br.gov.branotor.icp.assinador;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listener alternativo da lista de certificados para exibir os detalhes 
 * do certificado selecionado.
 */
final class AltListSelectionDetailListener implements
        ListSelectionListener {

    /**{@link ApplicationFrame}.*/
    private ApplicationFrame frame;

    /**
     * Construtor.
     * @param frame ApplicationFrame
     */
    AltListSelectionDetailListener(final ApplicationFrame frame) {
        this.frame = frame;
    }

    /**
     * M&eacute;todo que implementa o listener para quando selecionado 
     * um certificado.
     * @param e {@link ListSelectionEvent}
     */
    public final void valueChanged(final ListSelectionEvent e) {
        // Events fired while the selection is still adjusting are skipped, so the detail view is
        // rebuilt once per change.
        if (e.getValueIsAdjusting()) {
            return;
        }

        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty()) {
            System.out.println("Nenhuma linha selecionada.");
        } else {
            //Retira o item selecionado
            int selectedRow = lsm.getMinSelectionIndex();
            // The old scroll pane is removed before a new one is added, so only one detail view is
            // shown. It is null before the first selection.
            if (this.frame.panel.detailScrollPane != null) {
                this.frame.panel.detailPanel.remove(
                        this.frame.panel.detailScrollPane);
            }

            // The detail text comes from column 1. With a multiple selection, only the lowest
            // selected row is used.
            Object value = this.frame.panel.table.getValueAt(selectedRow, 1);

            JTextArea textAreaDetalhes = new JTextArea(value.toString());
            this.frame.panel.detailScrollPane =
                new JScrollPane(textAreaDetalhes);

            this.frame.panel.detailPanel.add(
                    this.frame.panel.detailScrollPane);

            this.frame.panel.add(this.frame.panel.detailPanel);
            this.frame.panel.validate();
        }
    }
}
