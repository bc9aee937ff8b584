/*
 * Reports the application version together with version strings read from the conversion
 * resources, either as rows or as one text block. The constructor sets the resource root to
 * "EMBEDDED", so files come from the classpath, and loads the list of conversion types from
 * UtilConfig.xml with JAXB; any other root is read as a directory on disk. For each type,
 * getVersions pulls the mapping config's version element through XPath and a fixed line of its XSD
 * and sample files. Both lookups cache every result, failures included, in synchronized maps. Each
 * lookup tries a fast path that skips the object lock before the synchronized slow path, so each
 * key is read at most once per instance.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import hu.ralsaria.engine.logic.Engine;
import hu.ralsaria.engine.logic.XMLUtil;
import hu.ralsaria.engine.utils.BaseUtils;
import hu.ralsaria.engine.utils.UtilType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Version implements Serializable {

    /**
     * Also returned by getAppVersion and getVersion, and used as the header line of
     * createVersionString.
     */
    final static String version = "2020.12.22. V1.0.7 Desktop";
    /**
     * Resource root. "EMBEDDED" means classpath resources; anything else is taken as a directory
     * holding config, xsd and UtilConfig.xml.
     */
    String configdirpar;

    XMLUtil util;
    /**
     * Null when UtilConfig.xml could not be loaded; getVersions then lists only the converter XSD.
     */
    private BaseUtils listOfUtils;

    public Version() throws ParserConfigurationException {
        util = new XMLUtil(Engine.getPrefixes());
        this.configdirpar = "EMBEDDED";
        listOfUtils = GetListOfUtils();
    }

    /**
     * Slow path under the lock. The cache is checked again because another thread may have filled
     * it between the fast-path lookup and acquiring the lock.
     */
    private synchronized String getVersionFromXMLSynchronized(String configFile) {
        String version = fileVersion.get(configFile);
        if (version != null) {
            return version;
        }
        InputStream is = null;
        Document xml;
        try {
            // Both branches hand the stream and a location string to XMLUtil.parse; the finally
            // block closes the stream once parsing is done.
            if ("EMBEDDED".equals(configdirpar)) {
                is = Version.class.getClassLoader().getResourceAsStream("config/" + configFile);
                xml = util.parse(is, "config/" + configFile);
            } else {
                File file = new File(configdirpar, "config" + File.separator + configFile);
                is = new FileInputStream(file);
                xml = util.parse(is, file.getAbsolutePath() + File.separator + file.getName());
            }

        } catch (SAXException | IOException ex) {
            Logger.getLogger(Version.class.getName()).log(Level.SEVERE, "Belső hiba: konfigurációs XML parsolása" + configFile + ": " + ex.getLocalizedMessage());
            // Failures are cached as "N/A " plus the message, so a broken file is not parsed again
            // and callers always get a string.
            String ret = "N/A " + ex.getLocalizedMessage();
            fileVersion.put(configFile, ret);
            return ret;
        } finally {
            IOUtils.closeQuietly(is);
        }
        try {
            // The cnv prefix resolves through the prefixes given to XMLUtil in the constructor.
            String ret = util.getStringByXPath(xml, "/cnv:mapping/cnv:version/text()");
            fileVersion.put(configFile, ret);
            return ret;
        } catch (TransformerException ex) {
            Logger.getLogger(Version.class.getName()).log(Level.SEVERE, null, ex);
            String ret = "N/A " + ex.getLocalizedMessage();
            fileVersion.put(configFile, ret);
            return ret;
        }

    }

    /**
     * Keyed by config file name and shared by the fast and slow paths.
     */
    final Map<String, String> fileVersion = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by directory, file name and line number joined with the platform separator.
     */
    final Map<String, String> fileLine = Collections.synchronizedMap(new HashMap<>());

    /**
     * Fast path that takes only the map's own lock; only a cache miss enters the synchronized
     * method.
     */
    private String getVersionFromXML(String configFile) {
        String version = fileVersion.get(configFile);
        if (version != null) {
            return version;
        }
        return getVersionFromXMLSynchronized(configFile);

    }

    /**
     * Skips `line` lines and returns the next one, so line is zero-based: 1 yields the second
     * line. Comment markers are stripped, e.g. "<!-- 1.2 -->" becomes " 1.2 ", which callers trim.
     */
    private synchronized String getLineFromFileSynchronized(String directory, String filestr, int line, String key) {
        String rline = fileLine.get(key);
        if (rline != null) {
            return rline;
        }
        InputStream is = null;
        try {
            if ("EMBEDDED".equals(configdirpar)) {
                is = Version.class.getClassLoader().getResourceAsStream(directory + "/" + filestr);
                if (is == null) {
                    // A missing resource becomes an IOException here, so it is cached as "N/A ..."
                    // like any other read error.
                    throw new FileNotFoundException(directory + "/" + filestr);
                }
            } else {
                is = new FileInputStream(new File(configdirpar, directory + File.separator + filestr));
            }
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            // A file with fewer than `line` lines yields "NA [line > i]", where i is how many
            // lines were read, e.g. "NA [1 > 0]" for an empty file.
            for (int i = 0; i < line; i++) {
                if (br.readLine() == null) {
                    rline = "NA [" + line + " > " + i + "]";
                    fileLine.put(key, rline);
                    return rline;
                }
            }
            String sline = br.readLine();
            // A file with exactly `line` lines has no wanted line, which gives "NA [line]".
            if (sline == null) {
                rline = "NA [" + line + "]";
                fileLine.put(key, rline);
                return rline;
            }
            rline = sline.replace("<!--", "").replace("-->", "");
            fileLine.put(key, rline);
            return rline;
        } catch (IOException ex) {
            Logger.getLogger(Version.class.getName()).log(Level.SEVERE, null, ex);
            rline = "N/A " + ex.getLocalizedMessage();
            fileLine.put(key, rline);
            return rline;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private String getLineFromFile(String directory, String filestr, int line) {
        // Example key on a Unix-like system: "xsd/xml2xlsxconfig.xsd/1".
        String key = directory + File.separator + filestr + File.separator + Integer.toString(line);
        String rline = fileLine.get(key);
        if (rline != null) {
            return rline;
        }
        return getLineFromFileSynchronized(directory, filestr, line, key);
    }

    public String getAppVersion() {
        return version;
    }

    public String getConverterXSDVersion() {
        return getLineFromFile("xsd", "xml2xlsxconfig.xsd", 1);
    }

    /**
     * The Engine entry is a fixed string and is not read from the engine library.
     */
    public List<String[]> getLibversions() {
        List<String[]> versions = new ArrayList<>();
        versions.add(new String[]{"Java", System.getProperty("java.version")});
        versions.add(new String[]{"Operációs rendszer", System.getProperty("os.name")});
        versions.add(new String[]{"Engine", "2020.12.22. V1.0.7"});
        return versions;
    }

    /**
     * Any failure, including a missing file or bad XML, is logged and yields null rather than an
     * exception.
     */
    private BaseUtils GetListOfUtils() {
        BaseUtils bu = null;
        InputStream in = null;
        try {
            if ("EMBEDDED".equals(configdirpar)) {
                in = Version.class.getClassLoader().getResourceAsStream("UtilConfig.xml");
            } else {
                in = new FileInputStream(new File(configdirpar, "UtilConfig.xml"));
            }
            JAXBContext jaxbContext = JAXBContext.newInstance(BaseUtils.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            bu = (BaseUtils) jaxbUnmarshaller.unmarshal(in);
        } catch (Exception ex) {
            Logger.getLogger(Engine.class
                    .getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        return bu;
    }

    public String GetUtilVer(UtilType u) {
        return getVersionFromXML(u.getConfigName());
    }

    public String getUtilSampleVersion(UtilType u) {
        return getLineFromFile("config", u.getSAM_Name(), 1);
    }

    public String getUtilXSDVersion(UtilType u) {
        return getLineFromFile("xsd", u.getXSDFileName(), 1);
    }

    /**
     * Row order: the converter XSD first, then config, xsd and sample for each conversion type in
     * getUtils order. Each lookup may read a file on its first use.
     */
    public List<String[]> getVersions() {
        List<String[]> versions = new ArrayList<>(20);
        versions.add(new String[]{"Converter xsd", getConverterXSDVersion().trim()});
        if (listOfUtils != null) {
            for (UtilType ut : listOfUtils.getUtils()) {
                versions.add(new String[]{ut.getName() + " config", GetUtilVer(ut).trim()});
                versions.add(new String[]{ut.getName() + " xsd", getUtilXSDVersion(ut).trim()});
                versions.add(new String[]{ut.getName() + " sample", getUtilSampleVersion(ut).trim()});
            }
        }

        return versions;
    }

    public static String getVersion() {
        return version;
    }

    public String createVersionString() {

        // The static version is read here, before the loop variables named version shadow it.
        StringBuilder versionString = new StringBuilder(version + '\n');
        for (String[] version : getVersions()) {
            versionString.append(version[0]).append('\t').append(version[1]).append('\n');
        }
        for (String[] version : getLibversions()) {
            versionString.append(version[0]).append('\t').append(version[1]).append('\n');
        }
        return versionString.toString();

    }
}
