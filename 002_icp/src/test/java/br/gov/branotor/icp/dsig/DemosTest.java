package br.gov.branotor.icp.dsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.gov.branotor.icp.CarregaDispositivoAssinador;
import br.gov.branotor.icp.Dialogs;
import br.gov.branotor.icp.PrdAssinaturaDigital;
import br.gov.branotor.icp.TestPki;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.AssinanteInfo;

/**
 * The Assinador and AssinadorLote demos, run as their user runs them. Their
 * Windows paths are relative names on Linux, so each demo runs in a child JVM whose working folder
 * holds its input files; the child answers the demo's file chooser and password prompts (typed
 * in CallbackHandlerImpl's dialog) with Dialogs.
 */
public class DemosTest {

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<EnviarLoteRpsEnvio><LoteRps Id=\"lote1\"><NumeroLote>1</NumeroLote></LoteRps></EnviarLoteRpsEnvio>";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private TestPki.A1 a1;

    private CarregaDispositivoAssinador dispositivo;

    /** In the child JVM: args are the demo, the XML to choose and the number of password prompts. */
    public static void main( final String[] args ) throws Exception {
        AtomicReference<Throwable> falha = Dialogs.answer( null, JFileChooser.class, d -> {
            Dialogs.choose( d, new File( args[1] ).getAbsoluteFile() );
            for ( int i = 0; i < Integer.parseInt( args[2] ); i++ ) {
                JDialog senha = Dialogs.await( "Senha", JPasswordField.class );
                Dialogs.fill( senha, 0, TestPki.SENHA );
                Dialogs.click( senha, "Ok" );
                while ( senha.isShowing() )
                    Thread.sleep( 50 );
            }
        } );
        if ( args[0].equals( "lote" ) )
            AssinadorLote.main( new String[0] );
        else
            Assinador.main( new String[0] );
        if ( falha.get() != null )
            falha.get().printStackTrace();
        System.exit( falha.get() == null ? 0 : 1 );
    }

    /** Writes the file under the working folder, making its folders. */
    private File escrever( String caminho, byte[] conteudo ) throws Exception {
        File f = new File( pasta.getRoot(), caminho );
        f.getParentFile().mkdirs();
        Files.write( f.toPath(), conteudo );
        return f;
    }

    /** The A1 that PfxLoader reads, and a device holding it to make the demo's inputs. */
    private void prepararA1() throws Exception {
        a1 = TestPki.a1();
        escrever( "C:/eclipse-ganymede/workspace/NfseDemo/src/homologa.pfx", a1.pfx );
        dispositivo = new CarregaDispositivoAssinador( TestPki.senha( TestPki.SENHA ), a1.pfx );
        dispositivo.setEVerificarCRL( false );
    }

    private byte[] pkcs7( byte[] conteudo ) throws Exception {
        return ( ( ByteArrayOutputStream ) dispositivo.assinarDocumento( conteudo, TestPki.CPF ) ).toByteArray();
    }

    /** Runs the demo in a child JVM in the working folder and returns what it printed. */
    private String rodar( String demo, String xml, int senhas ) throws Exception {
        File saida = new File( pasta.getRoot(), demo + ".out" );
        Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
                DemosTest.class.getName(), demo, xml, String.valueOf( senhas ) ).directory( pasta.getRoot() ).redirectErrorStream( true )
                .redirectOutput( saida ).start();
        if ( !p.waitFor( 120, TimeUnit.SECONDS ) )
            p.destroyForcibly().waitFor();
        String texto = new String( Files.readAllBytes( saida.toPath() ), "UTF-8" );
        assertEquals( texto, 0, p.exitValue() );
        return texto;
    }

    /** Verifies the .p7s, signs the chosen XML twice into c:/nfseAss.xml, verifies the detached pair. */
    @Test
    public void assinador() throws Exception {
        prepararA1();
        escrever( "D:/Java/eclipse-ganymede-sr2/workspace/PrdCertificacaoDigitalSmarrA1Ass/ExemploArquivoAssinado.TXT.p7s",
                Base64.getMimeEncoder().encode( pkcs7( "exemplo".getBytes() ) ) );
        String dtvm = "D:/eclipse-europa/workspace/PrdCertificacaoDigitalSmarrA1Ass/arquivos/DTVM_M012009.TXT";
        escrever( dtvm, "movimento".getBytes() );
        escrever( dtvm + ".p7s", pkcs7( "movimento".getBytes() ) );
        escrever( "nfse.xml", XML.getBytes( "UTF-8" ) );
        new File( pasta.getRoot(), "c:" ).mkdir();

        String saida = rodar( "assinador", "nfse.xml", 3 );
        assertEquals( saida, 2, saida.split( "Envelope valido :true" ).length - 1 );
        assertTrue( saida, saida.contains( "assinatura valida" ) );
        // Both signatures cover the whole document (the demo gives no Id), so only the last one,
        // "Contribuinte", still validates once the second is added.
        byte[] assinado = Files.readAllBytes( new File( pasta.getRoot(), "c:/nfseAss.xml" ).toPath() );
        AssinanteInfo[] assinantes = new PrdAssinaturaDigital().verificarXmlDsig( assinado ).getAssinanteInfos();
        assertEquals( 2, assinantes.length );
        assertTrue( assinantes[1].getEValidoAssinatura() );
        assertTrue( new String( assinado, "UTF-8" ).contains( "Id=\"Contribuinte\"" ) );
    }

    /** A chosen XML whose signature verifies is saved as rps1.xml; a changed one is not. */
    @Test
    public void assinadorLote() throws Exception {
        prepararA1();
        String assinado = dispositivo.assinarDocumentoXml( XML, TestPki.CPF, "lote1", "Assinatura1" );
        escrever( "lote.xml", assinado.getBytes( "UTF-8" ) );
        escrever( "alterado.xml", assinado.replace( ">1<", ">2<" ).getBytes( "UTF-8" ) );
        File rps = new File( pasta.getRoot(), "rps1.xml" );

        String saida = rodar( "lote", "alterado.xml", 1 );
        assertTrue( saida, saida.contains( "assinatura invalida" ) );
        assertFalse( rps.exists() );

        saida = rodar( "lote", "lote.xml", 1 );
        assertTrue( saida, saida.contains( "assinatura valida" ) );
        assertEquals( assinado, new String( Files.readAllBytes( rps.toPath() ), "UTF-8" ) );
    }
}
