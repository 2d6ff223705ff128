/*
 * Signs a JAR with the single key entry of a key store from CarregaDispositivoAssinador. signJar
 * loads the store and copies that entry's alias, certificate, private key and chain into fields.
 * It then converts the chain to X509Certificate[] and passes it, with this instance, to JarSigner,
 * which writes a new file beside the input. main signs one fixed JAR if it exists and ignores the
 * result.
 */
package br.gov.branotor.icp;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarFile;

public class SignJar {

	private X509Certificate _certAssinante = null;

	private PrivateKey _chavePrivada = null;

	private Certificate[] _cadeia = null;
	

	private String _alias;
	
	public SignJar() {
	}

	/**
	 * Returns false when an exception, which is only printed, stops the signing. The output path
	 * is the input path plus "Ass.jar", so "x.jar" becomes "x.jarAss.jar".
	 */
	private boolean signJar(File file) {
		KeyStore keyStoreUser = null;
		try {
			CarregaDispositivoAssinador carregador = new CarregaDispositivoAssinador(false);


	            if (carregador.getUserKeyStore() != null){
				
	                    keyStoreUser = carregador.getUserKeyStore();
						keyStoreUser.load(null,null);				
	
						// The alias, certificate, key and chain fields are filled only when the
						// store holds exactly one entry.
						if (keyStoreUser.size() == 1){
							Enumeration<String> aliases = keyStoreUser.aliases();		
			
		                    while (aliases.hasMoreElements()){
			                    _alias = aliases.nextElement();
			                    _certAssinante = (X509Certificate)keyStoreUser.getCertificate(_alias);
			                    // The key is read with the password from carregador; the store
			                    // itself was loaded with a null stream and password.
			                    _chavePrivada = (PrivateKey) keyStoreUser.getKey(_alias, carregador.getPassword().toCharArray());						
								
			                    _certAssinante.getPublicKey();
								
			                    this._cadeia = new Certificate[keyStoreUser.getCertificateChain(_alias).length];
								
			                    for (int i=0; i < keyStoreUser.getCertificateChain(_alias).length; i++){
			                        // A chain element that is not an X509Certificate throws
			                        // ClassCastException here, and signJar then returns false.
			                        _cadeia[i] = (X509Certificate) keyStoreUser.getCertificateChain(_alias)[i];
			                    }
			                }
		                    
		                }
	                    

	                    X509Certificate[] certs = new X509Certificate[_cadeia.length];

	                    for (int i=0;i<_cadeia.length;i++){
	                        certs[i] = (X509Certificate)_cadeia[i];
	                    }

	                    // JarSigner receives this instance along with the alias, key and
	                    // certificate chain.
	                    JarSigner s = new JarSigner(this,_alias,_chavePrivada,certs);
			
						s.sign(new JarFile(file), new FileOutputStream(file+"Ass.jar"));
			} 

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void main(String[] args) {
		SignJar assinador = new SignJar();
		File f = new File("C:\\eclipse32\\workspace\\PrdCertificacaoDigitalSAEDAss\\PrdCertificacaoDigitalSAED.jar");
		if (f.exists()) {
			assinador.signJar(f);
		}

	}


}
