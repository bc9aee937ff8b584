/*
 * Runs whole conversions through the window in both directions, XML files to a zipped workbook and
 * workbooks to zipped XML, and inspects the zip written into a fresh folder. convert checks a
 * tab's files and converts them into a new folder, converted waits for the n-th created-file
 * message, and xml with value read the result back. Prompts for missing or wrong values are
 * answered, skipped or met with a chosen file through Gui.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import static hu.ralsaria.dataexchangeconverterdesktop.CheckWindowTest.HEADER;
import static hu.ralsaria.dataexchangeconverterdesktop.Gui.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ConvertWindowTest {

    @TempDir
    File dir;

    /**
     * Numbers the output folders so each conversion writes into its own empty folder, as unzipOnly
     * expects exactly one file there.
     */
    private int runs;

    /**
     * One invoice row element with all four required children; more is appended before the closing
     * tag, for example an attachment element.
     */
    static String szamla(String number, String date, String sum, String more) {
        return "<Szamla><Szamlaszam>" + number + "</Szamlaszam><Kelte>" + date + "</Kelte><Osszeg>" + sum
                + "</Osszeg><Penznem>HUF</Penznem>" + more + "</Szamla>";
    }

    /** Checks a section's files, then presses its "Konvertálás" and chooses a new folder. */
    private File convert(Map<Component, JButton> check, Map<Component, JButton> convert, int tab) throws Exception {
        File out = new File(dir, "out" + runs++);
        out.mkdir();
        press(check, tab);
        // Waiting for the progress dialog to close as well makes sure the check has ended, not
        // only that the button was enabled.
        waitFor(() -> edt(() -> button(convert, tab).isEnabled()) && progress() == null, "check");
        press(convert, tab);
        choose(out);
        return out;
    }

    /** Waits until the n-th conversion since the messages were cleared has written its file. */
    private static List<String> converted(int n) throws Exception {
        // Created-file messages add up since Gui.start cleared the panel, so a test's second
        // conversion waits for a count of 2; the closed progress dialog confirms the job ended.
        waitFor(() -> messages().stream().filter(m -> m.startsWith("Létrejött fájl neve: ")).count() == n && progress() == null, "conversion");
        return messages();
    }

    static Document xml(byte[] data) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /** The value of a row element's child, or null when it has none. */
    static Element value(Document doc, String row, int index, String name) {
        // Takes the index-th row element in document order, counting from 0, then its first
        // descendant with the given name; item(0) of an empty list is null.
        NodeList found = ((Element) doc.getElementsByTagName(row).item(index)).getElementsByTagName(name);
        return (Element) found.item(0);
    }

    @Test
    void xmlsBecomeOneWorkbookWithTheirAttachments() throws Exception {
        Ui ui = start();
        FunctionsPanel fp = ui.contUI.fp;
        // The (byte) 200 value lies outside the positive byte range and must survive Base64 and
        // zipping unchanged.
        byte[] attachment = {0, 1, 2, (byte) 200};
        // Two source files, SZ-1 and SZ-2 in the first with an attachment on SZ-2 and SZ-3 in the
        // second, must end up as rows of a single workbook.
        add(write(dir, "szl_1.xml", "<Szamlak>" + szamla("SZ-1", "2026-12-01", "12500.50", "") + szamla("SZ-2", "2026-12-02", "3",
                        "<Melleklet fileName=\"a.bin\">" + Base64.getEncoder().encodeToString(attachment) + "</Melleklet>") + "</Szamlak>"),
                write(dir, "szl_2.xml", "<Szamlak>" + szamla("SZ-3", "2026-12-03", "-1.25", "") + "</Szamlak>"));
        File out = convert(fp.tabbedXMLCheckButtons, fp.tabbedXMLConvertButtons, 0);
        List<String> messages = converted(1);
        assertTrue(messages.get(messages.size() - 1).startsWith("Létrejött fájl neve: " + out.getPath()), messages::toString);

        // One zip holds two entries, the workbook first and the attachment under its fileName
        // attribute; the ordered map keeps that order for names.get(0).
        Map<String, byte[]> entries = unzipOnly(out, "SZAMLA_xlsx_\\d{8}_\\d+\\.zip");
        List<String> names = new ArrayList<>(entries.keySet());
        assertEquals(2, names.size());
        assertTrue(names.get(0).matches("SZAMLA_\\d{8}_\\d+_\\d+\\.xlsx"), names::toString);
        assertArrayEquals(attachment, entries.get("a.bin"));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(entries.get(names.get(0))))) {
            XSSFSheet sheet = workbook.getSheet("Számlák");
            // Row 0 is the header; data rows 1 to 3 follow in file order, SZ-1 to SZ-3.
            assertEquals("Összeg", sheet.getRow(0).getCell(2).getStringCellValue());
            for (int i = 1; i <= 3; i++) {
                assertEquals("SZ-" + i, sheet.getRow(i).getCell(0).getStringCellValue());
            }
            // The amount is stored as a number, not text: 12500.50 in the XML reads back as
            // 12500.5.
            assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(2).getCellType());
            assertEquals(12500.5, sheet.getRow(1).getCell(2).getNumericCellValue());
            // The attachment's name lands in the fifth column of the SZ-2 row.
            assertEquals("a.bin", sheet.getRow(2).getCell(4).getStringCellValue());
            // The table spans the header plus three rows over five columns, hence A1:E4.
            assertEquals("A1:E4", sheet.getTables().get(0).getArea().formatAsString());
            assertEquals(Version.getVersion(), workbook.getProperties().getCoreProperties().getVersion());
        }

        add(write(dir, "prt_1.xml", "<Partnerek><Partner><Adoszam>1</Adoszam><Nev>Minta Kft.</Nev></Partner></Partnerek>"));
        out = convert(fp.tabbedXMLCheckButtons, fp.tabbedXMLConvertButtons, 1);
        converted(2);
        entries = unzipOnly(out, "PARTNER_xlsx_\\d{8}_\\d+\\.zip");
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(entries.values().iterator().next()))) {
            assertEquals("Minta Kft.", workbook.getSheet("Partnerek").getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void workbookBecomesValidXmlAndItsZipCanBeAddedBack() throws Exception {
        Ui ui = start();
        FunctionsPanel fp = ui.contUI.fp;
        File attachment = write(dir, "a.bin", "tartalom");
        // The second row names an existing file in its attachment column; the first leaves it
        // empty.
        add(workbook(dir, "szamla_back.xlsx", "Számlák", HEADER, "SZ-1|2026-12-01|12500.5|HUF|", "SZ-2|2026-12-02|3|EUR|" + attachment.getAbsolutePath()));
        File out = convert(fp.tabbedXSLCheckButtons, fp.tabbedXSLConvertButtons, 0);
        converted(1);

        // The XML entry takes the source workbook's base name with the SZL_ prefix, so
        // szamla_back.xlsx becomes SZL_szamla_back.xml.
        byte[] data = unzipOnly(out, "SZL_SZAMLA_xml_\\d{8}_\\d+_\\d+\\.zip").get("SZL_szamla_back.xml");
        // Validated against szamla.xsd from the test classpath; validate throws on any violation.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(getClass().getResource("/xsd/szamla.xsd"))
                .newValidator().validate(new StreamSource(new ByteArrayInputStream(data)));
        Document doc = xml(data);
        // A text cell holding 12500.5 stays 12500.5 in the XML.
        assertEquals("12500.5", value(doc, "Szamla", 0, "Osszeg").getTextContent());
        assertNull(value(doc, "Szamla", 0, "Melleklet"));
        assertEquals("EUR", value(doc, "Szamla", 1, "Penznem").getTextContent());
        assertEquals("a.bin", value(doc, "Szamla", 1, "Melleklet").getAttribute("fileName"));
        // The element holds the file's content in Base64, and fileName is the bare name without
        // its folder.
        assertEquals("tartalom", new String(Base64.getDecoder().decode(value(doc, "Szamla", 1, "Melleklet").getTextContent())));

        // The written zip is added back like any input; the message shows its XML entry recognised
        // as the SZAMLA XML type.
        clickLater(ui, "Fájl hozzáadása");
        choose(out.listFiles()[0]);
        waitForMessage("Feltöltve: SZL_szamla_back.xml => SZAMLA XML");
    }

    @Test
    void missingValuesAreAskedForOrSkipped() throws Exception {
        Ui ui = start();
        FunctionsPanel fp = ui.contUI.fp;
        // Three rows, each with one fault, met by the prompts in this order: missing date, unknown
        // currency code, non-numeric amount.
        add(workbook(dir, "szamla_prompt.xlsx", "Számlák", HEADER, "SZ-1||1|HUF|", "SZ-2|2026-12-02|2|XYZ|", "SZ-3|2026-12-03|abc|HUF|"));
        File out = convert(fp.tabbedXSLCheckButtons, fp.tabbedXSLConvertButtons, 0);
        // A missing value opens a prompt in the progress dialog with the same text a check would
        // report.
        assertEquals("Számlák munkalap, 2. sor, Kelte: hiányzó kötelező érték", prompt());
        // An invalid answer is not taken; the prompt comes back naming the bad value.
        answer("2026-13-45");
        assertEquals("Számlák munkalap, 2. sor, Kelte: nem dátum (ÉÉÉÉ-HH-NN): 2026-13-45", prompt());
        answer("2026-12-01");
        waitFor(() -> prompt().contains("Pénznem"), "reference prompt");
        // The currency list starts with a placeholder, then each known code with its label, so the
        // answer picks the combined item.
        assertEquals("[Kérem, válasszon..., HUF - Forint, EUR - Euró]", edt(() -> {
            JComboBox list = (JComboBox) component(progress(), c -> c instanceof JComboBox && c.isShowing());
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < list.getItemCount(); i++) {
                items.add(list.getItemAt(i));
            }
            return items.toString();
        }));
        answer("EUR - Euró");
        waitFor(() -> prompt().contains("Összeg"), "number prompt");
        // Skipping keeps the original value, which then reaches the XML unchanged, and reports the
        // problem under the file's success line.
        skip();
        List<String> messages = converted(1);
        int index = messages.indexOf("Sikeres konvertálás: szamla_prompt.xlsx");
        assertEquals("     Számlák munkalap, 4. sor, Összeg: nem szám: abc", messages.get(index + 1));
        Document doc = xml(unzipOnly(out, ".*\\.zip").get("SZL_szamla_prompt.xml"));
        assertEquals("2026-12-01", value(doc, "Szamla", 0, "Kelte").getTextContent());
        assertEquals("EUR", value(doc, "Szamla", 1, "Penznem").getTextContent());
        assertEquals("abc", value(doc, "Szamla", 2, "Osszeg").getTextContent());

        add(write(dir, "szl_prompt.xml", "<Szamlak><Szamla><Szamlaszam>1</Szamlaszam><Osszeg>1</Osszeg><Penznem>HUF</Penznem></Szamla></Szamlak>"));
        out = convert(fp.tabbedXMLCheckButtons, fp.tabbedXMLConvertButtons, 0);
        // For XML input the position is that of the row element, counted from 1, rather than a
        // sheet row.
        assertEquals("Számlák, 1. sorelem, Kelte: hiányzó kötelező érték", prompt());
        answer("2026-12-05");
        converted(2);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(unzipOnly(out, ".*\\.zip").values().iterator().next()))) {
            assertEquals("2026-12-05", workbook.getSheet("Számlák").getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void missingAttachmentIsChosenOrSkipped() throws Exception {
        Ui ui = start();
        FunctionsPanel fp = ui.contUI.fp;
        File chosen = write(dir, "valasztott.txt", "melléklet");
        // Both attachment names point to files that do not exist, so each row prompts for a file.
        add(workbook(dir, "szamla_att.xlsx", "Számlák", HEADER, "SZ-1|2026-12-01|1|HUF|nincs1.txt", "SZ-2|2026-12-01|2|HUF|nincs2.txt"));
        File out = convert(fp.tabbedXSLCheckButtons, fp.tabbedXSLConvertButtons, 0);
        assertTrue(prompt().contains("nincs1.txt"));
        // The attachment prompt offers a file chooser button in place of a text field.
        edt(() -> assertTrue(component(progress(), c -> c instanceof JButton && c.isShowing() && "Fájl kiválasztása".equals(((JButton) c).getText())) != null));
        clickLater(progress(), "Fájl kiválasztása");
        choose(chosen);
        waitFor(() -> prompt().contains("nincs2.txt"), "second attachment prompt");
        edt(() -> click(progress(), "Mellőzés"));
        List<String> messages = converted(1);

        int index = messages.indexOf("Sikeres konvertálás: szamla_att.xlsx");
        assertEquals("     Számlák munkalap, 3. sor, hiányzó melléklet: nincs2.txt", messages.get(index + 1));
        Document doc = xml(unzipOnly(out, ".*\\.zip").get("SZL_szamla_att.xml"));
        assertEquals("valasztott.txt", value(doc, "Szamla", 0, "Melleklet").getAttribute("fileName"));
        assertEquals("melléklet", new String(Base64.getDecoder().decode(value(doc, "Szamla", 0, "Melleklet").getTextContent()), "UTF-8"));
        assertNull(value(doc, "Szamla", 1, "Melleklet"));
    }

    @Test
    void fileThatCannotBeConvertedFailsAndTheOthersConvert() throws Exception {
        Ui ui = start();
        FunctionsPanel fp = ui.contUI.fp;
        // One workbook lacks the Számlák sheet; the other is valid, so conversion must go on past
        // the failure.
        add(workbook(dir, "szamla_nosheet.xlsx", "Munka1", HEADER), workbook(dir, "szamla_jo.xlsx", "Számlák", HEADER, "SZ-1|2026-12-01|1|HUF|"));
        File out = convert(fp.tabbedXSLCheckButtons, fp.tabbedXSLConvertButtons, 0);
        List<String> messages = converted(1);
        int index = messages.lastIndexOf("Sikertelen konvertálás: szamla_nosheet.xlsx");
        assertEquals(List.of("     Hiányzó munkalap: Számlák", "Sikeres konvertálás: szamla_jo.xlsx"), messages.subList(index + 1, index + 3));
        assertEquals("[SZL_szamla_jo.xml]", unzipOnly(out, ".*\\.zip").keySet().toString());

        add(write(dir, "szl_broken.xml", "<Szamlak>"), write(dir, "szl_jo.xml", "<Szamlak>" + szamla("SZ-1", "2026-12-01", "1", "") + "</Szamlak>"));
        out = convert(fp.tabbedXMLCheckButtons, fp.tabbedXMLConvertButtons, 0);
        messages = converted(2);
        index = messages.lastIndexOf("Sikertelen konvertálás: szl_broken.xml");
        // The parser's own message for an unclosed root element is passed on as the failure's
        // detail.
        assertTrue(messages.get(index + 1).contains("XML document structures must start and end"), messages::toString);
        assertEquals("Sikeres konvertálás: szl_jo.xml", messages.get(index + 2));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(unzipOnly(out, ".*\\.zip").values().iterator().next()))) {
            assertEquals("SZ-1", workbook.getSheet("Számlák").getRow(1).getCell(0).getStringCellValue());
        }
    }
}
