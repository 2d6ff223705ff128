package br.gov.branotor.icp.assinador;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Janela modal que pede a senha (ou <code>PIN</code>) do certificado, com o
 * aviso de <i>Caps Lock</i> ligado.
 */
class LoginWindow extends JDialog {

    /**Campo da senha.*/
    JPasswordField passwordField;

    /**Aviso de <i>Caps Lock</i> ligado.*/
    JLabel capsLockLabel;

    /**Senha posta no campo antes de exibir a janela (pode ser nula).*/
    String password;

    /**Painel central, com o r&oacute;tulo, o campo e o aviso.*/
    JPanel fieldPanel;

    /**Indica se a janela foi confirmada pelo bot&atilde;o Ok.*/
    private boolean confirmed = false;

    /**
     * Construtor. Monta a janela com o campo da senha e os bot&otilde;es
     * Ok e Cancelar.
     */
    LoginWindow() {
        super();
        this.setTitle("Senha do certificado");
        this.setModal(true);
        this.setResizable(false);
        this.getContentPane().setLayout(new BorderLayout());
        ((JComponent) this.getContentPane()).setBorder(
                BorderFactory.createEmptyBorder(10, 10, 5, 10));

        this.fieldPanel = new JPanel(new GridLayout(0, 1));
        this.fieldPanel.add(new JLabel("Digite a senha do certificado:"));
        this.passwordField = new JPasswordField(20);
        this.passwordField.addKeyListener(new CapsLockKeyListener(this));
        this.fieldPanel.add(this.passwordField);
        // The grid gives every row the same height, so the window keeps its size when the
        // listeners switch the warning on and off.
        this.capsLockLabel = new JLabel("");
        this.fieldPanel.add(this.capsLockLabel);
        this.getContentPane().add(this.fieldPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new PrimaryActionListener(this));
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton("Cancelar");
        cancelButton.addActionListener(new SecondaryActionListener(this));
        buttonPanel.add(cancelButton);
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Enter in the password field presses Ok.
        this.getRootPane().setDefaultButton(okButton);
        this.addWindowListener(new CapsLockWindowListener(this));
    }

    /**
     * Exibe a janela e espera a resposta do usu&aacute;rio.
     * @return <code>true</code> se o bot&atilde;o Ok foi pressionado
     */
    boolean isConfirmed() {
        if (this.password != null) {
            this.passwordField.setText(this.password);
        }
        this.confirmed = false;
        this.pack();
        this.setLocationRelativeTo(null);
        // The dialog is modal, so this call returns only once Ok, Cancelar or the window's close
        // button has hidden it. Closing the window leaves the answer false.
        this.setVisible(true);
        return this.confirmed;
    }

    /**
     * M&eacute;todo de retorno da senha digitada.
     * @return <code>String</code> com a senha
     */
    String getPassword() {
        return new String(this.passwordField.getPassword());
    }

    /**
     * Informa se a tecla <i>Caps Lock</i> est&aacute; ligada.
     * @return <code>false</code> tamb&eacute;m quando o sistema n&atilde;o
     * informa o estado da tecla
     */
    boolean isCapsLockOn() {
        try {
            return getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * Confirma a janela (bot&atilde;o Ok) e a esconde.
     */
    void confirm() {
        confirmed = true;
        // dispose hides the window and frees its native resources, so a finished prompt does not
        // keep the JVM alive; the next isConfirmed shows it again.
        dispose();
    }

    /**
     * Cancela a janela (bot&atilde;o Cancelar) e a esconde.
     */
    void cancel() {
        confirmed = false;
        dispose();
    }
}
