/*
 * JAXB-bound root element "providers" holding a list of ProviderInfo entries, read and written
 * through the field itself, so each entry becomes one providerInfo child element in document
 * order.
 */
package br.gov.branotor.icp.providers;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "providers")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "providers", propOrder = { "providerInfo" })
public class Providers {

	@XmlElement(nillable = true)
    protected List<ProviderInfo> providerInfo;
    
    public void setProviderInfo(List<ProviderInfo> value) {
        this.providerInfo = value;
    }
    
    public List<ProviderInfo> getProviderInfo() {
        // Created on first access, so callers can add entries to the returned list without a null
        // check, and the list is never null after a get.
        if (providerInfo == null) {
            providerInfo = new ArrayList<ProviderInfo>();
        }
        return this.providerInfo;
    }
}
