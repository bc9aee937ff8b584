/*
 * Main window of the desktop converter. The constructor first unmarshals the classpath resource
 * SystemConfig into the static SysConf, then builds a ControllerUI from the Util list read from
 * UtilConfig.xml. That order is needed because ControllerUI reads a setting through getSysConf
 * when its class is first initialized. Both loaders log and print any failure and carry on:
 * SysConf then keeps its previous value, and GetConfig returns whatever configs it had already
 * wrapped, possibly none.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import hu.ralsaria.engine.logic.Engine;
import hu.ralsaria.engine.utils.BaseUtils;
import hu.ralsaria.engine.utils.UtilType;

import java.awt.Container;
import java.awt.GridLayout;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;

public class Ui extends JFrame {

    ControllerUI contUI;
    static SystemConfigs SysConf = null;

    public Ui() {

        GetSystemConf();
        initUI();

    }

    private void initUI() {

        // ezt kell lecserélni a borderLayout panelre
        this.setLayout(new GridLayout());
        Container c = getContentPane();

        contUI = new ControllerUI(GetConfig());
        c.add(contUI);

        setTitle("Adatcsere Konverter");
        setSize(1280, 800);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    /**
     * Az UtilConfig.xml konfiguráció betöltése a classpath-ról.
     *
     * @return A configok
     */
    private List<Util> GetConfig() {
        // Each UtilType from the unmarshalled BaseUtils becomes one Util, in document order, which
        // decides which config wins when several names match a file.
        List<Util> Configs = new ArrayList<>();
        InputStream in = null;
        try {
            // Loaded through Engine's class loader; a missing resource gives a null stream,
            // unmarshal then throws, and the list built so far is returned.
            String filename = "UtilConfig.xml";
            in = Engine.class.getClassLoader().getResourceAsStream(filename);

            JAXBContext jaxbContext = JAXBContext.newInstance(BaseUtils.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // FIXME: Ha ez hibás akkor?? Mert most nem kerül bele semmi
            BaseUtils utils = (BaseUtils) jaxbUnmarshaller.unmarshal(in);

            for (UtilType u : utils.getUtils()) {
                Configs.add(new Util(u));
            }
        } catch (Exception ex) {
            Logger.getLogger(Ui.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        } finally {
            // closeQuietly accepts a null stream, so this also runs when the resource was not
            // found.
            IOUtils.closeQuietly(in);
        }
        return Configs;
    }

    private void GetSystemConf() {
        InputStream in = null;
        try {
            // The resource name has no extension and is looked up through Ui's class loader.
            String filename = "SystemConfig";
            in = Ui.class.getClassLoader().getResourceAsStream(filename);

            JAXBContext jaxbContext = JAXBContext.newInstance(SystemConfigs.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // FIXME: Ha ez hibás akkor?? Mert most nem kerül bele semmi
            SysConf = (SystemConfigs) jaxbUnmarshaller.unmarshal(in);
        } catch (Exception ex) {
            Logger.getLogger(Ui.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static SystemConfigs getSysConf() {
        return SysConf;
    }

    public static void setSysConf(SystemConfigs SysConf) {
        Ui.SysConf = SysConf;
    }
}
