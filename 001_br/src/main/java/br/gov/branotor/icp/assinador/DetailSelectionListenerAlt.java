/*
 * Shows the value of the row picked in a token certificate's field table in a text area under that
 * table. It reaches the panel through the tree listener and reads panel.tableModel when the event
 * fires, so it always uses the model that is current.
 */
package br.gov.branotor.icp.assinador;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listener do evento de seleção de uma linha da tabela de detalhes do
 * certificado
 */
final class DetailSelectionListenerAlt implements ListSelectionListener {

	private CertificateTreeListener treeListener;

	DetailSelectionListenerAlt(CertificateTreeListener treeListener) {
		this.treeListener = treeListener;
	}

	/*
	 * @see ListSelectionListener#valueChanged
	 */
	public final void valueChanged(ListSelectionEvent e) {
		// Ignorar extra messages.
		if (e.getValueIsAdjusting())
			return;

		// With single selection the minimum index is the selected row.
		final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if (lsm.isSelectionEmpty()) {
			System.out.println("Nenhuma linha selecionada.");
		} else {
			final int selectedRow = lsm.getMinSelectionIndex();

			// Removing the old area before adding a new one keeps a single detail area beside the
			// table across repeated picks.
			if (treeListener.panel.detailScroll != null)
				treeListener.panel.detailPanel
						.remove(treeListener.panel.detailScroll);

			// Column 1 holds the stored value, and rows 0 to 6 always have one, empty when the
			// certificate was null.
			final Object obj = treeListener.panel.tableModel.getValueAt(
					selectedRow, 1);

			JTextArea textArea = new JTextArea(obj.toString());
			treeListener.panel.detailScroll = new JScrollPane(textArea);
			treeListener.panel.detailPanel.add(treeListener.panel.detailScroll);
			// Re-adding detailPanel moves it to the end of the panel if it is already there, and
			// validate lays the panel out again.
			treeListener.panel.add(treeListener.panel.detailPanel);
			treeListener.panel.validate();
		}
	}
}
