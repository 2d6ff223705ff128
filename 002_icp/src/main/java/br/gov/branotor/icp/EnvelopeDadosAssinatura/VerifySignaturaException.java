package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.security.SignatureException;

/**
 * Exceção personalizada, disparada quando o conteúdo e o digesto não conferem.
 */
public class VerifySignaturaException extends SignatureException {

	public VerifySignaturaException() {
		super();
	}

	public VerifySignaturaException(String mensagem) {
		super(mensagem);
	}
}
