/*
 * Extends BouncyCastle's X509CertificateObject with readers for four things: a
 * subject-alternative-name value under a fixed OID, the first CRL distribution point string, the
 * last CN of the subject, and a date check. The constructor is private, so instances come only
 * from fromCertificate, which re-parses the DER encoding of any X509Certificate. Both extension
 * readers first unwrap the OCTET STRING that getExtensionValue returns and then parse the DER
 * structure inside it.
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

public class X509CertificatePrd
extends X509CertificateObject
{
    private X509CertificatePrd(X509CertificateStructure c) throws CertificateParsingException
    {
        super(c);
    }
    
    /**
     * checkValidity() compares against the current time. Expired and not-yet-valid both give
     * false; any other outcome gives true.
     */
    public boolean hasValidDate()
    {
    	boolean isValid = true;
    	
    	try {
			this.checkValidity();
		} catch (CertificateExpiredException e) 
		{
			isValid = false;
		} catch (CertificateNotYetValidException e) {
			isValid = false;
		}
    	
    	return isValid;
    }
    
    /**
     * Returns an empty string when there is no SubjectAlternativeName extension. Returns null when
     * the extension exists but no otherName carries the OID in strOidCPF. Otherwise returns the
     * eleven characters at indexes 8 to 18 of that otherName's value. A value shorter than 19
     * characters makes substring throw StringIndexOutOfBoundsException.
     */
    public String getStrCPF() throws IOException
    {
		String cpf = null;
		String strOidCPF = "2.16.76.1.3.1" ;
		byte[] extensionValue = getExtensionValue(X509Extensions.SubjectAlternativeName.getId());
		boolean cpfEncontrado = false;
		if (extensionValue != null) {
			ASN1InputStream derInputStream = new ASN1InputStream(
					new ByteArrayInputStream(extensionValue));
			DERObject derObject;
			derObject = derInputStream.readObject();
	
			ASN1OctetString octs = ASN1OctetString.getInstance(derObject);
			ASN1InputStream octsInputStream = new ASN1InputStream(
					new ByteArrayInputStream(octs.getOctets()));
	
			derObject = octsInputStream.readObject();
			ASN1Sequence seq = ASN1Sequence.getInstance(derObject);
			
			for(int i = 0 ; i < seq.size() ; i ++)
			{
				ASN1TaggedObject generalName = (ASN1TaggedObject)seq.getObjectAt(i);
				// Only otherName entries are searched. Each holds an OID followed by a tagged
				// value, so the value is read at y+1, right after the matching OID.
				if( generalName.getTagNo() == GeneralName.otherName)
				{
					ASN1Sequence otherName = DERSequence.getInstance(generalName.getObject());
					for(int y = 0; y < otherName.size() ; y ++ )
					{
						if(   otherName.getObjectAt(y) instanceof DERObjectIdentifier)
						{
							
							 if(strOidCPF.equals(((DERObjectIdentifier)otherName.getObjectAt(y)).getId())
									 && otherName.getObjectAt(y+1) instanceof DERTaggedObject)
							 {
								 DERTaggedObject tagged = (DERTaggedObject) otherName.getObjectAt(y+1);
								 DERString derString = null;
								 ASN1OctetString octets = null;
								 
								 // The tagged value may be an octet string, decoded with the
								 // platform default charset, or any DERString; both go through the
								 // same substring(8, 19) cut.
								 if( tagged.getObject() instanceof ASN1OctetString)
								 {
									 octets = (ASN1OctetString) tagged.getObject();
								 }
								 else
								 {
									 derString = (DERString) tagged.getObject();
								 }
								
								if(octets != null)
								{
									 cpf = new String(octets.getOctets());
									 cpf  = cpf.substring(8, 19);
									 cpfEncontrado = true;
									 break;
								}
								else if( derString != null)
								{	
									cpf  = derString.getString().substring(8, 19);
									cpfEncontrado = true;
									break;
								}
								
							 }
						}
					}
				}
				
				// The earlier break only leaves the inner loop; this flag then stops the outer
				// loop at the first match.
				if(cpfEncontrado){
					break;
				}
			}
		} 
		else
		{
			cpf = "";
		}
		return cpf;
    }
    
    /**
     * The certificate must carry the CRLDistributionPoints extension; without it extensionValue is
     * null and ByteArrayInputStream throws NullPointerException. The method returns the first
     * string that collectStrings finds in document order.
     */
    public String getCrlDistributionPoint() throws IOException
    {
    	String distributionPoint = null;
        byte[] extensionValue = getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
		ASN1InputStream derInputStream = new ASN1InputStream(
				new ByteArrayInputStream(extensionValue));
		DERObject derObject;
		derObject = derInputStream.readObject();

		ASN1OctetString octs = ASN1OctetString.getInstance(derObject);
		ASN1InputStream octsInputStream = new ASN1InputStream(
				new ByteArrayInputStream(octs.getOctets()));

		derObject = octsInputStream.readObject();
		
		Vector urlPt = this.collectStrings(derObject);
		
		if(urlPt != null)
			distributionPoint = (String) urlPt.get(0);
	
		return distributionPoint;
    }

    /**
     * Depth-first walk. A sequence joins its children's results in order, and an explicit
     * non-empty tag recurses into its content. Any other tagged object has its content read as a
     * DEROctetString, whose bytes become a String in the platform charset. Objects of any other
     * type give null and add nothing.
     */
    private Vector collectStrings(DERObject derObject)
    {
    	Vector strings = null;
    	if (derObject instanceof DERSequence)
	    {
	    	strings = new Vector();
	    	DERSequence der = (DERSequence) derObject;
	    	
	    	Enumeration enumeration = der.getObjects(); 
	    	while (enumeration.hasMoreElements()) 
	    	{
		       DERObject object = (DERObject)enumeration.nextElement(); 
	    	  
		       Vector vec =  collectStrings(object);
		       if (vec != null)
		       {
		    	   strings.addAll(vec);
		       }
	    	}
	    }
	    else if (derObject instanceof DERTaggedObject )
	    {
	    	DERTaggedObject taggedObject = (DERTaggedObject) derObject;
	    	if (taggedObject.isExplicit() && !taggedObject.isEmpty())
	    	{
		    	strings = collectStrings(taggedObject.getObject());
	    	}
	    	else
	    	{
	    			DEROctetString octet = (DEROctetString) taggedObject.getObject();
	    			String str = new String(octet.getOctets());
	    			strings = new Vector();
			  	  	strings.add(str);	    			
	    	}
	    }
    	
    	return strings;
    }
		    		    
    /**
     * Takes the text after the last "CN=" up to the next comma, so "CN=A, OU=B" gives "A". Without
     * any "CN=", lastIndexOf returns -1 and the cut starts at index 2, so "O=X, C=BR" gives "X".
     */
    public String getSubjectName()
    {
    	String completeName = getSubjectDN().getName();
        String cn = completeName.substring(completeName.lastIndexOf("CN=") + 3);
        int indexEnd = cn.indexOf(",");
        return indexEnd != -1 ? cn.substring(0, indexEnd) : cn;
        
    }
    
    /**
     * Works with a certificate from any provider because it goes through getEncoded(); encoding or
     * parsing failures reach the caller.
     */
    public static X509CertificatePrd fromCertificate(X509Certificate c)
        throws CertificateEncodingException, CertificateParsingException,
        IOException
    {
        ASN1InputStream asn1InputStream = 
        	new ASN1InputStream(new ByteArrayInputStream(c.getEncoded()));

        ASN1Sequence asn1 = 
        	ASN1Sequence.getInstance(asn1InputStream.readObject());

        return new X509CertificatePrd(new X509CertificateStructure(asn1));
    }    
}
