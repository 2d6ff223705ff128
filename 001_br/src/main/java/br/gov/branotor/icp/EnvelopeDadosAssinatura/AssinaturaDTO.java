/*
 * Turns the verification data of one signer (AssinanteInfo) into a serializable CertificadoDTO
 * that can be shown or passed on. The signer certificate is described from three sources: its
 * X.509 fields, the extension values parsed by PrdExtCertificado, and the validation flags already
 * computed on the AssinanteInfo. A second helper maps each certificate of the signer's chain to a
 * CertificadoDTO in the same way, but with a different name source and without flags.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import br.gov.branotor.icp.CertificateExtensionDetailException;
import br.gov.branotor.icp.PrdExtCertificado;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AssinaturaDTO
implements Serializable {

	private CertificadoDTO certificadoUsuario;

	public AssinaturaDTO() {
		super();
	}
	
	/**
	 * Requires a non-null info whose getEValido() is also non-null, because unboxing a null
	 * Boolean throws NullPointerException; the signer DTO is built before the chain.
	 */
	public AssinaturaDTO(AssinanteInfo info) {
		super();
	
		// the validity flag is read but does not gate anything
		info.getEValido().booleanValue();
		this.certificadoUsuario = buildSignerCertificate(info);
		// the chain is built but not kept
		buildCertificateChain(info);
	}
	
	/**
	 * Walks the array from its last index down to zero, so an array ordered [signer, issuer, root]
	 * yields the list [root, issuer, signer]. A null array gives an empty list. Every entry is
	 * cast to X509Certificate. An entry whose extension data fails to parse is left out, because
	 * add is the last step of the try block.
	 */
	private static List<CertificadoDTO> buildCertificateChain(AssinanteInfo info) {
		
		Certificate[] cadeiaCert = info.getMCadeiaCerts();
		List<CertificadoDTO> certChain = new ArrayList<CertificadoDTO>();
		
		if(cadeiaCert != null)
		{
			for(int i = ( cadeiaCert.length - 1); i >= 0; i-- )
			{
				CertificadoDTO certificado = new CertificadoDTO();
				X509Certificate cert =  (X509Certificate) cadeiaCert[i];
				
				PrdExtCertificado certPrd = new PrdExtCertificado();
				
				try {
					certPrd.setDados(cert);
					// Unlike the signer DTO, the chain entries take their display name from
					// PrdExtCertificado rather than from the subject DN.
					certificado.setEmitidoPara(certPrd.getNome());
					certificado.setEmitidoPor(cert.getIssuerDN().getName());
					certificado.setRg(certPrd.getNumRG());
					certificado.setTituloEleitoral(certPrd.getNumTituloEleitor());
					certificado.setTipo( cert.getType() );
					certificado.setEmail(certPrd.getEnderecoemail());
					certificado.setCpf(certPrd.getNumCpf());
					certificado.setCnpj(certPrd.getNumCnpj());
					certificado.setEmissorCertificado(certPrd.getTipoPessoa());
										
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		            String data =  sdf.format(cert.getNotBefore());
					certificado.setValidoAPartitDe(data );
		            data =  sdf.format(cert.getNotAfter());
					certificado.setValidoAte(data);
															
					certChain.add(certificado);
				} catch (CertificateExtensionDetailException e) {
					e.printStackTrace();
				}						
			}
			
		}
		
		
		return certChain;
	}

	/**
	 * On CertificateExtensionDetailException the stack trace is printed and the DTO is still
	 * returned, holding only the fields set before the failing call; later strings stay null and
	 * later flags stay false.
	 */
	private static CertificadoDTO buildSignerCertificate(AssinanteInfo info) {
		
		CertificadoDTO certificado = new CertificadoDTO();
		X509Certificate cert = info.getSignCert();

		PrdExtCertificado certPrd = new PrdExtCertificado();

		try {
			certPrd.setDados(cert);
			// setEmitidoPara also derives the one-part-per-line form of this full subject DN.
			certificado.setEmitidoPara(cert.getSubjectDN().toString());
			certificado.setEmitidoPor(cert.getIssuerDN().getName());
			certificado.setRg(certPrd.getNumRG());
			certificado.setTituloEleitoral(certPrd.getNumTituloEleitor());
			certificado.setTipo(cert.getType());
			certificado.setEmail(certPrd.getEnderecoemail());
			certificado.setEICPBrasil(info.getEICPBrasil());
			certificado.setECertificadoValido(info.getEValidoCertificado());
			certificado.setECertificadoRevogado(info.getECertificadoRevogado());
			certificado.setECertificadoExpirado(info.getECertificadoExpirado());
			certificado.setECadeiaValida(info.getEValidoCadeia());
			certificado.setCpf(certPrd.getNumCpf());
			certificado.setCnpj(certPrd.getNumCnpj());
			certificado.setEmissorCertificado(certPrd.getTipoPessoa());
			certificado.setCertificate(cert);

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String data = sdf.format(cert.getNotBefore());
			certificado.setValidoAPartitDe(data);
			data = sdf.format(cert.getNotAfter());
			certificado.setValidoAte(data);
		} catch (CertificateExtensionDetailException e) {
			e.printStackTrace();
		}
		
		return certificado;
	}

	public CertificadoDTO getCertificadoUsuario() {
		return certificadoUsuario;
	}

}
