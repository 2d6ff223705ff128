package br.gov.branotor.icp.assinador;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.X509CertificatePrd;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Painel com a tabela dos certificados (&agrave; esquerda) e os detalhes do
 * certificado selecionado (&agrave; direita).
 */
final class CertificateTablePanel extends JPanel {

    /**Tabela: coluna 0 com o nome do titular, coluna 1 com o texto do certificado.*/
    JTable table;

    /**Painel dos detalhes do certificado selecionado.*/
    JPanel detailPanel;

    /**Barra de rolagem dos detalhes (nula antes da primeira sele&ccedil;&atilde;o).*/
    JScrollPane detailScrollPane;

    /**{@link CertificateManagerDialog}.*/
    private CertificateManagerDialog dialog;

    /**Certificados exibidos, na ordem das linhas da tabela.*/
    private List certificates = new ArrayList();

    /**
     * Construtor.
     * @param dialog {@link CertificateManagerDialog}
     * @param layout LayoutManager
     */
    CertificateTablePanel(final CertificateManagerDialog dialog,
                          final LayoutManager layout) {
        super(layout);
        this.dialog = dialog;
    }

    /**
     * M&eacute;todo de retorno do certificado da linha selecionada.
     * @return {@link X509Certificate}, ou <code>null</code> sem sele&ccedil;&atilde;o
     */
    X509Certificate getSelectedCertificate() {
        if (this.table == null || this.table.getSelectedRow() < 0) {
            return null;
        }
        return (X509Certificate) this.certificates.get(this.table.getSelectedRow());
    }

    /**
     * Monta a tabela. Sem certificados de <i>token</i>, pede o arquivo do
     * certificado do tipo A1 e a senha, e lista os certificados dele.
     * @throws KeyStoreException erro ao carregar o arquivo
     * @throws NoSuchAlgorithmException erro ao carregar o arquivo
     * @throws CertificateException erro ao carregar o arquivo
     * @throws IOException arquivo n&atilde;o encontrado ou senha incorreta
     */
    void refresh() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        if (this.dialog.certificates == null || this.dialog.certificates.isEmpty()) {
            // Cancelling the file dialog leaves the table empty; the user can then only press
            // Cancelar.
            CertificateFileSelector selector = new CertificateFileSelector();
            if (selector.isConfirmed()) {
                KeyStore a1KeyStore;
                try {
                    // On Java 9+ a default PKCS12 store empties itself on load( null, null ),
                    // which every signing call does; SunJSSE's PKCS12 store keeps its entries.
                    a1KeyStore = KeyStore.getInstance("PKCS12", "SunJSSE");
                } catch (NoSuchProviderException e) {
                    throw new KeyStoreException(e);
                }
                FileInputStream in = new FileInputStream(selector.getFilePath());
                try {
                    a1KeyStore.load(in, selector.getPassword().toCharArray());
                } finally {
                    in.close();
                }
                this.dialog.keyStore = a1KeyStore;
                // CarregaDispositivoAssinador reads the A1 password through getAlias().
                this.dialog.alias = selector.getPassword();

                Enumeration aliases = a1KeyStore.aliases();
                while (aliases.hasMoreElements()) {
                    this.certificates.add(a1KeyStore.getCertificate(
                            (String) aliases.nextElement()));
                }
            }
        } else {
            this.certificates.addAll(this.dialog.certificates);
        }

        DefaultTableModel model = new DefaultTableModel(
                new Object[] {"Titular", "Certificado"}, 0) {
            public boolean isCellEditable(final int row, final int column) {
                return false;
            }
        };
        for (int i = 0; i < this.certificates.size(); i++) {
            X509Certificate certificate = (X509Certificate) this.certificates.get(i);
            model.addRow(new Object[] {
                    X509CertificatePrd.fromCertificate(certificate).getSubjectName(),
                    certificate.toString()});
        }
        this.table = new JTable(model);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.getSelectionModel().addListSelectionListener(
                new DetailSelectionListener(this));
        this.add(new JScrollPane(this.table));

        this.detailPanel = new JPanel(new BorderLayout());
        this.add(this.detailPanel);
    }
}
