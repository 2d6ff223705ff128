/*
 * Checks ProvidersService on the providers XML: the text that main prints, which is converted to
 * providers and back and then read from a file. It also checks that a missing file gives null, and
 * lists the drivers of the bundled providers.xml.
 */
package br.gov.branotor.icp.providers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The providers XML written, read back from text, stream and file.
 */
public class ProvidersServiceTest {

	/**
	 * Creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/** main prints the XML of two drivers and the count read back; that XML goes to a file and back. */
	@Test
	public void converteProviders() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(saida, true, "UTF-8"));
		try {
			ProvidersService.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String texto = saida.toString("UTF-8");
		// The last printed line is the number of drivers read back from main's own XML.
		Assert.assertTrue(texto, texto.trim().endsWith("\n2"));
		// The XML is cut at its closing tag so that the count printed after it is left out.
		String xml = texto.substring(0, texto.indexOf("</providers>") + "</providers>".length());
		File arquivo = pasta.newFile("providers.xml");
		// Converting to providers and back to XML must give a file that loadProviders reads the
		// same way.
		Files.write(arquivo.toPath(), ProvidersService.converterProviderstoXML(ProvidersService.converterXMLtoProviders(xml)).getBytes("UTF-8"));
		ProviderInfo segundo = ProvidersService.loadProviders(arquivo.getPath()).getProviderInfo().get(1);
		Assert.assertEquals("lib2 lib2 2 provelho", segundo.getLibrary() + " " + segundo.getName() + " " + segundo.getSlot() + " " + segundo.getTipoToken());
	}

	@Test
	public void arquivoAusenteDaNull() {
		// A missing file gives null rather than an exception.
		Assert.assertNull(ProvidersService.loadProviders(new File(pasta.getRoot(), "ausente.xml").getPath()));
	}

	/** The bundled providers.xml, read as CarregaDispositivoAssinador() reads it. */
	@Test
	public void providersXmlEmbutidoListaSeisDrivers() throws Exception {
		StringBuilder drivers = new StringBuilder();
		// The bundled file is read as a class-path resource next to Providers, and each driver is
		// printed as library, name, slot and kind.
		for (ProviderInfo p : ProvidersService.converterXMLtoProviders(Providers.class.getResource("providers.xml").openStream()).getProviderInfo())
			drivers.append(p.getLibrary() + " " + p.getName() + " " + p.getSlot() + " " + p.getTipoToken() + "\n");
		Assert.assertEquals("eTpkcs11.dll ALLADIN 0 token\ndkck201.dll RAINBOW 10 token\nngp11v211.dll EPASS2000 0 token\n"
				+ "Pronovacsp11.dll EPASS3003 0 token\nacospkcs11.dll CRYPTOMATE 0 token\naetpkss1.dll SC 52480 smartcard\n",
				drivers.toString());
	}
}
