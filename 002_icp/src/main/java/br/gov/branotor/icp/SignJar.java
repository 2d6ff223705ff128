package br.gov.branotor.icp;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarFile;

/**
 * Signs a jar with the key held in the store returned by CarregaDispositivoAssinador.
 */
public class SignJar {

	private X509Certificate _certAssinator = null;

	private PrivateKey _privadoKeyStoreUser = null;

	private Certificate[] _aCerts = null;
	

	private String _skdAlias;
	
	public SignJar() {
	}

	/**
	 * Returns false when an exception, which is only printed, stops the signing. The output path
	 * is the input path plus "Ass.jar", so "x.jar" becomes "x.jarAss.jar".
	 */
	private boolean signJar(File file) {
		KeyStore keyStoreUser = null;
		try {
			CarregaDispositivoAssinador dialog = new CarregaDispositivoAssinador(false);


	            if (dialog.getUserKeyStore() != null){
				
	                    keyStoreUser = dialog.getUserKeyStore();
						keyStoreUser.load(null,null);				
	
						// Alias, key and chain are read only when the store holds exactly one
						// entry.
						if (keyStoreUser.size() == 1){
							Enumeration<String> eas = keyStoreUser.aliases();		
			
		                    while (eas.hasMoreElements()){
			                    _skdAlias = eas.nextElement();
			                    _certAssinator = (X509Certificate)keyStoreUser.getCertificate(_skdAlias);
			                    _privadoKeyStoreUser = (PrivateKey) keyStoreUser.getKey(_skdAlias, dialog.getPassword().toCharArray());						
								
			                    _certAssinator.getPublicKey();
								
			                    this._aCerts = new Certificate[keyStoreUser.getCertificateChain(_skdAlias).length];
								
			                    for (int i=0; i < keyStoreUser.getCertificateChain(_skdAlias).length; i++){
			                        _aCerts[i] = (X509Certificate) keyStoreUser.getCertificateChain(_skdAlias)[i];
			                    }
			                }
		                    
		                    keyStoreUser.getProvider();
		                }
	                    

	                    // JarSigner receives the chain as X509Certificate[], so each entry is
	                    // cast.
	                    X509Certificate[] certs = new X509Certificate[_aCerts.length];

	                    for (int i=0;i<_aCerts.length;i++){
	                        certs[i] = (X509Certificate)_aCerts[i];
	                    }

	                    JarSigner s = new JarSigner(this,_skdAlias,_privadoKeyStoreUser,certs);
			
						s.sign(new JarFile(file), new FileOutputStream(file+"Ass.jar"));
			} 

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void main(String[] args) {
		SignJar aca = new SignJar();
		File f = new File("C:\\eclipse32\\workspace\\PrdCertificacaoDigitalSAEDAss\\PrdCertificacaoDigitalSAED.jar");
		if (f.exists()) {
			aca.signJar(f);
		}

	}


}
