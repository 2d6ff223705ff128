/*
 * Reads a smaller set of identity fields from an X.509 certificate: the first CN token as name,
 * the e-mail from extractEmail, and from SubjectAlternativeName otherName entries the date and CPF
 * slices plus the whole text of three OIDs. loadData is private and only main calls it, reading
 * the fields directly since there are no getters. Fields start empty and keep that value when an
 * entry is absent or too short. Failures leave loadData as CertificateExtensionDetailException
 * through rethrow.
 */
package br.gov.branotor.icp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;

public class PrdExtCertificadoRFB41 {

	/**
	 * Unlike PrdExtCertificado, no person type, PIS/PASEP, RG or voter fields are kept here.
	 */
	private String numCpf = "", numCnpj = "", nome = "", enderecoEmail = "", dataNascimento = "", numCei = "", nomeResponsavel = "";

	/**
	 * Overwrites fields without clearing them, so running it again on another certificate keeps
	 * values that certificate lacks.
	 */
	private void loadData(X509Certificate certificado) {
		String informacao;
		// mantém o último valor lido entre as entradas do SubjectAltName
		String strValue = null;
		try {
			Pattern p = Pattern.compile("CN|cn");
			Matcher m;

			StringTokenizer st;

			X500Principal principal = certificado.getSubjectX500Principal();
			
			informacao = principal.toString();

			st = new StringTokenizer(informacao, ",", false);
			int numtokens = st.countTokens();

			int x = 0;
			boolean encontrado = false;
			String elem = null;
			while (x < numtokens & !encontrado) {
				elem = st.nextElement().toString();
				m = p.matcher(elem);
				encontrado = m.find();
				x++;
			}
			if (encontrado) {
				// Keeps everything after the first '=', so "CN=Test User:123" gives "Test
				// User:123".
				elem = elem.substring(elem.indexOf("=") + 1, elem.length());
			} else {
				elem = "<desconhecido>";
			}
			nome = elem;
			DERObject ext;

			// Runs before the extension walk; if it throws, no otherName field changes in this
			// call.
			this.enderecoEmail = extractEmail(certificado);
			if ((ext = CertificateExtensionReader.getExtensionValue(certificado, X509Extensions.SubjectAlternativeName.getId())) != null) {
				// The value is cast to ASN1Sequence and each entry to DERTaggedObject; any other
				// shape ends in the wrapped exception.
				ASN1Sequence asn1Seq = (ASN1Sequence) ext;

				for (int i = 0; i < asn1Seq.size(); i++) {
					DERTaggedObject generalName = (DERTaggedObject) asn1Seq
							.getObjectAt(i);

					// Only otherName entries (tag 0) hold an OID-value sequence; the e-mail comes
					// from extractEmail.
					if (generalName.getTagNo() != GeneralName.otherName) {
						continue;
					}

					DERSequence otherName = (DERSequence) generalName.getObject();

					DERObjectIdentifier identifier = (DERObjectIdentifier) otherName
							.getObjectAt(0);
	
					DERTaggedObject taggedValue = (DERTaggedObject) otherName
							.getObjectAt(1);
	
	                DERObject asn1Value = taggedValue.getObject();
	
	                if (asn1Value instanceof DERUTF8String) {
	                    strValue = DERUTF8String.getInstance(asn1Value).getString();
	                } else if (asn1Value instanceof DEROctetString) {
	                    // new String(byte[]) decodes the octets with the platform default charset.
	                    strValue = new String(((DEROctetString)asn1Value).getOctets());
	                } else if (asn1Value instanceof DERPrintableString) {
	                    strValue = ((DERPrintableString)asn1Value).getString();
	                }
		
					if (identifier.getId().compareTo("2.16.76.1.3.1") == 0
							||
							identifier.getId().compareTo("2.16.76.1.3.4") == 0)
					{
						informacao = strValue;
						
						// Sliced only at 45 or more characters: 0-7 go to dataNascimento and 8-18
						// to numCpf; everything from 19 on is not stored.
						if (informacao.length() >= 45){
							
							dataNascimento = informacao.substring(0, 8);
							
							numCpf = informacao.substring(8, 19);
							
						} 
						
					}
		
					if (identifier.getId().compareTo("2.16.76.1.3.6") == 0)
					{
						informacao = strValue;
					}
		
					if (identifier.getId().compareTo("2.16.76.1.3.5") == 0)
					{
						informacao = strValue;
					}
		
					// An entry with this OID was already sliced above, and this block sets the
					// same two values again from the same text.
					if (identifier.getId().compareTo("2.16.76.1.3.4") == 0)
					{
						informacao = strValue;
						
						if (informacao.length() >= 45){
							
							dataNascimento = informacao.substring(0, 8);
							
							numCpf = informacao.substring(8, 19);
							
						} 
						
					}
		
					// The whole text is stored unsliced; a later entry with the same OID
					// overwrites an earlier one.
					if (identifier.getId().compareTo("2.16.76.1.3.2") == 0) {
						nomeResponsavel = strValue;
					}
					
					if (identifier.getId().compareTo("2.16.76.1.3.3") == 0) {
						numCnpj = strValue;
					}
					
					if (identifier.getId().compareTo("2.16.76.1.3.7") == 0) {
						numCei = strValue;
					}
				}
			} else {
				 if ( certificado.getSubjectDN().getName().equals(certificado.getIssuerDN().getName()) ){

				 }else{
				 }
				
			}
		} catch (Exception e){
			// rethrow lets this checked exception leave loadData, which has no throws clause, and
			// never returns.
			throw rethrow(new CertificateExtensionDetailException("Não foi possível ler os dados do certificado.", e));
		}
	}
	
	/**
	 * Searches the subject's text form for the case-sensitive word EMAILADDRESS first; only
	 * without a match does it read getSubjectAlternativeNames, which can throw
	 * CertificateParsingException.
	 */
	private static String extractEmail(X509Certificate certificate) throws CertificateParsingException {

        Pattern p = Pattern.compile("EMAILADDRESS");
        Matcher m;

        StringTokenizer st;

        X500Principal principal = certificate.getSubjectX500Principal();

        String informacao = principal.toString();
        st = new StringTokenizer(informacao, ",", false);

        int numtokens = st.countTokens();

        int x = 0;
        boolean encontrado = false;
        String elem = null;
        while (x < numtokens & !encontrado) {
                elem = st.nextElement().toString();
                m = p.matcher(elem);
                encontrado = m.find();
                x++;
        }


        if (encontrado) {
                elem = elem.substring(elem.indexOf("=") + 1, elem.length());
        } else {

    		Collection subjectAlt;
    		
    		if ((subjectAlt = certificate.getSubjectAlternativeNames()) != null){
    			Iterator altNameIter = subjectAlt.iterator();
    			List name;
    			while (altNameIter.hasNext()){
    				name = (List)altNameIter.next();
    				// Entries are lists of an Integer name type and its value; the first
    				// rfc822Name entry supplies the String address.
    				if (((Integer)name.get(0)).intValue() == GeneralName.rfc822Name){
    					elem = (String)name.get(1);
    					encontrado = true;
    					break;
    				}
    			}

    		}
    		
    		if (!encontrado){
    			elem = "<desconhecido>";
    		}        	
        
        }
        return elem;
	}

	/**
	 * The undeclared checked exception from loadData is still caught by catch Exception and
	 * printed, as is any parsing or file error.
	 */
	public static void main(String[] args) {
		X509Certificate cert = null;
		InputStream is;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			is = new FileInputStream("C:/eclipse-europa/workspace/PrdCertificacaoDigitalSmarrA1Ass/certificadoPessoa.cer");
			try {
				cert = (X509Certificate) cf.generateCertificate(is);
			} finally {
				is.close();
			}
			PrdExtCertificadoRFB41 dados = new PrdExtCertificadoRFB41();
			dados.loadData(cert);
			System.out.println(dados.nome);			
			System.out.println(dados.enderecoEmail);
			
			System.out.println(dados.numCpf);
			System.out.println(dados.dataNascimento);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Lança a exceção verificada sem declará-la na assinatura do método
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
