/*
 * Handles the dialog's confirm button. It requires a selected certificate that is within its
 * validity dates, then records the chosen provider and certificate on the dialog, marks the dialog
 * confirmed and hides it. An expired or not-yet-valid certificate keeps the dialog open and shows
 * a message.
 */
package br.gov.branotor.icp.assinador;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AuthProvider;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Listener de confirmação do diálogo
 * 
 * @see CertificateSelectionDialog
 */
@SuppressWarnings("unchecked")
final class ConfirmActionListener implements ActionListener {

	private CertificateSelectionDialog dialog;

	ConfirmActionListener(CertificateSelectionDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Fecha o diálogo
	 */
	public final void actionPerformed(ActionEvent e) {
		// With no selection the dialog stays open and unconfirmed.
		if (((CertificatePanel) dialog.certificatePanel).getCertificate() == null) {
			JOptionPane.showMessageDialog(null,
					"Favor selecionar um certificado.");
			return;
		}

		try {
			((CertificatePanel) dialog.certificatePanel).getCertificate().checkValidity();

			// Keys are cast to AuthProvider, and each value is the list of certificates read from
			// that provider.
			final Enumeration providers = dialog.providerCertificates.keys();

			boolean found = false;

			// A token certificate is looked up among the providers even after an A1 file has
			// loaded; only the A1 certificate, which is not in the token list, takes the else branch.
			if (dialog.keyStore == null
					|| dialog.certificates.contains(((CertificatePanel) dialog.certificatePanel).getCertificate())) {

				while (providers.hasMoreElements()) {
					final AuthProvider provider = (AuthProvider) providers
							.nextElement();
					List certificates = (List) dialog.providerCertificates
							.get(provider);

					for (Iterator iter = certificates.iterator(); iter
							.hasNext();) {
						X509Certificate certificate = (X509Certificate) iter
								.next();
						// Certificates are matched by serial number only. Each non-matching entry
						// clears selectedProvider and selectedCertificate, so with no match both
						// end null unless every list was empty.
						if (certificate
								.getSerialNumber()
								.equals(
										((CertificatePanel) dialog.certificatePanel)
												.getCertificate()
												.getSerialNumber())) {
							dialog.selectedProvider = provider;
							dialog.selectedCertificate = certificate;
							found = true;
							break;
						} else {
							dialog.selectedProvider = null;
							dialog.selectedCertificate = null;
						}
					}
					// The search stops at the first provider whose list holds a match.
					if (found) {
						break;
					}
				}
			} else {
				dialog.selectedCertificate = ((CertificatePanel) dialog.certificatePanel)
						.getCertificate();
			}

			// This is reached for any valid selection, whatever the provider search found.
			dialog.confirmed = true;
			dialog.setVisible(false);
		} catch (final CertificateExpiredException e1) {
			JOptionPane
					.showMessageDialog(
							null,
							"Certificado está expirado favor selecionar um certificado válido.");
		} catch (final CertificateNotYetValidException e1) {
			// A not-yet-valid certificate gets the same message as an expired one.
			JOptionPane.showMessageDialog(null,
					"Certificado está expirado favor selecionar um certificado "
							+ "válido.");
		}
	}
}
