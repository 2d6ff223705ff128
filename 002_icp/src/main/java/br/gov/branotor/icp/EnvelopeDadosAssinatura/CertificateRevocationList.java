/*
 * Wraps a parsed ASN.1 CertificateList as a Bouncy Castle X509CRLObject, and fromCrl converts any
 * X509CRL into this type by re-reading its DER encoding into that structure.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.X509CRLObject;

/**
 * CRL X509 construida a partir de uma CertificateList.
 */
public final class CertificateRevocationList extends X509CRLObject {
    public CertificateRevocationList(CertificateList c) throws CRLException {
        super(c);
    }

    /*
     * Construtor simples para converter objetos X509CRL.
     */
    public static CertificateRevocationList fromCrl(X509CRL crl) throws CRLException, IOException {
        // Only the first ASN.1 object of the encoding is read, and it must be the CRL's top-level
        // sequence for CertificateList.getInstance to accept it.
        ASN1InputStream asn1 = new ASN1InputStream(crl.getEncoded());
        return new CertificateRevocationList(CertificateList.getInstance(asn1.readObject()));
    }
}
