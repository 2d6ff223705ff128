/*
 * Shows the value of the row picked in an A1 certificate's field table in a text area under that
 * table. It reaches the panel through the tree listener and reads panel.tableModel when the event
 * fires, so it follows whichever model is current.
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
final class DetailSelectionListener implements ListSelectionListener {

	private CertificateTreeListener treeListener;

	DetailSelectionListener(CertificateTreeListener treeListener) {
		this.treeListener = treeListener;
	}

	/*
	 * @see ListSelectionListener#valueChanged
	 */
	public final void valueChanged(ListSelectionEvent e) {
		// Ignorar extra messages.
		if (e.getValueIsAdjusting())
			return;

		// Single selection mode makes the minimum index the only selected row.
		final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if (lsm.isSelectionEmpty()) {
			System.out.println("Nenhuma linha selecionada.");
		} else {
			final int selectedRow = lsm.getMinSelectionIndex();

			// The previous detail area is removed first, so repeated picks replace the area
			// instead of stacking new ones.
			if (treeListener.panel.detailScroll != null)
				treeListener.panel.detailPanel
						.remove(treeListener.panel.detailScroll);

			// Column 1 is the Valor column, and rows 0 to 6 always hold a non-null value, empty
			// when no certificate is loaded.
			final Object obj = treeListener.panel.tableModel.getValueAt(
					selectedRow, 1);

			JTextArea textArea = new JTextArea(obj.toString());
			treeListener.panel.detailScroll = new JScrollPane(textArea);
			treeListener.panel.detailPanel.add(treeListener.panel.detailScroll);
			// Adding detailPanel again moves it to the end of the panel when it is already a
			// child, and validate then redoes the layout.
			treeListener.panel.add(treeListener.panel.detailPanel);
			treeListener.panel.validate();
		}
	}
}
