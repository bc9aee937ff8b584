/*
 * Holds the settings of one conversion type: its name, the file names of its mapping config, XSD
 * and sample, an XML prefix and a message type. It also holds lists of chosen XML and XLSX files
 * and two Swing list models for showing them. The first constructor derives the three file names
 * from the name. The UtilType constructor copies all six values through the six-argument
 * constructor and then creates the empty lists and models. Getters hand out the live lists and
 * models, so a caller's changes to them are seen here.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import hu.ralsaria.engine.utils.UtilType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

public class Util {
    String name;
    String ConfigName;
    String XSDFileName;
    String SAM_Name;
    String XML_Prefix;
    /**
     * Raw list: this class does not fix the element type.
     */
    List XMLFiles;
    List XLSXFiles;
    String MsgType;
    DefaultListModel DefListXML, DefListXSL;

    /**
     * Derives the file names from the lowercased name, e.g. "ABC" gives "abc2xlsx.xml", "abc.xsd"
     * and "abc.xsd.xml". A null name throws NullPointerException.
     */
    public Util(String name, String XmlPrefixName, String MsgType) {
        this.name = name;
        this.ConfigName = name.toLowerCase() + "2xlsx.xml";
        this.XSDFileName = name.toLowerCase() + ".xsd";
        this.SAM_Name = name.toLowerCase() + ".xsd.xml";
        this.XML_Prefix = XmlPrefixName;
        this.XMLFiles = new ArrayList<>();
        this.XLSXFiles = new ArrayList<>();
        this.MsgType = MsgType;
        this.DefListXML = new DefaultListModel();
        this.DefListXSL = new DefaultListModel();
    }
    
    /**
     * Delegates the six values first, then creates the lists and models, because the delegate
     * constructor does not set them.
     */
    public Util(UtilType u) {
        this(u.getName(), u.getConfigName(), u.getXSDFileName(), u.getSAM_Name(), u.getXML_Prefix(), u.getMsgType());
        this.XMLFiles = new ArrayList<>();
        this.XLSXFiles = new ArrayList<>();
        this.DefListXML = new DefaultListModel();
        this.DefListXSL = new DefaultListModel();
    }
    
    /**
     * Assigns the six values as given. XMLFiles, XLSXFiles and both list models are left null
     * here.
     */
    public Util(String name, String ConfigName, String XSDFileName, String SAM_Name, String XML_Prefix, String MsgType) {
        this.name = name;
        this.ConfigName = ConfigName;
        this.XSDFileName = XSDFileName;
        this.SAM_Name = SAM_Name;
        this.XML_Prefix = XML_Prefix;
        this.MsgType = MsgType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfigName() {
        return ConfigName;
    }

    public DefaultListModel getDefListXML() {
        return DefListXML;
    }

    public void setDefListXML(DefaultListModel DefListXML) {
        this.DefListXML = DefListXML;
    }

    public DefaultListModel getDefListXSL() {
        return DefListXSL;
    }

    public void setDefListXSL(DefaultListModel DefListXSL) {
        this.DefListXSL = DefListXSL;
    }

    
    public void setConfigName(String ConfigName) {
        this.ConfigName = ConfigName;
    }

    public String getXSDFileName() {
        return XSDFileName;
    }

    public void setXSDFileName(String XSDFileName) {
        this.XSDFileName = XSDFileName;
    }

    public String getSAM_Name() {
        return SAM_Name;
    }

    public void setSAM_Name(String SAM_Name) {
        this.SAM_Name = SAM_Name;
    }

    public String getXML_Prefix() {
        return XML_Prefix;
    }

    public void setXML_Prefix(String XML_Prefix) {
        this.XML_Prefix = XML_Prefix;
    }

    public List getXMLFiles() {
        return XMLFiles;
    }

    public void setXMLFiles(List XMLFiles) {
        this.XMLFiles = XMLFiles;
    }

    public List getXLSXFiles() {
        return XLSXFiles;
    }

    public void setXLSXFiles(List XLSXFiles) {
        this.XLSXFiles = XLSXFiles;
    }

    public String getMsgType() {
        return MsgType;
    }

    public void setMsgType(String MsgType) {
        this.MsgType = MsgType;
    }
    
}
