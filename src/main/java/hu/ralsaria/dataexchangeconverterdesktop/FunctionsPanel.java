/*
 * Builds the converter's function panel, with one tab for each entry of ControllerUI.configs. Each
 * tab holds an XML list for XML→XLSX and an XLSX list for XLSX→XML, and each list has its own
 * check and convert button. Buttons are kept in four maps keyed by the tab's content panel, so
 * listeners find them through tabbedPane.getComponentAt(ControllerUI.configs.indexOf(c)). A check
 * or convert first disables the buttons and opens an undecorated progress dialog fed by the
 * engine's "StatusForDesktop" events. It then runs the shared Engine in a SwingWorker and restores
 * the buttons in done(). During conversion, missing-value and missing-attachment events show
 * prompts in the dialog, and the user's answer goes back through MissingValueData or
 * MissingAttachmentData.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import hu.ralsaria.dataexchangeconverterdesktop.enums.FileTypeEnum;
import hu.ralsaria.engine.logic.ConverterMessage;
import hu.ralsaria.engine.logic.ConverterMessageType;
import hu.ralsaria.engine.logic.Engine;
import hu.ralsaria.engine.logic.KeyValuePair;
import hu.ralsaria.engine.logic.MissingAttachmentData;
import hu.ralsaria.engine.logic.MissingValueData;
import hu.ralsaria.engine.utils.XLSXFileEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.IOUtils;

public class FunctionsPanel extends JPanel {

    /**
     * First combo box entry when a reference-column value is missing; while it is selected the
     * insert button stays disabled, and it has no entry in the key map, so it resolves to "".
     */
    public static final String KEREM_VALASSZON = "Kérem, válasszon...";

    /**
     * Non-null only when the ShowMissingAttachment setting is true; the same object is handed to
     * the Engine and used by the convert dialog to send a chosen file or a skip.
     */
    MissingAttachmentData missingAttachmentData;

    /**
     * Non-null only when ShowMissingValues is true; shared with the Engine like the attachment
     * data, and carries the typed or selected value back to it.
     */
    MissingValueData missingValueData;

    /**
     * Also decides whether threadSafeConverter registers the attachment prompt listener, so it
     * matches the non-null state of missingAttachmentData.
     */
    boolean missingAttachmentHandler;

    /**
     * Also decides whether threadSafeConverter registers the missing-value prompt and combo
     * listeners.
     */
    boolean missingValueHandler;

    /**
     * Passed unchanged as the last Engine constructor argument.
     */
    boolean usingCTTable;

    /**
     * Key is the tab content panel returned by addonepanel, which is also the tab component, so a
     * config's index in ControllerUI.configs finds its buttons as long as tab order matches config
     * order.
     */
    Map<Component, JButton> tabbedXMLConvertButtons = new HashMap<>();

    Map<Component, JButton> tabbedXSLConvertButtons = new HashMap<>();

    /**
     * The check maps are filled together with the convert maps in addonepanel, and
     * setEnabledForButtons walks all four.
     */
    Map<Component, JButton> tabbedXMLCheckButtons = new HashMap<>();

    Map<Component, JButton> tabbedXSLCheckButtons = new HashMap<>();

    /**
     * Tabs are added in ControllerUI.configs order, and the list listeners and check completion
     * depend on that order.
     */
    JTabbedPane tabbedPane;

    /**
     * One engine serves every tab; check and convert both call init on it and register status
     * listeners on it.
     */
    private Engine engine;

    public FunctionsPanel() {
        // Each setting is found by name in the system configuration; Boolean.valueOf yields true
        // only for "true" in any letter case, so any other value turns the feature off.
        missingAttachmentHandler = Boolean.valueOf(Ui.getSysConf().getConf().stream().filter(conf -> conf.name.equals("ShowMissingAttachment")).findFirst().orElse(null).getValue());
        missingValueHandler = Boolean.valueOf(Ui.getSysConf().getConf().stream().filter(conf -> conf.name.equals("ShowMissingValues")).findFirst().orElse(null).getValue());
        usingCTTable = Boolean.valueOf(Ui.getSysConf().getConf().stream().filter(conf -> conf.name.equals("UsingCTTable")).findFirst().orElse(null).getValue());
        // The data objects are built before the Engine so the same instances can go into its
        // constructor.
        missingValueData = missingValueHandler ? new MissingValueData() : null;
        missingAttachmentData = missingAttachmentHandler ? new MissingAttachmentData() : null;
        try {
            // On FileNotFoundException the error is logged and construction still goes on to build
            // the tabs.
            engine = new Engine("EMBEDDED", true, true, null, "", missingValueData, missingAttachmentData, usingCTTable);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(FunctionsPanel.class.getName()).log(Level.SEVERE, "Invalid config dir", ex);
        }
        // Runs after the engine field is set, because the button listeners created inside call
        // into it.
        Init2();
    }

    /**
     * Trailing spaces separate the caption from the buttons that follow in the left-aligned title
     * row.
     */
    private static JLabel xmltoxls() {
        return new JLabel("XML->XLSX   ");
    }

    private static JLabel xlstoxml() {
        return new JLabel("XLSX->XML   ");
    }

    /**
     * Packs the engine's XLSX files into a zip at Path. Entries go first into a temporary zip;
     * each entry's source file is deleted after copying, and the temporary zip is copied to Path
     * and deleted. A null collection produces an empty archive, and entries reporting isEmpty are
     * skipped.
     */
    private void getXLSXAsStreamedContent(Collection<XLSXFileEntry> xlsxs, String Path) throws IOException {
        File outfile = File.createTempFile("OUT", "XLSX");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outfile));
        out.setMethod(ZipOutputStream.DEFLATED);

        // The catch blocks below have no body, so a failure on one entry lets the loop continue
        // with the next.
        if (xlsxs != null) {
            for (XLSXFileEntry xlsx : xlsxs) {
                if (xlsx.isEmpty()) {
                    continue;
                }
                ZipEntry entry = new ZipEntry(xlsx.getFilename());

                try {
                    out.putNextEntry(entry);
                } catch (IOException e) {
                }
                try (FileInputStream in = new FileInputStream(xlsx.getXlsx())) {
                    IOUtils.copy(in, out);
                } catch (IOException e) {
                } finally {
                    // In finally, so the entry's source file is removed whether or not the copy
                    // worked.
                    xlsx.getXlsx().delete();
                }
            }
        }

        // Closing writes the zip's central directory, so it has to finish before the bytes are
        // read back, otherwise the copy would be an incomplete archive.
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
        }
        // The whole temporary zip is read into memory and written to Path; exceptions here
        // propagate to the caller, whose catch records an error message.
        OutputStream outf = new FileOutputStream(new File(Path));
        outf.write(Files.readAllBytes(outfile.toPath()));
        outf.close();
        outfile.delete();
    }

    /**
     * Lays out the tab pane vertically under a titled border and builds one tab per configuration
     * through addonepanel.
     */
    private void Init2() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createTitledBorder("Funkciók"));
        tabbedPane = new JTabbedPane();

        // Tab index i corresponds to ControllerUI.configs.get(i); the list and check listeners
        // look buttons up by that index.
        for (Util c : ControllerUI.configs) {
            tabbedPane.add(c.name, addonepanel(c));
            add(tabbedPane);
        }
    }

    /**
     * Expects the tab to carry its plain title; indexOfTab matches the exact current title string.
     */
    public void setTitleBold(String name) {
        tabbedPane.setTitleAt(tabbedPane.indexOfTab(name), "<html><b>" + name + "</html></b>");
    }

    /**
     * Looks the tab up by the exact markup setTitleBold builds, so the two methods must build the
     * same string for the title to revert.
     */
    public void setTitleDefault(String name) {
        tabbedPane.setTitleAt(tabbedPane.indexOfTab("<html><b>" + name + "</html></b>"), name);
    }

    /**
     * Builds one configuration's tab: an XML section and an XLSX section, each with a title row,
     * check and convert buttons and a removable file list. It registers the four buttons under the
     * returned outer panel.
     */
    private JPanel addonepanel(Util c) {
        JPanel UTIL_UTILPANEL = new JPanel();
        UTIL_UTILPANEL.setLayout(new BoxLayout(UTIL_UTILPANEL, BoxLayout.Y_AXIS));
        UTIL_UTILPANEL.setBorder(BorderFactory.createTitledBorder(c.name));

        JPanel UTIL_XML_PANEL = new JPanel();
        UTIL_XML_PANEL.setLayout(new BoxLayout(UTIL_XML_PANEL, BoxLayout.Y_AXIS));
        UTIL_XML_PANEL.setBorder(BorderFactory.createLineBorder(Color.gray));
        JPanel UTIL_XML_TITLE_PANEL = new JPanel();
        // The 30-pixel height cap keeps BoxLayout from stretching the title row when the panel
        // grows.
        UTIL_XML_TITLE_PANEL.setMaximumSize(new Dimension(1000, 30));
        UTIL_XML_TITLE_PANEL.setLayout(new FlowLayout(FlowLayout.LEFT));
        UTIL_XML_TITLE_PANEL.setBorder(BorderFactory.createLineBorder(Color.gray));
        UTIL_XML_TITLE_PANEL.add(xmltoxls());

        // Both buttons start disabled; the list listener below disables them again when the last
        // file is removed.
        JButton UTIL_XML_CheckBtn = new JButton("Ellenőrzés");
        UTIL_XML_CheckBtn.setEnabled(false);
        // Ignored when no XML files are listed, so checkButtonAction always gets a non-empty list.
        UTIL_XML_CheckBtn.addActionListener(event -> {
        	if (!c.XMLFiles.isEmpty()) {
                checkButtonAction(FileTypeEnum.XML, c);
            }
        });
        JButton UTIL_XML_ConvBtn = new JButton("Konvertálás");
        UTIL_XML_ConvBtn.setEnabled(false);
        // threadSafeConverter returns null when the folder chooser is cancelled, which is why the
        // worker is null-checked before execute.
        UTIL_XML_ConvBtn.addActionListener(event -> {

            try {
                if (!c.XMLFiles.isEmpty()) {
                    SwingWorker work = threadSafeConverter(FileTypeEnum.XML, c);
                    if (work != null) {
                        work.execute();
                    }
                }
            } catch (Exception e) {
                // Any exception while preparing the conversion is printed to standard output as a
                // full stack trace.
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                String sStackTrace = result.toString();
                System.out.println(sStackTrace);

            }

        });
        UTIL_XML_TITLE_PANEL.add(UTIL_XML_CheckBtn);
        UTIL_XML_TITLE_PANEL.add(UTIL_XML_ConvBtn);
        UTIL_XML_PANEL.add(UTIL_XML_TITLE_PANEL);

        // The visible model c.DefListXML and c.XMLFiles are parallel lists; a removal is applied
        // to both at the same index so they stay aligned.
        JList UTIL_XML_JLIST = new JList(c.DefListXML);
        UTIL_XML_JLIST.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                JList list = (JList) evt.getSource();
                // Only a double click removes an entry.
                if (evt.getClickCount() == 2) {
                    int index = list.locationToIndex(evt.getPoint());
                    // locationToIndex returns the nearest cell even for clicks in empty space
                    // below the last item, so the cell-bounds test ignores clicks that miss every
                    // cell.
                    if (index < 0 || !list.getCellBounds(index, index).contains(evt.getPoint())) {
                        return;
                    }
                    c.XMLFiles.remove(index);
                    c.DefListXML.removeElementAt(index);
                    if (c.XMLFiles.isEmpty()) {
                        // Locates this tab's buttons by config index and disables them once the
                        // XML list is empty.
                        int configIndex = ControllerUI.configs.indexOf(c);
                        JButton convertButton = tabbedXMLConvertButtons.get(tabbedPane.getComponentAt(configIndex));
                        JButton checkButton = tabbedXMLCheckButtons.get(tabbedPane.getComponentAt(configIndex));
                        convertButton.setEnabled(false);
                        checkButton.setEnabled(false);
                        // Bold title marks a tab with pending files, so it returns to plain only
                        // when both lists are empty.
                        if (c.XLSXFiles.isEmpty()) {
                            setTitleDefault(c.name);
                        }
                    }
                }
            }
        });
        UTIL_XML_PANEL.add(new JScrollPane(UTIL_XML_JLIST));
        UTIL_UTILPANEL.add(UTIL_XML_PANEL);

        JPanel UTIL_XSL_PANEL = new JPanel();
        UTIL_XSL_PANEL.setLayout(new BoxLayout(UTIL_XSL_PANEL, BoxLayout.Y_AXIS));
        UTIL_XSL_PANEL.setBorder(BorderFactory.createLineBorder(Color.gray));
        JPanel UTIL_XSL_TITLEPANEL = new JPanel();
        UTIL_XSL_TITLEPANEL.setMaximumSize(new Dimension(1000, 30));
        UTIL_XSL_TITLEPANEL.setLayout(new FlowLayout(FlowLayout.LEFT));
        UTIL_XSL_TITLEPANEL.setBorder(BorderFactory.createLineBorder(Color.gray));
        UTIL_XSL_TITLEPANEL.add(xlstoxml());

        JButton UTIL_XSL_CheckBtn = new JButton("Ellenőrzés");
        UTIL_XSL_CheckBtn.setEnabled(false);
        // Same checks as the XML side, applied to the XLSX list.
        UTIL_XSL_CheckBtn.addActionListener((event) -> {
            if (!c.XLSXFiles.isEmpty()) {
                checkButtonAction(FileTypeEnum.XLSX, c);
            }
        });
        JButton UTIL_XSL_ConvBtn = new JButton("Konvertálás");
        UTIL_XSL_ConvBtn.setEnabled(false);
        // Starts the XLSX→XML worker; the XML side describes the null returned on cancel.
        UTIL_XSL_ConvBtn.addActionListener((event) -> {

            try {
                if (!c.XLSXFiles.isEmpty()) {
                    SwingWorker work = threadSafeConverter(FileTypeEnum.XLSX, c);
                    work.execute();
                }
            } catch (Exception e) {
            }
        });
        UTIL_XSL_TITLEPANEL.add(UTIL_XSL_CheckBtn);
        UTIL_XSL_TITLEPANEL.add(UTIL_XSL_ConvBtn);
        UTIL_XSL_PANEL.add(UTIL_XSL_TITLEPANEL);

        // Parallel lists again: c.DefListXSL is the visible model and c.XLSXFiles the data, both
        // trimmed at the same index.
        JList UTIL_XSL_JLIST = new JList(c.DefListXSL);
        UTIL_XSL_JLIST.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                JList list = (JList) evt.getSource();
                if (evt.getClickCount() == 2) {
                    int index = list.locationToIndex(evt.getPoint());
                    if (index < 0 || !list.getCellBounds(index, index).contains(evt.getPoint())) {
                        return;
                    }
                    c.XLSXFiles.remove(index);
                    c.DefListXSL.removeElementAt(index);
                    if (c.XLSXFiles.isEmpty()) {
                        int configIndex = ControllerUI.configs.indexOf(c);
                        JButton convertButton = tabbedXSLConvertButtons.get(tabbedPane.getComponentAt(configIndex));
                        JButton checkButton = tabbedXSLCheckButtons.get(tabbedPane.getComponentAt(configIndex));
                        convertButton.setEnabled(false);
                        checkButton.setEnabled(false);
                        if (c.XMLFiles.isEmpty()) {
                            setTitleDefault(c.name);
                        }
                    }
                }
            }
        });
        UTIL_XSL_PANEL.add(new JScrollPane(UTIL_XSL_JLIST));
        UTIL_UTILPANEL.add(UTIL_XSL_PANEL);

        // Registered under the same outer panel that Init2 adds as the tab, so getComponentAt
        // finds them.
        tabbedXMLConvertButtons.put(UTIL_UTILPANEL, UTIL_XML_ConvBtn);
        tabbedXSLConvertButtons.put(UTIL_UTILPANEL, UTIL_XSL_ConvBtn);

        tabbedXMLCheckButtons.put(UTIL_UTILPANEL, UTIL_XML_CheckBtn);
        tabbedXSLCheckButtons.put(UTIL_UTILPANEL, UTIL_XSL_CheckBtn);
        return UTIL_UTILPANEL;
    }

    /**
     * Sets every check and convert button to enabled, except those already in that state or named
     * in exceptList, and returns the ones already in that state. Disable then re-enable with the
     * returned list restores the earlier state. Example: A's XML convert button is off and all
     * others are on; the disable call returns [A convert], and passing that to the enable call
     * turns everything else back on while A convert stays off.
     */
    private List<JButton> setEnabledForButtons(boolean enabled, List<JButton> exceptList) {
        List<JButton> buttonsNotChanged = new ArrayList<>();
        // A button already in the target state is recorded and skipped; the three loops below
        // repeat this for the other maps.
        for (JButton button : tabbedXMLCheckButtons.values()) {
            if (button.isEnabled() == enabled) {
                buttonsNotChanged.add(button);
                continue;
            }
            if (!exceptList.contains(button)) {
                button.setEnabled(enabled);
            }
        }
        for (JButton button : tabbedXSLCheckButtons.values()) {
            if (button.isEnabled() == enabled) {
                buttonsNotChanged.add(button);
                continue;
            }
            if (!exceptList.contains(button)) {
                button.setEnabled(enabled);
            }
        }
        for (JButton button : tabbedXMLConvertButtons.values()) {
            if (button.isEnabled() == enabled) {
                buttonsNotChanged.add(button);
                continue;
            }
            if (!exceptList.contains(button)) {
                button.setEnabled(enabled);
            }
        }
        for (JButton button : tabbedXSLConvertButtons.values()) {
            if (button.isEnabled() == enabled) {
                buttonsNotChanged.add(button);
                continue;
            }
            if (!exceptList.contains(button)) {
                button.setEnabled(enabled);
            }
        }
        // Buttons supplied by ControllerUI are switched without the already-in-state check and are
        // not part of the returned list.
        for (JButton button : ControllerUI.getButtonsForEnable()) {
            button.setEnabled(enabled);
        }
        return buttonsNotChanged;
    }

    /**
     * Runs a validation of one tab's files. It disables the buttons, shows a status dialog and
     * starts a SwingWorker that calls checkXMLs or checkXLSX with the shared message list. On
     * completion it restores the buttons, may enable this tab's convert button and publishes the
     * messages.
     */
    private void checkButtonAction(FileTypeEnum fileType, Util c) {
        // The buttons already disabled before the check are remembered so done() leaves them
        // disabled.
        List<JButton> buttonsRemainsDisabledAfter = setEnabledForButtons(false, new ArrayList<>());

        // The cast requires the panel to sit inside a JFrame.
        JFrame topFrame = (JFrame) SwingUtilities.windowForComponent(FunctionsPanel.this);
        // Non-modal, so setVisible returns at once and the worker can be started after it.
        JDialog newFrame = new JDialog(topFrame, "Ellenőrzés", false);
        JPanel holdPanel = new JPanel(new BorderLayout(5, 5));
        JPanel convPanel = new JPanel();
        holdPanel.add(convPanel, BorderLayout.CENTER);
        holdPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        convPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        convPanel.setLayout(new BoxLayout(convPanel, BoxLayout.Y_AXIS));
        newFrame.add(holdPanel);
        newFrame.setPreferredSize(new Dimension(450, 200));

        JLabel konv = new JLabel("Ellenőrzés folyamatban....");
        konv.setFont(new Font("TimesRoman", Font.BOLD, 20));
        konv.setAlignmentX(Component.LEFT_ALIGNMENT);
        convPanel.add(konv);

        // init runs again inside the try below before the check starts.
        engine.init();
        JProgressBar pb = new JProgressBar();
        pb.setIndeterminate(true);
        pb.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel status = new JLabel();
        status.setFont(new Font("TimesRoman", Font.BOLD, 14));
        status.setText(engine.getStatusForDesktop());
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        pb.setIndeterminate(false);
        convPanel.add(status);
        convPanel.add(pb);

        newFrame.setUndecorated(true);
        newFrame.pack();
        newFrame.setLocationRelativeTo(topFrame);
        newFrame.setVisible(true);

        // Status text is expected as "word current / max". Example "File 3 / 10": splitting on " /
        // " gives max 10, and splitting "File 3" on spaces gives value 3. Text in another shape
        // makes the index or parseInt throw inside the runnable.
        engine.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Events may come from the worker thread, so Swing components are updated through
                // invokeLater.
                SwingUtilities.invokeLater(() -> {
                    if ("StatusForDesktop".equals(event.getPropertyName())) {
                        String text = (String) event.getNewValue();
                        status.setText(text);
                        System.out.println(text);
                        String[] tmp = text.split(" / ");
                        pb.setMaximum(Integer.parseInt(tmp[1]));

                        String[] tmp2 = tmp[0].split(" ");
                        pb.setValue(Integer.parseInt(tmp2[1]));
                    }
                });
            }
        });
        try {
            engine.init();
            // Chosen only to test for emptiness; the worker reads c.XMLFiles or c.XLSXFiles
            // itself.
            List files;
            if (fileType.equals(FileTypeEnum.XML)) {
                files = c.XMLFiles;
            } else {
                files = c.XLSXFiles;
            }
            if (!files.isEmpty()) {
                // Exceptions are logged inside doInBackground and true is returned, so done() runs
                // the same cleanup after success and failure.
                SwingWorker work = new SwingWorker() {
                    @Override
                    protected Boolean doInBackground() {
                        try {
                            if (fileType.equals(FileTypeEnum.XML)) {
                                engine.checkXMLs(c.XMLFiles, c.ConfigName, ControllerUI.getConverterMessages());
                            } else {
                                engine.checkXLSX(c.XLSXFiles, c.ConfigName, ControllerUI.getConverterMessages());
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(FunctionsPanel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        return true;
                    }

                    @Override
                    protected void done() {
                        try {
                            // Runs before the convert override below, so that override wins even
                            // when the convert button was in the remembered disabled list.
                            setEnabledForButtons(true, buttonsRemainsDisabledAfter);
                            // When conversion requires a prior check, only the finished check
                            // enables this tab's convert button for the checked file type.
                            if (ControllerUI.needsCheckBeforeConvert) {
                                int configIndex = ControllerUI.configs.indexOf(c);
                                JButton convertButton = null;
                                if (fileType.equals(FileTypeEnum.XML)) {
                                    convertButton = tabbedXMLConvertButtons.get(tabbedPane.getComponentAt(configIndex));
                                } else {
                                    convertButton = tabbedXSLConvertButtons.get(tabbedPane.getComponentAt(configIndex));
                                }
                                convertButton.setEnabled(true);
                            }
                            // The engine appended its results to
                            // ControllerUI.getConverterMessages(), and msgAdd(true) makes
                            // ControllerUI process them.
                            ControllerUI.msgAdd(true);
                            newFrame.dispose();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        System.out.println("Finished");
                    }
                };
                if (work != null) {
                    work.execute();
                }
            }
        } catch (Exception e) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String sStackTrace = result.toString();
            System.out.println(sStackTrace);
        }
    }

    /**
     * Prepares an XML→XLSX or XLSX→XML conversion for one tab and returns an unstarted SwingWorker
     * that the caller must execute. After disabling buttons it asks for an output folder; on
     * cancel it restores the buttons and returns null. Otherwise it shows a dialog with progress
     * and hidden missing-data prompts, then returns the worker.
     */
    private SwingWorker threadSafeConverter(FileTypeEnum fileTypeEnum, Util c) {
        // Same disable-and-remember pattern as checkButtonAction; the list is used on cancel and
        // in done().
        List<JButton> buttonsRemainsDisabledAfter = setEnabledForButtons(false, new ArrayList<>());

        JFrame topFrame = (JFrame) SwingUtilities.windowForComponent(FunctionsPanel.this);
        JDialog newFrame = new JDialog(topFrame, "Konvertálás", false);
        JPanel holdPanel = new JPanel(new BorderLayout(5, 5));
        JPanel convPanel = new JPanel();
        holdPanel.add(convPanel, BorderLayout.CENTER);
        holdPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        convPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        convPanel.setLayout(new BoxLayout(convPanel, BoxLayout.Y_AXIS));
        newFrame.add(holdPanel);
        JFileChooser f = new JFileChooser();
        f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = f.showSaveDialog(topFrame);
        // Only CANCEL_OPTION counts as cancel; any other result proceeds with the chooser's
        // selected file.
        if (result == JFileChooser.CANCEL_OPTION) {
            setEnabledForButtons(true, buttonsRemainsDisabledAfter);
            return null;
        }
        // Taller than the check dialog to leave room for the missing-data prompt.
        newFrame.setPreferredSize(new Dimension(450, 250));
        JLabel konv = new JLabel("Konvertálás folyamatban....");
        konv.setFont(new Font("TimesRoman", Font.BOLD, 20));
        konv.setAlignmentX(Component.LEFT_ALIGNMENT);
        convPanel.add(konv);

        engine.init();
        JProgressBar pb = new JProgressBar();
        pb.setIndeterminate(true);
        pb.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel status = new JLabel();
        status.setFont(new Font("TimesRoman", Font.BOLD, 14));
        status.setText(engine.getStatusForDesktop());
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        pb.setIndeterminate(false);
        convPanel.add(status);
        convPanel.add(pb);

        // The prompt caption, message area, text field, combo box and both button rows start
        // hidden; the missing-data listeners show the set needed for each request.
        JLabel missingvaluetext = new JLabel("A következő adat hiányzik:");
        missingvaluetext.setVisible(false);
        missingvaluetext.setAlignmentX(Component.LEFT_ALIGNMENT);
        convPanel.add(missingvaluetext);

        JTextArea missingValueInfoTxt = new JTextArea();
        missingValueInfoTxt.setFont(new Font("TimesRoman", Font.PLAIN, 10));
        missingValueInfoTxt.setLineWrap(true);
        missingValueInfoTxt.setText("");
        missingValueInfoTxt.setVisible(false);
        missingValueInfoTxt.setEditable(false);
        missingValueInfoTxt.setAlignmentX(Component.LEFT_ALIGNMENT);
        convPanel.add(missingValueInfoTxt);

        // Used when the missing value is free text; the combo box below replaces it for reference
        // columns.
        JTextField newValue = new JTextField();
        newValue.setText("");
        newValue.setVisible(false);
        newValue.setAlignmentX(Component.LEFT_ALIGNMENT);

        JComboBox valueList = new JComboBox();
        convPanel.add(valueList);
        valueList.setVisible(false);
        valueList.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The value row pairs insert and skip; the attachment row pairs file browse and its own
        // skip.
        JButton newValueOkBtn = new JButton("Érték beillesztése");
        newValueOkBtn.setVisible(true);
        JButton skipValueBtn = new JButton("Mellőzés");
        skipValueBtn.setVisible(true);
        JButton newValueBrowseBtn = new JButton("Fájl kiválasztása");
        newValueBrowseBtn.setVisible(true);
        JButton skipAttachmentBtn = new JButton("Mellőzés");
        skipAttachmentBtn.setVisible(true);
        convPanel.add(newValue);
        JPanel buttonpanelForValue = new JPanel(new FlowLayout());
        buttonpanelForValue.add(newValueOkBtn);
        buttonpanelForValue.add(skipValueBtn);
        buttonpanelForValue.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonpanelForValue.setVisible(false);
        convPanel.add(buttonpanelForValue);
        JPanel buttonpanelForAttachment = new JPanel(new FlowLayout());
        buttonpanelForAttachment.add(newValueBrowseBtn);
        buttonpanelForAttachment.add(skipAttachmentBtn);
        buttonpanelForAttachment.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonpanelForAttachment.setVisible(false);
        convPanel.add(buttonpanelForAttachment);
        // maps the text shown in the combo box to the key of the selectable value
        Map<String, String> keyValueMap = new HashMap<>();

        // Hides the prompt and hands the answer to missingValueData: the typed text, or for a
        // reference column the key behind the selected display text.
        newValueOkBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                missingvaluetext.setVisible(false);
                missingValueInfoTxt.setVisible(false);
                buttonpanelForValue.setVisible(false);
                if (!missingValueData.isReferenceColumn()) {
                    newValue.setVisible(false);
                    missingValueData.addNewValueForMissingValue(newValue.getText());
                } else {
                    valueList.setVisible(false);
                    // Display text is mapped back to its key; anything not in the map, such as the
                    // placeholder, becomes "".
                    missingValueData.addNewValueForMissingValue(keyValueMap.getOrDefault(valueList.getSelectedItem().toString(), ""));
                }
            }
        });
        // Sends the skip to missingValueData, then hides every value prompt control.
        skipValueBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                missingValueData.sendWantToSkip();
                missingvaluetext.setVisible(false);
                missingValueInfoTxt.setVisible(false);
                newValue.setVisible(false);
                buttonpanelForValue.setVisible(false);
                valueList.setVisible(false);
            }
        });
        newValueBrowseBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The undecorated dialog is hidden while the chooser is open and shown again
                // either way.
                newFrame.setVisible(false);
                JFileChooser f = new JFileChooser();
                int result = f.showSaveDialog(null);
                // Only an approved choice hides the prompt and passes the file on; after a cancel
                // the prompt stays up so the user can browse again or skip.
                if (result != JFileChooser.CANCEL_OPTION) {
                    missingvaluetext.setVisible(false);
                    missingValueInfoTxt.setVisible(false);
                    buttonpanelForAttachment.setVisible(false);
                    missingAttachmentData.setFile(f.getSelectedFile());
                }
                newFrame.setVisible(true);
            }
        });
        // Hides the attachment prompt and sends the skip to missingAttachmentData.
        skipAttachmentBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                missingvaluetext.setVisible(false);
                missingValueInfoTxt.setVisible(false);
                buttonpanelForAttachment.setVisible(false);
                missingAttachmentData.sendWantToSkip();
            }
        });
        // Same "word current / max" parsing and event-thread hand-off as in checkButtonAction.
        engine.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                SwingUtilities.invokeLater(() -> {
                    if ("StatusForDesktop".equals(event.getPropertyName())) {
                        String text = (String) event.getNewValue();
                        status.setText(text);
                        System.out.println(text);
                        String[] tmp = text.split(" / ");
                        pb.setMaximum(Integer.parseInt(tmp[1]));

                        String[] tmp2 = tmp[0].split(" ");
                        pb.setValue(Integer.parseInt(tmp2[1]));
                    }
                });
            }
        });
        // Registered only when the feature is on, matching the constructor, which creates
        // missingValueData only in that case.
        if (missingValueHandler) {
            missingValueData.addPropertyChangeListenerMissingValue(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    // Reacts only to a "missingValue" event whose new value is true.
                    SwingUtilities.invokeLater(() -> {
                        if ("missingValue".equals(event.getPropertyName())
                                && (boolean) event.getNewValue()) {
                            missingvaluetext.setVisible(true);
                            missingValueInfoTxt.setText(missingValueData.getMissingDataMessage());
                            missingValueInfoTxt.setVisible(true);
                            buttonpanelForValue.setVisible(true);
                            if (!missingValueData.isReferenceColumn()) {
                                newValue.setText("");
                                newValue.setVisible(true);
                            } else {
                                // The combo box model is rebuilt for each request: the placeholder
                                // first, then each pair's getKeyAndValue text. The map is cleared
                                // first so keys from an earlier request cannot be returned.
                                List<KeyValuePair> values = missingValueData.getSelectableValues();
                                Vector<String> keysAndValues = new Vector<>();
                                keysAndValues.add(KEREM_VALASSZON);
                                keyValueMap.clear();
                                for (KeyValuePair value : values) {
                                    keyValueMap.put(value.getKeyAndValue(), value.getKey());
                                    keysAndValues.add(value.getKeyAndValue());
                                }
                                valueList.setModel(new DefaultComboBoxModel<>(keysAndValues));
                                valueList.setVisible(true);
                                // Insert stays disabled until the combo listener below sees a real
                                // entry selected.
                                newValueOkBtn.setEnabled(false);
                            }
                            // Re-packs so the dialog grows to fit the controls just shown.
                            newFrame.pack();
                        }
                    });
                }
            });
            // Enables insert for any selection except the placeholder.
            valueList.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (valueList.getSelectedItem().toString().equals(KEREM_VALASSZON)) {
                        newValueOkBtn.setEnabled(false);
                    } else {
                        newValueOkBtn.setEnabled(true);
                    }
                }
            });
        }
        // Registered only when attachment handling is on, matching the constructor's creation of
        // missingAttachmentData.
        if (missingAttachmentHandler) {
            missingAttachmentData.addPropertyChangeListenerMissingValue(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    try {
                        // invokeAndWait blocks the thread that fired the event until the prompt is
                        // shown; called from the event dispatch thread it throws instead.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if ("attachmentMissing".equals(event.getPropertyName())
                                        && (boolean) event.getNewValue()) {
                                    missingvaluetext.setVisible(true);
                                    missingValueInfoTxt.setText(missingAttachmentData.getMsg());
                                    missingValueInfoTxt.setVisible(true);
                                    buttonpanelForAttachment.setVisible(true);
                                    newValue.setVisible(false);
                                    valueList.setVisible(false);
                                }
                            }
                        });
                    } catch (InterruptedException | InvocationTargetException ex) {
                        Logger.getLogger(FunctionsPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
        }

        // setUndecorated must precede pack, because it throws once the dialog is displayable.
        newFrame.setUndecorated(true);
        newFrame.pack();
        newFrame.setLocationRelativeTo(topFrame);
        newFrame.setVisible(true);
        // The worker converts, writes the result as a zip in the chosen folder and reports the
        // created file name or an error through the shared message list.
        return new SwingWorker() {
            @Override
            protected Boolean doInBackground() {
                try {
                    String name = "";
                    String filename = "";
                    switch (fileTypeEnum) {
                        case XML:
                            // Names the XLSX files by upper-cased message type, date, milliseconds
                            // and a random 0–9999 number; with MsgType "abc" this gives
                            // "ABC_<date>_<millis>_<n>.xlsx".
                            Collection<XLSXFileEntry> xlsxs = engine.convertXMLsToXLSXs(c.XMLFiles, c.MsgType.toUpperCase() + "_" + DateUtil.getDateYYYYMMDD() + "_" + System.currentTimeMillis() + "_" + ((int) (Math.random() * 10000)) + ".xlsx", true, ControllerUI.getConverterMessages(), c.MsgType, Version.getVersion());
                            // Starts with File.separator because the name is appended directly to
                            // the chosen folder's path.
                            name = File.separator + c.MsgType + "_xlsx_";
                            // Zip path: folder, separator, message type, "_xlsx_", date, "_",
                            // milliseconds and ".zip"; getXLSXAsStreamedContent then writes the
                            // archive there.
                            filename = f.getSelectedFile().getPath() + name + DateUtil.getDateYYYYMMDD() + "_" + System.currentTimeMillis() + ".zip";
                            getXLSXAsStreamedContent(xlsxs, filename);
                            break;
                        case XLSX:
                            // The engine returns one file for the whole XLSX→XML conversion; its
                            // bytes are copied to the target path.
                            File xmls = engine.convertXLSXToXMLsv2(c.XLSXFiles, ControllerUI.getConverterMessages(), c.MsgType);
                            // Name built from the config's XML prefix and tab name; the full path
                            // also gets date, milliseconds and a random 0–9999 number.
                            name = File.separator + c.XML_Prefix + "_" + c.name + "_xml_";
                            filename = f.getSelectedFile() + name + DateUtil.getDateYYYYMMDD() + "_" + System.currentTimeMillis() + "_" + ((int) (Math.random() * 10000)) + ".zip";
                            OutputStream out = new FileOutputStream(new File(filename));
                            out.write(Files.readAllBytes(xmls.toPath()));
                            out.flush();
                            out.close();
                            // Deletes the engine's output once it has been copied.
                            xmls.delete();
                            break;
                        default:
                            break;
                    }
                    // This message is added only when conversion and writing finished without an
                    // exception. A failure is logged and listed as an error.
                    ControllerUI.getConverterMessages().add(new ConverterMessage("Létrejött fájl neve: " + filename, ConverterMessageType.INFO));
                } catch (Exception ex) {
                    Logger.getLogger(FunctionsPanel.class.getName()).log(Level.SEVERE, null, ex);
                    ControllerUI.getConverterMessages().add(new ConverterMessage("Fájl létrehozás hiba: " + ex.getLocalizedMessage(), ConverterMessageType.ERROR));
                }
                // Always returns true. Errors are handled above and never reach done().
                return true;
            }

            // Publishes the messages, closes the dialog and restores the buttons remembered before
            // the conversion.
            @Override
            protected void done() {
                try {
                    ControllerUI.msgAdd(true);
                    newFrame.dispose();
                    setEnabledForButtons(true, buttonsRemainsDisabledAfter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                System.out.println("Finished");
            }
        };

    }
}
