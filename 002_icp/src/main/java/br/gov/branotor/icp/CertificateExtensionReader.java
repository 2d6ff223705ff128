package br.gov.branotor.icp;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObject;

/**
 * Reads the value of one certificate extension as a Bouncy Castle ASN.1 object.
 */
public class CertificateExtensionReader {

    /**
     * Null when the certificate has no such extension, else the DER object inside the extension's
     * OCTET STRING.
     */
    public static DERObject getExtensionValue( X509Certificate certificado, String oid ) throws IOException {
        byte[] valor = certificado.getExtensionValue( oid );
        if ( valor == null )
            return null;

        ASN1OctetString octetos = ASN1OctetString.getInstance( new ASN1InputStream( valor ).readObject() );
        return new ASN1InputStream( octetos.getOctets() ).readObject();
    }
}
