/*
 * Drives the desktop window as a user would: pressing its buttons, choosing files, dropping a file
 * list and double-clicking list cells. It then checks the message log, the per-tab file lists held
 * in ControllerUI.configs, the tab titles and which buttons are enabled. Each test starts its own
 * window and writes its input files into a fresh temporary directory. Swing state is read and
 * changed inside edt blocks. Index 0 of configs belongs to the SZAMLA tab and index 1 to PARTNER,
 * matching the tab order asserted first.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import static hu.ralsaria.dataexchangeconverterdesktop.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.ralsaria.engine.utils.UtilType;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primefaces.model.file.UploadedFile;

class WindowTest {

    @TempDir
    File dir;

    /**
     * Smallest invoice document used as the content of every invoice file, both loose and inside
     * the zip.
     */
    private static final String SZL = "<Szamlak><Szamla><Szamlaszam>1</Szamlaszam></Szamla></Szamlak>";

    @Test
    void startShowsTabsAndButtons() throws Exception {
        Ui ui = start();
        assertEquals("Adatcsere Konverter", ui.getTitle());
        edt(() -> {
            assertEquals(2, ui.contUI.fp.tabbedPane.getTabCount());
            assertEquals("SZAMLA", ui.contUI.fp.tabbedPane.getTitleAt(0));
            assertEquals("PARTNER", ui.contUI.fp.tabbedPane.getTitleAt(1));
            // The Verzió button is searched for too, because a later test opens the version dialog
            // with it.
            for (String text : new String[]{"Fájl hozzáadása", "Fájlok elvetése", "Üzenetek Törlése", "Verzió"}) {
                assertTrue(component(ui, c -> c instanceof javax.swing.JButton && text.equals(((javax.swing.JButton) c).getText())) != null, text);
            }
        });
    }

    /**
     * Routing traced from the expectations: the prefixes szl_/SZL_ go to SZAMLA XML, prt_ to
     * PARTNER XML, and partner_ with .xlsx to PARTNER XLSX, whatever the case. Names without a
     * known prefix, and zip entries inside a folder, are reported as unknown.
     */
    @Test
    void addedFilesAreRoutedByName() throws Exception {
        Ui ui = start();
        // The zip mixes one entry inside a folder with two root entries, so entries are judged by
        // their full path.
        File zip = new File(dir, "bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("d/SZL_y.xml"));
            out.write(SZL.getBytes());
            out.putNextEntry(new ZipEntry("SZL_z.xml"));
            out.write(SZL.getBytes());
            out.putNextEntry(new ZipEntry("prt_z.xml"));
            out.write("<Partnerek/>".getBytes());
        }
        clickLater(ui, "Fájl hozzáadása");
        // notes.txt is passed last, so waiting for its message gives the files before it,
        // including the zip's entries, time to be handled.
        choose(write(dir, "szl_1.xml", SZL), write(dir, "prt_1.xml", "<Partnerek/>"), write(dir, "partner_a.xlsx", "x"), write(dir, "notes.xml", SZL), write(dir, "notes.xlsx", "x"), zip, write(dir, "notes.txt", "x"));
        waitForMessage("Ismeretlen névkonvenció: notes.txt");
        List<String> messages = messages();
        assertTrue(messages.contains("Feltöltve: szl_1.xml => SZAMLA XML"), messages::toString);
        assertTrue(messages.contains("Feltöltve: prt_1.xml => PARTNER XML"), messages::toString);
        assertTrue(messages.contains("Feltöltve: partner_a.xlsx => PARTNER XLSX"), messages::toString);
        assertTrue(messages.contains("Feltöltve: SZL_z.xml => SZAMLA XML"), messages::toString);
        for (String name : new String[]{"notes.xml", "notes.xlsx", "d/SZL_y.xml"}) {
            assertTrue(messages.contains("Ismeretlen névkonvenció: " + name), messages::toString);
        }
        edt(() -> {
            // Only prt_z.xml from the zip has no message check, but its routing still shows up in
            // the PARTNER list below.
            Util szamla = ControllerUI.configs.get(0);
            Util partner = ControllerUI.configs.get(1);
            // Loose files come before zip entries here because the zip was chosen after szl_1.xml.
            assertEquals("[szl_1.xml, SZL_z.xml]", szamla.DefListXML.toString());
            assertEquals("[prt_1.xml, prt_z.xml]", partner.DefListXML.toString());
            assertEquals("[partner_a.xlsx]", partner.DefListXSL.toString());
            assertTrue(szamla.DefListXSL.isEmpty());
            // A tab that holds files gets an HTML title with its name in bold.
            assertTrue(ui.contUI.fp.tabbedPane.getTitleAt(0).contains("<b>SZAMLA"));
            // Check buttons are enabled per tab and per format: SZAMLA has XML but no workbook,
            // and PARTNER has a workbook. Convert stays disabled right after an upload.
            assertTrue(button(ui.contUI.fp.tabbedXMLCheckButtons, 0).isEnabled());
            assertFalse(button(ui.contUI.fp.tabbedXMLConvertButtons, 0).isEnabled());
            assertTrue(button(ui.contUI.fp.tabbedXSLCheckButtons, 1).isEnabled());
            assertFalse(button(ui.contUI.fp.tabbedXSLCheckButtons, 0).isEnabled());
        });

        // Choosing a name already listed reports it as updated rather than adding a second entry,
        // and the name moves to the end of the list.
        clickLater(ui, "Fájl hozzáadása");
        choose(new File(dir, "szl_1.xml"));
        waitForMessage("Frissítve: szl_1.xml");
        edt(() -> {
            Util szamla = ControllerUI.configs.get(0);
            // The shown names and the kept files stand in the same order, so a double-click drops the clicked file.
            assertEquals("[SZL_z.xml, szl_1.xml]", szamla.DefListXML.toString());
            assertEquals(szamla.DefListXML.toString(), szamla.XMLFiles.stream().map(f -> ((UploadedFile) f).getFileName()).toList().toString());
        });
    }

    /**
     * The drop is called directly on the window's drop target with an event that hands over a
     * one-file javaFileListFlavor list. This makes the drop go through the same routing as a
     * chosen file.
     */
    @Test
    void droppedFilesAreAddedLikeChosenOnes() throws Exception {
        Ui ui = start();
        File file = write(dir, "szl_d.xml", SZL);
        edt(() -> ui.contUI.getDropTarget().drop(new DropTargetDropEvent(ui.contUI.getDropTarget().getDropTargetContext(),
                new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{DataFlavor.javaFileListFlavor};
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        return List.of(file);
                    }
                };
            }
        }));
        // The message is expected right after the drop returns, with no waiting, so the drop is
        // handled within the call.
        assertTrue(messages().contains("Feltöltve: szl_d.xml => SZAMLA XML"));
        assertEquals("[szl_d.xml]", edt(() -> ControllerUI.configs.get(0).DefListXML.toString()));
    }

    @Test
    void doubleClickRemovesFileAndDiscardEmptiesAll() throws Exception {
        Ui ui = start();
        clickLater(ui, "Fájl hozzáadása");
        choose(write(dir, "szl_1.xml", SZL), write(dir, "SZAMLA_1.xlsx", "x"), write(dir, "prt_1.xml", "<Partnerek/>"));
        waitForMessage("Feltöltve: prt_1.xml");
        edt(() -> {
            FunctionsPanel fp = ui.contUI.fp;
            // The list is found by checking that its model is the very DefListXML object, so that
            // object is the list's model.
            JList list = (JList) component(fp, c -> c instanceof JList && ((JList) c).getModel() == ControllerUI.configs.get(0).DefListXML);
            Rectangle cell = list.getCellBounds(0, 0);
            // A MOUSE_CLICKED event two pixels inside the first cell with a click count of 2 acts
            // as a double-click on that entry.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false));
            // The double-click removes the file from both the kept uploads and the shown names,
            // and the XML check button turns off once the list is empty.
            assertTrue(ControllerUI.configs.get(0).XMLFiles.isEmpty());
            assertTrue(ControllerUI.configs.get(0).DefListXML.isEmpty());
            assertFalse(button(fp.tabbedXMLCheckButtons, 0).isEnabled());
            // The tab still holds a workbook, so its title stays bold.
            assertTrue(fp.tabbedPane.getTitleAt(0).contains("<b>"));

            // Discarding empties all four collections of every config and brings back the plain
            // tab titles.
            click(ui, "Fájlok elvetése");
            for (Util u : ControllerUI.configs) {
                assertTrue(u.XMLFiles.isEmpty() && u.XLSXFiles.isEmpty() && u.DefListXML.isEmpty() && u.DefListXSL.isEmpty());
            }
            assertFalse(button(fp.tabbedXSLCheckButtons, 0).isEnabled());
            assertFalse(button(fp.tabbedXMLCheckButtons, 1).isEnabled());
            assertEquals("SZAMLA", fp.tabbedPane.getTitleAt(0));
            assertEquals("PARTNER", fp.tabbedPane.getTitleAt(1));
        });
    }

    @Test
    void doubleClickOnLastFileOfTabMakesTitlePlain() throws Exception {
        Ui ui = start();
        clickLater(ui, "Fájl hozzáadása");
        choose(write(dir, "partner_b.xlsx", "x"));
        waitForMessage("Feltöltve: partner_b.xlsx");
        edt(() -> {
            FunctionsPanel fp = ui.contUI.fp;
            // The PARTNER tab is selected before its list is clicked, and SZAMLA is selected again
            // afterwards.
            fp.tabbedPane.setSelectedIndex(1);
            JList list = (JList) component(fp, c -> c instanceof JList && ((JList) c).getModel() == ControllerUI.configs.get(1).DefListXSL);
            Rectangle cell = list.getCellBounds(0, 0);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false));
            // With its only workbook gone, the PARTNER tab title goes back to plain text.
            assertEquals("PARTNER", fp.tabbedPane.getTitleAt(1));
            assertFalse(button(fp.tabbedXSLCheckButtons, 1).isEnabled());
            fp.tabbedPane.setSelectedIndex(0);
        });
    }

    @Test
    void clearedMessagesStartAgainFromTheTop() throws Exception {
        Ui ui = start();
        clickLater(ui, "Fájl hozzáadása");
        choose(write(dir, "szl_1.xml", SZL));
        waitForMessage("Feltöltve: szl_1.xml");
        edt(() -> click(ui, "Üzenetek Törlése"));
        // Clearing happens at once on the button press.
        assertTrue(messages().isEmpty());
        clickLater(ui, "Fájl hozzáadása");
        choose(write(dir, "a.txt", "x"));
        // After clearing, the next message is the only one in the log, so the log starts again
        // from an empty list.
        assertEquals(List.of("Ismeretlen névkonvenció: a.txt"), waitForMessage("Ismeretlen"));
    }

    @Test
    void versionDialogListsVersionsAndCopiesThem() throws Exception {
        Ui ui = start();
        // The clipboard is emptied first, so the later read can only see what the copy button
        // wrote.
        edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null));
        edt(() -> click(ui, "Verzió"));
        JDialog dialog = edt(() -> (JDialog) find(JDialog.class, w -> "Verzió".equals(((JDialog) w).getTitle())));
        // Each table row is joined as name=version; to compare the whole version table with one
        // string.
        String table = edt(() -> {
            JTable config = (JTable) component(dialog, JTable.class::isInstance);
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < config.getRowCount(); i++) {
                rows.append(config.getValueAt(i, 0)).append('=').append(config.getValueAt(i, 1)).append(';');
            }
            click(dialog, "Vágólapra másolás");
            return rows.toString();
        });
        assertEquals("Converter xsd=1.0;SZAMLA config=1.0;SZAMLA xsd=1.0;SZAMLA sample=1.0;"
                + "PARTNER config=1.0;PARTNER xsd=1.0;PARTNER sample=1.0;", table);
        String copied = edt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // The copied text has one entry per line, with name and version separated by a tab. The
        // first line is the desktop build and a later line is the engine build.
        String[] lines = copied.split("\n");
        assertEquals("2020.12.22. V1.0.7 Desktop", lines[0]);
        assertEquals("SZAMLA config\t1.0", lines[2]);
        assertEquals("Java\t" + System.getProperty("java.version"), lines[8]);
        assertEquals("Engine\t2020.12.22. V1.0.7", lines[10]);
        edt(dialog::dispose);
        // Unmarshalling with an explicit type accepts any root element, so a UtilType naming only
        // an XSD file that is missing can be built from a tiny document. Its version is then
        // reported as N/A followed by the path under xsd/.
        UtilType missing = JAXBContext.newInstance(UtilType.class).createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader("<u><XSDFileName>nincs.xsd</XSDFileName></u>")), UtilType.class).getValue();
        assertEquals("N/A xsd/nincs.xsd", ui.contUI.version.getUtilXSDVersion(missing));
    }
}
