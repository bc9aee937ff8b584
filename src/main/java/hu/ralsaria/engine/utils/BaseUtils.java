/*
 * JAXB binding of the BaseUtils root element: each Util child becomes one UtilType in document
 * order, returned as-is by getUtils.
 */
package hu.ralsaria.engine.utils;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root of UtilConfig.xml: the conversion types, in tab order.
 */
@XmlRootElement(name = "BaseUtils")
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseUtils {

    @XmlElement(name = "Util")
    private List<UtilType> utils;

    public List<UtilType> getUtils() {
        return utils;
    }
}
