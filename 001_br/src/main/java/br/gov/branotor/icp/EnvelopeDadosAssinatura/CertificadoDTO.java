/*
 * Serializable carrier for the display data of one certificate: issuer and subject strings, date
 * strings, identity numbers, e-mail, a set of validity flags and the certificate object itself.
 * Every field is written through its own setter except emitidoParaFormatado. Only setEmitidoPara
 * writes that field, so the two name fields stay in step as long as callers go through that
 * setter.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

public class CertificadoDTO implements Serializable
{
	private String	emitidoPara;
	/**
	 * Multi-line copy of emitidoPara, with one comma-separated part per line; it has no setter of
	 * its own.
	 */
	private String	emitidoParaFormatado;
	private String	emitidoPor;
	/**
	 * Dates are kept as preformatted text; AssinaturaDTO writes them as day/month/year.
	 */
	private String	validoAPartitDe;
	private String	validoAte;
	private String	rg;
	private String	tituloEleitoral;
	private String	tipo;
	private String	cpf;
	private String	cnpj;
	private String	email;
	/**
	 * AssinaturaDTO fills this from PrdExtCertificado.getTipoPessoa(), not from the issuer DN,
	 * which goes to emitidoPor.
	 */
	private String	emissorCertificado;
	private boolean eICPBrasil;
	private boolean eCertificadoExpirado;
	private boolean eCertificadoRevogado;
	private boolean eCertificadoValido;
	private boolean eCadeiaValida;
	/**
	 * Only the signer DTO built by AssinaturaDTO sets this. java.security.cert.Certificate is
	 * Serializable, so the field does not stop the DTO from being serialized.
	 */
	private X509Certificate certificate;

	public X509Certificate getCertificate() {
		return certificate;
	}
	public final void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	public String getTipo() {
		return tipo;
	}
	public final void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getTituloEleitoral() {
		return tituloEleitoral;
	}
	public final void setTituloEleitoral(String tituloEleitoral) {
		this.tituloEleitoral = tituloEleitoral;
	}
	public String getRg() {
		return rg;
	}
	public final void setRg(String rg) {
		this.rg = rg;
	}
	public String getEmitidoPor() {
		return emitidoPor;
	}
	public final void setEmitidoPor(String emitidoPor) {
		this.emitidoPor = emitidoPor;
	}
	public String getValidoAPartitDe() {
		return validoAPartitDe;
	}
	public final void setValidoAPartitDe(String validoAPartitDe) {
		this.validoAPartitDe = validoAPartitDe;
	}
	public String getValidoAte() {
		return validoAte;
	}
	public final void setValidoAte(String validoAte) {
		this.validoAte = validoAte;
	}
	public String getEmitidoPara() {
		return emitidoPara;
	}
	/**
	 * Stores the argument, then splits it on commas, trims each part and appends a newline after
	 * every part, the last one included. For example "CN=A, O=B, C=BR" becomes
	 * "CN=A\nO=B\nC=BR\n", and an empty string gives an empty result. A null argument is stored
	 * first and then makes the StringTokenizer throw NullPointerException, which leaves
	 * emitidoParaFormatado unchanged.
	 */
	public final void setEmitidoPara(String emitidoPara) {
		this.emitidoPara = emitidoPara;
		
		String retorno = "";
		StringTokenizer tokenizer = new StringTokenizer(emitidoPara, ",");
		String parte = "";
		while (tokenizer.hasMoreTokens()) {
			parte = tokenizer.nextToken().trim();
			retorno += parte + "\n";
		}
		this.emitidoParaFormatado  = retorno;
	}
	public String getCpf() {
		return cpf;
	}
	public final void setCpf(String cpf) {
		this.cpf = cpf;
	}
	public String getCnpj() {
		return cnpj;
	}
	public final void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
	public String getEmail() {
		return email;
	}
	public final void setEmail(String email) {
		this.email = email;
	}
	public String getEmissorCertificado() {
		return emissorCertificado;
	}
	public final void setEmissorCertificado(String emissorCertificado) {
		this.emissorCertificado = emissorCertificado;
	}
	public boolean isEICPBrasil() {
		return eICPBrasil;
	}
	public final void setEICPBrasil(boolean eICPBrasil) {
		this.eICPBrasil = eICPBrasil;
	}
	public boolean isECertificadoExpirado() {
		return eCertificadoExpirado;
	}
	public final void setECertificadoExpirado(boolean eCertificadoExpirado) {
		this.eCertificadoExpirado = eCertificadoExpirado;
	}
	public boolean isECertificadoRevogado() {
		return eCertificadoRevogado;
	}
	public final void setECertificadoRevogado(boolean eCertificadoRevogado) {
		this.eCertificadoRevogado = eCertificadoRevogado;
	}
	public boolean isECertificadoValido() {
		return eCertificadoValido;
	}
	public final void setECertificadoValido(boolean eCertificadoValido) {
		this.eCertificadoValido = eCertificadoValido;
	}
	public boolean isECadeiaValida() {
		return eCadeiaValida;
	}
	public final void setECadeiaValida(boolean eCadeiaValida) {
		this.eCadeiaValida = eCadeiaValida;
	}
	public String getEmitidoParaFormatado() {
		return emitidoParaFormatado;
	}
	
}
