package br.gov.branotor.icp.assinador;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Diálogo modal de seleção do certificado: os certificados dos tokens registrados numa árvore,
 * com o nodo "Certificado tipo A1" para carregar um arquivo .pfx, e os campos do certificado
 * escolhido.
 */
@SuppressWarnings("serial")
public class CertificateSelectionDialog extends JDialog {

	/**
	 * Certificados de todos os tokens, na ordem em que foram lidos
	 */
	List<X509Certificate> certificates = new ArrayList<X509Certificate>();

	/**
	 * AuthProvider -> lista dos seus certificados
	 */
	Hashtable providerCertificates = new Hashtable();

	/**
	 * Painel da árvore e dos detalhes, um CertificatePanel
	 */
	JPanel certificatePanel;

	/**
	 * Repositório do certificado A1 carregado pelo painel
	 */
	KeyStore keyStore;

	/**
	 * Senha do certificado A1
	 */
	String password;

	/**
	 * Certificado escolhido
	 */
	X509Certificate selectedCertificate;

	/**
	 * Provider do token escolhido, null para um certificado A1
	 */
	AuthProvider selectedProvider;

	/**
	 * Se o diálogo foi fechado pelo botão Ok
	 */
	boolean confirmed;

	/**
	 * Configuração -> AuthProvider registrado
	 */
	private Hashtable providers = new Hashtable();

	/**
	 * Painel das mensagens
	 */
	private MessagePanel messagePanel;

	public CertificateSelectionDialog() {
		super();
		setTitle("Seleção de certificado");
		setModal(true);
		setSize(new Dimension(700, 450));
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
		Container cont = getContentPane();
		cont.setLayout(new BorderLayout());

		messagePanel = new MessagePanel(this, new FlowLayout(FlowLayout.LEFT));
		messagePanel.setMessage("Selecione o certificado a ser usado");
		cont.add(messagePanel, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ConfirmActionListener(this));
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton("Cancelar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmed = false;
				setVisible(false);
			}
		});
		buttonPanel.add(cancelButton);
		cont.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * @param providers
	 *            providers registrados pelo CarregaDispositivoAssinador (configuração ->
	 *            AuthProvider)
	 */
	public void setProviders(Hashtable providers) {
		this.providers = providers;
	}

	/**
	 * Lê os certificados de cada token, monta a árvore e mostra o diálogo.
	 * 
	 * @return se o usuário confirmou a seleção
	 */
	public boolean showDialog() {
		for (Enumeration e = providers.elements(); e.hasMoreElements();) {
			AuthProvider provider = (AuthProvider) e.nextElement();
			try {
				// load(null, null) logs in through the provider's callback handler.
				KeyStore token = KeyStore.getInstance("PKCS11", provider);
				token.load(null, null);
				List<X509Certificate> tokenCertificates = new ArrayList<X509Certificate>();
				for (Enumeration<String> aliases = token.aliases(); aliases.hasMoreElements();) {
					tokenCertificates.add((X509Certificate) token.getCertificate(aliases.nextElement()));
				}
				certificates.addAll(tokenCertificates);
				providerCertificates.put(provider, tokenCertificates);
			} catch (Exception ex) {
				// A token that cannot be read is left out of the tree.
				ex.printStackTrace();
			}
		}

		certificatePanel = new CertificatePanel(this, new GridLayout(1, 2));
		CertificatePanel.initComponents((CertificatePanel) certificatePanel);
		getContentPane().add(certificatePanel, BorderLayout.CENTER);

		// Modal: blocks until Ok or Cancelar hides the dialog.
		setVisible(true);
		return confirmed;
	}

	public AuthProvider getSelectedProvider() {
		return selectedProvider;
	}

	public X509Certificate getSelectedCertificate() {
		return selectedCertificate;
	}

	/**
	 * @return o repositório do certificado A1, null quando foi escolhido um token
	 */
	public KeyStore getSelectedKeyStore() {
		return keyStore;
	}

	/**
	 * @return a senha do certificado A1
	 */
	public String getPassword() {
		return password;
	}
}
