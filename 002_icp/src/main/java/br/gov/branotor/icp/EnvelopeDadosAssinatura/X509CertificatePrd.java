/*
 * Extends the Bouncy Castle certificate object with four helpers: a validity-date check, reading a
 * CPF value from an otherName entry of the Subject Alternative Name, the first string of the CRL
 * Distribution Points extension, and the last CN of the subject. Instances are made only through
 * fromCertificate, which re-parses any X509Certificate from its DER encoding. Both extension
 * readers first unwrap the OCTET STRING that getExtensionValue returns, then parse the extension's
 * own structure.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Certificado X509 com acesso ao CPF do titular, ao ponto de distribuicao de CRL
 * e ao nome do titular.
 */
public class X509CertificatePrd extends X509CertificateObject {

    /**
     * Private so that all construction goes through fromCertificate.
     */
    private X509CertificatePrd(X509CertificateStructure c) throws CertificateParsingException {
        super(c);
    }

    /**
     * Verifica se é válido na datas de validade
     *
     * @return verdadeiro-falso
     */
    public boolean hasValidDate() {
        // checkValidity with no argument tests against the current time; an expired or a
        // not-yet-valid certificate gives false.
        boolean retorno = false;
        try {
            this.checkValidity();
            retorno = true;
        } catch (CertificateExpiredException ce) {
            retorno = false;
        } catch (CertificateNotYetValidException ne) {
            retorno = false;
        }
        return retorno;
    }

    /**
     * Retorna o CPF do titular, lido do campo 2.16.76.1.3.1 do
     * SubjectAlternativeName (caracteres 8 a 18 do valor).
     *
     * @return String do CPF, vazia se o certificado nao tiver SubjectAlternativeName
     *         e null se o campo nao for encontrado
     */
    public String getStrCPF() throws IOException {
        // Stays null unless the OID is found, while a missing extension sets it to empty, so
        // callers can tell the two cases apart.
        String strCPF = null;

        boolean cpfEncontrado = false;

        byte[] value =
            this.getExtensionValue(X509Extensions.SubjectAlternativeName.getId());

        if (value != null) {
            // getExtensionValue returns the extension wrapped in an OCTET STRING, and its octets
            // hold the GeneralNames SEQUENCE.
            ASN1OctetString oct =
                ASN1OctetString.getInstance(new ASN1InputStream(new ByteArrayInputStream(value)).readObject());


            ASN1InputStream asn1In =
                    new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));

            ASN1Sequence seq =
                ASN1Sequence.getInstance(asn1In.readObject());


            for ( int i = 0; i < seq.size(); i++ ) {

                // Each GeneralName is a context-tagged choice, and only otherName entries are
                // searched.
                ASN1TaggedObject tagged = (ASN1TaggedObject)seq.getObjectAt(i);
                if (tagged.getTagNo() == GeneralName.otherName) {
                    ASN1Sequence s = DERSequence.getInstance(tagged.getObject());

                    // Procurar no sequence, o objeto cujo o ID seja
                    // igual a 2.16.76.1.3.1 e procurar o proximo objecto (depois do ID )
                    for ( int j = 0; j < s.size(); j++ ) {
                        // The otherName sequence holds the type OID followed by a tagged value,
                        // and the value is taken from the element right after the matching OID.
                        if ( s.getObjectAt(j) instanceof DERObjectIdentifier &&
                                "2.16.76.1.3.1".equals(((DERObjectIdentifier)s.getObjectAt(j)).getId()) &&
                                s.getObjectAt(j + 1) instanceof DERTaggedObject ) {
                            DERTaggedObject taggedObject = (DERTaggedObject)s.getObjectAt(j + 1);
                            DERObject derObjTaggedObject = taggedObject.getObject();
                            // The value may be parsed either as an octet string or as a string
                            // type, so both are handled. substring(8, 19) keeps 11 characters, for
                            // example characters 8 through 18 of a 30-character value. A value
                            // shorter than 19 characters throws StringIndexOutOfBoundsException.
                            if (derObjTaggedObject instanceof ASN1OctetString){
                                ASN1OctetString 
                                        octString = 
                                            (ASN1OctetString)(taggedObject.getObject());
                                if ( octString != null ) {
                                    // new String uses the platform default charset to turn the
                                    // bytes into text.
                                    strCPF = new String(octString.getOctets()).substring(8, 19);
                                    cpfEncontrado = true;

                                    break;
                                }
                            } else {
                                DERString derString =
                                    (DERString)(taggedObject.getObject());
                                if ( derString != null ) {
                                    strCPF = derString.getString().substring(8, 19);
                                    cpfEncontrado = true;

                                    break;
                                }
                            }
                        }
                    }
                }
                // Stops scanning the remaining GeneralNames once a value has been found.
                if ( cpfEncontrado ) {
                    break;
                }
            }
        } else {
            strCPF = "";
        }

        return strCPF;
    }

    /**
     * Metodo que devolve a indicação de distribuição de CRL
     * @return string que representa a distribuição de CRL.
     */
    public String getCrlDistributionPoint() throws IOException {
    	String crlDistPoint = null;
        ASN1InputStream asn1In;
    	byte[] distributionPoints = this.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
        // A certificate without the CRL Distribution Points extension yields null.
        if (distributionPoints == null) {
            return crlDistPoint;
        }
        
    	asn1In = new ASN1InputStream(new ByteArrayInputStream(distributionPoints));
    	// The second stream unwraps the OCTET STRING from getExtensionValue, so the next read
    	// returns the CRLDistributionPoints SEQUENCE itself.
    	asn1In = new ASN1InputStream(new ByteArrayInputStream(ASN1OctetString.getInstance(asn1In.readObject()).getOctets()));

    	// All strings in the extension are collected in the order they appear, and only the first
    	// is returned, such as the first URI of the first distribution point.
    	Vector servers = extractStrings(asn1In.readObject());
        if (servers != null) { 
         	crlDistPoint = (String)servers.get(0);
        } 
        
        return crlDistPoint;
	}

    
    /**
     * Metodo que extrai uma string por vez da sequencia ASN1
     * @param derObj
     */
    private Vector extractStrings(DERObject derObj) {
        // Flattens nested sequences by recursion and concatenates each child's strings in order;
        // children that yield null are skipped.
        if (derObj instanceof DERSequence) {
            Vector res = new Vector();
            DERSequence derSeq = (DERSequence)derObj;
            
            Enumeration e = derSeq.getObjects();
        	
        	while (e.hasMoreElements()) {
	        	 Vector tmpVect = extractStrings((DERObject)e.nextElement());
	             if (tmpVect != null)	 {
	                 res.addAll(tmpVect);
	             }
        	}
        	
        	return res;
        	
        } else if (derObj instanceof DERTaggedObject) {
            DERTaggedObject taggedObj = (DERTaggedObject)derObj;
            
            // An explicit, non-empty tag wraps another full object, so recursion continues into
            // it. Otherwise the content is read as a DEROctetString, which is how the parser
            // returns implicitly tagged primitive values such as a URI GeneralName.
            if (taggedObj.isExplicit() && (!taggedObj.isEmpty())) {
            	return extractStrings(taggedObj.getObject());
            } else {
                DEROctetString derString = (DEROctetString)taggedObj.getObject();
                Vector res = new Vector();
                res.add(new String(derString.getOctets()));
                
                return (res);
            }
        } else {
        	// Any other object type contributes nothing.
        	return null;
        }
    }    

    /*
     * Construtor simples para converter objetos X509Certificate.
     */
    public static X509CertificatePrd fromCertificate(X509Certificate certificado)
            throws CertificateEncodingException, CertificateParsingException, IOException
    {
        // Re-reads the certificate's DER encoding so an X509Certificate from any provider can
        // become an X509CertificatePrd.
        byte[] encoded = certificado.getEncoded();
        ASN1InputStream asn1 = new ASN1InputStream(new ByteArrayInputStream(encoded));
        ASN1Sequence seq = ASN1Sequence.getInstance(asn1.readObject());
        X509CertificateStructure cs = new X509CertificateStructure(seq);
        return new X509CertificatePrd(cs);
    }
    
	
    /**
     * Metodo que retorna o CommonName (CN) do objeto X509.
     */
    public String getSubjectName() {
        // Takes the text after the last "CN=" up to the next comma. For "O=Org,CN=Alpha,OU=Unit"
        // the CN starts at index 6, substring(9) gives "Alpha,OU=Unit", and cutting at the comma
        // leaves "Alpha". Without a CN, lastIndexOf gives -1 and substring(2) drops the first two
        // characters.
        String name = getSubjectDN().getName();
        
        // Encontrando o ultimo CN
        int index = name.lastIndexOf("CN=");
        
        name = name.substring(index + 3);
        
        int commaIndex = name.indexOf(",");
        
        if (commaIndex != -1)
            name = name.substring(0,commaIndex);
        
        return name;
    }
    
}
