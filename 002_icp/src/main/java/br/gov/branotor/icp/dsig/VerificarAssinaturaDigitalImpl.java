/*
 * Checks the XML signature of a fixed file from main. readUtf8 decodes the file as UTF-8 and drops
 * a leading byte-order mark. verifyDsig then encodes the text back to UTF-8 bytes and passes them
 * with a CPF string to VerificadorAssinatura.verificarDsig. It wraps the first signer of the
 * returned envelope in an AssinaturaDTO, and main prints who that signer's user certificate was
 * issued to.
 */
package br.gov.branotor.icp.dsig;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.AssinanteInfo;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.AssinaturaDTO;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.EnvelopeAssinatura;
import br.gov.branotor.icp.VerificadorAssinatura;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.SignatureException;

public class VerificarAssinaturaDigitalImpl {

	private XmlSigner signer;
	
	
	private AssinaturaDTO verifyDsig(String xml,String cpf) throws SignatureException {
		AssinanteInfo info;
		try {
			EnvelopeAssinatura env = new  VerificadorAssinatura().verificarDsig(xml.getBytes("UTF-8"), cpf);
			// Only the first signer info is used; any further signers in the envelope are not
			// looked at.
			info = env.getAssinanteInfos()[0];
		} catch (UnsupportedEncodingException e) {
			// Encoding failures are rethrown as SignatureException, so callers of verifyDsig
			// handle a single checked exception type.
			throw new SignatureException("Erro verificação de assinatura xml",e.getCause());
		}
		
		return new AssinaturaDTO(info);
	}

	/**
	 * IOException from reading the file and SignatureException from verification are each printed,
	 * and main then ends.
	 */
	public static void main(String[] args) {
		VerificarAssinaturaDigitalImpl verificacao = new VerificarAssinaturaDigitalImpl();
		verificacao.signer = new XmlSigner();
		try {
			AssinaturaDTO assinatura = verificacao.verifyDsig(readUtf8(new FileInputStream("D:/Java/eclipse-ganymede-sr2/workspace/PrdCertificacaoDigitalSmarrA1Ass/arquivos/Enviados/20100708_EnviarLoteRps100.xml")),
					"12345678909");
			System.out.println(assinatura.getCertificadoUsuario().getEmitidoPara());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the text one character at a time in a StringBuffer. At the end it closes the given
	 * InputStream itself rather than the reader wrapped around it.
	 */
	private static String readUtf8(InputStream in) throws IOException {
		InputStreamReader isr = new InputStreamReader(in, "UTF-8");
		StringBuffer stb = new StringBuffer();
		BufferedReader br = new BufferedReader(isr);
		// Desconsiderar utf-8 bom byte inicial
		int c = br.read();
		// Only the first character is tested for the BOM; an empty stream gives -1 and nothing.
		if (c != 65279 && c != -1)
			stb.append((char) c);
		while ((c = br.read()) > -1)
			stb.append((char) c);
		in.close();
		return stb.toString();
	}

}
