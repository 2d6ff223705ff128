/*
 * Gathers the data of one signer and runs its certificate checks once, while the object is
 * constructed. The SignerInfo constructor first picks the signer certificate out of the supplied
 * certificates by serial number and issuer. It then reorders the chain and collects one CRL per
 * chain issuer. Last, it checks the chain, the certificate and ICP membership in that order, each
 * through a new PrdAssinaturaDigital. validarCadeia may replace the chain that the two later
 * checks read. Results are kept as Boolean flags, and getEValido combines four of them on each
 * call.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import br.gov.branotor.icp.CertificateCRLConnectionException;
import br.gov.branotor.icp.CertificateRevokedException;
import br.gov.branotor.icp.PrdAssinaturaDigital;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class AssinanteInfo
{
  private SignerInfo signerInfo;
  private int signerVersion;
  /**
   * Ordered chain built by buildCertChain, replaced by the service's chain when validarCadeia
   * succeeds. It stays null with the certificate-only constructor.
   */
  private Certificate[] certificateChain;
  /**
   * Signer certificate. It stays null if no supplied certificate matches the SignerInfo's serial
   * and issuer.
   */
  private X509Certificate signCert;
  /**
   * One entry per chain certificate whose issuer has a CRL in the supplied list, kept in chain
   * order.
   */
  private CRL[] crls;
  /**
   * Encrypted digest octets taken from the SignerInfo, not a plain hash of the content.
   */
  private byte[] digest;
  /**
   * Dotted OID strings; getDigestAlgorithm maps a few of them to names.
   */
  private String digestAlgorithmOid;
  private String digestEncryptionOid;  
  
  /**
   * Flags usadas para definir se o certificado é valido ou nao
   */
  private Boolean eICPBrasil      = new Boolean(false);  
  /**
   * No constructor sets this flag, so it stays false until setEValidoAssinatura is called, and
   * getEValido returns false until then.
   */
  private Boolean eValidoAssinatura  = new Boolean(false);  
  private Boolean eValidoCertificado = new Boolean(false);
  /**
   * Set only by validarCertificado, and only when the failure's cause is a revocation.
   */
  private Boolean eCertificadoRevogado   = new Boolean(false);
  /**
   * Set for both expired and not-yet-valid causes, so one flag covers both cases.
   */
  private Boolean eCertificadoExpirado   = new Boolean(false);
  private Boolean eValidoCadeia   = new Boolean(false);
  /**
   * Holds the last result computed by getEValido; nothing else in this class reads it.
   */
  private Boolean eValido = new Boolean(false);  
  
  /**
   * Proxy host and port handed to each PrdAssinaturaDigital used for the chain and certificate
   * checks.
   */
  private String hostProxy;
  private String hostPort;

  /**
   * Passed to the services as the CRL-check switch. Only the SignerInfo constructor sets it, so
   * the other constructor leaves it false.
   */
  private boolean verificarCRL;
  
  public Boolean getEValido(){
	  // Recomputed on every call. The non-short-circuit & evaluates all four flags and gives true
	  // only if each one is true. A revoked or expired certificate shows up here through
	  // eValidoCertificado, which validarCertificado leaves false in those cases.
	  eValido = new Boolean((eICPBrasil.booleanValue() & eValidoAssinatura.booleanValue() & eValidoCadeia.booleanValue() & eValidoCertificado.booleanValue()));
	  return eValido;
  }
  
  /**
   * Each chain entry is cast to X509Certificate, so other certificate types throw
   * ClassCastException. crlList must be non-null whenever the chain has entries, since loadCrls
   * iterates it once per certificate.
   */
  public AssinanteInfo(SignerInfo signerInfo, Certificate[] certificateChain, Collection crlList,
          byte[] xml, String host, String port, boolean verificarCRL)
  {
  	hostProxy = host;
  	hostPort = port;
  	this.verificarCRL = verificarCRL;
    this.signerInfo = signerInfo;

    // signer version
    signerVersion = this.signerInfo.getVersion().getValue().intValue();

    // Obtendo os dados comparar com o informado no certificado digital
    IssuerAndSerialNumber issuerAndSerialNumber = this.signerInfo.getIssuerAndSerialNumber();
    BigInteger serialNumber = issuerAndSerialNumber.getCertificateSerialNumber().getValue();
    // The issuer name from the SignerInfo is parsed with the reverse flag set, while each
    // certificate's issuer below is parsed without it. The match depends on that difference, so
    // changing either constructor changes which certificate is found.
    X509Principal issuerDN = new X509Principal(true, issuerAndSerialNumber.getName().toString());

    // Obtendo o certificado dentro da cadeia de certificados do xml
    for (int i = 0; i < certificateChain.length; i++)
    {
      X509Certificate cert = (X509Certificate) certificateChain[i];
      X509Principal name = new X509Principal(cert.getIssuerDN().toString());

      // The first certificate matching both serial and issuer is taken. If none matches, signCert
      // stays null and is still passed to buildCertChain and the validators.
      if (serialNumber.equals(cert.getSerialNumber()) && issuerDN.equals(name))
      {

        if (cert instanceof org.bouncycastle.jce.provider.X509CertificateObject)
        {
          // do workaround to replace bouncycastle implementation with default java implementation
          try
          {
            byte[] certData = ((org.bouncycastle.jce.provider.X509CertificateObject) cert).getEncoded();
            ByteArrayInputStream inStream = new ByteArrayInputStream(certData, 0, certData.length);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            signCert = (X509Certificate) certificateFactory.generateCertificate(inStream);
          }
          catch (CertificateEncodingException e)
          {
            // On failure the trace is printed and signCert stays null; the loop still stops at the
            // break below.
            e.printStackTrace();
          }
          catch (CertificateException e)
          {
            e.printStackTrace();
          }
        }
        else
        {
          this.signCert = cert;
        }

        break;
      }
    }

    // information digest data
    digestAlgorithmOid = this.signerInfo.getDigestAlgorithm().getObjectId().getId();
    digestEncryptionOid = this.signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();
    digest = this.signerInfo.getEncryptedDigest().getOctets();

    // Montar a cadeia completa de certificados
    buildCertChain(certificateChain);
    loadCrls(crlList);
    eValidoCadeia      = validarCadeia();
    eValidoCertificado = validarCertificado();
    eICPBrasil     = validarEICPBrasil();
  }

  /**
   * Certificate-only path. No SignerInfo data, chain or CRLs are set, so the digest, OIDs,
   * certificateChain and crls stay null, and the validators receive null arrays.
   */
  public AssinanteInfo(X509Certificate signCert,
          byte[] xml, String host, String port)
  {
    try{
  	hostProxy = host;
  	hostPort = port;
      if (signCert instanceof org.bouncycastle.jce.provider.X509CertificateObject)
      {
        // do workaround to replace bouncycastle implementation with default java implementation
        try
        {
          byte[] certData = ((org.bouncycastle.jce.provider.X509CertificateObject) signCert).getEncoded();
          ByteArrayInputStream inStream = new ByteArrayInputStream(certData, 0, certData.length);
          CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
          this.signCert = (X509Certificate) certificateFactory.generateCertificate(inStream);
        }
        catch (CertificateEncodingException e)
        {
          // Conversion errors are rethrown unchanged and reach the outer catch.
          throw e;
        }
        catch (CertificateException e)
        {
          throw e;
        }
      }
      else
      {
        this.signCert = signCert;
      }

      eValidoCadeia = validarCadeia();
      eValidoCertificado = validarCertificado();

      eICPBrasil = validarEICPBrasil();
    }  catch (CertificateException e){
	    // The checked CertificateException leaves the constructor without being declared, by way
	    // of rethrowUnchecked.
	    throw AssinanteInfo.<RuntimeException>rethrowUnchecked(e);
    }
    
  }  
  public byte[] getDigest()
  {
    return this.digest;
  }
  /**
   * Builds a name such as SHA1withRSA: digest OID 1.3.14.3.2.26 maps to SHA1 and encryption OID
   * 1.2.840.113549.1.1.1 maps to RSA. An OID not listed keeps its dotted form, so an unlisted
   * digest with RSA gives the digest's OID followed by withRSA. This needs the OID fields, which
   * only the SignerInfo constructor fills.
   */
  public String getDigestAlgorithm()
  {
  	String digestName = this.digestAlgorithmOid; 
  	String encryptionName = this.digestEncryptionOid;
  	if(this.digestAlgorithmOid.equals("1.2.840.113549.2.5")){
  		digestName = "MD5";
  	}else if(this.digestAlgorithmOid.equals("1.2.840.113549.2.2")){
  		digestName = "MD2";
  	}else if(this.digestAlgorithmOid.equals("1.3.14.3.2.26")){
  		digestName = "SHA1";
  	}   
  	
  	if(this.digestEncryptionOid.equals("1.2.840.113549.1.1.1")){
  		encryptionName = "RSA";
  	}else if(this.digestEncryptionOid.equals("1.2.840.10040.4.1")){
  		encryptionName = "DSA";
  	}
    return digestName + "with" + encryptionName;
  }

  public X509Certificate getSignCert()
  {
    return signCert;
  }

  public int getSignerversion()
  {
    return signerVersion;
  }
  
  public Boolean getEValidoAssinatura()
  {
    return eValidoAssinatura;
  }
  
  public final void setEValidoAssinatura(Boolean eAssinaturaValida)
  {
    this.eValidoAssinatura = eAssinaturaValida;
  }
  
  public Boolean getEValidoCadeia()
  {
    return eValidoCadeia;
  }
  public Boolean getEValidoCertificado()
  {
    return eValidoCertificado;
  }
  public Boolean getEICPBrasil()
  {
    return eICPBrasil;
  }

  public Certificate[] getMCadeiaCerts()
  {
    // Returns the internal array itself, so changes made by a caller affect this object.
    return this.certificateChain;
  }

  /**
   * Reune as crls dos emissores da cadeia em uma unica lista.
   * @param crlList
   */
  private void loadCrls(Collection crlList)
  {
    X509CRL x509Crl = null;
    List result = new ArrayList();

    // For each chain certificate the CRL list is scanned from its start, and the first CRL whose
    // issuer DN equals that certificate's issuer DN is added. Two chain entries with the same
    // issuer, such as a self-signed root and a CA it signed, both add the root's CRL, so
    // duplicates can occur.
    for (int x = 0; x < this.certificateChain.length; x++)
    {
      X509Certificate x509Cert = (X509Certificate) this.certificateChain[x];

      Iterator itCrlList = crlList.iterator();
      while (itCrlList.hasNext())
      {
        try
        {
          X509CRL nextCrl = (X509CRL) itCrlList.next();
          if (nextCrl instanceof org.bouncycastle.jce.provider.X509CRLObject)
          {
            // do workaround to replace bouncycastle implementation with default java implementation
            X509CRLObject xco = (X509CRLObject) nextCrl;
            byte[] crlData = xco.getEncoded();

            ByteArrayInputStream in = new ByteArrayInputStream(crlData, 0, crlData.length);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509Crl = (X509CRL) cf.generateCRL(in);
          }
          else
          {
            x509Crl = nextCrl;
          }

          // Apenas a primeira crl do emissor e considerada
          if (x509Cert.getIssuerDN().equals(x509Crl.getIssuerDN()))
          {
            result.add(x509Crl);
            break;
          }

        }
        catch (CertificateEncodingException e)
        {
          // A CRL that fails to convert is skipped, and the scan goes on with the next one.
          e.printStackTrace();
        }
        catch (CertificateException e)
        {
          e.printStackTrace();
        }
        catch (CRLException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Sized to the number of matches; no matches give an empty array, not null.
    crls = new CRL[result.size()];
    for (int x = 0; x < result.size(); x++)
    {
      this.crls[x] = (X509CRL)result.get(x);
    }
  }

  /**
   * Cria a cadeia com os certificados.
   * @param certificateChain
   */
  private void buildCertChain(Certificate[] certificateChain)
  {
    PrdAssinaturaDigital prdAssinaturaDigital = new PrdAssinaturaDigital();
    List certificadosList = new ArrayList();
    for (int t = 0; t < certificateChain.length; t++)
    {
        X509Certificate x509Cert = (X509Certificate) certificateChain[t];
        certificadosList.add(x509Cert);
    }
    // montarCadeia orders the certificates starting from signCert. The length of its result, not
    // of the input, sizes the new array.
    Object[] cadeiaOrdenada = prdAssinaturaDigital.montarCadeia(certificadosList, signCert).toArray();
    
    this.certificateChain = new Certificate[cadeiaOrdenada.length];
    for (int t = 0; t < cadeiaOrdenada.length; t++)
    {
      try
      {
        if (cadeiaOrdenada[t] instanceof org.bouncycastle.jce.provider.X509CertificateObject)
        {
          // do workaround to replace bouncycastle implementation with default java implementation
          X509Certificate xco = (X509Certificate) cadeiaOrdenada[t];
          byte[] certData = xco.getEncoded();

          ByteArrayInputStream in = new ByteArrayInputStream(certData, 0, certData.length);
          CertificateFactory cf = CertificateFactory.getInstance("X.509");
          X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(in);
          this.certificateChain[t] = x509Cert;
        }
        else
        {
          this.certificateChain[t] = (X509Certificate) cadeiaOrdenada[t];
        }

      }
      catch (CertificateEncodingException e)
      {
        // If conversion fails, that slot stays null while the rest of the chain is kept.
        e.printStackTrace();
      }
      catch (CertificateException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Verifica se o certificado é da ICP
   * @return boolean
   */
  private Boolean validarEICPBrasil(){
    PrdAssinaturaDigital assinDigService = new PrdAssinaturaDigital();
    try
    {
      // Any IOException or GeneralSecurityException from the check ends as false instead of
      // propagating.
      return new Boolean(assinDigService.verificarEICPBrasil(this.certificateChain));
    }
    catch (IOException e){
      e.printStackTrace();
    }
    catch (GeneralSecurityException e){
      e.printStackTrace();
    }
    return new Boolean(false);
  }  

  /*
   * Estabelecer a cadeia de certificação e verificar se ela é valida.
   */
  private Boolean validarCadeia(){
    PrdAssinaturaDigital assinDigService = new PrdAssinaturaDigital();
    try
    {
      assinDigService.setHostProxy(this.hostProxy);
      assinDigService.setHostPort(this.hostPort);
      assinDigService.setEVerificarCRL(verificarCRL);
      assinDigService.setCertificadoAssinante(signCert);
      assinDigService.setCadeiaCertificados(certificateChain);
      Boolean cadeiaValida = new Boolean(assinDigService.validarCadeia());
      // Only a successful validation replaces the chain with the service's version.
      if(cadeiaValida){
      	certificateChain = assinDigService.getCadeiaCertificados();
      }
      return cadeiaValida;
    }
    catch (CertPathValidatorException e)
    {
    }
    catch (GeneralSecurityException e)
    {
      /**
       * Ira ocasionar uma exception na aplicação para a camada superior tenho
       * que ralançar a exceção
       */
      if ( e instanceof CertificateCRLConnectionException){
        // Only a CRL connection failure escapes this method. It is wrapped in a
        // CertificateException and thrown unchecked, so construction stops.
        throw AssinanteInfo.<RuntimeException>rethrowUnchecked(new CertificateException(e));
      }
    }
    catch (IOException e)
    {
    }
    // Reached for path validation failures, I/O errors and other security errors, all reported as
    // an invalid chain.
    return new Boolean(false);
  }

  /**
   * Verifica se o certificado esta dentro do prazo de validade e se
   * nao consta nas crls.
   */
  private Boolean validarCertificado(){
    PrdAssinaturaDigital assinDigService = new PrdAssinaturaDigital();
    try
    {
      assinDigService.setHostProxy(this.hostProxy);
      assinDigService.setHostPort(this.hostPort);
      assinDigService.setEVerificarCRL(verificarCRL);
      assinDigService.setCertificadoAssinante(signCert);
      // A false return and a caught CertificateException both end as false; the catch also records
      // the reason.
      return new Boolean(assinDigService.verificarCertificado(signCert, crls, this.certificateChain));
    }
    catch (CertificateException e)
    {
      // The cause decides which flag is set. A cause of any other kind sets no flag and still
      // yields false.
      if (e.getCause() instanceof CertificateRevokedException){
        eCertificadoRevogado = new Boolean(true);
      }
      else if (e.getCause() instanceof CertificateExpiredException || e.getCause() instanceof CertificateNotYetValidException ){
        eCertificadoExpirado =  new Boolean(true);
      }
      else if ( e.getCause() instanceof CertificateCRLConnectionException){
	// A CRL connection failure is not treated as an invalid certificate; it aborts construction
	// instead.
	throw AssinanteInfo.<RuntimeException>rethrowUnchecked(
	    new CertificateException("Não foi possivel conectar no serviço CRL do certificado", e));
      }
    }
    return new Boolean(false);
  }

  public CRL[] getMCadeiaCrls()
  {
    return this.crls;
  }

  public final Boolean getECertificadoRevogado() {
  	return eCertificadoRevogado;
  }

  public final Boolean getECertificadoExpirado() {
  	return eCertificadoExpirado;
  }  

  /**
   * Relança uma exceção verificada sem declará-la na assinatura do metodo.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at each call, so the unchecked cast has no effect at
    // runtime and the original checked exception is thrown as it is. The method never returns; its
    // return type only lets callers write throw in front of the call to satisfy the compiler.
    throw (T) thrown;
  }

}
