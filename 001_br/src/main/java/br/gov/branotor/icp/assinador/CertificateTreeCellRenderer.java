package br.gov.branotor.icp.assinador;

import java.awt.Component;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderizador da árvore de certificados
 * 
 */
@SuppressWarnings("serial")
final class CertificateTreeCellRenderer extends DefaultTreeCellRenderer {

	/**
	 * Ícone de certificado válido
	 */
	private Icon validIcon;

	/**
	 * Ícone de certificado inválido
	 */
	private Icon expiredIcon;

	/**
	 * @param panel
	 *            Painel dos certificados
	 */
	public CertificateTreeCellRenderer(CertificatePanel panel) {
		// A missing image file leaves the icon null.
		this.validIcon = loadIcon("cert.gif");
		this.expiredIcon = loadIcon("certexpirado.gif");
	}

	/**
	 * Carrega uma imagem de um arquivo
	 * 
	 * @param path
	 *            Path relativo à classe
	 * @return Ícone carregado do arquivo gif ou jpg
	 */
	private static Icon loadIcon(String path) {
		// The path is resolved relative to CertificateSelectionDialog's package.
		final URL url = CertificateSelectionDialog.class.getResource(path);
		if (url != null) {
			return new ImageIcon(url);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	/**
	 * O conteúdo pode ser um certificado ou uma string desconhecida
	 */
	public final Component getTreeCellRendererComponent(JTree tree,
			Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		// The superclass sets text and colours, and the icon and tooltip are overridden
		// afterwards.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
				row, hasFocus);

		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		// Only certificate leaves are checked, so the root and the A1 node always get the valid
		// icon.
		if (leaf && (node.getUserObject() instanceof CertificateNode)
				&& !isCertificateValid(value)) {
			setIcon(this.expiredIcon);
			// The leaf icon is a renderer-wide default, so both branches set it, and the tooltip
			// is cleared because the renderer is reused across cells.
			setLeafIcon(this.expiredIcon);
			setToolTipText("Certificado está expirado.");
		} else {
			setIcon(this.validIcon);
			setLeafIcon(this.validIcon);
			setToolTipText(null);
		}

		return this;
	}

	/**
	 * Retorna se o certificado está expirado ou não
	 * 
	 * @param value
	 *            Opção da árvore
	 * @return Se o certificado está válido
	 */
	private static boolean isCertificateValid(Object value) {
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		boolean certificateValid = true;
		try {
			// Validity is checked against the current time on every repaint, and a certificate
			// that is not yet valid also gets the expired icon.
			final CertificateNode certificateNode = (CertificateNode) node
					.getUserObject();
			certificateNode.getCertificate().checkValidity();
		} catch (final CertificateExpiredException e) {
			certificateValid = false;
		} catch (final CertificateNotYetValidException e) {
			certificateValid = false;
		}

		return certificateValid;
	}
}
