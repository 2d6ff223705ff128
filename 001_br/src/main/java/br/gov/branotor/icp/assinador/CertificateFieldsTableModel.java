/*
 * Builds a read-only two-column Swing table of one X.509 certificate's fields. The constructor
 * reads the version, subject, serial number, signature algorithm, issuer and validity dates once,
 * into a Hashtable keyed by row 0 to 6. getValueAt then pairs a fixed Portuguese label for each
 * row with that stored value. A null certificate yields the same seven rows holding empty strings,
 * so the table keeps its shape either way.
 */
package br.gov.branotor.icp.assinador;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * Modelo de dados para tabela de campos de um certificado
 */
@SuppressWarnings("serial")
final class CertificateFieldsTableModel extends AbstractTableModel {

	/**
	 * Colunas da tabela
	 */
	private String[] columnNames = { "Campos", "Valor" };

	/**
	 * Certificado associado
	 */
	private X509Certificate certificate;

	/**
	 * Valor dos campos por linha
	 */
	private Hashtable values;

	/**
	 * Construtor do modelo
	 * 
	 * @param certificate
	 *            Certificado
	 */
	public CertificateFieldsTableModel(CertificatePanel panel,
			final X509Certificate certificate) {
		// The certificate may be null, as the panel passes when there are no token certificates or
		// when loading fails; each field below then falls back to an empty string.
		this.certificate = certificate;
		this.values = new Hashtable();

		Integer version;
		version = this.certificate != null ? this.certificate.getVersion() : null;
		if (version != null) {
			// The version is prefixed with V, so a version 3 certificate shows as V3.
			this.values.put(0, "V" + version.toString());
		} else {
			this.values.put(0, "");
		}

		Principal subjectDN;

		subjectDN = this.certificate != null ? this.certificate.getSubjectDN() : null;

		if (subjectDN != null) {
			// The Principal itself is stored rather than a string, and the table and the detail
			// listeners show it through toString.
			this.values.put(1, subjectDN);
		} else {
			this.values.put(1, "");
		}

		BigInteger serialNumber;
		serialNumber = this.certificate != null ? this.certificate.getSerialNumber()
				: null;
		if (serialNumber != null) {
			// The serial number is shown in uppercase hexadecimal: serial 255 becomes FF and 4096
			// becomes 1000.
			this.values.put(2, serialNumber.toString(16).toUpperCase());
		} else {
			this.values.put(2, "");
		}

		String algorithm;

		algorithm = this.certificate != null ? this.certificate.getSigAlgName() : null;
		if (algorithm != null) {
			this.values.put(3, algorithm);
		} else {
			this.values.put(3, "");
		}

		Principal issuerDN;

		issuerDN = this.certificate != null ? this.certificate.getIssuerDN() : null;
		if (issuerDN != null) {
			this.values.put(4, issuerDN);
		} else {
			this.values.put(4, "");
		}

		// One pt-BR formatter serves both dates, giving full Portuguese weekday and month names
		// plus a numeric zone offset such as -0300.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"EEEE, dd MMMM yyyy HH:mm:ss Z", new Locale("pt", "BR"));

		Date notBefore;

		notBefore = this.certificate != null ? this.certificate.getNotBefore() : null;
		if (notBefore != null) {
			this.values.put(5, dateFormat.format(notBefore));
		} else {
			this.values.put(5, "");
		}

		Date notAfter;

		notAfter = this.certificate != null ? this.certificate.getNotAfter() : null;
		if (notAfter != null) {
			this.values.put(6, dateFormat.format(notAfter));
		} else {
			this.values.put(6, "");
		}
	}

	/**
	 * Retorna uma string correspondente ao nome da coluna de índice dado.
	 * 
	 * @param column
	 *            Índice da coluna
	 * @return Nome da coluna
	 */
	public final String getColumnName(int column) {
		// A column outside 0 or 1 throws ArrayIndexOutOfBoundsException.
		return columnNames[column];
	}

	/**
	 * Número de colunas do modelo
	 * 
	 * @return Número de colunas
	 */
	public final int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Valor de campo, formatado
	 */
	public final Object getValueAt(int row, int col) {
		// Each row has one fixed label. The columns are matched by name, so the order of
		// columnNames decides that column 0 gives the label and column 1 the stored value. Rows
		// outside 0 to 6, and names that match neither entry, fall through to null.
		switch (row) {
		case 0:
			// Versão
			if (getColumnName(col).equals("Campos")) {
				return "Versão";
			} else if (getColumnName(col).equals("Valor")) {
				return values.get(row);
			}
			break;
		case 1:
			// Assunto
			if (getColumnName(col).equals("Campos")) {
				return "Assunto";
			} else if (getColumnName(col).equals("Valor")) {
				return values.get(row);
			}

			break;
		case 2:
			// Número de série
			if (getColumnName(col).equals("Campos")) {
				return "Número de série";
			} else if (getColumnName(col).equals("Valor")) {
				return values.get(row);
			}

			break;
		case 3:
			// Algoritmo de assinatura
			if (getColumnName(col).equals("Campos")) {
				return "Algoritmo de assinatura";
			} else if (getColumnName(col).equals("Valor")) {
				return values.get(row);
			}

			break;
		case 4:
			// Emissor
			if (getColumnName(col).equals("Campos")) {
				return "Emissor";
			} else if (getColumnName(col).equals("Valor")) {
				return values.get(row);
			}

			break;
		case 5:
			// Válido a partir de
			if (getColumnName(col).equals("Campos")) {
				return "Válido a partir de";
			} else if (getColumnName(col).equals("Valor")) {
				return values.get(row);
			}

			break;
		case 6:
			// Válido até
			if (getColumnName(col).equals("Campos")) {
				return "Válido até";
			} else if (getColumnName(col).equals("Valor")) {
				return values.get(row);
			}

			break;
		}

		return null;
	}

	public final int getRowCount() {
		// This is always 7, since the constructor stores all seven keys whether or not a
		// certificate was given.
		return values.size();
	}
}
