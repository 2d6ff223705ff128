package br.gov.branotor.icp.assinador;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Implementa&ccedil;&atilde;o do File Filter para a nossa ferramenta.
 */
final class PfxFileFilter extends FileFilter {

    /**
     * M&eacute;todo booleano que informar&aacute; a condi&ccedil;&atilde;o
     * para aceitar alguma coisa.
     * @param f <code>File</code> a ser avaliado
     * @return <code>boolean</code>
     */
    public final boolean accept(final File f) {
        // Directories are always accepted so the chooser can still navigate into them.
        if (f.isDirectory()) {
            return true;
        }
        // Upper-casing makes the extension test case-insensitive. For example, cert.p12 and
        // CERT.P12 both pass.
        String fname = f.getName().toUpperCase();
        if (fname.endsWith(".PFX") ||
            fname.endsWith(".P12") ||
            fname.endsWith(".CER")) {

            return true;
        }
        return false;
    }

    /**
     * M&eacute;todo para descri&ccedil;&atilde;o do FileFilter.
     * @return <code>String</code> com a descri&ccedil;&atilde;o
     */
    public final String getDescription() {
        return "PKCS#12 arquivo que contem o certificado e a chave "
               + "privada (.PFX, .P12, .CER)";
    }
}
