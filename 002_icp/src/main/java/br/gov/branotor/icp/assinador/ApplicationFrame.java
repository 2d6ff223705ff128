package br.gov.branotor.icp.assinador;

/**
 * Janela da aplica&ccedil;&atilde;o lida por {@link ListSelectionDetailListener}
 * e {@link AltListSelectionDetailListener}: guarda apenas o painel da tabela
 * de certificados.
 */
final class ApplicationFrame {

    /**Painel com a tabela e os detalhes dos certificados.*/
    CertificateTablePanel panel;
}
