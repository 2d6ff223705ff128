package br.gov.branotor.icp.assinador;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Classe para cuidar do Listener a lista de certificados para exibir os detalhes 
 * do certificado selecionado.
 */
final class ListSelectionDetailListener implements
        ListSelectionListener {

    /**{@link ApplicationFrame}.*/
    private ApplicationFrame frame;

    /**
     * Construtor.
     * @param frame ApplicationFrame
     */
    ListSelectionDetailListener(final ApplicationFrame frame) {
        this.frame = frame;
    }

    /**
     * M&eacute;todo que implementa o listener para quando selecionado 
     * um certificado.
     * @param e {@link ListSelectionEvent}
     */
    public final void valueChanged(final ListSelectionEvent e) {
        // Only the final event of a selection change is handled, so the detail view is rebuilt
        // once per change.
        if (e.getValueIsAdjusting()) {
            return;
        }

        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty()) {
            System.out.println("Nenhuma linha selecionada.");
        } else {
            //Retira o item selecionado
            int selectedRow = lsm.getMinSelectionIndex();
            // Removing the old scroll pane first keeps a single detail view. The field is null
            // until the first selection.
            if (this.frame.panel.detailScrollPane != null) {
                this.frame.panel.detailPanel.remove(
                        this.frame.panel.detailScrollPane);
            }

            // Column 1 holds the detail text. When several rows are selected, the lowest index
            // wins.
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
