/*
 * Checks a certificate chain through a new PrdAssinaturaDigital with no proxy host or port and CRL
 * checking off, returning its CertificadoDTO.
 */
package br.gov.branotor.icp;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.CertificadoDTO;

import java.security.cert.Certificate;

public class VerificadorCertificado {

	public CertificadoDTO verificarCertificado(Certificate[] chain){
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(null);
		assinaturaICP.setHostPort(null);
		assinaturaICP.setEVerificarCRL(false);
        
		return assinaturaICP.verificarCadeia(chain);
	}
	
	
	
}
