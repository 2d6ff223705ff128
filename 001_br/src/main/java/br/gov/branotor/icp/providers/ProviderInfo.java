package br.gov.branotor.icp.providers;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One PKCS#11 driver of providers.xml: its library file, the name its provider is registered
 * under, the first slot index tried and the kind of device (token or smartcard).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "providerInfo", propOrder = { "library", "name", "slot", "tipoToken" })
public class ProviderInfo {

	protected String library;
	protected String name;
	protected int slot;
	protected String tipoToken;

	public String getLibrary() {
		return library;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public String getTipoToken() {
		return tipoToken;
	}

	public void setTipoToken(String tipoToken) {
		this.tipoToken = tipoToken;
	}
}
