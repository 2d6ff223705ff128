/*
 * Holds one certificate's display data as strings and booleans, filled through final setters by
 * AssinaturaDTO. It carries names, identity numbers from the certificate extensions, validity
 * dates already formatted, and AssinanteInfo's validation results. Only setEmitidoPara does more
 * than store a value: it also derives a version of the name with one component per line.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

/**
 * DTO com os dados a respeito do Certificado do usuario
 */
public class CertificadoDTO implements Serializable
{
  
  private String emitidoPara;
  /**
   * Derived only inside setEmitidoPara; no setter of its own exists.
   */
  private String emitidoParaFormatado;
  private String emitidoPor;
  /**
   * Both validity dates are stored as formatted day/month/year strings, not as dates.
   */
  private String validoAPartirDe;
  private String validoAte;
  private String rg;
  private String tituloEleitoral;
  /**
   * Certificate type string, X.509 for the certificates built by AssinaturaDTO.
   */
  private String tipo;
  private String cpf;
  private String cnpj;
  private String email;
  private String emissorCertificado;
  /**
   * The validation flags are copied only into the signer's DTO; chain DTOs keep false for all of
   * them.
   */
  private boolean eICPBrasil;
  /**
   * Also true for a certificate that is not yet valid, since AssinanteInfo uses one flag for both
   * cases.
   */
  private boolean eCertificadoExpirado;
  private boolean eCertificadoRevogado;
  private boolean eCertificadoValido;
  private boolean eCadeiaValida;
  /**
   * Set only for the signer's DTO; it stays null in chain DTOs.
   */
  private X509Certificate certificate;

  
  public X509Certificate getCertificate()
  {
	  return this.certificate;
  }
  
  public final void setCertificate(X509Certificate x509cert)
  {
	  this.certificate = x509cert;
  }

  public String getTipo()
  {
    return this.tipo;
  }
  
  public final void setTipo(String tipo)
  {
    this.tipo = tipo;
  }
  
  public String getTituloEleitoral()
  {
    return this.tituloEleitoral;
  }
  
  public final void setTituloEleitoral(String tituloEleitoral)
  {
    this.tituloEleitoral = tituloEleitoral;
  }

  public String getRg()
  {
    return this.rg;
  }
  
  public final void setRg(String rg)
  {
    this.rg = rg;
  }

  public String getEmitidoPor()
  {
    return this.emitidoPor;
  }
  
  public final void setEmitidoPor(String emitidoPor)
  {
    this.emitidoPor = emitidoPor;
  }

  /**
   * Returns the value stored by setValidoAPartirDe.
   */
  public String getValidoAPartitDe()
  {
    return this.validoAPartirDe;
  }
  
  public final void setValidoAPartirDe(String validoAPartirDe)
  {
    this.validoAPartirDe = validoAPartirDe;
  }

  public String getValidoAte()
  {
    return this.validoAte;
  }
  
  public final void setValidoAte(String validoAte)
  {
    this.validoAte = validoAte;
  }

  public String getEmitidoPara()
  {
    return this.emitidoPara;
  }
  
  public final void setEmitidoPara(String emitidoPara)
  {
    this.emitidoPara = emitidoPara; 
    
    String nomeFormatado = "";
    // Splits the name on commas, trims each part and ends every part with a line break, so CN=A,
    // OU=B, O=C becomes CN=A, OU=B and O=C on separate lines. Escaping is ignored, so a comma
    // inside a value also starts a new line. emitidoPara must be non-null, because the tokenizer
    // reads it at once.
    StringTokenizer st = new StringTokenizer(emitidoPara, ",");

    while (st.hasMoreTokens()){
    	String nome = st.nextToken().trim();
    	nomeFormatado = nomeFormatado+nome+"\n";
    }
    this.emitidoParaFormatado = nomeFormatado;    
  }

  public String getCpf()
  {
    return this.cpf;
  }
  
  public final void setCpf(String cpf)
  {
    this.cpf = cpf;
  }

  public String getCnpj()
  {
    return this.cnpj;
  }
  
  public final void setCnpj(String cnpj)
  {
    this.cnpj = cnpj;
  }

  public String getEmail()
  {
    return this.email;
  }
  
  public final void setEmail(String email)
  {
    this.email = email;
  }

  public String getEmissorCertificado()
  {
    return this.emissorCertificado;
  }
  
  public final void setEmissorCertificado(String emissorCertificado)
  {
    this.emissorCertificado = emissorCertificado;
  }
  
  public boolean isEICPBrasil()
  {
    return this.eICPBrasil;
  }
  
  public final void setEICPBrasil(boolean eICPBrasil)
  {
    this.eICPBrasil = eICPBrasil;
  }

  public boolean isECertificadoExpirado()
  {
    return this.eCertificadoExpirado;
  }
  
  public final void setECertificadoExpirado(boolean eCertificadoExpirado)
  {
    this.eCertificadoExpirado = eCertificadoExpirado;
  }

  public boolean isECertificadoRevogado()
  {
    return this.eCertificadoRevogado;
  }
  
  public final void setECertificadoRevogado(boolean eCertificadoRevogado)
  {
    this.eCertificadoRevogado = eCertificadoRevogado;
  }

  public boolean isECertificadoValido()
  {
    return this.eCertificadoValido;
  }
  
  public final void setECertificadoValido(boolean eCertificadoValido)
  {
    this.eCertificadoValido = eCertificadoValido;
  }

  public boolean isECadeiaValida()
  {
    return this.eCadeiaValida;
  }
  
  public final void setECadeiaValida(boolean eCadeiaValida)
  {
    this.eCadeiaValida = eCadeiaValida;
  }

/**
 * Null until setEmitidoPara is called, and an empty string when the name held nothing but commas.
 */
public String getEmitidoParaFormatado() {
	return this.emitidoParaFormatado;
}
}
