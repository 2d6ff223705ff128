/*
 * Reads identity data from an X.509 certificate into string fields that the getters return.
 * setDados takes the name from the subject's first CN token and the e-mail from extractEmail. It
 * then walks the otherName entries of the SubjectAlternativeName extension and, by OID, slices
 * their text into person, company and voter fields. Every field starts as an empty string and
 * keeps its last value when an entry is missing or too short. nomeEmissor repeats the CN search on
 * any principal, and main runs setDados on one certificate file and prints six fields.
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

public class PrdExtCertificado {

	/**
	 * Most fields come from fixed-width slices of otherName text; tipoPessoa becomes "PF" or "PJ"
	 * only from OIDs 2.16.76.1.3.1 and 2.16.76.1.3.4 and stays empty otherwise.
	 */
	private String tipoPessoa = "", 
       numCpf = "", 
       numCnpj = "", 
       nome = "", 
       enderecoEmail = "", 
       dataNascimento = "", 
       numPisPasep = "", 
       numRg = "", 
       orgaoUf = "", 
       numCei = "", 
       numTituloEleitor = "",
       numZonaEleitoral = "", 
       numSecaoEleitoral = "",  
       municipioTitulo = "",  
       ufTitulo = "", 
       nomeResponsavel = "";

	public String getNome() {
		return nome;
	}

    public String getEnderecoemail() {
		return enderecoEmail;
	}

	public String getNumCnpj() {
		return numCnpj;
	}

    public String getNumCpf() {
		return numCpf;
	}

	public String getDataNascimento() {
		return dataNascimento;
	}
	
	public String getMunicipioTitulo(){
		return municipioTitulo;
	}
	
	public String getNomeResponsavel(){
		return nomeResponsavel;
	}
	
	public String getNumCEI(){
		return numCei;
	}
	
	public String getNumPisPasep(){
		return numPisPasep;
	}
	
	public String getNumRG(){
		return numRg;
	}

	public String getNumSecaoEleitoral(){
		return numSecaoEleitoral;
	}

    public String getNumTituloEleitor(){
		return numTituloEleitor;
	}
    
    public String getNumZonaEleitoral(){
		return numZonaEleitoral;
	}
    
    public String getOrgUF(){
		return orgaoUf;
	}
    
    public String getTipoPessoa(){
		return tipoPessoa;
	}
    
    public String getUfTitulo(){
		return ufTitulo;
	}    
        
	/**
	 * Fields are not reset first, so a second call on another certificate keeps any value it does
	 * not overwrite. Any failure is thrown as CertificateExtensionDetailException, and fields set
	 * before the failure keep their new values.
	 */
	public void setDados(X509Certificate certificado) throws CertificateExtensionDetailException {
		String informacao;
		// mantém o último valor lido entre as entradas do SubjectAltName
		String strValue = null;
		try {
			// find() looks for CN or cn anywhere in a token, so the first comma token holding
			// either, even inside an attribute value, supplies the name.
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
				// Keeps everything after the first '=', so the token "CN=Test User:123" gives
				// "Test User:123".
				elem = elem.substring(elem.indexOf("=") + 1, elem.length());
			} else {
				// Also reached for a subject with no tokens, where the loop body never runs.
				elem = "<desconhecido>";
			}
			nome = elem;
			DERObject ext;

			// Runs before the extension walk; if it throws, no otherName field changes in this
			// call and the exception is wrapped below.
			this.enderecoEmail = extractEmail(certificado);
			if ((ext = CertificateExtensionReader.getExtensionValue(certificado, X509Extensions.SubjectAlternativeName.getId())) != null) {
				// The value is cast to ASN1Sequence and each entry to DERTaggedObject; any other
				// shape ends as CertificateExtensionDetailException.
				ASN1Sequence asn1Seq = (ASN1Sequence) ext;

				for (int i = 0; i < asn1Seq.size(); i++) {
					DERTaggedObject generalName = (DERTaggedObject) asn1Seq
							.getObjectAt(i);

					// Only otherName entries (tag 0) hold an OID-value sequence; rfc822Name
					// (tag 1) is skipped because the e-mail comes from extractEmail.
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

					if (identifier.getId().compareTo("2.16.76.1.3.1") == 0){
						tipoPessoa = "PF";						
					}
					
					if (identifier.getId().compareTo("2.16.76.1.3.4") == 0){
						tipoPessoa = "PJ";						
					}
					
					if ((identifier.getId().compareTo("2.16.76.1.3.1") == 0) || 
						(identifier.getId().compareTo("2.16.76.1.3.4") == 0)
					   ) {
						
						informacao = strValue;
						
						// Both OIDs share this layout, sliced only at 45 or more characters. A
						// 50-character value gives 0-7 dataNascimento, 8-18 numCpf, 19-29
						// numPisPasep, 30-44 numRg, and 5 characters from 45 on for orgaoUf, which
						// is empty at exactly 45.
						if (informacao.length() >= 45){
							
							dataNascimento = informacao.substring(0, 8);
							
							numCpf = informacao.substring(8, 19);
							
							numPisPasep = informacao.substring(19, 30);
							
							numRg = informacao.substring(30, 45);
							
							orgaoUf = informacao.substring(45); 
							
						} 
						
					}					
					
					if (identifier.getId().compareTo("2.16.76.1.3.6") == 0){
						informacao = strValue;
					}
					
					if (identifier.getId().compareTo("2.16.76.1.3.5") == 0)
					{
						informacao = strValue;
						
						// Under 19 characters nothing changes. Otherwise 0-11 go to
						// numTituloEleitor, 12-14 to numZonaEleitoral, 15-18 to numSecaoEleitoral,
						// and the last two become ufTitulo. Length 30 gives municipio 19-27 and UF
						// 28-29; length 21 an empty municipio; lengths 19 and 20 clear both.
						if (informacao.length() >= 19){
							numTituloEleitor = informacao.substring(0,12);
							numZonaEleitoral = informacao.substring(12, 15);					
							numSecaoEleitoral = informacao.substring(15, 19);
							if (19 <= informacao.length()-2){
								municipioTitulo = informacao.substring(19, informacao.length()-2);
								ufTitulo = informacao.substring(informacao.length()-2);
							} else{
								municipioTitulo = "";
								ufTitulo = "";
							}
						}
					}				
					
					// The whole text is stored unsliced, so a later entry with the same OID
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
				 if ( certificado.getSubjectDN().getName().equals(certificado.getIssuerDN().getName()) )
				 {

				 }else{
				 }
				
			}
		} catch (Exception e){
			// rethrow never returns; putting throw before it lets the compiler see that the catch
			// block ends here.
			throw rethrow(new CertificateExtensionDetailException("Não foi possível ler os dados do certificado.", e));
		}
	}
	
	/**
	 * Returns the text after '=' in the first comma token containing CN or cn, or
	 * "<desconhecido>"; it reads whatever principal it is given and changes no field.
	 */
	public String nomeEmissor(X500Principal principal) {
		Pattern p = Pattern.compile("CN|cn");
		Matcher m;

		StringTokenizer st;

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
			elem = "<desconhecido>";
		}
		return elem;
		
	}
	/**
	 * Searches the subject's text form for the case-sensitive word EMAILADDRESS first and reads
	 * getSubjectAlternativeNames only when no token matches; that call is what can throw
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

    		Collection<?> subjectAlt;
    		
    		if ((subjectAlt = certificate.getSubjectAlternativeNames()) != null){
    			
    			for (Iterator<?> altNameIter = subjectAlt.iterator(); altNameIter.hasNext();)
	        	{
	                 // Each entry is a list of the Integer name type and its value; for rfc822Name
	                 // the value is a String, and the first such entry wins.
	                 List<?> altName = (List<?>)altNameIter.next();
	                 if (((Integer)altName.get(0)).intValue() == GeneralName.rfc822Name)
	                 {
	                	 elem = (String)altName.get(1);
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
	 * Parses one certificate with the X.509 CertificateFactory, closing the stream in finally even
	 * if parsing fails; any exception is only printed.
	 */
	public static void main(String[] args) {
		X509Certificate cert = null;
		InputStream is;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			is = new FileInputStream("D:/Java/eclipse-ganymede-sr2/workspace/PrdCertificacaoDigitalSmarrA1Ass/certificadoTeste.cer");
			try {
				cert = (X509Certificate) cf.generateCertificate(is);
			} finally {
				is.close();
			}
			PrdExtCertificado dados = new PrdExtCertificado();
			dados.setDados(cert);
			System.out.println(dados.getNome());			
			System.out.println(dados.getEnderecoemail());
			System.out.println(dados.getNomeResponsavel());
	        System.out.println(dados.getNumCnpj());
	        System.out.println(dados.getNumCpf());
	        System.out.println(dados.getDataNascimento());
			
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
