/*
 * Wraps CarregaDispositivoAssinador for signing and checking XML. Each call to signDocument or
 * verifySignature reloads the PFX bytes through PfxLoader and builds a new device from them and
 * the callback handler. It then turns off CRL checking, sets the certificate-chain directory and
 * delegates the work. The signerDevice field therefore holds only the device built by the latest
 * call.
 */
package br.gov.branotor.icp.dsig;

import br.gov.branotor.icp.CarregaDispositivoAssinador;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.SignatureException;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.xml.sax.SAXException;

public final class XmlSigner {

	private CallbackHandler callbackHandler;
	private PfxLoader pfxLoader;
	private CarregaDispositivoAssinador signerDevice;

	/**
	 * The default constructor supplies a CallbackHandlerImpl and a new PfxLoader; the second
	 * constructor lets the caller choose both.
	 */
	public XmlSigner() {
		callbackHandler = new CallbackHandlerImpl();
		pfxLoader = new PfxLoader();
	}

	public XmlSigner(CallbackHandler callbackHandler, PfxLoader pfxLoader) {
		this.callbackHandler = callbackHandler;
		this.pfxLoader = pfxLoader;
	}

	/**
	 * Unlike verifySignature, this method lets loading and signing exceptions reach the caller.
	 * tipoCertificado is passed through unchanged; Assinador uses "Prefeitura" and "Contribuinte".
	 */
	public final String signDocument(String xml, String cpfContribuinte,
			String cnpjContribuinte, String tipoCertificado)
			throws IOException, KeyStoreException, SignatureException {
		final byte[] pfxData = pfxLoader.loadPfxBytes();
		signerDevice = new CarregaDispositivoAssinador(callbackHandler, pfxData);
		// CRL checking is switched off before the device signs or verifies anything.
		signerDevice.setEVerificarCRL(false);
		signerDevice.setDirCadeia("C:/eclipse-ganymede/workspace/NfseDemo/src/certificados");
		return signerDevice.assinarDocumentoXml(xml, cpfContribuinte,
				cnpjContribuinte, tipoCertificado);
	}

	/**
	 * Each of the listed checked exceptions is printed and turned into false, so callers cannot
	 * tell a bad signature from a missing PFX file; unchecked exceptions still reach the caller.
	 */
	public final boolean verifySignature(String xml){
		try {
			byte[] pfxData = pfxLoader.loadPfxBytes();
			signerDevice = new CarregaDispositivoAssinador(callbackHandler,
					pfxData);
			signerDevice.setEVerificarCRL(false);
			signerDevice
			.setDirCadeia("C:/eclipse-ganymede/workspace/NfseDemo/src/certificados");

			// a assinatura é considerada válida se a verificação não lançar exceção
			signerDevice.verificarAssinaturaXml(xml);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (XMLSecurityException e) {
			e.printStackTrace();
		}
		return false;
	}
}
