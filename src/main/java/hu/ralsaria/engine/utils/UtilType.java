/*
 * JAXB binding of one Util element, read-only after unmarshalling: each field is filled from the
 * child element named in its annotation, and a child that is absent leaves its field null.
 */
package hu.ralsaria.engine.utils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One conversion type of UtilConfig.xml: its name, mapping file, schema, sample, XML file prefix
 * and message type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UtilType {

    @XmlElement(name = "Name")
    private String name;
    @XmlElement(name = "ConfigName")
    private String configName;
    @XmlElement(name = "XSDFileName")
    private String xsdFileName;
    /**
     * Element names are matched exactly, case and underscores included, so an entry spelt
     * differently leaves the field null.
     */
    @XmlElement(name = "SAM_Name")
    private String samName;
    @XmlElement(name = "XML_Prefix")
    private String xmlPrefix;
    @XmlElement(name = "MsgType")
    private String msgType;

    public String getName() {
        return name;
    }

    public String getConfigName() {
        return configName;
    }

    public String getXSDFileName() {
        return xsdFileName;
    }

    public String getSAM_Name() {
        return samName;
    }

    public String getXML_Prefix() {
        return xmlPrefix;
    }

    public String getMsgType() {
        return msgType;
    }
}
