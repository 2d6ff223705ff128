/*
 * Handles the Ok button of CertificateManagerDialog by writing the chosen certificate back into
 * the dialog's fields. With nothing selected in the table, it shows a notice and the dialog stays
 * open. Without a keystore, it searches certificatesByProvider for a certificate with the selected
 * serial number and records that certificate and its provider key. In every case where a
 * certificate was selected, it then marks the dialog selected and hides it, which lets the modal
 * setVisible(true) in loadCertificates return.
 */
package br.gov.branotor.icp.assinador;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AuthProvider;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Montando o <code>ActionListener</code> que vai responder o evento criado pelo
 * bot&atilde;o Ok.
 * 
 */
final class SelectCertificateListener implements ActionListener {
    /**{@link CertificateManagerDialog}.*/
    private CertificateManagerDialog dialog;
    
    /**
     * Construtor. Montar&aacute; o listener apenas com o {@link CertificateManagerDialog}.
     * @param dialog {@link CertificateManagerDialog}
     */
    SelectCertificateListener(final CertificateManagerDialog dialog) {
        this.dialog = dialog;
    } 

    /**
     * M&eacute;todo a ser executado quando o bot&atilde;o for acionado.
     * @param e ActionEvent
     */
    public final void actionPerformed(final ActionEvent e) {
        // Set on a match so that the outer provider loop can stop as well.
        boolean encontrou = false;
        if (((CertificateTablePanel) this.dialog.
                listPanel).getSelectedCertificate() == null) {
            JOptionPane.showMessageDialog(null,
                    "Favor selecionar um certificado.");
        } else {
            Enumeration providers =
                this.dialog.certificatesByProvider.keys();
            List certificatesOfProvider;
            AuthProvider provider;
            Iterator iterator;
            if (this.dialog.keyStore == null) {
                while (providers.hasMoreElements()) {
                    provider = (AuthProvider) providers.nextElement();
                    certificatesOfProvider =
                        (List) this.dialog.certificatesByProvider.get(provider);
                    for (iterator = certificatesOfProvider.iterator();
                            iterator.hasNext();) {
                        X509Certificate certificate =
                            (X509Certificate) iterator.next();
                        // Only serial numbers are compared, so the first matching certificate
                        // wins, in Hashtable enumeration order.
                        if (certificate.getSerialNumber().equals(
                            ((CertificateTablePanel) this.dialog.
                                    listPanel).getSelectedCertificate().
                                        getSerialNumber())) {
                            this.dialog.provider = provider;
                            this.dialog.certificate = certificate;
                            encontrou = true;
                            break;
                        } else {
                            // When no certificate matches, the last one inspected leaves both
                            // fields null; with no certificates at all, they keep their earlier
                            // values.
                            this.dialog.provider = null;
                            this.dialog.certificate = null;
                        }
                    }
    
                    if (encontrou) {
                        // The inner break only leaves the certificate loop; this one leaves the
                        // provider loop.
                        break;
                    }
                }
            } else {
                // With a keystore, the table selection is used directly and provider is left
                // unchanged.
                this.dialog.certificate = 
                    ((CertificateTablePanel) this.dialog.
                            listPanel).getSelectedCertificate();
            }
            // This is set even when the serial search found no match.
            this.dialog.selected = true;
            this.dialog.setVisible(false);
        }
    }
}
