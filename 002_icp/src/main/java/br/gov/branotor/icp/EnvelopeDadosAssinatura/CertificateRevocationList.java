package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.X509CRLObject;

/**
 * CRL X509 construida a partir de uma CertificateList.
 */
public final class CertificateRevocationList extends X509CRLObject {
    public CertificateRevocationList(CertificateList c) {
        super(c);
    }
}
