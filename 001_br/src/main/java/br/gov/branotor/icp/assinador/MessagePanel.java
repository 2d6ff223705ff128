package br.gov.branotor.icp.assinador;

import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Painel das mensagens informativas do diálogo
 * 
 */
@SuppressWarnings("serial")
final class MessagePanel extends JPanel {
	/**
	 * Only the most recently added label is kept here.
	 */
	private JLabel label;
	
	/**
	 * @param dialog
	 *            Diálogo pai
	 * @param layout
	 *            Layout
	 */
	public MessagePanel(CertificateSelectionDialog dialog, LayoutManager layout) {
		super(layout);
	}

	/**
	 * Seta uma informação de acordo com a seleção
	 * 
	 * @param msg
	 *            Mensagem
	 */
	public final void setMessage(String msg) {
		// Each call adds a new label, and earlier messages remain on the panel.
		label = new JLabel(msg);
		add(label);
	}
}
