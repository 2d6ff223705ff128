/*
 * Parses a DER-encoded PKCS#7 ContentInfo of type signedData and keeps its certificates, CRLs,
 * version and digest algorithm identifiers. During construction it checks each signer's signature
 * against the detached content. For each SignerInfo it finds the certificate matching by issuer
 * and serial number, then builds a Signature engine for the named algorithms, plus a MessageDigest
 * when signed attributes are present. update and verify share those engines: update routes content
 * to the digest or the signature engine, and verify completes the check. Malformed input fails
 * with SecurityException, and a signature that does not verify fails with SignatureException.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Verifica se a assinatura gerada externamente é válida e gera o certificado para
 * a verificação posterior da assinatura.
 *
 */
public final class SignedDataVerifier implements PKCSObjectIdentifiers {

    /**
     * The parsed SignedData, also exposed so callers can walk its SignerInfos.
     */
    private SignedData signedData;
    private int version;
    private Set digestAlgorithms;
    private Collection certificates;
    private Collection crls;
    /**
     * Certificate whose issuer and serial number match the SignerInfo being processed; its public
     * key is used for verification.
     */
    private X509Certificate signerCertificate;
    private byte[] signature;
    private String digestAlgorithmOid;
    private String encryptionAlgorithmOid;
    /**
     * This engine and the fields below hold the state of the last SignerInfo processed, and update
     * and verify work on them.
     */
    private Signature signatureEngine;
    private ASN1Set signedAttributes;
    private MessageDigest digestEngine;

    /**
     * Construtor
     * @param conteudo
     * @param assinatura
     */
    public SignedDataVerifier(byte []conteudo,
            byte []assinatura) throws CertificateParsingException, CRLException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        // Fixes the provider to "BC", so Bouncy Castle must be registered with the JCA or
        // getInstance throws NoSuchProviderException.
        this(conteudo, assinatura, "BC");
    }

    private SignedDataVerifier(byte []conteudo,
            byte []assinatura, String provider) throws CertificateParsingException,
            CRLException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException {
        DERObject obj = null;

        // assinatura holds the whole PKCS#7 structure; the signed content is detached and arrives
        // separately in conteudo.
        ASN1InputStream p7aIn = new ASN1InputStream(new ByteArrayInputStream(assinatura));
        ContentInfo contentInfo;

        try {
            obj = p7aIn.readObject();
        } catch (IOException e) {
            throw new SecurityException(
                    "can't decode PKCS7SignedData object");
        }

        // A ContentInfo is an ASN.1 SEQUENCE, so anything else is rejected before
        // ContentInfo.getInstance tries to read it.
        if (!(obj instanceof ASN1Sequence)) {
            throw new SecurityException(
                    "Not a valid PKCS#7 object - not a sequence");
        }

        contentInfo = ContentInfo.getInstance(obj);

        // Only the signedData content type is accepted; any other type is refused, with its OID
        // included in the message.
        if (!contentInfo.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
            throw new SecurityException(
                    "Not a valid PKCS#7 signed-data object - wrong header "
                            + contentInfo.getContentType().getId());
        }
        
        signedData = SignedData.getInstance(contentInfo.getContent());

        // Certificates and CRLs are optional in SignedData. When they are absent the lists stay
        // empty rather than null, so getCertificates returns a zero-length array.
        certificates = new ArrayList();
        if (signedData.getCertificates() != null) {
            Enumeration e = ASN1Set.getInstance(signedData.getCertificates()).getObjects();

            while (e.hasMoreElements()) {
                X509CertificateStructure structure = X509CertificateStructure.getInstance(e.nextElement());
                certificates.add(new X509CertificateObject(structure)); //certificados da assinatura
            }
        }

        crls = new ArrayList();
        if (signedData.getCRLs() != null) {
            Enumeration e = ASN1Set.getInstance(signedData.getCRLs()).getObjects();

            while (e.hasMoreElements())
            {
                CertificateList structure = CertificateList.getInstance(e.nextElement());
                crls.add(new X509CRLObject(structure));
            }
        }

        version = signedData.getVersion().getValue().intValue();

        // Each digest AlgorithmIdentifier is a SEQUENCE whose first element is the OID. Only that
        // dotted OID string is kept, and the set drops duplicates.
        digestAlgorithms = new HashSet();
        Enumeration 
                e = signedData.getDigestAlgorithms().getObjects();

        while (e.hasMoreElements()) {
            ASN1Sequence s = (ASN1Sequence) e.nextElement();
            DERObjectIdentifier id =
                    (DERObjectIdentifier) s.getObjectAt(0);

            digestAlgorithms.add(id.getId());
        }

        ASN1Set signerInfosSet = signedData.getSignerInfos();

        // A SignedData with no SignerInfo is refused, so every constructed instance has verified
        // at least one signature.
        if (signerInfosSet.size() == 0) {
          throw new SecurityException(
    	        "O objeto PKCS#7 n\u00e3o cont\u00e9m assinaturas");
        } else {
    	    e = signerInfosSet.getObjects();
    	    while (e.hasMoreElements()) {     	
    	    	SignerInfo sInfo = new SignerInfo((ASN1Sequence)e.nextElement());
    	    	
    	        sInfo.getVersion().getValue();

    	        IssuerAndSerialNumber iAndSn = sInfo.getIssuerAndSerialNumber();
    	        BigInteger serialNumber = iAndSn.getCertificateSerialNumber().getValue();
    	        X509Principal name = new X509Principal(iAndSn.getName());

    	        // Matches on both serial number and issuer name, because serial numbers are only
    	        // unique per issuer; the first match wins.
    	        for (Iterator it = certificates.iterator(); it.hasNext();) {
    	        	X509Certificate cert = (X509Certificate) it.next();
                   
    	        	if (serialNumber.equals(cert.getSerialNumber())
    	        			&& name.equals(cert.getIssuerDN())) {
    	        		signerCertificate = cert;
    	        		break;
    	        	}
    	        }

    	        if (signerCertificate == null) {
    	        	throw new SecurityException("Can't find signing certificate with serial "
    	        			+ serialNumber.toString(16));
    	        }

    	        // Reads the OIDs of the digest and signature algorithms, plus the encrypted digest
    	        // that will be checked.
    	        digestAlgorithmOid = sInfo.getDigestAlgorithm().getObjectId().getId();
    	        signature = sInfo.getEncryptedDigest().getOctets();
    	        encryptionAlgorithmOid = sInfo.getDigestEncryptionAlgorithm().getObjectId().getId();

    	        // Alguns algoritimos de enquriptacao sao comuns
    	        String digestName = digestAlgorithmOid;
    	        String encryptionName = encryptionAlgorithmOid;

    	        // Maps the known digest OIDs to JCA names; an unrecognised OID is left as its
    	        // dotted string.
    	        if (digestAlgorithmOid.equals("1.2.840.113549.2.5")) {
    	        	digestName = "MD5";
    	        } else if (digestAlgorithmOid.equals( "1.2.840.113549.2.2")) {
    	        	digestName = "MD2";
    	        } else if (digestAlgorithmOid.equals("1.3.14.3.2.26")) {
    	        	digestName = "SHA1";
    	        } else if (digestAlgorithmOid.equals("2.16.840.1.101.3.4.2.4")) {
    	        	digestName = "SHA224";
    	        } else if (digestAlgorithmOid.equals("2.16.840.1.101.3.4.2.1")) {
    	        	digestName = "SHA256";
    	        } else if (digestAlgorithmOid.equals("2.16.840.1.101.3.4.2.2")) {
    	        	digestName = "SHA384";
    	        } else if (digestAlgorithmOid.equals("2.16.840.1.101.3.4.2.3")) {
    	        	digestName = "SHA512";
    	        }

    	        // Maps the RSA and DSA OIDs the same way. The engine name is then digest + "with"
    	        // + encryption, so SHA256 and RSA give "SHA256withRSA".
    	        if (encryptionAlgorithmOid.equals( "1.2.840.113549.1.1.1")) {
    	        	encryptionName = "RSA";
    	        } else if (encryptionAlgorithmOid.equals("1.2.840.10040.4.1")) {
    	        	encryptionName = "DSA";
    	        }

    	        signatureEngine = Signature.getInstance(digestName + "with"
    	        		+ encryptionName, provider);

    	        // Verification uses the public key of the matched certificate.
    	        signatureEngine.initVerify(signerCertificate.getPublicKey());
    	        // Com atributos assinados, a assinatura cobre os atributos e o conteudo
    	        // entra pelo atributo messageDigest.
    	        signedAttributes = sInfo.getAuthenticatedAttributes();
    	        // A digest engine exists only when signed attributes exist, and update relies on
    	        // that pairing to choose where the bytes go.
    	        digestEngine = (signedAttributes == null) ? null
    	        		: MessageDigest.getInstance(digestName, provider);
    	        // Content is fed and verified immediately. A mismatch throws a SignatureException
    	        // whose cause is a VerifySignaturaException, so callers can tell a content
    	        // mismatch from other signature errors by the cause.
    	        update(conteudo, 0, conteudo.length);
    	        if (!verify()) {
    	        	VerifySignaturaException vse = new VerifySignaturaException("O digesto do conte\u00fado e do envelope n\u00e3o conferem.");
    	        	throw new SignatureException("Erro na verifica\u00e7\u00e3o da assinatura.", vse);
    	        }
    	    }
        }
    }

    /**
     * Devolve os certificados X509.
     */
    public final Certificate[] getCertificates() {
        // Returns a new array on each call, in the order the certificates appear in the
        // SignedData. Its runtime type is X509Certificate[], so callers may cast the elements to
        // X509Certificate.
        return (X509Certificate[]) 
        certificates.toArray(new X509Certificate[0]);
    }

    /**
     * Devolve o conjunto de CRL's desta assinatura.
     */
    public final Collection getCrls() {
        // Returns the internal collection of X509CRLObject entries itself, not a copy.
        return crls;
    }

    /**
     * Versao da estrutura SignedData.
     */
    public final int getVersion2() {
        return version;
    }

    /**
     * Atualiza o gerador do verificador de assinaturas com o conteudo a ser verificado.
     *
     * @throws SignatureException
     */
    public final void update(byte[] conteudo, int off, int len) throws SignatureException {
        
        // With signed attributes, the signature covers the attributes rather than the content, so
        // the content only feeds the digest that verify compares with the messageDigest attribute.
        // Without them, the content goes straight to the signature engine. Content may be fed in
        // several chunks before verify.
        if (signedAttributes != null) {
            digestEngine.update(conteudo, off, len);
        } else {
            signatureEngine.update(conteudo, off, len);
        }
    }

    /**
     * Efetiva a verificacao da assinatura, baseando-se no certificado do assinador e
     * no digesto do conteudo assinado.
     *
     * @throws SignatureException
     */
    public final boolean verify() throws SignatureException {
    	
        // Returns false without touching the signature engine when the messageDigest attribute is
        // absent or differs from the computed digest. digest() also resets the digest engine for
        // the next round of update calls.
        if (signedAttributes != null) {
            Attribute messageDigest = new AttributeTable(signedAttributes).get(pkcs_9_at_messageDigest);
            if (messageDigest == null || !MessageDigest.isEqual(digestEngine.digest(),
                    ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets())) {
                return false;
            }
            // The signature is checked over the DER encoding of the attributes as a SET, which is
            // how this ASN1Set encodes.
            signatureEngine.update(signedAttributes.getDEREncoded());
        }
        // Signature.verify resets the engine to its initVerify state, so the same instance can
        // check again after fresh update calls.
        return signatureEngine.verify(signature);
    }

	/**
	 * @return the signedData
	 */
	public final SignedData getSignedData() {
		return signedData;
	}
}
