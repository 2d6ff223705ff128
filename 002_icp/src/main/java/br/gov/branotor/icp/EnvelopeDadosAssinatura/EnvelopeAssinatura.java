/*
 * Gathers, for one signature, the signer certificates, the CRLs and one AssinanteInfo per signer,
 * and reports the envelope as valid when every signer entry is valid. It is filled in one of two
 * ways. From a list of certificates, signature validity is either assumed true or read from a
 * parallel list of Boolean flags. From a SignedDataVerifier, each signer's validity comes from
 * feeding the content through the verifier and calling verify. Proxy host, port and the CRL flag
 * are stored before initialisation so the init methods can pass them into each AssinanteInfo.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.CertificateList;

/**
 * Reune os certificados, as CRLs e as informacoes dos assinantes de uma assinatura.
 */
public class EnvelopeAssinatura {

	/**
	 * Signed content bytes, handed to every AssinanteInfo; on the signed-data path they are also
	 * fed into the verifier once per signer.
	 */
	private byte[]                          content;
	private SignedDataVerifier              signedDataVerifier;
	private Integer                         version;
	private X509CertificatePrd[]            certificados;
	private CertificateRevocationList[]     crls;
	private AssinanteInfo[]                 assinanteInfos;
	/**
	 * Holds the result of the last getEValido call and is recomputed on every call.
	 */
	private Boolean                         eValido;

	/**
	 * Host do Servidor de Proxy
	 */
	private String                          hostProxy;
	
	/**
	 * Porta do Servidor de Proxy
	 */
	private String                          hostPort;
	
	public boolean isEVerificarCRL() {
		return eVerificarCRL;
	}

	/**
	 * Informa se deve ser executada a validacao de CRL.
	 */
	private boolean                         eVerificarCRL;
	

	public String getHostProxy() {
		return hostProxy;
	}

	public String getHostPort() {
		return hostPort;
	}

	/**
	 * plainData.getBytes() uses the platform default charset. hostProxy and hostPort are still
	 * null when initFromCertificates passes them on, and every signer is marked valid.
	 */
	public EnvelopeAssinatura(List certificados, String plainData) {
		this.content = plainData.getBytes();
		this.initFromCertificates(certificados);
	}

	/**
	 * Same as the two-argument form, except that each signer's validity is taken from validados at
	 * the same index.
	 */
	public EnvelopeAssinatura(List certificados, List validados, String plainData) {
		this.content = plainData.getBytes();
		this.initFromCertificatesAndFlags(certificados, validados);
	}
	
	/**
	 * Construtor.
	 */
	public EnvelopeAssinatura(List certificados, List validados,
        String hostProxy, String hostPort, boolean eVerificarCRL) {
		
		// Set before initialisation because initFromCertificatesAndFlags reads hostProxy and
		// hostPort when it builds each AssinanteInfo.
		this.hostProxy = hostProxy;
		this.hostPort = hostPort;
		this.eVerificarCRL = eVerificarCRL;
		
		this.initFromCertificatesAndFlags(certificados, validados);
	}

	public EnvelopeAssinatura(SignedDataVerifier signedDataVerifier,
			byte[] plainData, String hostProxy, String hostPort, boolean eVerificarCRL)
			throws CertificateEncodingException, CertificateParsingException,
			CRLException, IOException, SignatureException {
		this.hostProxy = hostProxy;
		this.hostPort = hostPort;
		this.eVerificarCRL = eVerificarCRL;
		// content must be assigned before initFromSignedData, which passes it to the verifier and
		// to each AssinanteInfo.
		this.content = plainData;
		this.initFromSignedData(signedDataVerifier);
	}

	/**
	 * Leaves every field at its default: the arrays, version and proxy settings are null and
	 * eVerificarCRL is false.
	 */
	public EnvelopeAssinatura() {
		super();
	}

	/**
	 * Builds two arrays parallel to the input list: certificados holds re-parsed copies, and
	 * assinanteInfos holds one entry per certificate with its flag from validados. Every element
	 * of certificados must be an X509Certificate, and validados must hold a Boolean at each index,
	 * or a ClassCastException or IndexOutOfBoundsException ends construction. An empty list leaves
	 * both arrays null.
	 */
	private void initFromCertificatesAndFlags(List certificados, List validados) {
		if (certificados.size() > 0) {
			this.certificados = new X509CertificatePrd[certificados.size()];
			for (int i = 0; i < certificados.size(); i++) {
				try {
					this.certificados[i] = X509CertificatePrd
							.fromCertificate((X509Certificate) certificados
									.get(i));
				} catch (CertificateEncodingException e) {
					// A certificate that fails to re-encode or parse is only logged, which leaves
					// a null at its index while the loop continues.
					e.printStackTrace();
				} catch (CertificateParsingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			this.certificados = null;
		}

		if (certificados.size() > 0) {
			this.assinanteInfos = new AssinanteInfo[certificados.size()];
			int i = 0;
			// The iterator walks in the same order as get(i), so assinanteInfos[i] and
			// validados.get(i) refer to the same certificate.
			for (Iterator it = certificados.iterator(); it.hasNext();) {
				assinanteInfos[i] = new AssinanteInfo(
						(X509Certificate) it.next(), this.content, hostProxy, 
						this.hostPort);
				this.assinanteInfos[i].setEValidoAssinatura((Boolean)validados.get(i));
				i++;
			}
		} else {
			this.assinanteInfos = null;
		}
	}

	/**
	 * Takes the same building steps as initFromCertificatesAndFlags, but with no flag list every
	 * signer entry is set valid.
	 */
	private void initFromCertificates(List certificados) {
		if (certificados.size() > 0) {
			this.certificados = new X509CertificatePrd[certificados.size()];
			for (int i = 0; i < certificados.size(); i++) {
				try {
					this.certificados[i] = X509CertificatePrd
							.fromCertificate((X509Certificate) certificados
									.get(i));
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				} catch (CertificateParsingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			this.certificados = null;
		}

		if (certificados.size() > 0) {
			this.assinanteInfos = new AssinanteInfo[certificados.size()];
			int i = 0;
			for (Iterator it = certificados.iterator(); it.hasNext();) {
				assinanteInfos[i] = new AssinanteInfo(
						(X509Certificate) it.next(), this.content, hostProxy, this.hostPort);
				this.assinanteInfos[i].setEValidoAssinatura(Boolean.valueOf(true));
				i++;
			}
		} else {
			this.assinanteInfos = null;
		}
	}

	public AssinanteInfo[] getAssinanteInfos() {
		return assinanteInfos;
	}

	public X509CertificatePrd[] getCertificados() {
		return certificados;
	}

	public CertificateRevocationList[] getCrls() {
		return crls;
	}

	/**
	 * Starts from true only when assinanteInfos exists, then ANDs in each signer's state. A null
	 * array therefore gives false, and flags {true, false} give false. The init methods store null
	 * rather than an empty array when there are no signers.
	 */
	public Boolean getEValido() {
		// Sem assinantes o envelope não é válido.
		boolean valido = assinanteInfos != null;
		for (int i = 0; assinanteInfos != null && i < assinanteInfos.length; i++) {
			valido &= this.assinanteInfos[i].getEValido();
		}
		this.eValido = new Boolean(valido);
		return this.eValido;
	}

	public Integer getVersao() {
		return version;
	}

	/**
	 * Método de inicialização dos objetos envelopeassinatura de acordo
	 * com o signedData.
	 * @param sd - signedData
	 */
	private void initFromSignedData(SignedDataVerifier sd)
			throws CertificateEncodingException, CertificateParsingException,
			CRLException, IOException, SignatureException {
		
		this.signedDataVerifier = sd;
		// getVersion2 is the SignedData structure version that the verifier's constructor read.
		this.version = new Integer(sd.getVersion2());

		// certificados
		if (sd.getCertificates().length > 0) {
			// Each certificate is re-parsed into an X509CertificatePrd for its CPF, CRL
			// distribution point and subject-name helpers. A parse failure here propagates to the
			// caller, unlike in the list-based init methods.
			this.certificados = new X509CertificatePrd[sd.getCertificates().length];
			for (int i = 0; i < this.signedDataVerifier.getCertificates().length; i++) {
				this.certificados[i] = X509CertificatePrd.fromCertificate((X509Certificate) sd.getCertificates()[i]);
			}
		} else {
			this.certificados = null;
		}

		// crl's
		if (sd.getCrls().size() > 0) {
			this.crls = new CertificateRevocationList[sd.getCrls().size()];
			for (int i = 0; i < sd.getCrls().size(); i++) {
				// The CRL collection is converted to an array on every pass. Indexing by i relies
				// on toArray keeping the same order each time, which holds for the ArrayList the
				// verifier builds.
				X509CRL cr = (X509CRL)sd.getCrls().toArray()[i];
				byte[] crlData = cr.getEncoded();
				// Round-trips each CRL through its DER encoding into a CertificateList so it can
				// be wrapped as a CertificateRevocationList.
				ASN1InputStream asn1In = new ASN1InputStream(new ByteArrayInputStream(crlData));
				ASN1Sequence asSeq = ASN1Sequence.getInstance(asn1In.readObject());
				CertificateList cList = new CertificateList(asSeq);
				this.crls[i] = new CertificateRevocationList(cList);
			}
		} else {
			this.crls = null;
		}

		// assinante infos
		if (sd.getSignedData().getSignerInfos().size() > 0) {
			this.assinanteInfos = new AssinanteInfo[sd.getSignedData().getSignerInfos().size()];
			// Creates one AssinanteInfo per SignerInfo, in the order the entries appear in the
			// SignedData.
			Enumeration e = sd.getSignedData().getSignerInfos().getObjects();
			int i = 0;
			while (e.hasMoreElements()) {
				SignerInfo s = new SignerInfo((ASN1Sequence)e.nextElement());
				
				assinanteInfos[i] = new AssinanteInfo(s, sd.getCertificates(),
						sd.getCrls(), this.content, hostProxy, this.hostPort, this.eVerificarCRL);
				// update must come before each verify because verify consumes the fed data: the
				// Signature engine resets after verify and the digest resets after digest. The
				// content is therefore fed again for every signer, into the engines and signer
				// certificate the verifier set up in its own constructor.
				sd.update(this.content, 0, this.content.length);
				assinanteInfos[i].setEValidoAssinatura(new Boolean(sd.verify()));
				i++;
			}
		} else {
			this.assinanteInfos = null;
		}
	}
}
