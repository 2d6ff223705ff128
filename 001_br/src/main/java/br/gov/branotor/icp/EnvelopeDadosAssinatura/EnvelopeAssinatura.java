/*
 * Builds the per-signer results along one of two paths. The SignedDataVerifier constructor parses
 * certificates, CRLs and SignerInfos, and marks each signer valid according to a signature check
 * over the content. The list constructors treat each certificate as a signer and take its validity
 * either from a parallel list of flags or as true. Proxy host, port and CRL flag are stored before
 * loading because every AssinanteInfo is created with them, and getEValido combines the per-signer
 * results.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.SignerInfo;


/**
 * Holds an envelope's certificates, CRLs and one AssinanteInfo per signer. These come either from
 * a parsed SignedDataVerifier or from a plain list of certificates.
 */
public class EnvelopeAssinatura {

    private byte[] conteudo;
    private SignedDataVerifier signedData;
    private Integer versao;
    private X509CertificatePrd certificados[];
    private CertificateRevocationList crls[];
    private AssinanteInfo assinanteInfos[];
    private Boolean eValido;
    
    private String hostProxy;
    
    private String hostPort;

	private boolean eVerificarCRL;
    
	public boolean isEVerificarCRL() {
		return eVerificarCRL;
	}

	public String getHostProxy() {
		return hostProxy;
	}

	public String getHostPort() {
		return hostPort;
	}

    public EnvelopeAssinatura()
    {
    	super();
    }        
    
    /**
     * String.getBytes() uses the platform default charset, so the bytes each AssinanteInfo
     * receives depend on it. The content is stored before loading because the loader passes
     * this.conteudo on; proxy host and port stay null here.
     */
    public EnvelopeAssinatura(List<X509Certificate> certificados, String conteudo) 
    {
    	this.conteudo = conteudo.getBytes();
    	this.loadCertificates(certificados); 
    }
    
    public EnvelopeAssinatura(List<X509Certificate> certificados, List<Boolean> cadeias, String conteudo) 
    {
    	this.conteudo = conteudo.getBytes();
    	this.loadCertificates(certificados, cadeias);
    }
    
    /**
     * No content is given, so conteudo stays null and each AssinanteInfo is created with null
     * content.
     */
    public EnvelopeAssinatura(List<X509Certificate> certificados, List<Boolean> cadeias, String hostProxy, String hostPort, boolean eVerificarCRL) 
    {
    	this.hostProxy = hostProxy;
    	this.hostPort = hostPort;
    	this.eVerificarCRL = eVerificarCRL;
    	this.loadCertificates(certificados, cadeias);
    }
    
    /**
     * Exceptions from certificate conversion or signature verification reach the caller, whereas
     * the list constructors print them and continue.
     */
    public EnvelopeAssinatura(SignedDataVerifier envelope, byte[] conteudo, String hostProxy, String hostPort, boolean eVerificarCRL)
        throws CertificateEncodingException, CertificateParsingException, IOException, CRLException, SignatureException
    {
    	this.hostProxy = hostProxy;
    	this.hostPort = hostPort;
    	this.eVerificarCRL = eVerificarCRL;
    	this.conteudo = conteudo;    	
    	this.loadEnvelope(envelope);
    }
    
    /**
     * Both lists are read by the same index, so cadeias needs at least as many entries as
     * certificados, or get(i) throws IndexOutOfBoundsException. An empty certificate list leaves
     * both arrays null, and a null list throws at size(). A certificate that fails conversion
     * leaves a null slot in this.certificados, but its AssinanteInfo is still built from the
     * original object.
     */
    private void loadCertificates(List<X509Certificate> certificados, List<Boolean> cadeias) 
    {
    	int i;
		if(certificados.size() > 0)
	    {
	       	this.certificados = new X509CertificatePrd[certificados.size()];
	       	for(i = 0; i < certificados.size(); i ++)
	      	{
	       		try 
	       		{
					this.certificados[i] = X509CertificatePrd.fromCertificate(certificados.get(i));
				} 
	       		catch (CertificateEncodingException e) 
	       		{
					e.printStackTrace();
				} 
	       		catch (CertificateParsingException e) 
	       		{
					e.printStackTrace();
				} 
	       		catch (IOException e) 
	       		{
					e.printStackTrace();
				}
	      	 }
	    }
	    else
	    	this.certificados = null;	
		
        if (certificados.size() > 0) 
        {
            assinanteInfos = new AssinanteInfo[certificados.size()];  
            i = 0;
            for (X509Certificate cert : certificados)
            {    
            	assinanteInfos[i] = new AssinanteInfo(cert, this.conteudo, hostProxy, hostPort);
            	// Flag i of cadeias becomes the signature validity of signer i. For example,
            	// certificates [a, b] with flags [true, false] mark b as not valid.
            	assinanteInfos[i].setEValidoAssinatura(cadeias.get(i));
            	i ++;
        	}        	
        } 
        else 
        	assinanteInfos = null;
	}

	/**
	 * Same as the two-list version, except that every signer gets signature validity true.
	 */
	private void loadCertificates(List<X509Certificate> certificados) 
    {
    	int i;
		if(certificados.size() > 0)
	    {
	       	this.certificados = new X509CertificatePrd[certificados.size()];
	       	for(i = 0; i < certificados.size(); i ++)
	      	{
	       		try 
	       		{
					this.certificados[i] = X509CertificatePrd.fromCertificate(certificados.get(i));
				} 
	       		catch (CertificateEncodingException e) 
	       		{
					e.printStackTrace();
				} 
	       		catch (CertificateParsingException e) 
	       		{
					e.printStackTrace();
				} 
	       		catch (IOException e) 
	       		{
					e.printStackTrace();
				}
	      	 }
	    }
	    else
	    	this.certificados = null;	
		
        if (certificados.size() > 0) 
        {
            assinanteInfos = new AssinanteInfo[certificados.size()];  
            i = 0;
            for (X509Certificate cert : certificados)
            {    
            	assinanteInfos[i] = new AssinanteInfo(cert, this.conteudo, hostProxy, hostPort);
            	assinanteInfos[i].setEValidoAssinatura(Boolean.valueOf(true));
            	i ++;
        	}        	
        } 
        else 
        	assinanteInfos = null;
	}

	public AssinanteInfo[] getAssinanteInfos()
    {
        return assinanteInfos;
    }

    public X509CertificatePrd[] getCertificados()
    {
    	return this.certificados;
    }

    public CertificateRevocationList[] getCrls()
    {
    	return this.crls;
    }

    /**
     * ANDs each signer's getEValido(), so flags true, false, true give false. The result is
     * recomputed on every call and also stored in eValido. When no signers were loaded,
     * assinanteInfos is null and the loop throws NullPointerException.
     */
    public Boolean getEValido()
    {
    	boolean valido = true;
    	
    	for(int i = 0; i < this.assinanteInfos.length; i ++)
    		valido &= this.assinanteInfos[i].getEValido();
    	
    	eValido = new Boolean(valido);
        return eValido;
    }

    public Integer getVersao()
    {
    	return this.versao;
    }
   
    /**
     * Reads the version, converts every embedded certificate to X509CertificatePrd and every CRL
     * to CertificateRevocationList, then builds one AssinanteInfo per SignerInfo. An empty
     * certificate, CRL or signer collection leaves the matching array null rather than empty.
     */
    private void loadEnvelope(SignedDataVerifier envelope)
        throws CertificateEncodingException, CertificateParsingException, IOException, CRLException, SignatureException
    {
        this.signedData = envelope;
        this.versao = new Integer(this.signedData.getVersion2());
        if(this.signedData.getCertificates().length > 0)
        {
        	this.certificados = new X509CertificatePrd[this.signedData.getCertificates().length];
        	for(int i = 0; i < this.signedData.getCertificates().length; i ++)
        	{
        		this.certificados[i] = X509CertificatePrd.fromCertificate((X509Certificate)this.signedData.getCertificates()[i]);
        	}	        	
        }
        else
        	this.certificados = null;

        if(this.signedData.getCrls().size() > 0)
        {
        	this.crls = new CertificateRevocationList[this.signedData.getCrls().size()];
        	for(int i = 0; i < this.signedData.getCrls().size(); i ++)
        	{
        		// Index i follows the iteration order of getCrls(). Every entry must be an
        		// X509CRL.
	        	crls[i] = CertificateRevocationList.fromCrl((X509CRL) this.signedData.getCrls().toArray()[i]);
        	}
        }
        else
        	this.crls = null;
        
        if (this.signedData.getSignedData().getSignerInfos().size() > 0) 
        {
            assinanteInfos = new AssinanteInfo[this.signedData.getSignedData().getSignerInfos().size()];  
            Enumeration<?> enumer = this.signedData.getSignedData().getSignerInfos().getObjects();            
            int i = 0;
            while(enumer.hasMoreElements())
            {    
            	// Each SignerInfos element is expected to be an ASN1Sequence. It is wrapped as a
            	// BouncyCastle SignerInfo and handed the envelope's certificates, CRLs, content,
            	// proxy settings and CRL flag.
            	SignerInfo info = new SignerInfo((ASN1Sequence)enumer.nextElement());
            	assinanteInfos[i] = new AssinanteInfo(info, this.signedData.getCertificates(), this.signedData.getCrls(), this.conteudo, hostProxy, hostPort, eVerificarCRL);
            	// The full content is fed to the verifier right before verify(), once per signer,
            	// and that verify() result becomes the signature validity of signer i.
            	this.signedData.update(this.conteudo, 0, this.conteudo.length);
            	assinanteInfos[i].setEValidoAssinatura(new Boolean(this.signedData.verify()));
            	i ++;
        	}        	
        } 
        else 
        	assinanteInfos = null;
    }
    
}
