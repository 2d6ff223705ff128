package br.gov.branotor.icp;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.EnvelopeAssinatura;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.security.SignatureException;

/**
 * Each call builds a new PrdAssinaturaDigital, so proxy, port and CRL checking must be set before
 * calling. Until then they are null, null and false.
 */
public class VerificadorAssinatura {

	private String hostProxy;
	
	private String hostPort;

	private boolean crlCheck;
	
	public void setProxyAuthenticator(Authenticator proxyAuth){
	}
	
	public void setEVerificarCRL(boolean crlCheck) {
		this.crlCheck = crlCheck;
	}
		
	public EnvelopeAssinatura verificaAssinaturaPkcs7(File arquivo, File conteudo) {
		EnvelopeAssinatura env = null;
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);

		env = assinaturaICP.verificarPkcs7Destacado(arquivo, conteudo);
		return env;
	}

	public EnvelopeAssinatura verificaAssinaturaPkcs7(InputStream arquivo,InputStream conteudo) {
		EnvelopeAssinatura env = null;
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);
		env = assinaturaICP.verificarPkcs7Destacado(arquivo, conteudo);
		return env;
	}

	public EnvelopeAssinatura verificarPkcs7(byte[] arquivoEmb) throws SignatureException, IOException {
		EnvelopeAssinatura env = null;
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);
		env = assinaturaICP.verificarPkcs7Embutido(arquivoEmb);
		return env;
	}

	public EnvelopeAssinatura verificarPkcs7(byte[] arquivo, byte[] conteudo) {
		EnvelopeAssinatura env = null;
		env = verificaAssinaturaPkcs7(new ByteArrayInputStream(arquivo), new ByteArrayInputStream(conteudo));
		return env;
	}

	public EnvelopeAssinatura verificarDsig(byte[] conteudoAssinado, String xpath) {
		EnvelopeAssinatura env = null;
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);
		env = assinaturaICP.verificarXmlDsig(conteudoAssinado,xpath);
		return env;
	}
	
	public EnvelopeAssinatura verificarDsig(byte[] conteudoAssinado) {
		EnvelopeAssinatura env = null;
		PrdAssinaturaDigital assinaturaICP = new PrdAssinaturaDigital();
		assinaturaICP.setHostProxy(hostProxy);
		assinaturaICP.setHostPort(hostPort);
		assinaturaICP.setEVerificarCRL(crlCheck);
		env = assinaturaICP.verificarXmlDsig(conteudoAssinado);
		return env;
	}
	
	public void setHostProxy(String hostProxy) {
		this.hostProxy = hostProxy;
	}

	public void setHostPort(String hostPort) {
		this.hostPort = hostPort;
	}
	
	
}
