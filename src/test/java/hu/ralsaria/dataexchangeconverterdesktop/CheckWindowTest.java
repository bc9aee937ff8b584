/*
 * Drives the check buttons of the running window on sample XML and XLSX files and asserts the
 * messages each file produces, in order. Each test starts from an empty file list and message
 * panel through Gui.start, adds files through the file chooser, presses a tab's check button and
 * waits for the last file's header message before reading the list.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import static hu.ralsaria.dataexchangeconverterdesktop.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckWindowTest {

    @TempDir
    File dir;

    /**
     * Split at '|' this gives five columns, the last one for the attachment.
     */
    static final String HEADER = "Számlaszám|Kelte|Összeg|Pénznem|Melléklet";

    @Test
    void checkXmlsListsEachFilesProblems() throws Exception {
        Ui ui = start();
        // Four files cover the outcomes: one valid, one with a value problem in each row, one that
        // parses but breaks the schema, and one that is not well-formed.
        add(write(dir, "szl_ok.xml", "<Szamlak><Szamla><Szamlaszam>1</Szamlaszam><Kelte>2026-12-01</Kelte><Osszeg>10</Osszeg>"
                        + "<Penznem>HUF</Penznem></Szamla><Szamla><Szamlaszam>2</Szamlaszam><Kelte>2026-12-02</Kelte>"
                        + "<Osszeg>2.5</Osszeg><Penznem>EUR</Penznem></Szamla></Szamlak>"),
                write(dir, "szl_bad.xml", "<Szamlak><Szamla><Szamlaszam>1</Szamlaszam><Osszeg>10</Osszeg><Penznem>HUF</Penznem></Szamla>"
                        + "<Szamla><Szamlaszam>2</Szamlaszam><Kelte>2026-12-02</Kelte><Osszeg>1</Osszeg><Penznem>XYZ</Penznem></Szamla>"
                        + "<Szamla><Szamlaszam>3</Szamlaszam><Kelte>2026-12-02</Kelte><Osszeg>abc</Osszeg><Penznem>HUF</Penznem></Szamla></Szamlak>"),
                write(dir, "szl_schema.xml", "<Szamlak><Valami/></Szamlak>"),
                write(dir, "szl_broken.xml", "<Szamlak><Szamla></Szamlak>"));
        press(ui.contUI.fp.tabbedXMLCheckButtons, 0);
        List<String> messages = waitForMessage("Sikertelen ellenőrzés: szl_broken.xml");

        // Positions are counted from the success line because the messages of the add step come
        // first.
        int ok = messages.indexOf("Sikeres ellenőrzés: szl_ok.xml");
        assertTrue(ok >= 0, messages::toString);
        // XML problems name the row element's position from 1 and the field's display name; detail
        // lines are indented by five spaces.
        assertEquals(List.of("Sikertelen ellenőrzés: szl_bad.xml",
                "     Számlák, 1. sorelem, Kelte: hiányzó kötelező érték",
                "     Számlák, 2. sorelem, Pénznem: ismeretlen kód: XYZ",
                "     Számlák, 3. sorelem, Összeg: nem szám: abc",
                "Sikertelen ellenőrzés: szl_schema.xml"), messages.subList(ok + 1, ok + 6));
        // Schema and parser texts come from the XML libraries, so only the name each must mention
        // is checked: the unknown element here, and the unclosed row element two lines further
        // down.
        assertTrue(messages.get(ok + 6).contains("Valami"), messages::toString);
        assertTrue(messages.get(ok + 8).contains("Szamla"), messages::toString);
        // A check with failures still leaves the convert button enabled.
        assertTrue(edt(() -> button(ui.contUI.fp.tabbedXMLConvertButtons, 0).isEnabled()));
    }

    @Test
    void checkXlsxListsMissingSheetsHeadersAndWrongValues() throws Exception {
        Ui ui = start();
        // The header is sheet row 1, so the first data row is reported as row 2; the all-blank
        // third row must give no message, and the fourth reports its empty currency.
        add(workbook(dir, "szamla_ok.xlsx", "Számlák", HEADER, "1|2026-12-01|10|HUF|"),
                workbook(dir, "szamla_bad.xlsx", "Számlák", HEADER, "1|2026-13-45|abc|HUF|", "|||", "2|2026-12-01|5||"),
                workbook(dir, "szamla_nosheet.xlsx", "Munka1", HEADER),
                workbook(dir, "partner_bad.xlsx", "Partnerek", "Adószám", "1"));
        press(ui.contUI.fp.tabbedXSLCheckButtons, 0);
        List<String> messages = waitForMessage("Sikertelen ellenőrzés: szamla_nosheet.xlsx");
        int ok = messages.indexOf("Sikeres ellenőrzés: szamla_ok.xlsx");
        assertTrue(ok >= 0, messages::toString);
        assertEquals(List.of("Sikertelen ellenőrzés: szamla_bad.xlsx",
                "     Számlák munkalap, 2. sor, Kelte: nem dátum (ÉÉÉÉ-HH-NN): 2026-13-45",
                "     Számlák munkalap, 2. sor, Összeg: nem szám: abc",
                "     Számlák munkalap, 4. sor, Pénznem: hiányzó kötelező érték",
                "Sikertelen ellenőrzés: szamla_nosheet.xlsx",
                "     Hiányzó munkalap: Számlák"), messages.subList(ok + 1, ok + 7));
        assertTrue(edt(() -> button(ui.contUI.fp.tabbedXSLConvertButtons, 0).isEnabled()));

        press(ui.contUI.fp.tabbedXSLCheckButtons, 1);
        messages = waitForMessage("Sikertelen ellenőrzés: partner_bad.xlsx");
        // A sheet with the right name but without a required header column is reported by sheet
        // and column name.
        assertEquals("     Hiányzó oszlop: Partnerek munkalap, Név", messages.get(messages.indexOf("Sikertelen ellenőrzés: partner_bad.xlsx") + 1));
    }
}
