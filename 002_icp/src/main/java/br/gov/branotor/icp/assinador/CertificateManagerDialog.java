package br.gov.branotor.icp.assinador;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPanel;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Implementa&ccedil;&atilde;o de <i>JDialog</i>.
 * respons&aacute;vel pela sele&ccedil;&atilde;o do certificado a ser usado.
 * 
 */
public final class CertificateManagerDialog extends JDialog {
    /**Hashtable with library descriptions.*/
    private Hashtable libraries;
    /**Hashtable for certificates by provider.*/
    Hashtable certificatesByProvider;
    /**Provider selected.*/
    AuthProvider provider;
    /**Certificate selected.*/
    X509Certificate certificate;
    /**Keystore.*/
    KeyStore keyStore;
    /**Alias.*/
    String alias;
    /**Certificates of the last search.*/
    List certificates = null;
    /**Selected ?.*/
    boolean selected = false;
    /**Header panel.*/
    private JPanel headerPanel;
    /**List panel.*/
    JPanel listPanel;
    /**Button panel.*/
    private JPanel buttonPanel;
    
    /**
     * Constructor.
     */
    public CertificateManagerDialog() {
        super();
        this.setTitle("Gerenciador de certificados");
        
        //Sets the size of the frame
        this.setSize(new Dimension(600, 450));
        //Sets the background of the frame and all components contained in the frame
        this.setBackground(SystemColor.control);
        this.setResizable(false);
        // Sets the location of the frame on the screen at midpoint, taking in consideration the screen size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        // Centering example: a 1280x800 screen gives (1280-600)/2 = 340 and (800-450)/2 = 175.
        this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        // Adds a panel to our frame
        Container cont = this.getContentPane();
        // that will be managed by a border layout
        cont.setLayout(new BorderLayout());

        this.headerPanel = new MessagePanel(this, new FlowLayout(FlowLayout.LEFT));
        cont.add(this.headerPanel, BorderLayout.NORTH);

        // center panel that displays the table of certificates
        this.listPanel = new CertificateTablePanel(this, new GridLayout(1, 2));
        cont.add(listPanel, BorderLayout.CENTER);

        // south panel that displays buttons
        this.buttonPanel = new ButtonPanel(this, new FlowLayout(FlowLayout.CENTER));
        cont.add(this.buttonPanel, BorderLayout.SOUTH);
        
        // Keys are the values setLibraries mapped each configuration text to.
        // SelectCertificateListener casts them to AuthProvider.
        this.certificatesByProvider = new Hashtable();
    }

    /**
     * M&eacute;todo de inicializa&ccedil;&atilde;o da classe.
     * @return M&eacute;todo
     */
    public final boolean loadCertificates() {
 
        // Opens each configured PKCS#11 token, collects its qualifying certificates, then shows
        // this dialog modally. A PKCS#11 or reflection failure on one library is printed and the
        // remaining libraries are still tried.
        try {
            
            // The list is rebuilt on every call, so only the latest search is kept.
            certificates = new ArrayList<X509Certificate>();
            CK_C_INITIALIZE_ARGS initArgs = null;
            long sessionId = 0L;

            initArgs = new CK_C_INITIALIZE_ARGS();
            initArgs.flags = 0L;
            
            Enumeration chaves = null;

            // With no libraries configured the search is skipped and the dialog shows an empty
            // table.
            if (this.libraries != null && this.libraries.size() > 0) {
                chaves = this.libraries.keys();
    
                while (chaves.hasMoreElements()) {
                    List certificadosProvider = new ArrayList();
                    // Each key is properties-format text with library and slot entries. The slot
                    // must be a decimal integer or parseInt throws.
                    String conteudo = (String) chaves.nextElement();
    
                    Properties prop = null;
    
                    // Propriedades lidas: library, slot
                    prop = new Properties();
    
                    // Duplica as barras invertidas para que o Properties
                    // as preserve.
                    String conteudoEscapado = conteudo.replace("\\", "\\\\");
                    // Example: a Windows path C:\tok.dll is written as C:\\tok.dll, which
                    // Properties reads back as C:\tok.dll rather than C:tok.dll.
                    prop.load(new ByteArrayInputStream(conteudoEscapado.getBytes()));
    
                    String library = prop.getProperty("library");
                    int slotId = Integer.parseInt(prop.getProperty("slot"));

                try {
                    // The wrapper's getInstance signature differs between runtime lines, so it is
                    // looked up reflectively. Under 1.5 it takes library, init args and a boolean.
                    // From 1.6 on it takes an extra string after the library.
                    String strJavaVersion = System.getProperty("java.version");
                    PKCS11 p11 = null;

                    //Here, we load the PKCS#11 library.
                    // We check the java version
                    if (strJavaVersion.startsWith("1.5")) {
                        Class<?> pkcs11Class =
                            Class.forName("sun.security.pkcs11.wrapper.PKCS11");
                        Method pkcs11Method =
                            pkcs11Class.getMethod("getInstance", 
                                    new Class[] {
                                            String.class,
                                            CK_C_INITIALIZE_ARGS.class,
                                            boolean.class
                                    });
                        p11 = (PKCS11) pkcs11Method.invoke(
                                null, new Object[] {
                                        library,
                                        initArgs,
                                        false
                                });
                    } else {
                        Class<?> pkcs11Class =
                            Class.forName("sun.security.pkcs11.wrapper.PKCS11");
                        Method pkcs11Method =
                            pkcs11Class.getMethod("getInstance", 
                                    new Class[] {
                                            String.class,
                                            String.class,
                                            CK_C_INITIALIZE_ARGS.class,
                                            boolean.class
                                    });
                        p11 = (PKCS11) pkcs11Method.invoke(
                                null, new Object[] {
                                        library,
                                        "",
                                        initArgs,
                                        false
                                });
                    }
                    p11.C_GetInfo();
                    // Get information about our slot
                    p11.C_GetSlotInfo(slotId);
                    // Get information about token in our slot
                    p11.C_GetTokenInfo(slotId);
                    // Open session
                    sessionId = p11.C_OpenSession(slotId,
                            PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                    // Get information about session
                    p11.C_GetSessionInfo(sessionId);

                    // Ok, now we see what content could provide our smart card
                    // First we need to prepare search template that will say
                    // to PKCS#11 what kind of objects we want to find.
                    // We want all certificates stored on the token
                    CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[2];
                    // An object must match both attributes: it is stored on the token rather than
                    // in the session, and its class is certificate.
                    template[0] = new CK_ATTRIBUTE(
                            PKCS11Constants.CKA_TOKEN,
                            true);
                    template[1] = new CK_ATTRIBUTE(
                            PKCS11Constants.CKA_CLASS,
                            PKCS11Constants.CKO_CERTIFICATE);
                    // Maximum number of objects returned
                    long maxObjectCount = 100L;
                    // Start searching
                    p11.C_FindObjectsInit(sessionId, template);
                    // One call returns at most 100 handles. Certificates beyond that count on the
                    // token are not listed.
                    long[] objectHandles = p11.C_FindObjects(sessionId, maxObjectCount);
                    // Get all results
                    p11.C_FindObjectsFinal(sessionId);

                    // We read only the certificate value
                    CK_ATTRIBUTE[] template2 = new CK_ATTRIBUTE[1];
                    template2[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE);
                    X509Certificate cert = null;

                    // Keep the certificates for e-mail protection and client authentication
                    for (int i = 0; i < objectHandles.length; i++) {

                        // The same one-entry template is reused for every handle. Each call
                        // overwrites its value with that certificate's DER bytes.
                        p11.C_GetAttributeValue(sessionId, objectHandles[i], template2);
                        byte[] value = template2[0].getByteArray();
                        CertificateFactory factory =
                            CertificateFactory.getInstance("X.509");
                        cert =
                        (X509Certificate) factory.generateCertificate(
                                new ByteArrayInputStream(value));

                        // The extended key usage extension must be present and contain both e-mail
                        // protection and client authentication. A certificate with only one of
                        // them, or with no such extension, is skipped.
                        List extKeys = cert.getExtendedKeyUsage();
                        if (extKeys != null && 
                                extKeys.contains(
                                        "1.3.6.1.5.5.7.3.4") &&
                           (extKeys.contains("1.3.6.1.5.5.7.3.2"))) {
                            certificates.add(cert);
                            certificadosProvider.add(cert);
                            System.out.println(cert.getSubjectDN());
                        }

                    }
                    // The list is stored even when it is empty, and it replaces any earlier list
                    // kept under the same key.
                    this.certificatesByProvider.put(
                            libraries.get(conteudo),
                            certificadosProvider);

                    p11.C_CloseSession(sessionId);
                } catch (PKCS11Exception e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            }

            //Show the message on the header panel (on the NORTH part of the frame)
            ((MessagePanel) this.headerPanel).showMessage("Selecione o certificado a ser usado ");
            //I create the listeners
            SelectCertificateListener selectListener = new SelectCertificateListener(this);
            CancelListener cancelListener = new CancelListener(this);
            // Add the Ok button with its listener
            ((ButtonPanel) this.buttonPanel).addButton("Ok", selectListener);

            // Do the same for the cancel button
            ((ButtonPanel) this.buttonPanel).addButton("Cancelar", cancelListener);

            // And finally ... show the table that will show the list of certificates
            ((CertificateTablePanel) this.listPanel).refresh();
            // I set the frame to modal
            this.setModal(true);
            //we need to set it visible
            this.setVisible(true);
        } catch (KeyStoreException e) {
            // A certificate that fails to parse, or configuration text that cannot be read, ends
            // the whole load. The dialog is never shown and the current selected value, false on
            // first use, is returned.
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // setVisible on the modal dialog blocks until a button listener hides it, so this reflects
        // what the user chose.
        return this.selected;
    }

    /**
     * M&eacute;todo que define o hashtable de bibliotecas.
     * @param libraries Hashtable de libs
     */
    public final void setLibraries(final Hashtable libraries) {
        // Keys must be properties-format texts as parsed in loadCertificates. Values become the
        // keys of certificatesByProvider. This must be set before loadCertificates, or no token is
        // searched.
        this.libraries = libraries;
    }

    /**
     * M&eacute;todo que retorna a provider.
     * @return {@link AuthProvider}
     */
    public final AuthProvider getProvider() {
        // Set only when Ok is pressed without a key store. It is null if no provider held a
        // matching serial.
        return this.provider;
    }
    
    /**
     * M&eacute;todo de retorno de certificado.
     * @return {@link X509Certificate}
     */
    public final X509Certificate getCertificate() {
        return this.certificate;
    }
  
    /**
     * M&eacute;todo de retorno de {@link KeyStore}
     * @return {@link KeyStore}
     */
    public final KeyStore getKeyStore() {
        return this.keyStore;
    }

    /**
     * M&eacute;todo de retorno de {@link String} com o <i>alias</i>.
     * @return {@link String}
     */
    public final String getAlias() {
        return this.alias;
    }
}
