package br.gov.branotor.icp.assinador;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;

/**
 * Painel com a lista dos certificados
 * 
 */
@SuppressWarnings("serial")
final class CertificatePanel extends JPanel {

	/**
	 * Árvore de certificados
	 */
	JTree tree;

	/**
	 * Painel da lista de certificados
	 */
	JPanel treePanel;

	/**
	 * Painel com detalhes do certifcado selecionado
	 */
	JPanel detailPanel;

	/**
	 * Tabela sobre a forma de campos de um certificado
	 */
	JTable table;

	/**
	 * Modelo de dados da tabela
	 */
	CertificateFieldsTableModel tableModel;

	/**
	 * Barra de rolagem do campo de detalhes escolhidos
	 */
	JScrollPane detailScroll;

	/**
	 * Barra de rolagem da tabela de campos do certificado
	 */
	JScrollPane tableScroll;

	/**
	 * Certificado selecionado no dialog
	 */
	X509Certificate certificate;

	/**
	 * Dialog that holds the certificates list, password, keyStore and selectedCertificate fields
	 * that this panel reads and writes.
	 */
	CertificateSelectionDialog dialog;

	/**
	 * @param dialog
	 *            Diálogo que contém os certificados a serem apresentados
	 * @param layout
	 *            Layout do painel
	 */
	public CertificatePanel(CertificateSelectionDialog dialog,
			LayoutManager layout) {
		super(layout);

		this.dialog = dialog;
	}

	/**
	 * Cria uma tabela com os campos do certificado
	 * 
	 * @param certificate
	 *            Certificado da tabela
	 * @return Modelo de dados da tabela
	 */
	final CertificateFieldsTableModel createTableModel(
			X509Certificate certificate) {
		// A null certificate is accepted, and every value row then shows an empty string.
		return new CertificateFieldsTableModel(this, certificate);
	}

	/**
	 * Cria a árvore de certificados
	 * 
	 * @return Raiz da árvore
	 */
	final TreeNode createTreeRoot() {
		// Cria ramo dos certificados
		// The root holds one node per dialog certificate in list order, then the placeholder if
		// the list is empty, and the A1 node always comes last.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				"Certificados");

		for (int i = 0; i < dialog.certificates.size(); i++) {
			DefaultMutableTreeNode certificateNode = new DefaultMutableTreeNode(
					new CertificateNode(dialog.certificates.get(i)));
			root.add(certificateNode);
		}

		// The placeholder is a String node, so selecting it matches no certificate and changes
		// nothing.
		if (dialog.certificates.size() == 0) {
			DefaultMutableTreeNode placeholderNode = new DefaultMutableTreeNode(
					"Não existem certificados tipo A3");
			root.add(placeholderNode);
		}

		// This label must stay equal to the string CertificateTreeListener compares against, since
		// that match is what opens the file chooser.
		DefaultMutableTreeNode a1Node = new DefaultMutableTreeNode(
				"Certificado tipo A1");
		root.add(a1Node);

		return root;
	}

	/**
	 * Carrega um certificado do tipo A1 a partir de um arquivo
	 * 
	 * @return Certificado
	 * @throws KeyStoreException
	 *             Certificado inválido
	 */
	final X509Certificate loadA1Certificate() throws KeyStoreException {
		// Returns null if the selector is not confirmed, and the dialog fields are then left
		// untouched.
		KeyStore a1KeyStore = null;
		X509Certificate certificate = null;

		try {
			final CertificateFileSelector fileChooser = new CertificateFileSelector();
			if (fileChooser.isConfirmed()) {
				final String path = fileChooser.getFilePath();

				if (path.length() == 0) {
					// nenhum arquivo foi informado
					throw new KeyStoreException(
							"É necessário selecionar um arquivo que contenha o certificado (.PFX or .P12 or .CER file)!");
				}

				// leitura do certificado associado ao arquivo .pfx
				// informado
				final String password = fileChooser.getPassword();
				// The password is stored on the dialog before loading, so it stays set even when
				// loading fails.
				dialog.password = password;

				// criação de acesso ao repositório
				// SunJSSE's PKCS12 store keeps its entries on the load(null, null) of each signing call.
				a1KeyStore = KeyStore.getInstance("PKCS12", "SunJSSE");

				// carga do repositório através do arquivo .pfx
				try (FileInputStream arquivo = new FileInputStream(path)) {
					a1KeyStore.load(arquivo, password.toCharArray());
				}

				// The keystore is stored before the entry count is checked, so it remains on the
				// dialog even when the count check throws.
				dialog.keyStore = a1KeyStore;

				// o repositório deve conter um único certificado
				if (a1KeyStore.size() == 1) {
					final Enumeration<String> aliasEnumerator = a1KeyStore
							.aliases();
					if (aliasEnumerator.hasMoreElements()) {
						final String alias = aliasEnumerator.nextElement();
						certificate = (X509Certificate) a1KeyStore
								.getCertificate(alias);
					}
					dialog.selectedCertificate = certificate;
				} else {
					// caso contrário uma exceção será gerada
					throw new KeyStoreException(
							"Keystore contém mais de um certificado A1");
				}
			}
		} catch (final KeyStoreException e) {
			// KeyStoreExceptions thrown inside the try, such as for an empty path or a bad entry
			// count, are caught here and rewrapped with this generic message, keeping the original
			// as cause.
			throw new KeyStoreException("Erro ao carregar certificado do tipo A1", e);
		} catch (final GeneralSecurityException e) {
			throw new KeyStoreException("Erro ao carregar certificado do tipo A1", e);
		} catch (final IOException e) {
			// Only an IOException caused by BadPaddingException gets the password message, and any
			// other IOException gets the generic one.
			if ((e.getCause() != null)
					&& (e.getCause() instanceof BadPaddingException)) {
				throw new KeyStoreException("Erro ao autenticar acesso ao certificado. Verificar se a senha está correta.", e);
			}
			throw new KeyStoreException("Erro ao carregar certificado do tipo A1.", e);
		}

		return certificate;
	}

	/**
	 * Retorna o certificado selecionado
	 * 
	 * @return Certificado selecionado
	 */
	public final X509Certificate getCertificate() {
		// Stays null until a certificate or a loaded A1 file is selected in the tree.
		return certificate;
	}

	/**
	 * Monta a árvore de certificados e o painel de detalhes
	 * 
	 * @param panel
	 *            Painel a ser montado
	 */
	static void initComponents(CertificatePanel panel) {
		// Builds the tree once from dialog.certificates, so the list must be filled before this
		// runs.
		panel.treePanel = new JPanel(new BorderLayout());
		TreeNode root = panel.createTreeRoot();
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
		panel.tree = new JTree(treeModel);
		panel.tree.setEditable(false);
		panel.tree.setCellRenderer(new CertificateTreeCellRenderer(panel));
		panel.tree.addTreeSelectionListener(new CertificateTreeListener(panel));
		panel.tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		JScrollPane treeScroll = new JScrollPane(panel.tree);
		panel.treePanel.add(treeScroll);
		panel.add(panel.treePanel);

		// Two rows: the field table on top and the detail text below.
		panel.detailPanel = new JPanel(new GridLayout(2, 1));
		// The first certificate is only displayed, and panel.certificate stays null, so confirming
		// still requires a tree selection.
		if (panel.dialog.certificates.size() > 0) {
			panel.tableModel = panel.createTableModel(panel.dialog.certificates
					.get(0));
		} else {
			panel.tableModel = panel.createTableModel(null);
		}
		panel.table = new JTable(panel.tableModel);
		// só permite a seleção de uma linha da tabela por vez
		panel.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final ListSelectionModel rowSelectionModel = panel.table
				.getSelectionModel();
		rowSelectionModel.addListSelectionListener(new TableSelectionListener(
				panel));
		panel.tableScroll = new JScrollPane(panel.table);
		JTextArea textArea = new JTextArea("Detalhes campos: \n");
		panel.detailScroll = new JScrollPane(textArea);
		panel.detailPanel.add(panel.tableScroll);
		panel.detailPanel.add(panel.detailScroll);
		panel.add(panel.detailPanel);
	}
}
