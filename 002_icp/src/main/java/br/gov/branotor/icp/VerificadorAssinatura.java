/*
 * Fronts signature checks by building a new PrdAssinaturaDigital for each call, copying the proxy
 * host, port and CRL flag into it, and delegating detached PKCS#7, embedded PKCS#7 or XML-DSig
 * verification. The three settings are read at call time, so setters affect only later calls;
 * unset, they are null, null and false. Only verificarPkcs7(byte[]) declares checked exceptions.
 */
package br.gov.branotor.icp;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.EnvelopeAssinatura;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.security.SignatureException;

public class VerificadorAssinatura {

	private String hostProxy;
	
	private String hostPort;

	private boolean crlCheck;
	
	public void setProxyAuthenticator(Authenticator proxyAuth){
	}
	
	public void setEVerificarCRL(boolean crlCheck) {
		this.crlCheck = crlCheck;
	}
		
	public EnvelopeAssinatura verificaAssinaturaPkcs7(File conteudo, File assinatura) {
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);

		return assinaturaICP.verificarPkcs7Destacado(conteudo, assinatura);
	}

	public EnvelopeAssinatura verificaAssinaturaPkcs7(InputStream conteudo,InputStream assinatura) {
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);
		return assinaturaICP.verificarPkcs7Destacado(conteudo, assinatura);
	}

	/**
	 * Embedded form: the content and its signature come in one byte array.
	 */
	public EnvelopeAssinatura verificarPkcs7(byte[] arquivoEmb) throws SignatureException, IOException {
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);
		return assinaturaICP.verificarPkcs7Embutido(arquivoEmb);
	}

	public EnvelopeAssinatura verificarPkcs7(byte[] conteudo, byte[] assinatura) {
		// Wraps both arrays in streams and goes through the stream overload, so it uses the same
		// settings.
		return verificaAssinaturaPkcs7(new ByteArrayInputStream(conteudo), new ByteArrayInputStream(assinatura));
	}

	/**
	 * The cpf argument is passed through to verificarXmlDsig; the one-argument overload calls it
	 * without one.
	 */
	public EnvelopeAssinatura verificarDsig(byte[] conteudoAssinado, String cpf) {
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);
		return assinaturaICP.verificarXmlDsig(conteudoAssinado,cpf);
	}
	
	public EnvelopeAssinatura verificarDsig(byte[] conteudoAssinado) {
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);
		return assinaturaICP.verificarXmlDsig(conteudoAssinado);
	}
	
	public void setHostProxy(String hostProxy) {
		this.hostProxy = hostProxy;
	}

	public void setHostPort(String hostPort) {
		this.hostPort = hostPort;
	}
	
	
}
