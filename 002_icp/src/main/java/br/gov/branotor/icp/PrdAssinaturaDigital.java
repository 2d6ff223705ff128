package br.gov.branotor.icp;

import br.gov.branotor.icp.EnvelopeDadosAssinatura.CertificadoDTO;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.EnvelopeAssinatura;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.SignedDataVerifier;
import br.gov.branotor.icp.EnvelopeDadosAssinatura.X509CertificatePrd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The signing and validation engine: PKCS#7 SignedData and enveloped XML-DSig with the key entry
 * of a key store, verification of both into an EnvelopeAssinatura, and the certificate checks
 * (validity dates, CRL, PKIX chain, ICP-Brasil root) that AssinanteInfo and the loaders rely on.
 */
public class PrdAssinaturaDigital {

    private static final String OID_SHA1 = "1.3.14.3.2.26";

    static {
        // SignedDataVerifier asks for the provider by the name "BC".
        if ( Security.getProvider( "BC" ) == null ) {
            Security.addProvider( new BouncyCastleProvider() );
        }
        Init.init();
    }

    private byte[] content;

    private String xmlContent;

    private String password;

    private String hostProxy;

    private String hostPort;

    private boolean eVerificarCRL;

    private String dirCadeia;

    private KeyStore keyStore;

    private X509Certificate certificado;

    private X509Certificate certificadoAssinante;

    private Certificate[] cadeiaCertificados;

    public void setContent( byte[] content ) {
        this.content = content;
    }

    public void setXmlContent( String xml ) {
        this.xmlContent = xml;
    }

    public void setPassword( String password ) {
        this.password = password;
    }

    public void setHostProxy( String hostProxy ) {
        this.hostProxy = hostProxy;
    }

    public void setHostPort( String hostPort ) {
        this.hostPort = hostPort;
    }

    public void setEVerificarCRL( boolean eVerificarCRL ) {
        this.eVerificarCRL = eVerificarCRL;
    }

    public void setDirCadeia( String dirCadeia ) {
        this.dirCadeia = dirCadeia;
    }

    /**
     * No certificate is given, so signing uses the store's first key entry.
     */
    public void setKeyStore( KeyStore keyStore ) {
        setKeyStoreAndCertificate( keyStore, null );
    }

    /**
     * Signing uses the key entry whose certificate has the serial number of the given one, or the
     * store's first key entry when none has it or the certificate is null.
     */
    public void setKeyStoreAndCertificate( KeyStore keyStore, X509Certificate certificate ) {
        this.keyStore = keyStore;
        this.certificado = certificate;
    }

    public void setCertificadoAssinante( X509Certificate certificadoAssinante ) {
        this.certificadoAssinante = certificadoAssinante;
    }

    public void setCadeiaCertificados( Certificate[] cadeiaCertificados ) {
        this.cadeiaCertificados = cadeiaCertificados;
    }

    /**
     * After a successful validarCadeia this is the chain it built, from the holder up to the root.
     */
    public Certificate[] getCadeiaCertificados() {
        return cadeiaCertificados;
    }

    /**
     * The holder data of the signing entry's certificate.
     */
    public PrdExtCertificado getCertificateData() throws KeyStoreException, CertificateExtensionDetailException {
        PrdExtCertificado dados = new PrdExtCertificado();
        dados.setDados( ( X509Certificate ) keyStore.getCertificate( buscarAliasAssinatura() ) );
        return dados;
    }

    /**
     * A DER PKCS#7 SignedData (version 1) embedding the content, with one SHA1withRSA signature
     * computed directly over the content (no authenticated attributes) and the entry's chain.
     */
    public OutputStream sign() throws GeneralSecurityException, IOException {
        String alias = buscarAliasAssinatura();
        PrivateKey chave = lerChavePrivada( alias );
        Certificate[] cadeia = lerCadeia( alias );
        X509Certificate cert = ( X509Certificate ) cadeia[0];

        verificarCertificadoAssinante( cert, cadeia );

        Signature assinatura = Signature.getInstance( "SHA1withRSA" );
        assinatura.initSign( chave );
        assinatura.update( content );
        byte[] valorAssinatura = assinatura.sign();

        AlgorithmIdentifier algoritmoDigest = new AlgorithmIdentifier( new DERObjectIdentifier( OID_SHA1 ), DERNull.INSTANCE );
        AlgorithmIdentifier algoritmoCifra = new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE );

        // The issuer is taken from the certificate's own encoding, so it matches byte for byte.
        X509CertificateStructure estrutura = X509CertificateStructure.getInstance( ASN1Object.fromByteArray( cert.getEncoded() ) );
        IssuerAndSerialNumber emissorSerie = new IssuerAndSerialNumber( estrutura.getIssuer(), cert.getSerialNumber() );

        SignerInfo signerInfo = new SignerInfo( new DERInteger( 1 ), emissorSerie, algoritmoDigest, null, algoritmoCifra,
                new DEROctetString( valorAssinatura ), null );

        ASN1EncodableVector certificados = new ASN1EncodableVector();
        for ( int i = 0; i < cadeia.length; i++ ) {
            certificados.add( X509CertificateStructure.getInstance( ASN1Object.fromByteArray( cadeia[i].getEncoded() ) ) );
        }

        SignedData signedData = new SignedData( new DERInteger( 1 ), new DERSet( algoritmoDigest ),
                new ContentInfo( PKCSObjectIdentifiers.data, new DEROctetString( content ) ), new DERSet( certificados ), null,
                new DERSet( signerInfo ) );
        ContentInfo contentInfo = new ContentInfo( PKCSObjectIdentifiers.signedData, signedData );

        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        new DEROutputStream( saida ).writeObject( contentInfo );
        return saida;
    }

    /**
     * Base64 of the PKCS#7 that sign() makes for the content (the challenge).
     */
    public String signChallenge() throws GeneralSecurityException, IOException {
        ByteArrayOutputStream assinado = ( ByteArrayOutputStream ) sign();
        return Base64.getEncoder().encodeToString( assinado.toByteArray() );
    }

    /**
     * Enveloped XML-DSig (RSA-SHA1, enveloped-signature and C14N transforms) of the XML content.
     * The reference is "#id", or "" (the whole document) for a null or empty id. The Signature
     * element goes to the parent of the referenced element, or to the document element for "".
     */
    public String signXml( String id, String signatureId ) throws GeneralSecurityException, IOException, ParserConfigurationException,
            SAXException, TransformerException, XMLSecurityException {
        String alias = buscarAliasAssinatura();
        PrivateKey chave = lerChavePrivada( alias );
        Certificate[] cadeia = lerCadeia( alias );
        X509Certificate cert = ( X509Certificate ) cadeia[0];

        verificarCertificadoAssinante( cert, cadeia );

        Document doc = lerXml( new InputSource( new StringReader( xmlContent ) ) );

        String uri;
        Element pai;
        if ( ( id == null ) || ( id.length() == 0 ) ) {
            uri = "";
            pai = doc.getDocumentElement();
        } else {
            Element referenciado = doc.getElementById( id );
            if ( referenciado == null )
                throw new SignatureException( "Elemento com Id '" + id + "' não encontrado no documento XML." );
            uri = "#" + id;
            Node noPai = referenciado.getParentNode();
            // The document element has no parent element: the signature then goes inside it.
            pai = ( noPai instanceof Element ) ? ( Element ) noPai : referenciado;
        }

        XMLSignature xmlSignature = new XMLSignature( doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1,
                Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS );
        if ( ( signatureId != null ) && ( signatureId.length() > 0 ) )
            xmlSignature.setId( signatureId );
        pai.appendChild( xmlSignature.getElement() );

        Transforms transforms = new Transforms( doc );
        transforms.addTransform( Transforms.TRANSFORM_ENVELOPED_SIGNATURE );
        transforms.addTransform( Transforms.TRANSFORM_C14N_OMIT_COMMENTS );
        xmlSignature.addDocument( uri, transforms, Constants.ALGO_ID_DIGEST_SHA1 );

        // The signer's chain, completed with the CA certificates of dirCadeia; the signer first.
        X509Data x509Data = new X509Data( doc );
        List cadeiaCompleta = montarCadeia( Arrays.asList( cadeia ), cert );
        for ( int i = 0; i < cadeiaCompleta.size(); i++ ) {
            x509Data.addCertificate( ( X509Certificate ) cadeiaCompleta.get( i ) );
        }
        xmlSignature.getKeyInfo().add( x509Data );

        xmlSignature.sign( chave );

        StringWriter texto = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( texto ) );
        return texto.toString();
    }

    /**
     * Every ds:Signature of the document must validate with the certificate of its KeyInfo.
     */
    public static void verifyXmlSignature( String xml ) throws SignatureException, ParserConfigurationException, SAXException,
            TransformerException, XMLSecurityException {
        Document doc = lerXml( new InputSource( new StringReader( xml ) ) );
        NodeList assinaturas = doc.getElementsByTagNameNS( Constants.SignatureSpecNS, "Signature" );
        if ( assinaturas.getLength() == 0 )
            throw new SignatureException( "Nenhuma assinatura encontrada no documento XML." );

        for ( int i = 0; i < assinaturas.getLength(); i++ ) {
            XMLSignature xmlSignature = new XMLSignature( ( Element ) assinaturas.item( i ), "" );
            X509Certificate cert = certificadoKeyInfo( xmlSignature );
            if ( !xmlSignature.checkSignatureValue( cert ) )
                throw new SignatureException( "A assinatura XML não é válida." );
        }
    }

    /**
     * Verifies a PKCS#7 that embeds its content. Failures other than SignatureException and
     * IOException become a SignatureException with the original as cause.
     */
    public EnvelopeAssinatura verificarPkcs7Embutido( byte[] p7 ) throws SignatureException, IOException {
        try {
            ContentInfo contentInfo = ContentInfo.getInstance( new ASN1InputStream( p7 ).readObject() );
            SignedData signedData = SignedData.getInstance( contentInfo.getContent() );
            byte[] conteudo = ( ( ASN1OctetString ) signedData.getContentInfo().getContent() ).getOctets();
            return new EnvelopeAssinatura( new SignedDataVerifier( conteudo, p7 ), conteudo, hostProxy, hostPort, eVerificarCRL );
        } catch ( SignatureException e ) {
            throw e;
        } catch ( IOException e ) {
            throw e;
        } catch ( Exception e ) {
            throw new SignatureException( "Erro na verificação da assinatura.", e );
        }
    }

    /**
     * The signed data first, then its detached PKCS#7. Failures leave unchecked.
     */
    public EnvelopeAssinatura verificarPkcs7Destacado( File conteudo, File assinatura ) {
        try {
            return montarEnvelopeDestacado( lerArquivo( new FileInputStream( conteudo ) ), lerArquivo( new FileInputStream( assinatura ) ),
                    hostProxy, hostPort, eVerificarCRL );
        } catch ( Exception e ) {
            throw PrdAssinaturaDigital.<RuntimeException>sneakyThrow( e );
        }
    }

    /**
     * The signed data first, then its detached PKCS#7. Both streams are read to their end and
     * left open. Failures leave unchecked.
     */
    public EnvelopeAssinatura verificarPkcs7Destacado( InputStream conteudo, InputStream assinatura ) {
        try {
            return montarEnvelopeDestacado( lerStream( conteudo ), lerStream( assinatura ), hostProxy, hostPort, eVerificarCRL );
        } catch ( Exception e ) {
            throw PrdAssinaturaDigital.<RuntimeException>sneakyThrow( e );
        }
    }

    /**
     * The signed data first, then its detached PKCS#7, with no proxy and no CRL. Failures leave
     * unchecked.
     */
    public static EnvelopeAssinatura verificarPkcs7Destacado( byte[] conteudo, byte[] assinatura ) {
        try {
            return montarEnvelopeDestacado( conteudo, assinatura, null, null, false );
        } catch ( Exception e ) {
            throw PrdAssinaturaDigital.<RuntimeException>sneakyThrow( e );
        }
    }

    /**
     * One entry per ds:Signature: the certificate of its KeyInfo and whether it validates.
     * Failures leave unchecked.
     */
    public EnvelopeAssinatura verificarXmlDsig( byte[] xml ) {
        return verificarXmlDsig( xml, null );
    }

    /**
     * Only the signatures whose certificate holds the given CPF or CNPJ are kept; none is an error.
     * A null cpf keeps every signature. Failures leave unchecked.
     */
    public EnvelopeAssinatura verificarXmlDsig( byte[] xml, String cpf ) {
        try {
            Document doc = lerXml( new InputSource( new ByteArrayInputStream( xml ) ) );
            NodeList assinaturas = doc.getElementsByTagNameNS( Constants.SignatureSpecNS, "Signature" );

            List certificados = new ArrayList();
            List validados = new ArrayList();
            for ( int i = 0; i < assinaturas.getLength(); i++ ) {
                XMLSignature xmlSignature = new XMLSignature( ( Element ) assinaturas.item( i ), "" );
                X509Certificate cert = certificadoKeyInfo( xmlSignature );
                if ( cpf != null ) {
                    PrdExtCertificado dados = new PrdExtCertificado();
                    dados.setDados( cert );
                    if ( !cpf.equals( dados.getNumCpf() ) && !cpf.equals( dados.getNumCnpj() ) )
                        continue;
                }
                certificados.add( cert );
                validados.add( Boolean.valueOf( xmlSignature.checkSignatureValue( cert ) ) );
            }

            if ( ( cpf != null ) && certificados.isEmpty() )
                throw new SignatureException( "Erro de autenticação: cpf não existe no certificado!" );

            return new EnvelopeAssinatura( certificados, validados, hostProxy, hostPort, eVerificarCRL );
        } catch ( Exception e ) {
            throw PrdAssinaturaDigital.<RuntimeException>sneakyThrow( e );
        }
    }

    /**
     * chain[0] is the holder's certificate. The DTO carries the holder data and the flags of the
     * chain, the certificate (valid, revoked, expired) and ICP-Brasil membership.
     */
    public CertificadoDTO verificarCadeia( Certificate[] chain ) {
        X509Certificate cert = ( X509Certificate ) chain[0];
        CertificadoDTO dto = new CertificadoDTO();

        setCertificadoAssinante( cert );
        setCadeiaCertificados( chain );
        boolean cadeiaValida = false;
        try {
            cadeiaValida = validarCadeia();
        } catch ( CertificateCRLConnectionException e ) {
            throw PrdAssinaturaDigital.<RuntimeException>sneakyThrow(
                    new CertificateException( "Não foi possivel conectar no serviço CRL do certificado", e ) );
        } catch ( GeneralSecurityException e ) {
            cadeiaValida = false;
        } catch ( IOException e ) {
            cadeiaValida = false;
        }
        // On success the chain is the one validarCadeia built.
        Certificate[] cadeia = cadeiaValida ? getCadeiaCertificados() : chain;

        boolean certificadoValido = false;
        try {
            certificadoValido = verificarCertificado( cert, null, cadeia );
        } catch ( CertificateException e ) {
            if ( e.getCause() instanceof CertificateRevokedException ) {
                dto.setECertificadoRevogado( true );
            } else if ( ( e.getCause() instanceof CertificateExpiredException ) || ( e.getCause() instanceof CertificateNotYetValidException ) ) {
                dto.setECertificadoExpirado( true );
            } else if ( e.getCause() instanceof CertificateCRLConnectionException ) {
                throw PrdAssinaturaDigital.<RuntimeException>sneakyThrow(
                        new CertificateException( "Não foi possivel conectar no serviço CRL do certificado", e ) );
            }
        }

        boolean icpBrasil = false;
        try {
            icpBrasil = verificarEICPBrasil( cadeia );
        } catch ( IOException e ) {
            e.printStackTrace();
        } catch ( GeneralSecurityException e ) {
            e.printStackTrace();
        }

        dto.setECadeiaValida( cadeiaValida );
        dto.setECertificadoValido( certificadoValido );
        dto.setEICPBrasil( icpBrasil );

        PrdExtCertificado dados = new PrdExtCertificado();
        try {
            dados.setDados( cert );
            dto.setEmitidoPara( cert.getSubjectDN().toString() );
            dto.setEmitidoPor( cert.getIssuerDN().getName() );
            dto.setRg( dados.getNumRG() );
            dto.setTituloEleitoral( dados.getNumTituloEleitor() );
            dto.setTipo( cert.getType() );
            dto.setEmail( dados.getEnderecoemail() );
            dto.setCpf( dados.getNumCpf() );
            dto.setCnpj( dados.getNumCnpj() );
            dto.setEmissorCertificado( dados.getTipoPessoa() );
            dto.setCertificate( cert );
            SimpleDateFormat format = new SimpleDateFormat( "dd/MM/yyyy" );
            dto.setValidoAPartirDe( format.format( cert.getNotBefore() ) );
            dto.setValidoAte( format.format( cert.getNotAfter() ) );
        } catch ( CertificateExtensionDetailException e ) {
            e.printStackTrace();
        }
        return dto;
    }

    /**
     * From signCert up: each next certificate (of certs, and of dirCadeia when set) is the one
     * whose subject is the previous one's issuer and whose key verifies it. Stops at a self-signed
     * certificate or when none is found. Empty for a null signCert.
     */
    public List montarCadeia( List certs, X509Certificate signCert ) {
        List cadeia = new ArrayList();
        if ( signCert == null )
            return cadeia;

        List candidatos = new ArrayList();
        if ( certs != null )
            candidatos.addAll( certs );
        candidatos.addAll( lerCertificadosDirCadeia() );

        X509Certificate atual = signCert;
        cadeia.add( atual );
        while ( !autoAssinado( atual ) ) {
            X509Certificate proximo = null;
            for ( int i = 0; i < candidatos.size(); i++ ) {
                X509Certificate candidato = ( X509Certificate ) candidatos.get( i );
                if ( candidato.getSubjectX500Principal().equals( atual.getIssuerX500Principal() )
                        && verificaAssinatura( atual, candidato.getPublicKey() ) ) {
                    proximo = candidato;
                    break;
                }
            }
            // A certificate already in the chain would make the walk go round forever.
            if ( ( proximo == null ) || cadeia.contains( proximo ) )
                break;
            cadeia.add( proximo );
            atual = proximo;
        }
        return cadeia;
    }

    /**
     * The chain built by montarCadeia from cadeiaCertificados and certificadoAssinante must end in
     * a self-signed certificate and pass PKIX validation with it as the only trust anchor. With
     * eVerificarCRL, each certificate below the root is also checked against the CRL of its
     * distribution point. On success cadeiaCertificados becomes that chain.
     */
    public boolean validarCadeia() throws GeneralSecurityException, IOException {
        List certs = ( cadeiaCertificados == null ) ? new ArrayList() : Arrays.asList( cadeiaCertificados );
        List montada = montarCadeia( certs, certificadoAssinante );
        if ( montada.isEmpty() )
            throw new CertPathValidatorException( "Certificado do assinante não informado." );

        // The JDK's PKIX validator needs the platform's certificate objects: Bouncy Castle's
        // refuse the null signature provider it verifies with.
        CertificateFactory fabrica = CertificateFactory.getInstance( "X.509" );
        List cadeia = new ArrayList();
        for ( int i = 0; i < montada.size(); i++ ) {
            byte[] codificado = ( ( Certificate ) montada.get( i ) ).getEncoded();
            cadeia.add( fabrica.generateCertificate( new ByteArrayInputStream( codificado ) ) );
        }

        X509Certificate raiz = ( X509Certificate ) cadeia.get( cadeia.size() - 1 );
        if ( !autoAssinado( raiz ) )
            throw new CertPathValidatorException( "A cadeia de certificados não termina em um certificado raiz." );

        CertPath caminho = fabrica.generateCertPath( cadeia.subList( 0, cadeia.size() - 1 ) );
        PKIXParameters parametros = new PKIXParameters( Collections.singleton( new TrustAnchor( raiz, null ) ) );
        parametros.setRevocationEnabled( false );
        CertPathValidator.getInstance( "PKIX" ).validate( caminho, parametros );

        if ( eVerificarCRL ) {
            for ( int i = 0; i < cadeia.size() - 1; i++ ) {
                X509Certificate cert = ( X509Certificate ) cadeia.get( i );
                X509CRL crl = buscarCrl( cert );
                if ( ( crl != null ) && crl.isRevoked( cert ) )
                    throw new CertPathValidatorException( "Certificado revogado: " + cert.getSubjectX500Principal().getName() );
            }
        }

        cadeiaCertificados = ( Certificate[] ) cadeia.toArray( new Certificate[cadeia.size()] );
        return true;
    }

    /**
     * Expired or not yet valid, revoked in a CRL of crls from the certificate's issuer, or (with
     * eVerificarCRL and no such CRL) in the CRL of its distribution point: a CertificateException
     * whose cause tells which. An unreachable CRL gives the cause CertificateCRLConnectionException.
     */
    public boolean verificarCertificado( X509Certificate cert, CRL[] crls, Certificate[] chain ) throws CertificateException {
        try {
            cert.checkValidity();
        } catch ( CertificateExpiredException e ) {
            throw new CertificateException( "Certificado expirado.", e );
        } catch ( CertificateNotYetValidException e ) {
            throw new CertificateException( "Certificado ainda não é válido.", e );
        }

        boolean crlEncontrada = false;
        if ( crls != null ) {
            for ( int i = 0; i < crls.length; i++ ) {
                if ( !( crls[i] instanceof X509CRL ) )
                    continue;
                X509CRL crl = ( X509CRL ) crls[i];
                if ( crl.getIssuerX500Principal().equals( cert.getIssuerX500Principal() ) ) {
                    crlEncontrada = true;
                    if ( crl.isRevoked( cert ) )
                        throw certificadoRevogado( cert );
                }
            }
        }

        if ( eVerificarCRL && !crlEncontrada ) {
            X509CRL crl;
            try {
                crl = buscarCrl( cert );
            } catch ( CertificateCRLConnectionException e ) {
                throw new CertificateException( "Não foi possível obter a CRL do certificado.", e );
            }
            if ( ( crl != null ) && crl.isRevoked( cert ) )
                throw certificadoRevogado( cert );
        }
        return true;
    }

    /**
     * True when the chain's last certificate is self-signed and its subject has O=ICP-Brasil.
     */
    public boolean verificarEICPBrasil( Certificate[] chain ) throws IOException, GeneralSecurityException {
        if ( ( chain == null ) || ( chain.length == 0 ) )
            return false;

        X509Certificate raiz = ( X509Certificate ) chain[chain.length - 1];
        if ( !autoAssinado( raiz ) )
            return false;

        X509Name nome = X509Name.getInstance( ASN1Object.fromByteArray( raiz.getSubjectX500Principal().getEncoded() ) );
        return nome.getValues( X509Name.O ).contains( "ICP-Brasil" );
    }

    private static CertificateException certificadoRevogado( X509Certificate cert ) {
        return new CertificateException( "Certificado revogado.",
                new CertificateRevokedException( "O certificado " + cert.getSubjectX500Principal().getName() + " foi revogado." ) );
    }

    /**
     * The CRL named by the certificate's distribution point, through the HTTP proxy
     * hostProxy:hostPort when both are set. Null when the certificate names none.
     */
    private X509CRL buscarCrl( X509Certificate cert ) throws CertificateException {
        String endereco;
        if ( cert.getExtensionValue( X509Extensions.CRLDistributionPoints.getId() ) == null )
            return null;
        try {
            endereco = X509CertificatePrd.fromCertificate( cert ).getCrlDistributionPoint();
        } catch ( IOException e ) {
            throw new CertificateParsingException( "Não foi possível ler o ponto de distribuição de CRL do certificado.", e );
        }
        if ( endereco == null )
            return null;

        byte[] dados;
        try {
            URL url = new URL( endereco );
            URLConnection conexao;
            if ( ( hostProxy != null ) && ( hostProxy.length() > 0 ) && ( hostPort != null ) && ( hostPort.length() > 0 ) ) {
                conexao = url.openConnection( new Proxy( Proxy.Type.HTTP, new InetSocketAddress( hostProxy, Integer.parseInt( hostPort ) ) ) );
            } else {
                conexao = url.openConnection();
            }
            InputStream in = conexao.getInputStream();
            dados = lerStream( in );
            in.close();
        } catch ( IOException e ) {
            CertificateCRLConnectionException erro = new CertificateCRLConnectionException( "Não foi possível conectar no serviço CRL: " + endereco );
            erro.initCause( e );
            throw erro;
        }

        try {
            return ( X509CRL ) CertificateFactory.getInstance( "X.509" ).generateCRL( new ByteArrayInputStream( dados ) );
        } catch ( CRLException e ) {
            throw new CertificateException( "A CRL obtida de " + endereco + " não pôde ser lida.", e );
        }
    }

    /**
     * The checks done before signing when eVerificarCRL is set: a failure refuses to sign.
     */
    private void verificarCertificadoAssinante( X509Certificate cert, Certificate[] cadeia ) throws SignatureException {
        if ( !eVerificarCRL )
            return;
        try {
            verificarCertificado( cert, null, cadeia );
        } catch ( CertificateException e ) {
            throw new SignatureException( "Certificado do assinante inválido: " + e.getMessage(), e );
        }
    }

    /**
     * The key entry whose certificate has the serial number of the given certificate, else the
     * store's first key entry.
     */
    private String buscarAliasAssinatura() throws KeyStoreException {
        String primeiro = null;
        Enumeration aliases = keyStore.aliases();
        while ( aliases.hasMoreElements() ) {
            String alias = ( String ) aliases.nextElement();
            if ( !keyStore.isKeyEntry( alias ) )
                continue;
            if ( primeiro == null )
                primeiro = alias;
            X509Certificate cert = ( X509Certificate ) keyStore.getCertificate( alias );
            if ( ( certificado != null ) && ( cert != null ) && cert.getSerialNumber().equals( certificado.getSerialNumber() ) )
                return alias;
        }
        if ( primeiro == null )
            throw new KeyStoreException( "Nenhuma chave privada encontrada no repositório de certificados." );
        return primeiro;
    }

    /**
     * A token store gives a null password here, since login goes through its provider.
     */
    private PrivateKey lerChavePrivada( String alias ) throws GeneralSecurityException {
        return ( PrivateKey ) keyStore.getKey( alias, ( password == null ) ? null : password.toCharArray() );
    }

    private Certificate[] lerCadeia( String alias ) throws KeyStoreException {
        Certificate[] cadeia = keyStore.getCertificateChain( alias );
        if ( ( cadeia == null ) || ( cadeia.length == 0 ) )
            cadeia = new Certificate[]{ keyStore.getCertificate( alias ) };
        return cadeia;
    }

    /**
     * Every file of dirCadeia that parses as an X.509 certificate; a missing folder gives none.
     */
    private List lerCertificadosDirCadeia() {
        List certificados = new ArrayList();
        if ( dirCadeia == null )
            return certificados;
        File[] arquivos = new File( dirCadeia ).listFiles();
        if ( arquivos == null )
            return certificados;
        for ( int i = 0; i < arquivos.length; i++ ) {
            if ( !arquivos[i].isFile() )
                continue;
            try {
                InputStream in = new FileInputStream( arquivos[i] );
                try {
                    certificados.add( CertificateFactory.getInstance( "X.509" ).generateCertificate( in ) );
                } finally {
                    in.close();
                }
            } catch ( Exception e ) {
                // not a certificate: skipped
            }
        }
        return certificados;
    }

    private static boolean autoAssinado( X509Certificate cert ) {
        return cert.getSubjectX500Principal().equals( cert.getIssuerX500Principal() ) && verificaAssinatura( cert, cert.getPublicKey() );
    }

    private static boolean verificaAssinatura( X509Certificate cert, PublicKey chave ) {
        try {
            cert.verify( chave );
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    private static EnvelopeAssinatura montarEnvelopeDestacado( byte[] conteudo, byte[] assinatura, String hostProxy, String hostPort,
            boolean eVerificarCRL ) throws GeneralSecurityException, IOException {
        return new EnvelopeAssinatura( new SignedDataVerifier( conteudo, assinatura ), conteudo, hostProxy, hostPort, eVerificarCRL );
    }

    /**
     * Every XML-DSig here is read namespace-aware, with the Id (or id) attributes registered as
     * IDs so that "#id" references resolve.
     */
    private static Document lerXml( InputSource origem ) throws ParserConfigurationException, SAXException {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        fabrica.setNamespaceAware( true );
        Document doc;
        try {
            doc = fabrica.newDocumentBuilder().parse( origem );
        } catch ( IOException e ) {
            throw new SAXException( e );
        }
        registrarIds( doc.getDocumentElement() );
        return doc;
    }

    private static void registrarIds( Element elemento ) {
        NamedNodeMap atributos = elemento.getAttributes();
        for ( int i = 0; i < atributos.getLength(); i++ ) {
            String nome = atributos.item( i ).getLocalName();
            if ( nome == null )
                nome = atributos.item( i ).getNodeName();
            if ( "Id".equals( nome ) || "id".equals( nome ) )
                elemento.setIdAttributeNode( ( Attr ) atributos.item( i ), true );
        }
        for ( Node filho = elemento.getFirstChild(); filho != null; filho = filho.getNextSibling() ) {
            if ( filho instanceof Element )
                registrarIds( ( Element ) filho );
        }
    }

    private static X509Certificate certificadoKeyInfo( XMLSignature xmlSignature ) throws XMLSecurityException, SignatureException {
        X509Certificate cert = ( xmlSignature.getKeyInfo() == null ) ? null : xmlSignature.getKeyInfo().getX509Certificate();
        if ( cert == null )
            throw new SignatureException( "Certificado não encontrado no KeyInfo da assinatura XML." );
        return cert;
    }

    private static byte[] lerArquivo( InputStream in ) throws IOException {
        try {
            return lerStream( in );
        } finally {
            in.close();
        }
    }

    private static byte[] lerStream( InputStream in ) throws IOException {
        byte[] buf = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n;
        while ( ( n = in.read( buf ) ) != -1 ) {
            bos.write( buf, 0, n );
        }
        return bos.toByteArray();
    }

    /**
     * Rethrows any Throwable without a throws clause for checked exceptions.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw ( T ) thrown;
    }
}
