/*
 * JAXB model of a SystemConfigs root element: each SystemConfig child becomes one entry of conf,
 * bound directly to the field. Ui loads it, and ControllerUI looks up an entry by its name.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SystemConfigs")
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemConfigs {

    @XmlElement(name = "SystemConfig")
    private List<SystemConfig> conf;

    public List<SystemConfig> getConf() {
        return conf;
    }

    public void setConf(List<SystemConfig> conf) {
        this.conf = conf;
    }
}
