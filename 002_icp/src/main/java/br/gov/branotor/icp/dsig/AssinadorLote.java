/*
 * Lets the user pick an XML file, reads it, and checks its signature with a default XmlSigner. If
 * the signature checks out, the text is saved to rps1.xml in the working directory. main then
 * prints the value saveIfValid returns, and that value is null on every path.
 */
package br.gov.branotor.icp.dsig;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.AssinaturaDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

public class AssinadorLote {
	public static void main(String[] args) {
		File file = null;
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileFilter(new ArquivoFileFilter());

		int res = chooser.showOpenDialog(null);
		if (res == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
		} else if (res == JFileChooser.CANCEL_OPTION) {
			System.exit(0);
		}

		// On cancel the process has already exited, so this line runs after approval or after a
		// dialog error.
		String xml = new String(readFile(file));

		final AssinaturaDTO lote = saveIfValid(xml);
		 
		System.out.println(lote);

	}

	/**
	 * Validity comes only from XmlSigner.verifySignature, which prints its own exception traces
	 * and returns false on those errors.
	 */
	private static AssinaturaDTO saveIfValid(String xml) {
		XmlSigner signerProcess = new XmlSigner();
		if (signerProcess.verifySignature(xml)) {
			System.out.println("assinatura valida");

			FileWriter arq = null;
			try {
				// The relative name resolves against the working directory, so each valid run
				// overwrites the previous rps1.xml.
				arq = new FileWriter("rps1.xml");
				arq.write(xml);
				arq.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("assinatura invalida");
		}
		return null;
	}

	/**
	 * Reads the file in 8192-byte chunks until read returns -1. It prints the error and returns
	 * null if opening or reading fails.
	 */
	private static byte[] readFile(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			byte buf[] = new byte[8192];
			int n;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((n = fis.read(buf)) >= 1)
				baos.write(buf, 0, n);
			fis.close();
			return baos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
