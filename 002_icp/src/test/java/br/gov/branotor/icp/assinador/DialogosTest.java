/*
 * Drives the signing module's real Swing dialogs from tests. Each test first registers a scripted
 * answer with Dialogs.answer, keyed by a dialog title and a component class, and then calls the
 * code that opens that dialog. Any error thrown by the answer is stored in the returned
 * AtomicReference, which the test checks once the call that showed the dialog returns. Signing is
 * then checked by verifying the PKCS#7 produced and comparing its signer certificate with the test
 * A1. The .pfx file is written to a per-test temporary folder.
 */
package br.gov.branotor.icp.assinador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.gov.branotor.icp.CarregaDispositivoAssinador;
import br.gov.branotor.icp.Dialogs;
import br.gov.branotor.icp.TestPki;
import br.gov.branotor.icp.VerificadorAssinatura;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.EnvelopeAssinatura;
import br.gov.branotor.icp.dsig.CancelReadPasswordException;

/**
 * The certificate chosen in CertificateManagerDialog, the A1 asked in CertificateFileSelector and
 * the password asked in LoginWindow, through the real dialogs.
 */
public class DialogosTest {

    /**
     * Encoded with the platform default charset; the bytes are only signed and verified, so the
     * charset does not change any check.
     */
    private static final byte[] CONTEUDO = "conteúdo".getBytes();

    /**
     * A new folder is made for each test and removed afterwards; pfx() always uses the same file
     * name, so it can be called only once per test.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /** Answers the next CertificateFileSelector with the file and password, pressing the button. */
    private static Dialogs.Action arquivo( final File pfx, final String senha, final String botao ) {
        // Field 0 gets the path and field 1 the password; the button is clicked last so the dialog
        // reads both values.
        return d -> {
            Dialogs.fill( d, 0, pfx.getPath() );
            Dialogs.fill( d, 1, senha );
            Dialogs.click( d, botao );
        };
    }

    private File pfx( TestPki.A1 a1 ) throws Exception {
        File pfx = pasta.newFile( "a1.pfx" );
        Files.write( pfx.toPath(), a1.pfx );
        return pfx;
    }

    private static void assertAssinadoPor( TestPki.A1 a1, CarregaDispositivoAssinador dispositivo ) throws Exception {
        // Turns off the CRL check, so the result depends only on the key and certificate the
        // dialog supplied.
        dispositivo.setEVerificarCRL( false );
        // The signer returns its output as a ByteArrayOutputStream holding the PKCS#7 bytes.
        byte[] p7 = ( ( ByteArrayOutputStream ) dispositivo.assinarDocumento( CONTEUDO, TestPki.CPF ) ).toByteArray();
        EnvelopeAssinatura env = new VerificadorAssinatura().verificarPkcs7( p7 );
        assertTrue( env.getEValido() );
        // The first signer's certificate must be the test A1, which proves the dialog's choice was
        // the one used to sign.
        assertEquals( a1.cert, env.getAssinanteInfos()[0].getSignCert() );
    }

    /** The password typed in LoginWindow answers the callback; Caps Lock on shows the warning. */
    @Test
    public void senhaDigitadaNaJanela() throws Exception {
        // Turns Caps Lock on so LoginWindow shows its warning; the finally block turns it off
        // again whatever happens.
        Robot robo = new Robot();
        robo.keyPress( KeyEvent.VK_CAPS_LOCK );
        robo.keyRelease( KeyEvent.VK_CAPS_LOCK );
        final AtomicReference<String> aviso = new AtomicReference<String>();
        try {
            AtomicReference<Throwable> falha = Dialogs.answer( "Senha", JPasswordField.class, d -> {
                // Gives the window time to read the Caps Lock state before its label is checked.
                Thread.sleep( 500 );
                aviso.set( ( ( LoginWindow ) d ).capsLockLabel.getText() );
                Dialogs.fill( d, 0, "segredo" );
                Dialogs.click( d, "Ok" );
            } );
            PasswordCallback callback = new PasswordCallback( "PIN", false );
            // The handler shows the login window; falha and the password are read only after it
            // returns.
            new CallbackDialogHandler().handle( new Callback[]{ callback } );
            assertNull( falha.get() );
            assertEquals( "segredo", new String( callback.getPassword() ) );
        } finally {
            robo.keyPress( KeyEvent.VK_CAPS_LOCK );
            robo.keyRelease( KeyEvent.VK_CAPS_LOCK );
        }
        // Checked after Caps Lock is restored, so a failed assertion cannot leave the key on.
        assertEquals( "Caps Lock - Ligado", aviso.get() );
    }

    /** Cancelar in LoginWindow refuses the callback. */
    @Test
    public void senhaCancelada() throws Exception {
        // Clicking Cancelar must make handle throw CancelReadPasswordException; fail() catches the
        // case where it returns normally.
        Dialogs.answer( "Senha", JPasswordField.class, d -> Dialogs.click( d, "Cancelar" ) );
        try {
            new CallbackDialogHandler().handle( new Callback[]{ new PasswordCallback( "PIN", false ) } );
            fail();
        } catch ( CancelReadPasswordException e ) {
        }
    }

    /** The A1 file and password typed in CertificateFileSelector sign a document. */
    @Test
    public void a1InformadoNoDialogo() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        AtomicReference<Throwable> falha = Dialogs.answer( "Certificado tipo A1", JPasswordField.class, arquivo( pfx( a1 ), TestPki.SENHA, "Ok" ) );
        // Building the device opens the A1 dialog answered above.
        CarregaDispositivoAssinador dispositivo = new CarregaDispositivoAssinador( false );
        assertNull( falha.get() );
        assertAssinadoPor( a1, dispositivo );
    }

    /** Cancelar leaves no store to sign with; a wrong password is refused. */
    @Test
    public void a1CanceladoOuSenhaErrada() throws Exception {
        File pfx = pfx( TestPki.a1() );
        Dialogs.answer( "Certificado tipo A1", JPasswordField.class, arquivo( pfx, TestPki.SENHA, "Cancelar" ) );
        CarregaDispositivoAssinador dispositivo = new CarregaDispositivoAssinador( false );
        try {
            // With the dialog cancelled there is no key store, so signing throws
            // SignatureException.
            dispositivo.assinarDocumento( CONTEUDO, TestPki.CPF );
            fail();
        } catch ( SignatureException e ) {
        }
        // With a wrong password the constructor itself fails with KeyStoreException, before any
        // signing is tried.
        Dialogs.answer( "Certificado tipo A1", JPasswordField.class, arquivo( pfx, "errada", "Ok" ) );
        try {
            new CarregaDispositivoAssinador( false );
            fail();
        } catch ( KeyStoreException e ) {
        }
    }

    /** The A1 asked by CertificateManagerDialog is listed, its row shows the details, Ok signs with it. */
    @Test
    public void certificadoEscolhidoNoGerenciador() throws Exception {
        TestPki.A1 a1 = TestPki.a1();
        final File pfx = pfx( a1 );
        final AtomicReference<String> linha = new AtomicReference<String>();
        final AtomicReference<String> detalhe = new AtomicReference<String>();
        // The answer is nested: it fills the A1 dialog, then waits for the certificate manager
        // that follows and answers it too.
        AtomicReference<Throwable> falha = Dialogs.answer( "Certificado tipo A1", JPasswordField.class, d -> {
            arquivo( pfx, TestPki.SENHA, "Ok" ).run( d );
            final JDialog gerenciador = Dialogs.await( "Gerenciador de certificados", JTable.class );
            final JTable tabela = Dialogs.all( gerenciador, JTable.class ).get( 0 );
            // The table is read and changed on the event thread; selecting row 0 fills the detail
            // area, which is read in the same task.
            SwingUtilities.invokeAndWait( () -> {
                // With the single A1 this reads "1 FULANO DE TAL:" followed by the CPF: the row
                // count, then the first cell.
                linha.set( tabela.getRowCount() + " " + tabela.getValueAt( 0, 0 ) );
                tabela.setRowSelectionInterval( 0, 0 );
                detalhe.set( Dialogs.all( gerenciador, JTextArea.class ).get( 0 ).getText() );
            } );
            Dialogs.click( gerenciador, "Ok" );
        } );
        // The no-argument constructor goes through the certificate manager after the A1 dialog.
        CarregaDispositivoAssinador dispositivo = new CarregaDispositivoAssinador();
        KeyStore escolhido = dispositivo.getUserKeyStoreSel();
        assertNull( falha.get() );
        assertEquals( "1 FULANO DE TAL:" + TestPki.CPF, linha.get() );
        assertTrue( detalhe.get().contains( a1.cert.getSubjectX500Principal().toString() ) );
        // The chosen store holds the A1 certificate under its first alias.
        assertEquals( a1.cert, escolhido.getCertificate( escolhido.aliases().nextElement() ) );
        assertAssinadoPor( a1, dispositivo );
    }

    /**
     * Cancelar in CertificateManagerDialog chooses nothing; a token library that cannot be opened
     * is skipped and the dialog still shows.
     */
    @Test
    public void gerenciadorCancelado() throws Exception {
        final File pfx = pfx( TestPki.a1() );
        // The same action answers both runs: it loads the A1, then cancels the manager.
        Dialogs.Action cancelar = d -> {
            arquivo( pfx, TestPki.SENHA, "Ok" ).run( d );
            Dialogs.click( Dialogs.await( "Gerenciador de certificados", JTable.class ), "Cancelar" );
        };
        Dialogs.answer( "Certificado tipo A1", JPasswordField.class, cancelar );
        // Cancelling the manager leaves no store selected.
        assertNull( new CarregaDispositivoAssinador().getUserKeyStoreSel() );

        Hashtable<String, Object> bibliotecas = new Hashtable<String, Object>();
        // A PKCS#11 configuration that points at a library file that does not exist in the
        // temporary folder, at slot 0.
        bibliotecas.put( "library = " + new File( pasta.getRoot(), "ausente.so" ) + "\nslot = 0", "token" );
        CertificateManagerDialog gerenciador = new CertificateManagerDialog();
        gerenciador.setLibraries( bibliotecas );
        AtomicReference<Throwable> falha = Dialogs.answer( "Certificado tipo A1", JPasswordField.class, cancelar );
        // loadCertificates returns false, yet the dialog still opens and is answered without
        // error.
        assertFalse( gerenciador.loadCertificates() );
        assertNull( falha.get() );
    }
}
