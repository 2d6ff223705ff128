package br.gov.branotor.icp.assinador;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Janela modal que pede o arquivo do certificado do tipo A1 (.PFX ou .P12)
 * e a sua senha. &Eacute; a {@link LoginWindow} com o campo do arquivo e o
 * bot&atilde;o que abre o seletor de arquivos.
 */
public class CertificateFileSelector extends LoginWindow {

    /**Campo com o caminho do arquivo.*/
    JTextField filePathField;

    /**
     * Construtor. Monta a janela; ela &eacute; exibida por
     * {@link #isConfirmed()}.
     */
    public CertificateFileSelector() {
        super();
        this.setTitle("Certificado tipo A1");

        JPanel filePanel = new JPanel(new BorderLayout(5, 0));
        filePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        filePanel.add(new JLabel("Arquivo:"), BorderLayout.WEST);
        this.filePathField = new JTextField(25);
        filePanel.add(this.filePathField, BorderLayout.CENTER);
        JButton browseButton = new JButton("Procurar...");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // The chosen file replaces whatever path was typed; cancelling the chooser keeps
                // it.
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new PfxFileFilter());
                if (chooser.showOpenDialog(CertificateFileSelector.this)
                        == JFileChooser.APPROVE_OPTION) {
                    CertificateFileSelector.this.filePathField.setText(
                            chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        filePanel.add(browseButton, BorderLayout.EAST);
        // Added first, so the file field comes before the password field in the window's
        // component order, as it does on screen.
        this.getContentPane().add(filePanel, BorderLayout.NORTH, 0);
    }

    /**
     * Exibe a janela e espera a resposta do usu&aacute;rio.
     * @return <code>true</code> se o bot&atilde;o Ok foi pressionado
     */
    public boolean isConfirmed() {
        return super.isConfirmed();
    }

    /**
     * M&eacute;todo de retorno do caminho do arquivo informado.
     * @return <code>String</code> com o caminho (vazia se nenhum foi
     * informado)
     */
    public String getFilePath() {
        return this.filePathField.getText();
    }

    /**
     * M&eacute;todo de retorno da senha digitada.
     * @return <code>String</code> com a senha
     */
    public String getPassword() {
        return super.getPassword();
    }
}
