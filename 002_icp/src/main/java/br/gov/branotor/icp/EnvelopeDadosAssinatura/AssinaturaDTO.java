/*
 * Turns a constructed AssinanteInfo into display DTOs. buildSignerDto copies the signer
 * certificate's names, identity extensions, validity dates, validation flags and the certificate
 * itself into one CertificadoDTO. buildChainDtos makes one CertificadoDTO per chain certificate,
 * with names, extensions and dates only. Extension values come from a PrdExtCertificado loaded
 * with setDados before any of its getters is read.
 */
package br.gov.branotor.icp.EnvelopeDadosAssinatura;

import br.gov.branotor.icp.CertificateExtensionDetailException;
import br.gov.branotor.icp.PrdExtCertificado;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AssinaturaDTO implements Serializable
{
  private CertificadoDTO certificadoUsuario;

  public AssinaturaDTO()
  {
    // do nothing
  }

  public AssinaturaDTO(AssinanteInfo assinanteInfo)
  {
    // Called to refresh AssinanteInfo's stored eValido flag; the returned value is not kept.
    assinanteInfo.getEValido();
    
    this.certificadoUsuario = AssinaturaDTO.buildSignerDto(assinanteInfo);
    AssinaturaDTO.buildChainDtos(assinanteInfo);
  }
  
  private static List buildChainDtos(AssinanteInfo assinanteInfo)
  {
    Certificate[] certificates = assinanteInfo.getMCadeiaCerts();
    List result = new ArrayList();

    if (certificates != null)
    {
      // Walks the array from last to first, so the list comes out in the reverse of chain order. A
      // null chain gives an empty list, and a certificate whose extensions fail to parse is left
      // out.
      for (int x = certificates.length - 1; x >= 0; x-- )
      {
        CertificadoDTO certDto = new CertificadoDTO();

        X509Certificate x509cert = (X509Certificate) certificates[x];
        PrdExtCertificado extensoesCertificado = new PrdExtCertificado();
        try
        {
          extensoesCertificado.setDados(x509cert);
          // Here emitidoPara is the name from the extensions, while the signer DTO uses the
          // subject DN.
          certDto.setEmitidoPara(extensoesCertificado.getNome());
          certDto.setEmitidoPor(x509cert.getIssuerDN().getName());
          certDto.setRg(extensoesCertificado.getNumRG());
          certDto.setTituloEleitoral(extensoesCertificado.getNumTituloEleitor());
          certDto.setTipo(x509cert.getType());
          certDto.setEmail(extensoesCertificado.getEnderecoemail());
          certDto.setCpf(extensoesCertificado.getNumCpf());
          certDto.setCnpj(extensoesCertificado.getNumCnpj());
          certDto.setEmissorCertificado(extensoesCertificado.getTipoPessoa());
          // SimpleDateFormat is not thread-safe, so a new one is made for each certificate. Dates
          // come out as day/month/four-digit year.
          SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
          certDto.setValidoAPartirDe(format.format(x509cert.getNotBefore()));
          certDto.setValidoAte(format.format(x509cert.getNotAfter()));
          result.add(certDto);
        }
        catch (CertificateExtensionDetailException e)
        {
          e.printStackTrace();
        }
      }
      return result;
    }
    else
    {
      return result;
    }
  }

  private static CertificadoDTO buildSignerDto(AssinanteInfo assinanteInfo)
  {
    CertificadoDTO certDto = new CertificadoDTO();


    X509Certificate x509cert = assinanteInfo.getSignCert();
    PrdExtCertificado extensoesCertificado = new PrdExtCertificado();
    try
    {
      // If setDados or a later extension getter throws, the DTO is returned holding only the
      // fields set before the failure.
      extensoesCertificado.setDados(x509cert);
      certDto.setEmitidoPara(x509cert.getSubjectDN().toString());
      certDto.setEmitidoPor(x509cert.getIssuerDN().getName());
      certDto.setRg(extensoesCertificado.getNumRG());
      certDto.setTituloEleitoral(extensoesCertificado.getNumTituloEleitor());
      certDto.setTipo(x509cert.getType());
      certDto.setEmail(extensoesCertificado.getEnderecoemail());
      // These getters return non-null Booleans, because the flags start initialized and each
      // validator returns a new Boolean.
      certDto.setEICPBrasil(assinanteInfo.getEICPBrasil().booleanValue());
      certDto.setECertificadoValido(assinanteInfo.getEValidoCertificado().booleanValue());
      certDto.setECertificadoRevogado(assinanteInfo.getECertificadoRevogado().booleanValue());
      // True for both expired and not-yet-valid certificates.
      certDto.setECertificadoExpirado(assinanteInfo.getECertificadoExpirado().booleanValue());
      certDto.setECadeiaValida(assinanteInfo.getEValidoCadeia().booleanValue());
      certDto.setCpf(extensoesCertificado.getNumCpf());
      certDto.setCnpj(extensoesCertificado.getNumCnpj());
      certDto.setEmissorCertificado(extensoesCertificado.getTipoPessoa());
      certDto.setCertificate(x509cert);
      SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
      certDto.setValidoAPartirDe(format.format(x509cert.getNotBefore()));
      certDto.setValidoAte(format.format(x509cert.getNotAfter()));

    }
    catch (CertificateExtensionDetailException e)
    {
          e.printStackTrace();
    }

    return certDto;
  }

  public CertificadoDTO getCertificadoUsuario()
  {
    return certificadoUsuario;
  }
  
}
