/*
 * Rebuilds the details table when a node is selected in the certificate tree. Choosing the A1
 * entry loads a certificate from a file through the panel and shows only its field table. Choosing
 * a token certificate finds it in the dialog's list by serial number and shows its table plus a
 * detail text area. On success it replaces the panel's certificate, tableModel, table and
 * tableScroll fields, which the confirm and row listeners read later.
 */
package br.gov.branotor.icp.assinador;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Listener de cliques sobre os nodos da árvore de certificados
 * 
 */
final class CertificateTreeListener implements TreeSelectionListener {

	/**
	 * Painel dos certificados
	 */
	CertificatePanel panel;

	CertificateTreeListener(CertificatePanel panel) {
		this.panel = panel;
	}

	/**
	 * Ação disparada a partir de cliques sobre os nodos
	 */
	public final void valueChanged(TreeSelectionEvent e) {
		// The path is read from the tree rather than from the event; it is null when the selection
		// is cleared, and then nothing changes.
		final TreePath path = panel.tree.getSelectionPath();

		if (path != null) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
					.getLastPathComponent();

			CertificateNode certificateNode = null;

			String selectionDesc = "";
			// Only CertificateNode and String user objects give a description, and for a String
			// node certificateNode stays null.
			if (node.getUserObject() instanceof CertificateNode) {
				certificateNode = (CertificateNode) node.getUserObject();
				selectionDesc = certificateNode.toString();
			} else if (node.getUserObject() instanceof String) {
				selectionDesc = (String) node.getUserObject();
			}

			// The A1 node is recognised by its label, which must match the text createTreeRoot
			// gives it.
			if (selectionDesc.equals("Certificado tipo A1")) {
				// Certificado selecionado na árvore
				X509Certificate a1Certificate;

				try {
					// This returns null when the file selector is not confirmed; the table is then
					// built with empty values and panel.certificate becomes null.
					a1Certificate = panel.loadA1Certificate();
					panel.tableModel = panel.createTableModel(a1Certificate);
					panel.certificate = a1Certificate;
					panel.table = new JTable(panel.tableModel);

					// só permite a seleção de uma linha da tabela por vez
					panel.table
							.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					// obtém o modelo de seleção da tabela
					final ListSelectionModel rowSelectionModel = panel.table
							.getSelectionModel();

					rowSelectionModel
							.addListSelectionListener(new DetailSelectionListener(
									this));

					// removeAll drops both the old table and the old detail area, and only the new
					// table is added back; the row listener adds a detail area once a row is
					// picked.
					if (panel.tableScroll != null) {
						panel.detailPanel.removeAll();
					}

					panel.tableScroll = new JScrollPane(panel.table);
					panel.detailPanel.add(panel.tableScroll);
					panel.add(panel.detailPanel);
					panel.validate();
				} catch (final KeyStoreException e1) {
					// On failure panel.certificate keeps its previous value, the table is reset to
					// empty values, and the tree selection is set back to the previous lead path.
					JOptionPane.showMessageDialog(null, e1.getMessage());
					panel.tableModel = panel.createTableModel(null);
					panel.table = new JTable(panel.tableModel);

					if (panel.tableScroll != null) {
						panel.detailPanel.removeAll();
					}

					panel.tableScroll = new JScrollPane(panel.table);
					panel.detailPanel.add(panel.tableScroll);
					panel.add(panel.detailPanel);

					((JTree) e.getSource()).getSelectionModel()
							.setSelectionPath(e.getOldLeadSelectionPath());
					panel.validate();

					return;
				}
			} else {
				// The guard skips String nodes such as the root and the placeholder. The first
				// dialog certificate with an equal serial number is shown, so of two certificates
				// sharing a serial number the earlier one always wins.
				for (int i = 0; certificateNode != null
						&& i < panel.dialog.certificates.size(); i++) {
					if (certificateNode
							.getCertificate()
							.getSerialNumber()
							.equals(
									panel.dialog.certificates.get(i)
											.getSerialNumber())) {
						panel.tableModel = panel
								.createTableModel(panel.dialog.certificates
										.get(i));
						panel.certificate = panel.dialog.certificates.get(i);
						panel.table = new JTable(panel.tableModel);
						// só permite a seleção de uma linha da tabela por vez
						panel.table
								.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

						// obtém o modelo de seleção da tabela
						final ListSelectionModel rowSelectionModel = panel.table
								.getSelectionModel();

						// adiciona um listener para detectar eventos de
						// seleção
						rowSelectionModel
								.addListSelectionListener(new DetailSelectionListenerAlt(
										this));

						if (panel.tableScroll != null) {
							panel.detailPanel.removeAll();
						}

						// Unlike the A1 path, a fresh detail area is placed under the table right
						// away.
						JTextArea textArea = new JTextArea("Detalhes campos: \n");
						panel.detailScroll = new JScrollPane(textArea);
						panel.tableScroll = new JScrollPane(panel.table);
						panel.detailPanel.add(panel.tableScroll);
						panel.detailPanel.add(panel.detailScroll);
						panel.add(panel.detailPanel);
						panel.validate();

						break;
					}
				}
			}
		}
	}
}
