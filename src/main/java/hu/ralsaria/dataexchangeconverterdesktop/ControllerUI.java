/*
 * Builds the converter's main panel: a message list with its buttons, an upload area with a file
 * chooser and drag-and-drop, and the FunctionsPanel of per-config tabs. Files that are picked,
 * dropped or unzipped flow into handleFileUpload2. It routes each file by name to one Util config,
 * updates that config's file and display lists, and enables the matching tab's check and convert
 * buttons. Every step reports into the shared static ConverterMessages, and msgAdd copies the
 * entries not yet shown into the static list model, tracking its progress in MsgIdx. clearFiles
 * undoes the loading for all configs at once.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import hu.ralsaria.engine.logic.ConverterMessage;
import hu.ralsaria.engine.logic.ConverterMessageType;
import hu.ralsaria.engine.logic.ConverterMessages;
import hu.ralsaria.engine.logic.UploadedConverterFile;
import hu.ralsaria.engine.utils.UploadedFileWrapper;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileSystemView;
import javax.xml.parsers.ParserConfigurationException;

import org.primefaces.model.file.UploadedFile;

/**
 * Incorporates file upload functionality
 */
public class ControllerUI extends JPanel {

    /**
     * Static, so the static msgAdd and msgRefresh can reach it; each init() replaces it with a
     * fresh model, so it belongs to the most recently built ControllerUI.
     */
    static DefaultListModel messagePanel;  // Üzenet panel listanézete

    JList messageJList;
    FunctionsPanel fp;                  // Main -> ControllerUI -> FunctionsPanel -> Részfunkciók
    /**
     * Shared by all instances, since the list is static and each init() appends to it. It holds
     * the delete-messages, add-file and discard-files buttons but not the version button, and
     * getButtonsForEnable hands out this same list.
     */
    private static List<JButton> buttonsForEnable = new ArrayList<>();
    /**
     * Read once, when the class is first initialized, from the system config entry named
     * NeedsCheckBeforeConvert, so Ui must have loaded its SystemConfigs before ControllerUI is
     * first touched. Boolean.valueOf yields true only for the text "true" in any letter case; any
     * other value makes uploads enable the convert button directly.
     */
    public static boolean needsCheckBeforeConvert = Boolean.valueOf(
            Ui.getSysConf().getConf().stream()
                    .filter(conf -> conf.name.equals("NeedsCheckBeforeConvert"))
                    .findFirst()
                    .orElse(null)
                    .getValue());

    /**
     * Stays null when built with the no-argument constructor or when Version construction throws;
     * showVersion reads it.
     */
    Version version;

    /**
     * One container shared by every instance and by static callers through getConverterMessages;
     * the message list view is always drawn from it.
     */
    private static final ConverterMessages converterMessages = new ConverterMessages(false);

    private static Logger LOGGER = Logger.getLogger(Ui.class.getName());
    /**
     * Number of entries of converterMessages already copied into messagePanel; msgAdd starts from
     * here, so it has to go back to 0 whenever the model and container are emptied.
     */
    private static int MsgIdx;                          // Üzenetkezelő indexe
    /**
     * Full paths of files added by the chooser or by drop, searched by the double-click handler;
     * entries unpacked from ZIP archives live in temp files and are not recorded here.
     */
    private List<String> Files = new ArrayList<>();     // TODO: Ehhez merjük elvágni a dupla elérést
    /**
     * Kept static so the static msgAdd can scroll it.
     */
    private static JScrollPane msgScrollP;

    // REM SOK HELYEN HASZNÁLATOS REFERENCIA AZ UTILCONFIG XML ÖT TARTALMAZÓ OBJEKTUMRA!
    public static List<Util> configs = new ArrayList<>(); // Alkamlazás konfig fájlja

    /**
     * Visszaadja az üzenet containert
     *
     * @return Üzenetek
     */
    public static ConverterMessages getConverterMessages() {
        return converterMessages;
    }

    /**
     * Konstruktor
     *
     * @param conf - Utils
     */
    public ControllerUI(List<Util> conf) {
        // Writes the shared static list through the instance. handleFileUpload2 and clearFiles
        // assume configs.get(i) belongs to tab i of fp.tabbedPane, and the list is assigned before
        // init() creates the FunctionsPanel.
        this.configs = conf;
        this.init();
        try {
            // If the Version constructor throws, the stack trace is printed and version stays
            // null.
            this.version = new Version();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Konstruktor
     */
    public ControllerUI() {
        // Keeps whatever configs already holds and leaves version null.
        this.init();
    }

    private void init() {
        // Created before the look and feel is set, hence the updateComponentTreeUI call on it
        // below; components created after setLookAndFeel pick up the new look directly.
        fp = new FunctionsPanel();
        messagePanel = new DefaultListModel();
        messageJList = new JList(messagePanel);
        this.MsgIdx = 0;
        try {
            // If this look and feel class cannot be loaded or is unsupported, the failure is only
            // logged and the default look stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            SwingUtilities.updateComponentTreeUI(fp);
        } catch (Exception ex) {
            Logger.getLogger(Ui.class.getName()).log(Level.SEVERE, null, ex);
        }
        // ezt mondjuk itt netán bele lehetne rakni a saját panelbe... FLOWLAYOUTTOL függően is.
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setBorder(BorderFactory.createTitledBorder("Adatcsere Konverter"));

        //// Uzenet panel ///////////////////
        JPanel ContainerPanel = new JPanel();
        ContainerPanel.setLayout(new BoxLayout(ContainerPanel, BoxLayout.Y_AXIS));
        ContainerPanel.setBorder(BorderFactory.createLineBorder(Color.gray));

        JPanel jmessagePanel = new JPanel();
        jmessagePanel.setLayout(new BoxLayout(jmessagePanel, BoxLayout.Y_AXIS));
        jmessagePanel.setBorder(BorderFactory.createTitledBorder("Üzenetek"));

        /// Üzenet panel nyomógombjai /////////////
        JPanel messageButtonPanel = new JPanel();
        // Caps the button row's height so the Y-axis BoxLayout leaves the remaining height to the
        // scrolling message list.
        messageButtonPanel.setMaximumSize(new Dimension(1000, 300));
        messageButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        msgScrollP = new JScrollPane(messageJList);
        jmessagePanel.add(msgScrollP);
        jmessagePanel.add(messageButtonPanel);  // TODO: BORDER INDENT

        messageJList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                JList list = (JList) evt.getSource();
                if (evt.getClickCount() == 2) {

                    // Get item index
                    int index = list.locationToIndex(evt.getPoint());
                    // locationToIndex returns the nearest row even for a click below the last one,
                    // and -1 on an empty list, so the click must also fall inside that row's
                    // bounds.
                    if (index < 0 || !list.getCellBounds(index, index).contains(evt.getPoint())) {
                        return;
                    }

                    // Sikertelen konverzió esetén a hozzá tartozó fájl megnyitása szerkesztésre
                    if (messagePanel.elementAt(index).toString().contains("Sikertelen")) {
                        // The text between the first and second colon names the file: "Sikertelen:
                        // data_1.xml" gives " data_1.xml", then "data_1.xml" once whitespace is
                        // removed. The first path in Files containing it is opened with
                        // Desktop.edit.
                        String[] tmp = messagePanel.elementAt(index).toString().split(":");

                        System.out.println(tmp[1].replaceAll("\\s+", ""));
                        try {
                            Desktop.getDesktop().edit(
                                    new File(
                                            Files.stream()
                                                    .filter(
                                                            s -> s
                                                                    .contains(tmp[1].replaceAll("\\s+", "")))
                                                    .findFirst()
                                                    .get()
                                    ));
                        } catch (IOException ex) {
                            Logger.getLogger(ControllerUI.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                }
            }
        });

        JButton btnDeleteMessages = new JButton("Üzenetek Törlése");
        btnDeleteMessages.addActionListener(
                (ActionEvent event) -> {
                    // The view and the container are emptied and MsgIdx is reset together. If
                    // MsgIdx stayed at 5, the next four messages added to the empty container
                    // would sit at indices 0 to 3, and msgAdd would skip them.
                    messagePanel.clear();
                    converterMessages.clear();
                    this.MsgIdx = 0;
                });
        messageButtonPanel.add(btnDeleteMessages);
        buttonsForEnable.add(btnDeleteMessages);

        JButton btnVersion = new JButton("Verzió");
        btnVersion.addActionListener(
                (ActionEvent event) -> {
                    showVersion();
                });
        messageButtonPanel.add(btnVersion);

        ///////////// Fájlfeltöltés /////////////////////////////////////////////
        ContainerPanel.add(jmessagePanel);

        JPanel UploadPanel = new JPanel();
        UploadPanel.setMaximumSize(new Dimension(1000, 300));
        UploadPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        UploadPanel.setBorder(BorderFactory.createTitledBorder("Megnyitás"));

        JButton btnFileUpload = new JButton("Fájl hozzáadása");
        btnFileUpload.addActionListener(
                (ActionEvent event) -> {
                    this.chooseFile();
                });
        UploadPanel.add(btnFileUpload);
        buttonsForEnable.add(btnFileUpload);

        // Drops anywhere on this panel are accepted as a copy and read as a list of files; each is
        // recorded in Files and routed like a chosen file. An exception, such as a drop that is
        // not a file list, is printed and stops processing of the remaining files.
        this.setDropTarget(new DropTarget() {
            public synchronized void drop(DropTargetDropEvent evt) {
                try {
                    evt.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> droppedFiles = (List<File>) evt
                            .getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    for (File file : droppedFiles) {
                        // process file
                        Files.add(file.getPath());
                        handleFileUpload2(new UploadedConverterFile(file, file.length(), file.getName()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        //Lokális Fájlok TODO: versenyhelyzet?
        JButton btnDeleteFileUpload = new JButton("Fájlok elvetése");
        btnDeleteFileUpload.addActionListener(
                (ActionEvent event) -> {
                    clearFiles();
                });

        UploadPanel.add(btnDeleteFileUpload);
        buttonsForEnable.add(btnDeleteFileUpload);
        ContainerPanel.add(UploadPanel);
        this.add(ContainerPanel);
        this.add(fp);
    }

    /**
     * Parent folder of the first file picked last time; while it is null the chooser opens in the
     * home directory.
     */
    File lastFileDirectory = null;

    /**
     * Fájlok betöltése,
     * TODO:  TXT Fájlok elvetése
     */
    public void chooseFile() {
        JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
        jfc.setMultiSelectionEnabled(true);
        if (lastFileDirectory != null) {
            jfc.setCurrentDirectory(lastFileDirectory);
        }
        // With a null parent the dialog is not tied to this window.
        int returnValue = jfc.showOpenDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File[] selectedFile = jfc.getSelectedFiles();
            // Each file is recorded in Files before routing, in selection order.
            for (File o : selectedFile) {
                Files.add(o.getPath());
                handleFileUpload2(new UploadedConverterFile(o, o.length(), o.getName()));
            }
            if (selectedFile.length > 0)
                lastFileDirectory = selectedFile[0].getParentFile();
        }
    }

    /**
     * FájlBetöltés kezelő
     * TODO: A feltöltési reakció legyen gyors amikor dragdroppolunk fájlokat.
     * TODO: Lehetne szépen dragdroppolni? Mint az androidon!
     * TODO: Ha már fájl fel van töltve és még egyszer  betöltenénk akkor épp felülírjuk nem?
     *
     * @param ufile - A feltölteni kívánt fájl
     */
    private void handleFileUpload2(UploadedFile ufile) {
        Util c;

        // Routes by extension, case-insensitively. A .zip is unpacked and each entry comes back
        // here. A .xlsx goes to the config whose name starts the file name. A .xml goes to the
        // config whose XML_Prefix plus "_" starts the file name. Such a file that fits no config,
        // and anything else with content, is reported as unknown.
        UploadedFileWrapper file = new UploadedFileWrapper(ufile);

        // name is the wrapper's file name unchanged, so the log line shows the same name on both
        // sides of the arrow.
        String name = file.getFileName();    // TODO: átalakítás

        LOGGER.log(Level.INFO, MessageFormat.format("Uploaded file: {0}", file.getFileName() + " => " + name));

        // ZIP
        // az archiváció halmozható ZIP-ben.
        if (name.toLowerCase().endsWith(".zip")) {
            // Each entry is fed back into this method, so a ZIP inside a ZIP is unpacked in turn;
            // the archive itself is not added to any config.
            unzipIt(file);
            return;
        }

        String lname = name.toLowerCase();

        // XSL
        if (lname.endsWith(".xlsx")) {
            // megkeresem azt az elemet, amelynek nevével kezdődik a feltöltött file neve.
            c = configs
                    .stream()
                    .filter(
                            a -> lname.startsWith(a.name.toLowerCase()))
                    .findFirst()
                    .orElse(null);
            // findFirst picks the earliest config in list order whose lower-cased name starts the
            // file name: with configs "ab" then "abc", "abc_1.xlsx" goes to "ab".
            if (c == null) {
                unknownNaming(name);
                return;
            }

            // remove relies on UploadedFileWrapper's equals. True means an equal file was already
            // loaded, which counts as an update, and the new wrapper then takes its place at the
            // end of the list.
            if (c.XLSXFiles.remove(file)) {
                converterMessages.add(new ConverterMessage("Frissítve: " + name, ConverterMessageType.INFO));
                // The name moves to the end with its file, so a double-click drops the same index from both.
                c.DefListXSL.removeElement(name);
                c.DefListXSL.addElement(name);
            } else {
                converterMessages.add(new ConverterMessage("Feltöltve: " + name + " => " + c.name.toUpperCase() + " XLSX", ConverterMessageType.SUCCESS));

                // Tab position equals config position, so the tab at this index is the key for its
                // XLSX check and convert buttons.
                int index = configs.indexOf(c);
                JButton convertButton = fp.tabbedXSLConvertButtons.get(fp.tabbedPane.getComponentAt(index));
                JButton checkButton = this.fp.tabbedXSLCheckButtons.get(fp.tabbedPane.getComponentAt(index));
                checkButton.setEnabled(true);
                // With the check-first setting the convert button stays disabled on upload; the
                // check button is enabled either way.
                if (this.needsCheckBeforeConvert) {
                    convertButton.setEnabled(false);
                } else {
                    convertButton.setEnabled(true);
                }
                c.DefListXSL.addElement(name);

                // Tested before the file is added below, so the tab title turns bold only for a
                // config's first file of either kind.
                if (c.XMLFiles.isEmpty() && c.XLSXFiles.isEmpty())
                    fp.setTitleBold(c.name);
            }
            // Runs for new and updated files alike, keeping XLSXFiles in the same order as
            // DefListXSL.
            c.XLSXFiles.add(file);
            // Shows only the messages added since the last call, without clearing the list.
            msgAdd(false);
        } else if (lname.endsWith(".xml")) {
            // XML
            // megkeresem a Prefix_-szet tartalmazó elemet, amivel kezdődik a feltöltött file neve.
            c = configs
                    .stream()
                    .filter(
                            a -> lname.startsWith(a.XML_Prefix.toLowerCase() + "_"))
                    .findFirst()
                    .orElse(null);
            // A config matches when the file name starts with its XML_Prefix plus an underscore,
            // ignoring case: prefix "AB" matches "ab_01.xml" but not "abc.xml".
            if (c == null) {
                unknownNaming(name);
                return;
            }

            // A feltöltött file SOHA SE LESZ null!
            if (c.XMLFiles.remove(file)) {
                converterMessages.add(new ConverterMessage("Frissítve: " + name, ConverterMessageType.INFO));
                c.DefListXML.removeElement(name);
                c.DefListXML.addElement(name);
            } else {
                converterMessages.add(new ConverterMessage("Feltöltve: " + name + " => " + c.name.toUpperCase() + " XML", ConverterMessageType.SUCCESS));

                int index = configs.indexOf(c);
                JButton convertButton = fp.tabbedXMLConvertButtons.get(fp.tabbedPane.getComponentAt(index));
                JButton checkButton = this.fp.tabbedXMLCheckButtons.get(fp.tabbedPane.getComponentAt(index));
                checkButton.setEnabled(true);
                if (this.needsCheckBeforeConvert) {
                    convertButton.setEnabled(false);
                } else {
                    convertButton.setEnabled(true);
                }
                c.DefListXML.addElement(name);

                // Same first-file check as in the XLSX branch: a config already holding an XLSX
                // file does not have its title set bold again.
                if (c.XMLFiles.isEmpty() && c.XLSXFiles.isEmpty())
                    fp.setTitleBold(c.name);
            }
            c.XMLFiles.add(file);
            msgAdd(false);
        } else if (file.getSize() > 0) {
            unknownNaming(name);
        }

    }

    /**
     * Reports a file whose name fits no naming convention.
     */
    private void unknownNaming(String name) {
        // Logged at INFO but shown to the user as an ERROR message, displayed at once through
        // msgAdd.
        converterMessages.add(new ConverterMessage("Ismeretlen névkonvenció: " + name, ConverterMessageType.ERROR));
        LOGGER.log(Level.INFO, name + " típus: ismeretlen");
        msgAdd(false);
    }

    /**
     * Az üzenetlista újraépítése az összes üzenetből
     */
    public static void msgRefresh() {
        // Unlike msgAdd, redraws every message from scratch and leaves MsgIdx unchanged;
        // sub-messages go on their own rows, indented by five spaces.
        messagePanel.clear();

        for (ConverterMessage message : converterMessages.getMessages()) {
            messagePanel.addElement(message.getMessage());
            for (String m : message.getMessages()) {
                messagePanel.addElement("     " + m);
            }
        }
    }

    /**
     * A még meg nem jelenített üzenetek hozzáadása a listához
     *
     * @param IsEngineClearMsg - ha igaz, a lista előbb kiürül
     */
    public static void msgAdd(boolean IsEngineClearMsg) {

        // True forces a full redraw: the view is emptied and copying restarts at the first
        // message.
        if (IsEngineClearMsg) {
            messagePanel.clear();
            MsgIdx = 0;
        }
        // Copies from MsgIdx to the end: with 3 messages shown and 5 stored, entries 3 and 4 and
        // their sub-messages are appended and MsgIdx ends at 5.
        while (MsgIdx < converterMessages.getMessages().size()) {
            ConverterMessage lastmsg = converterMessages.getMessages().get(MsgIdx);

            messagePanel.addElement(lastmsg.getMessage());

            if (!lastmsg.getMessages().isEmpty()) {
                for (String m : lastmsg.getMessages()) {
                    messagePanel.addElement("     " + m);
                }
            }
            MsgIdx++;
        }
        // The jump is deferred until the scroll range changes; see scrollToBottom.
        scrollToBottom(msgScrollP);
    }

    /**
     * Forgets every loaded file: the path list and each config's file lists and display lists. It
     * then disables all check and convert buttons on every tab and rewrites each tab title to its
     * config's name; messages are left as they are.
     */
    public void clearFiles() {

        Files.clear();

        for (Util u : configs) {
            u.XLSXFiles.clear();
            u.XMLFiles.clear();
            u.DefListXML.clear();
            u.DefListXSL.clear();
        }

        // TODO: Lehetne refaktorálni
        for (JButton button : fp.tabbedXMLConvertButtons.values()) {
            button.setEnabled(false);
        }
        for (JButton button : fp.tabbedXSLConvertButtons.values()) {
            button.setEnabled(false);
        }
        for (JButton button : fp.tabbedXMLCheckButtons.values()) {
            button.setEnabled(false);
        }
        for (JButton button : fp.tabbedXSLCheckButtons.values()) {
            button.setEnabled(false);
        }
        // Titles are reset by position, relying on tab i belonging to configs.get(i).
        int i = 0;
        for (Util u : configs) {
            fp.tabbedPane.setTitleAt(i, u.name);
            i++;
        }
    }

    /**
     * ZIP archívum kicsomagolása ideiglenes fájlokba, a bejegyzések egyenkénti feltöltésével.
     *
     * @param file - a feltöltött archívum
     */
    private void unzipIt(UploadedFile file) {

        // Entry names are decoded with the platform default charset; a name that does not decode
        // raises IllegalArgumentException, handled below, after earlier entries have already been
        // routed.
        try (ZipInputStream zis = new ZipInputStream(file.getInputStream(), Charset.defaultCharset())) {
            ZipEntry ze;
            ze = zis.getNextEntry();
            byte[] buffer = new byte[250];

            while (ze != null) {
                long size = 0;
                // Routing uses this name from inside the archive, folder parts included, while the
                // bytes go to a temp file whose name has the prefix DEX and the suffix UPL.
                String fileName = ze.getName();

                // TODO: File patht nem kapunk
                File newFile = File.createTempFile("DEX", "UPL");

                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    int len;
                    // read returns -1 at the end of the current entry, ending the copy; a 600-byte
                    // entry is copied in reads of at most 250 bytes, and size ends at 600.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                        size = size + len;
                    }
                }

                // Built with the entry name, so routing by extension and prefix sees the name
                // inside the archive rather than the temp name.
                UploadedConverterFile fosfile = new UploadedConverterFile(newFile, size, fileName);
                handleFileUpload2(fosfile);

                // következő bejegyzés
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            // msgAdd is not called here, so this message appears the next time msgAdd runs.
            converterMessages.add(new ConverterMessage("Az archívban hibás fájlnév található, kérem ellenőrizd! Csak alulvonás, kötőjel, betűk és számok megengedettek, szóköz és egyéb speciális karakterek nem.", ConverterMessageType.ERROR));
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Adds a one-shot listener: on the scroll bar's next adjustment, which follows the list
     * growing, it jumps to the maximum and removes itself. Setting the value at once would use the
     * range from before the new rows are laid out, and if no adjustment follows, the listener
     * waits for the next one.
     */
    private static void scrollToBottom(JScrollPane scrollPane) {
        JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
        AdjustmentListener downScroller = new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                Adjustable adjustable = e.getAdjustable();
                adjustable.setValue(adjustable.getMaximum());
                verticalBar.removeAdjustmentListener(this);
            }
        };
        verticalBar.addAdjustmentListener(downScroller);
    }

    /**
     * Opens a dialog over the enclosing frame with the version heading, two read-only tables of
     * component and version pairs, one for configs and one for libraries, and a button that copies
     * Version's text form to the system clipboard. It needs version to be set, which only the
     * Util-list constructor does.
     */
    private void showVersion() {

        // create a frame
        JFrame topFrame = (JFrame) SwingUtilities.windowForComponent(this);
        // false makes the dialog non-modal, so the main window stays usable while it is open.
        final JDialog newFrame = new JDialog(topFrame, "Verzió", false);

        JPanel holdPanel = new JPanel(new BorderLayout(5, 5));
        JPanel convPanel = new JPanel();
        holdPanel.add(convPanel, BorderLayout.CENTER);
        holdPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        convPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        convPanel.setLayout(new BoxLayout(convPanel, BoxLayout.Y_AXIS));

        newFrame.add(holdPanel);

        // Header
        JLabel converterLabel = new JLabel(Version.version);
        converterLabel.setFont(new Font("TimesRoman", Font.BOLD, 15));
        converterLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        convPanel.add(converterLabel);

        // Fejléc
        String[] columnNames = {"Komponens", "Verzió"};

        JPanel konfigPanel = new JPanel();
        konfigPanel.setBorder(BorderFactory.
                createTitledBorder(
                        BorderFactory.createEtchedBorder(),
                        "Konfig",
                        TitledBorder.LEFT,
                        TitledBorder.TOP)
        );
        convPanel.add(konfigPanel);

        // Each version row is an array holding component and version.
        Object[][] configData = new Object[version.getVersions().size()][2];

        for (int i = 0; i < version.getVersions().size(); i++) {
            // Each preallocated two-slot row is replaced by the row object from Version, so the
            // row shape is whatever Version returns.
            configData[i] = version.getVersions().get(i);
        }
        // Initializing the JTable

        JTable configTable = new JTable(configData, columnNames);
        // A null default editor for Object makes every cell of the table non-editable.
        configTable.setDefaultEditor(Object.class, null);
        // Adding it to a JScrollPane

        JScrollPane configPane = new JScrollPane(configTable);
        configPane.setPreferredSize(new Dimension(400, 200));

        JPanel systemPanel = new JPanel();
        systemPanel.setBorder(BorderFactory.
                createTitledBorder(
                        BorderFactory.createEtchedBorder(),
                        "System",
                        TitledBorder.LEFT,
                        TitledBorder.TOP)
        );
        convPanel.add(systemPanel);

        Object[][] systemData = new Object[version.getLibversions().size()][2];

        for (int i = 0; i < version.getLibversions().size(); i++) {
            systemData[i] = version.getLibversions().get(i);
        }
        // Initializing the JTable

        JTable systemTable = new JTable(systemData, columnNames);
        systemTable.setDefaultEditor(Object.class, null);
        // Adding it to a JScrollPane

        JScrollPane systemPane = new JScrollPane(systemTable);
        systemPane.setPreferredSize(new Dimension(400, 200));

        JButton copyButton = new JButton("Vágólapra másolás");
        copyButton.addActionListener((ActionEvent event) -> {
            // The text is built at click time by version.createVersionString.
            StringSelection stringSelection = new StringSelection(version.createVersionString());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);
        });
        convPanel.add(copyButton);

        konfigPanel.add(configPane);
        systemPanel.add(systemPane);
        // pack sizes the dialog from the 400 by 200 preferred sizes of the table panes; the dialog
        // is then centred on the frame and shown.
        newFrame.pack();
        newFrame.setLocationRelativeTo(topFrame);
        newFrame.setVisible(true);

    }

    public static List<JButton> getButtonsForEnable() {
        // Returns the shared list itself, so changes made by callers affect what every instance
        // sees.
        return buttonsForEnable;
    }
}
