package br.gov.branotor.icp.dsig;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro do seletor de arquivos dos demos: pastas e arquivos XML.
 */
class ArquivoFileFilter extends FileFilter {

	/**
	 * Directories are accepted so the chooser can navigate; files must end in .xml, in any case.
	 */
	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		return f.getName().toUpperCase().endsWith(".XML");
	}

	public String getDescription() {
		return "Arquivo XML (.XML)";
	}
}
