package hu.ralsaria.dataexchangeconverterdesktop;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One named setting of the SystemConfig resource, e.g. {@code <SystemConfig name="UsingCTTable"
 * value="true"/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemConfig {

    @XmlAttribute
    String name;

    @XmlAttribute
    private String value;

    public String getValue() {
        return value;
    }
}
