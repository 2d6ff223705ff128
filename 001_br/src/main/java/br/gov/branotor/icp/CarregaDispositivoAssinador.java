/*
 * Loads a signing key from a PKCS#11 token or smart card, or from a PKCS#12 file, and uses it to
 * sign raw content, XML and login challenges and to set up client TLS. The constructor chosen
 * decides the source: the no-argument one registers SunPKCS11 providers from providers.xml slot
 * ranges, the boolean one registers fixed Windows drivers or loads a file picked in a dialog, and
 * the callback one loads PKCS#12 bytes from memory. getUserKeyStoreSel and selectKeyStore fill
 * userKeyStore, certificate and password. The signing methods read those fields and pass them to
 * one shared PrdAssinaturaDigital, then store the certificate data it reports in certDados.
 * Provider registration, the SSL methods and setProxyAuthenticator change JVM-wide state: the
 * Security provider list, system properties, the default HttpsURLConnection socket factory and the
 * default Authenticator.
 */
package br.gov.branotor.icp;

import br.gov.branotor.icp.ssl.KeyStoreKeyManager;
import br.gov.branotor.icp.ssl.CustomTrustManager;
import br.gov.branotor.icp.assinador.CertificateFileSelector;
import br.gov.branotor.icp.assinador.CertificateSelectionDialog;
import br.gov.branotor.icp.assinador.CallbackDialogHandler;
import br.gov.branotor.icp.providers.ProviderInfo;
import br.gov.branotor.icp.providers.Providers;
import br.gov.branotor.icp.providers.ProvidersService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.security.AuthProvider;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.xml.sax.SAXException;

/**
 * Holds one selected store and certificate at a time. A non-null userKeyStore makes both
 * getUserKeyStoreSel and getUserKeyStore return it at once, so picking a different store needs
 * setUserKeyStore(null) first.
 */
public class CarregaDispositivoAssinador {
	private static final String	SUN_PKCS11_PROVIDER_CLASS			= "sun.security.pkcs11.SunPKCS11";
	private static final int		SLOT_ID_TOKEN							= 0;
	/**
	 * Each slot constant is a base to which the init methods add 0 to 15 before using it as
	 * slotListIndex, so this one covers slots 10 through 25.
	 */
	private static final int		SLOT_ID_TOKEN_RAINBOW					= 10;
	private static final int		SLOT_ID_TOKEN_EPASS2000				= 0;
	private static final int		SLOT_ID_TOKEN_EPASS3003				= 0;
	private static final int		SLOT_ID_TOKEN_CRYPTOMATE				= 0;
	/**
	 * As with the other bases, 0 to 15 is added, giving slots 52480 through 52495.
	 */
	private static final int		SLOT_ID_SC								= 52480;
	/**
	 * Bare driver file names; resolveDriverPath turns each into a full path under a Windows system
	 * folder.
	 */
	private static final String	PKCS11_TOKEN							= "eTpkcs11.dll";
	private static final String	PKCS11_TOKEN_RAINBOW					= "dkck201.dll";
	private static final String	PKCS11_TOKEN_EPASS2000				= "ngp11v211.dll";
	private static final String	PKCS11_TOKEN_EPASS3003				= "Pronovacsp11.dll";
	private static final String	PKCS11_TOKEN_CRYPTOMATE				= "acospkcs11.dll";
	private static final String	PKCS11_SC								= "aetpkss1.dll";
	private boolean					keyStoreLoaded							= false;
	/**
	 * Maps each provider's full configuration string to the registered Provider. Only the
	 * no-argument constructor creates it; removerProviders and selectKeyStore read it.
	 */
	private Hashtable					confProviders							= null;
	private AuthProvider				selectedProvider;
	private java.security.cert.X509Certificate certificate;
	/**
	 * Filled by verificarKeyStore and verificarKeyStores in the same order as the KeyStore array
	 * they return.
	 */
	private AuthProvider				authProviders[];
	private KeyStore					userKeyStore;
	private KeyStore					userKeyStores[];
	private PrdAssinaturaDigital	digitalSigner;
	private PrdExtCertificado		certDados;
	/**
	 * Starts as true; only the boolean constructor changes it.
	 */
	private boolean					eCertificadoA3							= true;
	/**
	 * Set by the boolean constructor, loadKeyStore or the file branch of selectKeyStore. It stays
	 * null when a token is chosen, so signing then hands null to the signer and
	 * KeyStoreKeyManager.
	 */
	private String						password;
	private javax.security.auth.callback.CallbackHandler callback;
	/**
	 * Passed to the signer only by the File, byte[] and XML signing paths.
	 */
	private boolean					eVerificarCRL							= true;
	/**
	 * Passed to the signer only by assinarDocumentoXml.
	 */
	private String						dirCadeia;
	private String dirRaiz;
	private String dirCrl;
	private String hostProxy;
	private String hostPort;
	private Authenticator proxyAuthenticator;
	/**
	 * When null or empty, loadProvidersConfig falls back to the providers.xml bundled beside the
	 * Providers class.
	 */
	private String caminhoArquivoProvidersXml;
	private static final String PKCS12_KEYSTORE_TYPE = "PKCS12";
	private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";
	
	public void setProxyAuthenticator(Authenticator proxyAuthenticator) {
		this.proxyAuthenticator = proxyAuthenticator;
		// Authenticator.setDefault is JVM-wide, so every later connection that asks for
		// credentials uses this authenticator, not only this object's downloads.
		Authenticator.setDefault(proxyAuthenticator);
	}

	public void setHostProxy(String hostProxy) {
		// Passed to the signer only by the File and byte[] overloads of assinarDocumento.
		this.hostProxy = hostProxy;
	}

	public void setHostPort(String hostPort) {
		this.hostPort = hostPort;
	}
	

	/**
	 * The configuration path is still null here, so this call always registers the bundled
	 * providers.xml entries. A later setCaminhoArquivoProvidersXml registers more on top of them.
	 */
	public CarregaDispositivoAssinador() throws IOException {
		digitalSigner = new PrdAssinaturaDigital();
		confProviders = new Hashtable();
		loadProvidersConfig();
	}
	
	private void loadProvidersConfig() throws IOException {
		Providers providers;
		// A null or empty path both fall to the bundled resource. A path that ProvidersService
		// cannot read becomes an IOException rather than a silent fallback.
		if (caminhoArquivoProvidersXml != null && caminhoArquivoProvidersXml.length() > 0) {
			providers = ProvidersService.loadProviders(caminhoArquivoProvidersXml);
			if (providers == null) {
				throw new IOException("Não foi possível ler o arquivo " + caminhoArquivoProvidersXml);
			}
		} else {
			// getResource resolves the name relative to the package of Providers.
			URL providersXMLURL = Providers.class.getResource("providers.xml");
			providers = ProvidersService.converterXMLtoProviders(providersXMLURL.openStream());	
		}		

		for (ProviderInfo providerInfo : providers.getProviderInfo()) {
			// Tries 16 consecutive slots, from the entry's base slot up to base plus 15.
			for (int i=0; i<=15;i++) {
				try {
					// The registered name is the entry's name, a dash and its token type. An entry
					// named X with type Y at base 0 tries names X-Y with slots 0, 1, 2 and so on.
					registerProvider(resolveDriverPath(providerInfo.getLibrary()), providerInfo.getName() + "-" + providerInfo.getTipoToken(), providerInfo.getSlot() + i);
				} catch(Exception e) {
					// registerProvider and resolveDriverPath report failures as KeyStoreException,
					// so the first slot that fails ends the scan for this entry. For example, if
					// slots 0 and 1 register and slot 2 fails, slots 3 to 15 are not tried.
					if ( e instanceof KeyStoreException) {
						// The message shows the entry's base slot, not the slot that failed.
						System.out.println("Ocorreu um erro ao inicializar Token com slot " + providerInfo.getSlot() + "\nErro: " + e.getMessage());
						break;
					}
				}
			}
		}
		
	}
	
	public void removerProviders(){
		if(confProviders.size() > 0){
			// Removes by the name each registered Provider reports, so only providers still
			// installed under that name are affected.
			for (Enumeration e = confProviders.keys(); e.hasMoreElements();) {
				String prov = (String) e.nextElement();
				AuthProvider authProvider = ((AuthProvider) confProviders.get(prov));
				Security.removeProvider(authProvider.getName());
			}
		}
		// This second pass also removes SunPKCS11 providers not listed in confProviders, which
		// includes those registered by the init methods of the boolean constructor.
		Provider[] providers = Security.getProviders();
		for (Provider provider : providers) {
			if (provider.getName().startsWith("SunPKCS11"))
				Security.removeProvider(provider.getName());	
		}
	}

	/**
	 * With true, tries six fixed drivers over 16 slots each. With false, shows a file dialog and
	 * loads the chosen PKCS#12 file.
	 */
	public CarregaDispositivoAssinador(boolean tipoA3) throws KeyStoreException {
		digitalSigner = new PrdAssinaturaDigital();
		eCertificadoA3 = tipoA3;
		// Each init method catches and prints its own failures, so a missing driver never stops
		// the next one from being tried.
		if (eCertificadoA3) {
			initAlladin();
			initRainbow();
			initEpass2000();
			initEpass3003();
			initCryptomate();
			initSc();
		} else {
			try {
				CertificateFileSelector cfc = new CertificateFileSelector();
				// When the dialog is not confirmed, userKeyStore stays null, and a later
				// getUserKeyStoreSel opens the selection dialog instead.
				if (cfc.isConfirmed()) {
					String fileName = cfc.getFilePath();
					if (fileName.length() != 0) {
						password = cfc.getPassword();
						// SunJSSE's PKCS12 store keeps its entries on the load(null, null) of each signing call.
						KeyStore ks = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE, "SunJSSE");
						try (InputStream in = new FileInputStream(fileName)) {
							// A wrong password makes load throw, and the catch below turns that
							// into the A1 KeyStoreException.
							ks.load(in, password.toCharArray());
						}
						userKeyStore = ks;
					} else {
						throw new KeyStoreException(
								"É necessário selecionar um arquivo que contenha o certificado (.PFX or .P12 or .CER file)!");
					}
				}
			} catch (Exception e) {
				// The empty-path KeyStoreException thrown above is also caught here and wrapped
				// under this message, with the original as its cause.
				throw new KeyStoreException("Erro ao carregar certificado do tipo A1",
						e);
			}
		}
	}

	/**
	 * Loads a PKCS#12 store from the given bytes and asks the handler for its password. Any
	 * failure, including null bytes, surfaces as one KeyStoreException.
	 */
	public CarregaDispositivoAssinador(
			javax.security.auth.callback.CallbackHandler callback, byte[] bytes)
			throws KeyStoreException {
		digitalSigner = new PrdAssinaturaDigital();
		this.callback = callback;
		try {
			if (bytes != null) {
				// loadKeyStore rethrows its failures unchanged through sneakyThrow, so the catch
				// below sees the original exception type.
				userKeyStore = loadKeyStore(bytes, this.callback);
			} else {
				throw new KeyStoreException(
						"É necessário selecionar um arquivo que contenha o certificado (.PFX or .P12 or .CER file)!");
			}
		} catch (Exception e) {
			throw new KeyStoreException("Erro ao carregar certificado do tipo A1",
					e);
		}
	}

	/**
	 * Checks three Windows system folders in a fixed order and returns the first hit. A driver
	 * present in both WINDOWS\SYSTEM32 and WINNT\SYSTEM32 resolves to the WINDOWS\SYSTEM32 copy.
	 */
	private static String resolveDriverPath(String driverFileName)
			throws KeyStoreException {
		String PKCS11driver = null;

		if (new File("C:\\WINDOWS\\SYSTEM32\\" + driverFileName).exists()) {
			PKCS11driver = "C:\\WINDOWS\\SYSTEM32\\" + driverFileName;
		} else if (new File("C:\\WINNT\\SYSTEM32\\" + driverFileName).exists()) {
			PKCS11driver = "C:\\WINNT\\SYSTEM32\\" + driverFileName;
		} else if (new File("C:\\WINDOWS\\SYSTEM\\" + driverFileName).exists()) {
			PKCS11driver = "C:\\WINDOWS\\SYSTEM\\" + driverFileName;
		} else {
			// No other location is tried. In loadProvidersConfig this exception ends the slot scan
			// at the first slot, while the init methods print it once for each of their 16 slots.
			throw new KeyStoreException("Arquivo do driver " + driverFileName
					+ " não foi encontrado.");
		}
		return PKCS11driver;
	}

	/**
	 * Este metodo registra o provider do token PKCS#11 para uso com smartcard.
	 * 
	 * @param dllPath
	 *            o caminho do driver do token PKCS#11.
	 * @param name
	 *            é o nome qualquer utilizado para registrar o provider.
	 * @param slotId
	 *            o índice do slot do token.
	 * @throws KeyStoreException 
	 */
	private void registerProvider(String dllPath, String name, int slotId)
			throws KeyStoreException {
		/*
		 * This is the configuration string required to initialize the SunPKCS11
		 * provider
		 */
		String configurationString = "name = Provider-" + name + "-" + slotId + "\n" + "library = "
				+ dllPath + "\n" + "slotListIndex = " + slotId
				+ "\ndisabledMechanisms = { CKM_SHA1_RSA_PKCS }";

		System.out.println("Adicionar Provider: " + dllPath + " (slot: " + slotId + ")");
		// For name ALLADIN and slot 3, the configuration declares name Provider-ALLADIN-3 and
		// slotListIndex 3, and disables the SHA1 with RSA PKCS mechanism on that token.
		byte[] configBytes = configurationString.getBytes();
		ByteArrayInputStream configStream = new ByteArrayInputStream(configBytes);
		Provider SunPkcs11Provider = null;
		try {
			// Loading the class by name keeps the code free of a compile-time reference to the
			// JDK-internal SunPKCS11 class.
			Class SunPkcs11Class = Class.forName(SUN_PKCS11_PROVIDER_CLASS);
			Constructor SunPkcs11Constructor = SunPkcs11Class
					.getConstructor(new Class[] { String.class, InputStream.class });
			SunPkcs11Provider = (Provider) SunPkcs11Constructor
					.newInstance(new Object[] { "configuracao" + slotId, configStream });
			SunPkcs11Provider.list(System.out);
			// The provider is added before the check. It enters confProviders only if Security
			// then lists it among the KeyStore.PKCS11 providers.
			Security.addProvider(SunPkcs11Provider);
			if (isRegisteredPkcs11Provider(SunPkcs11Provider)) {
				// The key is the whole configuration string, so the same driver on two slots gives
				// two distinct entries.
				confProviders.put(configurationString, SunPkcs11Provider);
			}
		} catch (Exception e) {
			// Walks to the innermost cause and reports only its message. The stack trace and the
			// exception types are not kept in the new KeyStoreException.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			throw new KeyStoreException(
					"Não foi possível inicializar o provider Sun PKCS#11. Causa: "
							+ cause.getMessage());
		}
	}

	/**
	 * Security.getProviders returns null when no installed provider offers KeyStore.PKCS11, which
	 * is handled as not registered.
	 */
	private static boolean isRegisteredPkcs11Provider(Provider provider) {
		List pkcs11Providers = new ArrayList();
		Provider[] providers = Security
				.getProviders("KeyStore.PKCS11");
		if (providers == null) {
			return false;
		}
		for (int i = 0; i < providers.length; i++) {
			pkcs11Providers.add(providers[i]);
		}
		if (pkcs11Providers.contains(provider))
			return true;
		return false;
	}

	/**
	 * Unlike loadProvidersConfig, these init loops only print a failure and carry on, so all 16
	 * slots are always attempted. The same holds for the five methods below.
	 */
	private void initAlladin() {
		for (int i = 0; i <= 15; i++) {
			try {
				registerProvider(resolveDriverPath(PKCS11_TOKEN), "ALLADIN", SLOT_ID_TOKEN + i);
			} catch(Exception e)
			{
				System.out.println("Ocorreu um erro ao inicializar Token com slot " + (SLOT_ID_TOKEN + i) + "\nErro: " + e.getMessage());
			}
		}
	}

	private void initRainbow() {
		for (int i = 0; i <= 15; i++) {
			try {
				registerProvider(resolveDriverPath(PKCS11_TOKEN_RAINBOW), "RAINBOW",
						SLOT_ID_TOKEN_RAINBOW + i);
			} catch(Exception e)
			{
				System.out.println("Ocorreu um erro ao inicializar Token com slot " + (SLOT_ID_TOKEN_RAINBOW + i) + "\nErro: " + e.getMessage());
			}
		}
	}

	private void initEpass2000() {
		for (int i = 0; i <= 15; i++) {
			try {
				registerProvider(resolveDriverPath(PKCS11_TOKEN_EPASS2000), "EPASS2000",
						SLOT_ID_TOKEN_EPASS2000 + i);
			} catch(Exception e)
			{
				System.out.println("Ocorreu um erro ao inicializar Token com slot " + (SLOT_ID_TOKEN_EPASS2000 + i) + "\nErro: " + e.getMessage());
			}
		}
	}

	private void initEpass3003() {
		for (int i = 0; i <= 15; i++) {
			try {
				registerProvider(resolveDriverPath(PKCS11_TOKEN_EPASS3003), "EPASS3003",
						SLOT_ID_TOKEN_EPASS3003 + i);
			} catch(Exception e)
			{
				System.out.println("Ocorreu um erro ao inicializar Token com slot " + (SLOT_ID_TOKEN_EPASS3003 + i) + "\nErro: " + e.getMessage());
			}
		}
	}
	
	private void initCryptomate() {
		for (int i = 0; i <= 15; i++) {
			try {
				registerProvider(resolveDriverPath(PKCS11_TOKEN_CRYPTOMATE), "CRYPTOMATE",
						SLOT_ID_TOKEN_CRYPTOMATE + i);
			} catch(Exception e)
			{
				System.out.println("Ocorreu um erro ao inicializar Token com slot " + (SLOT_ID_TOKEN_CRYPTOMATE + i) + "\nErro: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Tries slots 52480 to 52495 with the smart card driver.
	 */
	private void initSc() {
		for (int i = 0; i <= 15; i++) {
			try {
				registerProvider(resolveDriverPath(PKCS11_SC), "SC",
						SLOT_ID_SC + i);
			} catch(Exception e)
			{
				System.out.println("Ocorreu um erro ao inicializar SC com slot " + (SLOT_ID_SC + i) + "\nErro: " + e.getMessage());
			}
		}
	}

	private KeyStore loadKeyStore(byte[] bytes,
			CallbackHandler callback) {
		KeyStore ks = null;
		try {
			// On Java 9+ a default PKCS12 store empties itself on load(null, null), which every
			// signing call does; SunJSSE's PKCS12 store keeps its entries.
			ks = KeyStore.getInstance(PKCS12_KEYSTORE_TYPE, "SunJSSE");
			// The password is requested through a single PasswordCallback. It is also kept in
			// password as a String, because the signing methods and KeyStoreKeyManager use it
			// later.
			PasswordCallback pc = new PasswordCallback(PKCS12_KEYSTORE_TYPE, false);
			Callback[] callbacks = { pc };
			try {
				// The handler fills the single PasswordCallback. Any exception it throws is
				// wrapped in a LoginException that keeps it as the cause.
				callback.handle(callbacks);
			} catch (Exception e) {
				LoginException le = new LoginException("Unable to perform password callback");
				le.initCause(e);
				throw le;
			}
			// If the handler set no password, getPassword gives null and building the String fails
			// with NullPointerException, which is rethrown like any other failure.
			char[] charPassword = pc.getPassword();
			password = new String(charPassword);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
			ks.load(byteArrayInputStream, charPassword);
			byteArrayInputStream.close();
			return ks;
		} catch (Throwable t) {
			// Rethrows the original Throwable unchanged, so checked exceptions reach the caller
			// even though this method declares none.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Builds an unloaded PKCS11 KeyStore for each installed PKCS11 provider and stores the array
	 * in userKeyStores. It returns null when there are none.
	 */
	public KeyStore[] verificarKeyStores() throws KeyStoreException {
		CallbackDialogHandler callback = new CallbackDialogHandler();
		Provider providers[] = Security.getProviders("KeyStore.PKCS11");
		KeyStore[] ks = null;
		if (providers != null) {
			authProviders = new AuthProvider[providers.length];
			ks = new KeyStore[providers.length];
			for (int i = 0; i < providers.length; i++) {
				authProviders[i] = (AuthProvider) providers[i];
				// One handler is shared by all providers, so after the loop it holds the last
				// provider's name as its password.
				callback.setPassword(authProviders[i].toString());
				authProviders[i].setCallbackHandler(callback);
				// The stores are not loaded here. Login through the handler happens later, when
				// getUserKeyStore or a signing method calls load.
				ks[i] = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE,
						authProviders[i]);
			}
		} else {
			exc = new KeyStoreException("Não foi encontrado um repositório de certificados do tipo 'token' ou 'smartcard'.\nPossíveis causas:\n1) O driver do 'token' ou 'smartcard' não está instalado.\n2) O 'token' ou 'smartcard' não foi inserido no computador.");
		}
		// Also set to null when no provider exists, which later makes getUserKeyStore fail on the
		// null array if no store is held.
		userKeyStores = ks;
		return ks;
	}

	public void verificarAssinaturaXml(String xml) throws SignatureException, ParserConfigurationException, SAXException,
			TransformerException, XMLSecurityException {
		// Only delegates to the static verifier; nothing about the selected key or certificate is
		// used.
		PrdAssinaturaDigital.verifyXmlSignature(xml);

	}

	/**
	 * Realiza a autenticação do certificado digital.
	 * 
	 * @param random
	 *            , String alfanumérica fornecida pelo servidor para autenticar
	 *            o certificado.
	 * @throws SignatureException 
	 */
	public String autenticarAcesso(String random)
			throws SignatureException {
		// getBytes uses the platform default charset, so the signed bytes depend on the JVM's
		// encoding.
		byte[] content = random.getBytes();
		try {
			// An empty challenge is answered with an empty string and nothing is signed.
			if (content.length == 0)
				return "";
			digitalSigner.setContent(content);
			digitalSigner.setPassword(password);
			KeyStore ks = getUserKeyStore();
			// For a token store this load is where the provider logs in through its callback
			// handler.
			ks.load(null, null);
			// Only the store is passed, without the selected certificate and without a CPF check,
			// unlike the document signing overloads.
			digitalSigner.setKeyStore(ks);
			setCertDados(digitalSigner.getCertificateData());
			return digitalSigner.signChallenge();
		} catch (Exception e) {
			// Every failure, including a missing store, reaches the caller wrapped in one
			// SignatureException.
			throw new SignatureException("Erro ao autenticar o acesso", e);
		}
	}
	
	/**
	 * Only sets the standard JSSE system properties. JSSE reads them when it first builds its
	 * default context, so they must be set before the first default TLS connection.
	 */
	public void autenticarAcessoSSLA1(String keyStoreLocation, String keyStoreType, String keyStorePassword,String trustStoreLocation,String trustStoreType, String trustStorePassword) {
		System.setProperty("javax.net.ssl.keyStore", keyStoreLocation);
		System.setProperty("javax.net.ssl.keyStoreType", keyStoreType);
		System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
		System.setProperty("javax.net.ssl.trustStore" , trustStoreLocation);
		System.setProperty("javax.net.ssl.trustStoreType" , trustStoreType);
		System.setProperty("javax.net.ssl.trustStorePassword" , trustStorePassword );
		
	}
	public void autenticarAcessoSSLA3(String trustStoreLocation,String trustStoreType, String trustStorePassword) throws KeyStoreException {
		 try {
			 	// The scan here sets each provider's handler password, but getUserKeyStoreSel
			 	// scans again and installs a new handler before any store is loaded.
			 	setUserKeyStores(verificarKeyStores());
			 	// A null result means the user cancelled selection, which ends in the
			 	// KeyStoreException below.
			 	if (getUserKeyStoreSel() != null) {
				 	KeyStore ks = getUserKeyStore();
				 	ks.load(null, null);
				 	String providerName = ks.getProvider().getName();
				 	// NONE is the JSSE value for a key store that has no file, as with a PKCS11
				 	// token.
				 	System.setProperty("javax.net.ssl.keyStore", "NONE");
				 	// Other store types leave the keyStoreType property as it was.
				 	if(ks.getType().equals(PKCS11_KEYSTORE_TYPE)) {
				 		System.setProperty("javax.net.ssl.keyStoreType", PKCS11_KEYSTORE_TYPE);
			 		} else if(ks.getType().equals(PKCS12_KEYSTORE_TYPE)) {
				 		System.setProperty("javax.net.ssl.keyStoreType", PKCS12_KEYSTORE_TYPE);
			 		}
				 	System.setProperty("javax.net.ssl.keyStoreProvider", providerName);
					Enumeration e = ks.aliases();
					X509Certificate cert = null;
					String alias = "";
					// Picks the first alias whose certificate has the same serial number as the
					// selected certificate.
					while(e.hasMoreElements()) {
						String entryAlias = (String)e.nextElement();
						cert = (X509Certificate) ks.getCertificate(entryAlias);
						if(cert.getSerialNumber().equals(certificate.getSerialNumber())) {
							alias = entryAlias;
							break;
						}
					}
				    
				    // Stays an empty string when no alias matches.
				    System.setProperty("javax.net.ssl.keyStoreAlias",alias);
				    System.setProperty("javax.net.ssl.trustStore" , trustStoreLocation);
					System.setProperty("javax.net.ssl.trustStoreType" , trustStoreType);
					System.setProperty("javax.net.ssl.trustStorePassword" , trustStorePassword );
				} else {
					throw new KeyStoreException("Erro na seleção do keystore.");
				}
		 	 }catch (CertificateException e) {
				throw new KeyStoreException(e);
				 
			} catch (NoSuchAlgorithmException e) {
				throw new KeyStoreException(e);
			} catch (IOException e) {
				throw new KeyStoreException(e);
			}
		
	}
	
	/**
	 * Configures TLS client authentication by store type. A PKCS12 or PKCS11 store gets a
	 * KeyStoreKeyManager for the selected certificate, installed as the default HttpsURLConnection
	 * socket factory. Other types set nothing.
	 */
	public void autenticarAcessoSSL(String trustStoreLocation,String trustStoreType, String trustStorePassword) throws KeyStoreException {
		 try {
			if (getUserKeyStoreSel() != null){
				 	KeyStore ks = getUserKeyStore();
				 	ks.load(null, null);
				 	if(ks.getType().equals("PKCS10")){ 	
						String providerName = ks.getProvider().getName();
					 	System.setProperty("javax.net.ssl.keyStore", "NONE");
					 	System.setProperty("javax.net.ssl.keyStoreType", PKCS11_KEYSTORE_TYPE);
					 	System.setProperty("javax.net.ssl.keyStoreProvider", providerName);
						Enumeration e = ks.aliases();
						X509Certificate cert = null;
						String alias = "";
						while(e.hasMoreElements()) {
							String entryAlias = (String)e.nextElement();
							System.out.println(entryAlias);
							cert = (X509Certificate) ks.getCertificate(entryAlias);
							System.out.println(cert);
							if(cert.getSerialNumber().equals(certificate.getSerialNumber())) {
								alias = entryAlias;
							}
						}
						System.out.println(alias);
					    System.setProperty("javax.net.ssl.keyStoreAlias",alias); 
					    System.setProperty("javax.net.ssl.trustStore" , trustStoreLocation);
						System.setProperty("javax.net.ssl.trustStoreType" , trustStoreType);
						System.setProperty("javax.net.ssl.trustStorePassword" , trustStorePassword ); 
					    
				 	} else if(ks.getType().equals(PKCS12_KEYSTORE_TYPE)) {
						try {
							SSLContext sslContext = SSLContext.getInstance("TLS");
							KeyStoreKeyManager certKM = new KeyStoreKeyManager(ks, password, certificate);
							KeyManager keyManagers[] = {certKM};
					        // Null trust managers make the context use the JVM's default trust
					        // material, so the trust store arguments are not used in this branch.
					        sslContext.init(keyManagers, null, null);				        
					        // The default socket factory is JVM-wide and applies to every
					        // HttpsURLConnection created afterwards.
					        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
						} catch (NoSuchAlgorithmException e1) {
							throw new KeyStoreException("Erro na autenticação A1.", e1);
						} catch (KeyManagementException e1) {
							throw new KeyStoreException("Erro na autenticação A1.", e1);
						}  catch(Exception e1){
							throw new KeyStoreException("Erro na autenticação A1.", e1);
						} 
				 	} else if(ks.getType().equals(PKCS11_KEYSTORE_TYPE)) {
						try {
							SSLContext sslContext = SSLContext.getInstance("TLS");
							KeyStoreKeyManager certKM = new KeyStoreKeyManager(ks, null, certificate);
							KeyManager keyManagers[] = {certKM};
							// Unlike the PKCS12 branch, server certificates here are checked
							// against the given trust store.
							CustomTrustManager sslTrustManager = new CustomTrustManager(trustStoreLocation,trustStoreType, trustStorePassword);
							TrustManager trustManagers[] = {sslTrustManager};
					        sslContext.init(keyManagers, trustManagers, null);
					        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
						}  catch (NoSuchAlgorithmException e1) {
							throw new KeyStoreException("Erro na autenticação A3.", e1);
						} catch (KeyManagementException e1) {
							throw new KeyStoreException("Erro na autenticação A3.", e1);
						} catch(Exception e1){
							throw new KeyStoreException("Erro na autenticação A3.", e1);
						}
				 	}
				}else {
					throw new KeyStoreException("Erro na seleção do keystore.");
				}
			 	 }catch (CertificateException e) {
					throw new KeyStoreException(e);
				} catch (NoSuchAlgorithmException e) {
					throw new KeyStoreException(e);
				} catch (IOException e) {
					throw new KeyStoreException(e);
			} 
		
	}
	

	/**
	 * Assina um objeto (documento) OutputStream a partir do File informado.
	 * 
	 * @param file
	 *            , objeto File a ser assinado.
	 * @param cpf
	 *            , número do cpf.
	 * @return java.io.OutputStream , objeto OutputStream assinado.
	 * @throws SignatureException 
	 */
	public OutputStream assinarDocumento(File file, String cpf)
			throws SignatureException {
		java.io.InputStream is = null;
		java.io.ByteArrayOutputStream baos = null;
		try {
			int bytesRead = 0;
			byte[] buffer = new byte[8192];
			is = new FileInputStream(file);
			baos = new ByteArrayOutputStream();
			// Reads the whole file into memory in 8 KB chunks. read returns -1 at end of file,
			// which ends the loop.
			while ((bytesRead = is.read(buffer)) > 0) {
				baos.write(buffer, 0, bytesRead);
			}
			is.close();
			byte[] content = baos.toByteArray();
			// An empty file gives null instead of a signature.
			if (content.length == 0)
				return null;
			digitalSigner.setContent(content);
			digitalSigner.setPassword(password);
			digitalSigner.setHostProxy(hostProxy);
			digitalSigner.setHostPort(hostPort);
			digitalSigner.setEVerificarCRL(eVerificarCRL);
			KeyStore ks = getUserKeyStore();
			ks.load(null, null);
			// This overload and the byte[] one pass the selected certificate with the store. The
			// InputStream, URL and XML overloads pass only the store.
			digitalSigner.setKeyStoreAndCertificate(ks, certificate);
			// certDados is replaced before the CPF check, so getCertDados shows this certificate's
			// data even when the check fails.
			setCertDados(digitalSigner.getCertificateData());
			// The CPF must match the certificate's CPF exactly, as a string. A mismatch throws
			// here, and the catch below wraps it again.
			if (certDados.getNumCpf().equals(cpf)) {
				return digitalSigner.sign();
			} else {
				throw new SignatureException(
						"Erro de autenticação: cpf não existe no certificado!");
			}
		} catch (Exception e) {
			// The CPF mismatch and every other failure reach the caller as this
			// SignatureException, with the original as its cause.
			throw new SignatureException("Erro ao assinar documento", e);
		}
	}

	/**
	 * Assina um objeto (documento) OutputStream a partir do byte[] informado.
	 * 
	 * @param bytes
	 *            , objeto byte array a ser assinado.
	 * @param cpf
	 *            , número do cpf.
	 * @return java.io.OutputStream , objeto OutputStream assinado.
	 * @throws SignatureException 
	 */
	public OutputStream assinarDocumento(byte[] bytes, String cpf)
			throws SignatureException {
		try {
			// Null bytes fail with NullPointerException, which is wrapped as SignatureException.
			if (bytes.length == 0)
				return null;
			digitalSigner.setContent(bytes);
			digitalSigner.setPassword(password);
			digitalSigner.setHostProxy(hostProxy);
			digitalSigner.setHostPort(hostPort);
			digitalSigner.setEVerificarCRL(eVerificarCRL);
			KeyStore ks = getUserKeyStore();
			ks.load(null, null);
			digitalSigner.setKeyStoreAndCertificate(ks, certificate);
			setCertDados(digitalSigner.getCertificateData());
			// Same rule as the File overload, written as an early throw: a CPF different from the
			// certificate's stops signing.
			if (!certDados.getNumCpf().equals(cpf)) {
				throw new SignatureException(
						"Erro de autenticação: cpf não existe no certificado!");
			}
			return digitalSigner.sign();
		} catch (Exception e) {
			throw new SignatureException("Erro ao assinar documento", e);
		}
	}

	/**
	 * Assina um objeto (documento) OutputStream a partir do InputStream
	 * informado.
	 * 
	 * @param is
	 *            , objeto InputStream a ser assinado.
	 * @param cpf
	 *            , número do cpf.
	 * @return java.io.OutputStream , objeto OutputStream assinado.
	 * @throws SignatureException 
	 */
	public OutputStream assinarDocumento(java.io.InputStream is, String cpf)
			throws SignatureException {
		java.io.ByteArrayOutputStream baos = null;
		try {
			int bytesRead = 0;
			byte[] buffer = new byte[8192];
			baos = new ByteArrayOutputStream();
			// The caller's stream is read to its end but not closed here.
			while ((bytesRead = is.read(buffer)) > 0) {
				baos.write(buffer, 0, bytesRead);
			}
			byte[] content = baos.toByteArray();
			if (content.length == 0)
				return null;
			digitalSigner.setContent(content);
			digitalSigner.setPassword(password);
			KeyStore ks = getUserKeyStore();
			ks.load(null, null);
			// This overload passes no proxy host, port or CRL setting to the signer.
			digitalSigner.setKeyStore(ks);
			setCertDados(digitalSigner.getCertificateData());
			if (certDados.getNumCpf().equals(cpf)) {
				return digitalSigner.sign();
			} else {
				throw new SignatureException(
						"Erro de autenticação: cpf não existe no certificado!");
			}
		} catch (Exception e) {
			throw new SignatureException("Erro ao assinar documento", e);
		}
	}

	/**
	 * Assina um objeto (documento) OutputStream a partir do URL informado.
	 * 
	 * @param url
	 *            , URL a ser assinado.
	 * @param cpf
	 *            , número do cpf.
	 * @return java.io.OutputStream , objeto OutputStream assinado.
	 * @throws SignatureException 
	 */
	public OutputStream assinarDocumento(URL url, String cpf)
			throws SignatureException {
		try {
			byte[] content;
			// Any download failure surfaces as an IOException with a fixed message, which the
			// catch below wraps.
			content = downloadContent(url);
			if (content.length == 0)
				return null;
			digitalSigner.setContent(content);
			digitalSigner.setPassword(password);
			KeyStore ks = getUserKeyStore();
			ks.load(null, null);
			digitalSigner.setKeyStore(ks);
			setCertDados(digitalSigner.getCertificateData());
			if (certDados.getNumCpf().equals(cpf)) {
				return digitalSigner.sign();
			} else {
				throw new SignatureException(
						"Erro de autenticação: cpf não existe no certificado!");
			}
		} catch (Exception e) {
			throw new SignatureException("Erro ao assinar documento", e);
		}
	}

	/**
	 * Assina um documento XML e retorna o documento no formato String , já
	 * devidamente assinado.
	 * 
	 * @param xmlDoc
	 *            , documento XML a ser assinado.
	 * @param cpf
	 *            , cpf ou cnpj registrado no certificado digital.
	 * @param idDocument
	 *            , ID atribuído a este documento. O documento a ser assinado
	 *            deve possuir uma referência ao ID.
	 *            Ex.: <id>#ID_CENTRALIZADOR</id>.
	 * @param signatureId
	 *            , Id dado ao elemento Signature da assinatura.
	 * @return String, objeto XML assinado.
	 * @throws SignatureException 
	 */
	public String assinarDocumentoXml(String xmlDoc, String cpf,
			String idDocument, String signatureId) throws SignatureException {
		try {
			// The UTF-8 bytes serve only the emptiness check; the signer receives the String
			// itself.
			byte[] content = xmlDoc.getBytes("UTF-8");
			if (content.length == 0)
				return null;
			digitalSigner.setXmlContent(xmlDoc);
			digitalSigner.setPassword(password);
			digitalSigner.setEVerificarCRL(eVerificarCRL);
			// The chain directory is passed only on this XML path.
			digitalSigner.setDirCadeia(dirCadeia);
			KeyStore ks = getUserKeyStore();
			ks.load(null, null);
			digitalSigner.setKeyStore(ks);
			setCertDados(digitalSigner.getCertificateData());
			// The value given as cpf is accepted if it equals either the certificate's CPF or its
			// CNPJ. A company certificate therefore signs when the CNPJ is passed in this
			// argument.
			if (certDados.getNumCpf().equals(cpf)) {
				return digitalSigner.signXml(idDocument, signatureId);
			} else if (certDados.getNumCnpj().equals(cpf)) {
				return digitalSigner.signXml(idDocument, signatureId);
			} else {
				throw new SignatureException(
						"Erro de autenticação: cpf não existe no certificado!");
			}
		} catch (Exception e) {
			throw new SignatureException("Erro ao assinar documento", e);
		}
	}

	private static byte[] downloadContent(URL url) throws IOException {
		URLConnection urlc = null;
		int bytesRead = 0;
		int offset = 0;
		byte content[] = null;
		InputStream in = null;
		try {
			 System.out.println(url);
			 // Failures while opening, including a FileNotFoundException thrown by getInputStream,
			 // are caught by the first block and reported as a connection error.
			 urlc = url.openConnection();
			 in = urlc.getInputStream();
		} catch (IOException e) {
			// The original exception is not attached as a cause.
			throw new IOException(
					"Download do Arquivo: não foi possível fazer a conexão!");
		}
		try {
			// The buffer size comes from Content-Length. When the server does not send it, the
			// value is -1 and the stream is read to its end.
			content = urlc.getContentLength() < 0 ? in.readAllBytes() : new byte[urlc.getContentLength()];
			// Fills the array until it is full or the stream ends. With Content-Length 1000 and
			// only 600 bytes sent, a 1000-byte array comes back whose last 400 bytes are zero.
			// After readAllBytes the next read returns -1 at once, so the loop ends.
			while (content.length - offset > 0
					&& (bytesRead = in.read(content, offset,
							content.length - offset)) != -1) {
				offset += bytesRead;
			}
			in.close();
			return content;
		} catch (FileNotFoundException e) {
			throw new IOException(
					"Download do Arquivo: arquivo não encontrado!");
		} catch (IOException e) {
			throw new IOException(
					"Download do Arquivo: ocorreu um erro de I/O ao ler o arquivo!");
		}
	}

	/**
	 * Este metodo tem como objetivo verificar todos os keyStores (tokens ou
	 * smarcards) conectados à máquina.
	 * 
	 * @return retorna um array de keyStores.
	 * @throws KeyStoreException
	 */
	public KeyStore[] verificarKeyStore() throws KeyStoreException {
		// Same scan as verificarKeyStores, except that the shared handler gets no password and
		// userKeyStores is left for the caller to set.
		CallbackDialogHandler callback = new CallbackDialogHandler();
		Provider providers[] = Security.getProviders("KeyStore.PKCS11");
		KeyStore[] ks = null;
		if (providers != null) {
			authProviders = new AuthProvider[providers.length];
			ks = new KeyStore[providers.length];
			for (int i = 0; i < providers.length; i++) {
				authProviders[i] = (AuthProvider) providers[i];
				authProviders[i].setCallbackHandler(callback);
				ks[i] = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE,
						authProviders[i]);
			}
		} else {
			exc = new KeyStoreException("Não foi encontrado um repositório de certificados do tipo 'token' ou 'smartcard'.\nPossíveis causas:\n1) O driver do 'token' ou 'smartcard' não está instalado.\n2) O 'token' ou 'smartcard' não foi inserido no computador.");
		}
		return ks;
	}

	/**
	 * Receives the exception caught in getUserKeyStoreSel and the no-provider exception built by
	 * the two scan methods.
	 */
	private Exception exc;
	
	/**
	 * Retorna um KeyStore selecionado pelo usuário através de uma tela própria
	 * para a realização da autenticação do certificado.
	 * 
	 * @return retorna o KeyStore selecionado
	 * @throws KeyStoreException
	 */
	public KeyStore getUserKeyStoreSel() throws KeyStoreException {
		try{
			// Rescans the PKCS11 providers on each call and replaces userKeyStores. A scan failure
			// is kept in exc and does not stop selection.
			setUserKeyStores(verificarKeyStore());
		} catch(Exception e){
			exc = e;
		}
		// Once a store is held, no dialog is shown and the same store is returned.
		if (userKeyStore == null) {
			userKeyStore = selectKeyStore();
		}
			// Null when the user cancels the dialog or confirms without a provider or a store.
			return userKeyStore;
	}

	private KeyStore selectKeyStore() throws KeyStoreException {
		KeyStore keyStore = null;
		try {
			CertificateSelectionDialog csd = new CertificateSelectionDialog();
			System.out.println("provs " + (confProviders != null ? confProviders.size() : 0));
			// The dialog gets the registered providers only when at least one exists.
			if(confProviders != null && confProviders.size() > 0){
				csd.setProviders(confProviders);
			}
			// showDialog returns false when the user cancels; that clears the selected provider
			// and certificate, and null is returned.
			if (csd.showDialog()) {
				selectedProvider = csd.getSelectedProvider();
				certificate = csd.getSelectedCertificate();
				csd.setVisible(false);
				// There are two outcomes. A token choice builds a new PKCS11 KeyStore whose load
				// logs in through the provider's callback handler. A file choice takes the
				// dialog's ready store along with its password, which is later passed to
				// PrdAssinaturaDigital and KeyStoreKeyManager.
				if (selectedProvider != null) {
					keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE,
							selectedProvider);
					// For a token, this load runs the provider login through the callback handler
					// set on it.
					keyStore.load(null, null);
				} else if (csd.getSelectedKeyStore() != null) {
					keyStore = csd.getSelectedKeyStore();
					certificate = csd.getSelectedCertificate();
					password = csd.getPassword();
				}
			} else {
				selectedProvider = null;
				certificate = null;
			}
			return keyStore;
		} catch (CertificateException e) {
			throw new KeyStoreException(
					"Erro seleção de certificado", e);
		} catch (IOException e) {
			throw new KeyStoreException(
					"Erro seleção de certificado", e);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException(
					"Erro seleção de certificado", e);
		}
	}

	/**
	 * @return the userKeyStore
	 * @throws KeyStoreException
	 */
	public KeyStore getUserKeyStore() throws KeyStoreException {
		String message = "";
		Throwable cause = null;
		if (userKeyStore == null) {
			// Tries the scanned stores in order and keeps the first that loads. If the first fails
			// with IOException and the second loads, the second becomes userKeyStore.
			for (int i = 0; i < userKeyStores.length; i++) {
				try {
					userKeyStore = userKeyStores[i];
					// userKeyStores must have been set, by a scan or by setUserKeyStores, before
					// this runs with no store held.
					userKeyStore.load(null, null);
					break;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					message = e.getMessage();
					userKeyStore = null;
					cause = e;
				} catch (CertificateException e) {
					e.printStackTrace();
					message = e.getMessage();
					userKeyStore = null;
					cause = e;
				} catch (java.io.IOException e) {
					e.printStackTrace();
					message = e.getMessage();
					userKeyStore = null;
					cause = e;
				}
			}
			// After a full pass with no success, the last failure's message and cause are thrown.
			// An empty array gives an empty message and a null cause.
			if (userKeyStore == null){
				throw new KeyStoreException(message, cause);
			}
		}
		return userKeyStore;
	}

	/**
	 * @return the userKeyStores
	 */
	public KeyStore[] getUserKeyStores() {
		return userKeyStores;
	}

	/**
	 * @param aUserKeyStore
	 *            the userKeyStore to set
	 */
	public void setUserKeyStore(KeyStore aUserKeyStore) {
		// Setting null makes the next getUserKeyStoreSel show the dialog again and the next
		// getUserKeyStore try the scanned stores again.
		userKeyStore = aUserKeyStore;
	}

	/**
	 * @param aUserKeyStores
	 *            the userKeyStores to set
	 */
	public void setUserKeyStores(KeyStore[] aUserKeyStores) {
		userKeyStores = aUserKeyStores;
	}

	/**
	 * @return the certDados
	 */
	public PrdExtCertificado getCertDados() {
		// Holds the data of the certificate used by the last signing or challenge call, replaced
		// before the CPF check.
		return certDados;
	}

	/**
	 * @param certDados
	 *            the certDados to set
	 */
	public void setCertDados(PrdExtCertificado certDados) {
		this.certDados = certDados;
	}

	/**
	 * @param isVerificarCRL
	 * 
	 */
	public void setEVerificarCRL(boolean isVerificarCRL) {
		// Read only by the File, byte[] and XML signing methods.
		this.eVerificarCRL = isVerificarCRL;
	}

	/**
	 * 
	 * @return a senha do certificado
	 */
	public final String getPassword() {
		// Null for token stores chosen through the dialog.
		return password;
	}

	public void setDirCadeia(String dirCadeia) {
		// Read only by assinarDocumentoXml.
		this.dirCadeia = dirCadeia;
	}
	
	/**
	 * Registra os drivers do arquivo informado.
	 */
	public void setCaminhoArquivoProvidersXml(String caminhoArquivoProvidersXml) throws IOException {
		// Registers the providers from this file on top of those already registered. Providers
		// registered earlier stay in Security and in confProviders. A null or empty path registers
		// the bundled list again.
		this.caminhoArquivoProvidersXml = caminhoArquivoProvidersXml;
		loadProvidersConfig();
	}

	/**
	 * Relança qualquer Throwable sem exigir declaração de exceção verificada.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable T is erased, so the Throwable is thrown unchanged. At the
		// call site T is inferred as RuntimeException, so the compiler asks for no throws clause.
		// The RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
	
}
