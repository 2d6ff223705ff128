/*
 * Converts Providers objects to and from XML with JAXB, reading from a string, an input stream or
 * a file path. Every read method parses through a StAX reader built by createSafeInputFactory, and
 * every conversion creates its own JAXBContext for Providers. Failures are printed to standard
 * error and come back as a null result instead of an exception, so callers must check for null.
 * main shows a round trip with two sample entries.
 */
package br.gov.branotor.icp.providers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class ProvidersService {

	/**
	 * Builds two entries, marshals them to indented XML and prints it, then unmarshals that same
	 * text and prints the object and its entry count, which is 2 for this data. This read parses
	 * the string directly, not through createSafeInputFactory.
	 */
	public static void main(String[] args) {

		Providers providers = new Providers();
		List<ProviderInfo> listaProvider = new ArrayList<ProviderInfo>();
		ProviderInfo info = new ProviderInfo();
		info.setLibrary("lib1");
		info.setName("lib1");
		info.setSlot(1);
		info.setTipoToken("provelho");
		listaProvider.add(info);
		info = new ProviderInfo();
		info.setLibrary("lib2");
		info.setName("lib2");
		info.setSlot(2);
		info.setTipoToken("provelho");
		listaProvider.add(info);
		providers.setProviderInfo(listaProvider);
		
		try {
			javax.xml.bind.JAXBContext jaxbContext = javax.xml.bind.JAXBContext.newInstance(Providers.class);
        	StringWriter xml = new StringWriter();
			javax.xml.bind.Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// Formatted output puts each element on its own indented line.
			jaxbMarshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, true);

			jaxbMarshaller.marshal(providers, xml);
			
			String textoXml = xml.toString();
			System.out.println(textoXml);

			javax.xml.bind.Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			Providers providersLidos = (Providers) jaxbUnmarshaller.unmarshal(new StringReader(textoXml));
			System.out.println(providersLidos);
			System.out.println(providersLidos.getProviderInfo().size());
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	// Parser factory with DTDs and external entities disabled
	private static XMLInputFactory createSafeInputFactory() {
		// newInstance picks whatever StAX implementation the runtime provides, and the properties
		// set here apply to every reader this factory creates.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory;
	}
	
	/**
	 * Returns null when the text cannot be parsed or bound to Providers; the cause goes only to
	 * standard error.
	 */
	public static Providers converterXMLtoProviders(String xml) {
		Providers providers = null;
		
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(Providers.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            providers = (Providers) jaxbUnmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(new StringReader(xml)));
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		
		return providers;
	}
	
	/**
	 * Produces the same indented XML that the read methods accept, or null if marshalling fails.
	 */
	public static String converterProviderstoXML(Providers providers) {
		String retorno = null;
		
		try {
			javax.xml.bind.JAXBContext jaxbContext = javax.xml.bind.JAXBContext.newInstance(Providers.class);
        	StringWriter xml = new StringWriter();
        	
			javax.xml.bind.Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, true);

			jaxbMarshaller.marshal(providers, xml);
			
			retorno = xml.toString();
			
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		
		return retorno;
	}
	
	/**
	 * The stream is read but not closed here, so the caller keeps ownership of it and must close
	 * it.
	 */
	public static Providers converterXMLtoProviders(InputStream xml) {
		Providers providers = null;
		
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(Providers.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            providers = (Providers) jaxbUnmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(xml));
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		
		return providers;
	}
	
	/**
	 * Reads the file at path and returns null if it is missing, cannot be read or does not parse
	 * as Providers.
	 */
	public static Providers loadProviders(String path) {
		Providers providers = null;
		
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(Providers.class);
			// try-with-resources closes the file even when unmarshalling throws.
			try (FileInputStream fin = new FileInputStream(path)) {
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				providers = (Providers) jaxbUnmarshaller.unmarshal(createSafeInputFactory().createXMLStreamReader(fin));
			}
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		
		return providers;
		
	}
}
