/*
 * Shows the value of a picked row in the first field table, the one initComponents builds, in a
 * text area beside it. It holds the panel directly and reads panel.tableModel when each event
 * fires.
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
final class TableSelectionListener implements ListSelectionListener {

	/**
	 * Painel dos certificados
	 */
	private CertificatePanel panel;

	TableSelectionListener(CertificatePanel panel) {
		this.panel = panel;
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

			// The earlier area, including the initial one, is removed so that only one detail area
			// follows the table.
			if (panel.detailScroll != null) {
				panel.detailPanel.remove(panel.detailScroll);
			}

			// Column 1 is the value column, and rows 0 to 6 always hold a non-null entry.
			final Object obj = panel.tableModel.getValueAt(selectedRow, 1);

			JTextArea textArea = new JTextArea(obj.toString());
			panel.detailScroll = new JScrollPane(textArea);
			panel.detailPanel.add(panel.detailScroll);
			panel.add(panel.detailPanel);
			// validate lays out the re-added detailPanel and its new area.
			panel.validate();
		}
	}
}
