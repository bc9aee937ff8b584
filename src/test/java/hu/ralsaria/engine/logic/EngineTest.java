/*
 * Exercises the conversion engine and its column rules against the built-in configuration
 * (EMBEDDED) and a copied UtilConfig.xml. It checks single-value validation and the messages it
 * produces, the status events fired per file, and failures when a configuration or file cannot be
 * read. It also runs an XML-to-workbook-to-XML round trip and checks that a workbook with a bad
 * value fails. Every result is read from a ConverterMessages, where each file gets one headline
 * message with optional detail lines.
 */
package hu.ralsaria.engine.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import hu.ralsaria.engine.utils.XLSXFileEntry;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {

    @TempDir
    File dir;

    /**
     * Writes the text as UTF-8 and wraps the file with its byte length and display name, as the
     * engine expects uploads.
     */
    static UploadedConverterFile upload(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new UploadedConverterFile(file, file.length(), name);
    }

    /**
     * From the cases below: the fourth Column argument marks a value as mandatory. The fourth
     * checkValue argument decides whether a failure is recorded in msgs, and the last picks
     * "munkalap, N. sor" wording (true) or "N. sorelem" wording (false).
     */
    @Test
    void checkValueFollowsTheColumnsRules() {
        Column reference = new Column("Pénznem", "Penznem", "", true, List.of(new KeyValuePair("HUF", "Forint")));
        Column number = new Column("Összeg", "Osszeg", "number", false, List.of());
        Column date = new Column("Kelte", "Kelte", "date", true, List.of());
        List<String> msgs = new ArrayList<>();

        assertFalse(date.checkValue("", "Számlák", 3, true, "Kelte", msgs, true));
        // An empty value passes in a column that is not mandatory, and a number may carry a minus
        // sign and a dot decimal. A comma decimal such as 1,5 fails.
        assertTrue(number.checkValue("", "Számlák", 3, true, "Összeg", msgs, true));
        assertTrue(number.checkValue("-12.50", "Számlák", 3, true, "Összeg", msgs, true));
        assertFalse(number.checkValue("1,5", "Számlák", 4, true, "Összeg", msgs, true));
        assertTrue(date.checkValue("2026-12-01", "Számlák", 3, true, "Kelte", msgs, true));
        // Dates must be ÉÉÉÉ-HH-NN and a real date; month 13 fails.
        assertFalse(date.checkValue("2026-13-45", "Számlák", 5, true, "Kelte", msgs, false));
        assertTrue(reference.checkValue("HUF", "Számlák", 3, true, "Pénznem", msgs, true));
        // A reference column accepts only a key such as HUF, not its display text Forint. XYZ
        // fails too but is not recorded, because reporting is off for that call.
        assertFalse(reference.checkValue("Forint", "Számlák", 2, true, "Pénznem", msgs, false));
        assertFalse(reference.checkValue("XYZ", "Számlák", 2, false, "Pénznem", msgs, false));

        assertEquals(List.of(
                "Számlák munkalap, 3. sor, Kelte: hiányzó kötelező érték",
                "Számlák munkalap, 4. sor, Összeg: nem szám: 1,5",
                "Számlák, 5. sorelem, Kelte: nem dátum (ÉÉÉÉ-HH-NN): 2026-13-45",
                "Számlák, 2. sorelem, Pénznem: ismeretlen kód: Forint"), msgs);
        assertTrue(reference.isReferenceColumn());
        assertEquals("HUF - Forint", reference.getValueList().get(0).getKeyAndValue());
    }

    /**
     * checkXMLs fires one StatusForDesktop event per file as "Fájl i / n", and init fires "Fájl 0
     * / 0" to reset it. The unclosed <Szamlak> makes the second file fail.
     */
    @Test
    void statusNamesEachFileAndFailureNamesTheFileAfterItsOneColon() throws Exception {
        Engine engine = new Engine("EMBEDDED", true, true, dir, "", null, null, true);
        List<Object> statuses = new ArrayList<>();
        engine.addPropertyChangeListener(e -> statuses.add(e.getPropertyName() + "=" + e.getNewValue()));
        ConverterMessages messages = new ConverterMessages(false);
        engine.checkXMLs(List.of(upload(dir, "SZL_ok.xml", "<Szamlak/>"), upload(dir, "SZL_bad.xml", "<Szamlak>")), "szamla2xlsx.xml", messages);
        engine.init();

        assertEquals(List.of("StatusForDesktop=Fájl 1 / 2", "StatusForDesktop=Fájl 2 / 2", "StatusForDesktop=Fájl 0 / 0"), statuses);
        assertEquals("Sikeres ellenőrzés: SZL_ok.xml", messages.get(0).getMessage());
        // Splitting on ':' must give exactly two parts, so a failure message has one colon and the
        // file name can be read after it.
        String[] parts = messages.get(1).getMessage().split(":");
        assertEquals(2, parts.length);
        assertEquals("Sikertelen ellenőrzés", parts[0]);
        assertEquals("SZL_bad.xml", parts[1].trim());
    }

    @Test
    void configOrFileThatCannotBeReadFails() throws Exception {
        // A configuration directory that does not exist fails at construction, not at first use.
        assertThrows(FileNotFoundException.class, () -> new Engine(new File(dir, "nincs").getPath(), false, true, dir, "", null, null, true));
        File configDir = new File(dir, "conf");
        configDir.mkdir();
        Files.copy(getClass().getResourceAsStream("/UtilConfig.xml"), new File(configDir, "UtilConfig.xml").toPath());
        Engine engine = new Engine(configDir.getPath(), false, true, dir, "", null, null, true);
        ConverterMessages messages = new ConverterMessages(false);

        // With the copied UtilConfig.xml the check still fails, and its first detail line names
        // the szamla2xlsx.xml mapping.
        engine.checkXMLs(List.of(upload(dir, "SZL_1.xml", "<Szamlak/>")), "szamla2xlsx.xml", messages);
        // Plain text with an .xlsx name fails under both the directory configuration and the
        // built-in one. The built-in one gives exactly one detail line.
        engine.checkXLSX(List.of(upload(dir, "SZAMLA_1.xlsx", "nem munkafüzet")), "szamla2xlsx.xml", messages);
        new Engine("EMBEDDED", false, true, dir, "", null, null, true)
                .checkXLSX(List.of(upload(dir, "SZAMLA_2.xlsx", "nem munkafüzet")), "szamla2xlsx.xml", messages);

        assertEquals("Sikertelen ellenőrzés: SZL_1.xml", messages.get(0).getMessage());
        assertTrue(messages.get(0).getMessages().get(0).contains("szamla2xlsx.xml"), messages.get(0).getMessages()::toString);
        assertEquals("Sikertelen ellenőrzés: SZAMLA_1.xlsx", messages.get(1).getMessage());
        assertEquals("Sikertelen ellenőrzés: SZAMLA_2.xlsx", messages.get(2).getMessage());
        assertEquals(1, messages.get(2).getMessages().size());
    }

    /**
     * Converts two invoices, the first with a base64 attachment, to a workbook plus the extracted
     * attachment file (entries 0 and 1). It then edits the workbook and converts it back, checking
     * that every field returns.
     */
    @Test
    void roundTripKeepsEveryColumnTypeAndPassesOverEmptyRows() throws Exception {
        Engine engine = new Engine("EMBEDDED", false, true, dir, "", null, null, false);
        ConverterMessages messages = new ConverterMessages(false);
        List<XLSXFileEntry> entries = new ArrayList<>(engine.convertXMLsToXLSXs(List.of(upload(dir, "SZL_1.xml",
                "<Szamlak><Szamla><Szamlaszam>SZ-1</Szamlaszam><Kelte>2026-12-01</Kelte><Osszeg>12500.50</Osszeg><Penznem>EUR</Penznem>"
                        + "<Melleklet fileName=\"a.txt\">YWxtYQ==</Melleklet></Szamla>"
                        + "<Szamla><Szamlaszam>SZ-2</Szamlaszam><Kelte>2026-12-02</Kelte><Osszeg>-3</Osszeg><Penznem>HUF</Penznem></Szamla></Szamlak>")),
                "SZAMLA.xlsx", true, messages, "SZAMLA", "1.0"));
        assertEquals("a.txt", entries.get(1).getFilename());
        File workbookFile = new File(dir, "SZAMLA_vissza.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(entries.get(0).getXlsx())) {
            XSSFSheet sheet = workbook.getSheet("Számlák");
            // The sheet holds plain cells with no Excel table objects.
            assertTrue(sheet.getTables().isEmpty());
            // Column E (index 4) of the first data row gets the attachment's absolute path so the
            // way back can read the file.
            sheet.getRow(1).getCell(4).setCellValue(entries.get(1).getXlsx().getAbsolutePath());
            // Moving the second invoice down and leaving an empty row in its place checks that
            // empty rows are skipped.
            sheet.shiftRows(2, 2, 1);
            sheet.createRow(2).createCell(0).setCellValue("");
            try (OutputStream out = new FileOutputStream(workbookFile)) {
                workbook.write(out);
            }
        }
        File zip = engine.convertXLSXToXMLsv2(List.of(new UploadedConverterFile(workbookFile, workbookFile.length(), workbookFile.getName())), messages, "SZAMLA");

        // Index 1 is used because message 0 came from the first conversion.
        assertEquals("Sikeres konvertálás: SZAMLA_vissza.xlsx", messages.get(1).getMessage(), messages.get(1).getMessages()::toString);
        try (ZipFile entriesOfZip = new ZipFile(zip)) {
            // The rebuilt XML is named SZL_ plus the workbook's base name.
            String xml = new String(entriesOfZip.getInputStream(entriesOfZip.getEntry("SZL_SZAMLA_vissza.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // Drops the XML declaration and the whitespace around tags, then merges runs of '<'.
            // For example, "</Szamlaszam>\n  <Kelte>" becomes "</Szamlaszam<<Kelte>" and then
            // "</Szamlaszam<Kelte>", giving one line to search.
            String values = xml.replaceAll("(?s)<\\?xml.*?\\?>|\\s+<|>\\s+", "<").replaceAll("<+", "<");
            // 12500.50 comes back as 12500.5 because it passed through a number. The attachment
            // keeps its base64 content, but its fileName is now the extracted file's name.
            assertTrue(values.contains("<Szamla<Szamlaszam>SZ-1</Szamlaszam<Kelte>2026-12-01</Kelte<Osszeg>12500.5</Osszeg<Penznem>EUR</Penznem"
                    + "<Melleklet fileName=\"" + entries.get(1).getXlsx().getName() + "\">YWxtYQ==</Melleklet</Szamla"
                    + "<Szamla<Szamlaszam>SZ-2</Szamlaszam<Kelte>2026-12-02</Kelte<Osszeg>-3</Osszeg<Penznem>HUF</Penznem</Szamla"), values);
        }
    }

    /**
     * Builds the workbook by hand: a header row, one row without the mandatory date, and one row
     * naming an attachment file that does not exist.
     */
    @Test
    void withoutPromptsAWrongValueOrMissingAttachmentFailsTheFile() throws Exception {
        Engine engine = new Engine("EMBEDDED", false, true, dir, "", null, null, true);
        ConverterMessages messages = new ConverterMessages(false);
        File file = new File(dir, "SZAMLA_hibas.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = workbook.createSheet("Számlák");
            String[][] rows = {{"Számlaszám", "Kelte", "Összeg", "Pénznem", "Melléklet"}, {"SZ-1", "", "1", "HUF", ""}, {"SZ-2", "2026-12-01", "1", "HUF", "nincs.txt"}};
            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < 5; j++) {
                    (sheet.getRow(i) == null ? sheet.createRow(i) : sheet.getRow(i)).createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(out);
        }
        File zip = engine.convertXLSXToXMLsv2(List.of(new UploadedConverterFile(file, file.length(), file.getName())), messages, "SZAMLA");

        assertEquals("Sikertelen konvertálás: SZAMLA_hibas.xlsx", messages.get(0).getMessage());
        // Row numbers in messages are 1-based, so sheet row index 1 is reported as "2. sor". Both
        // problems are listed under the one failed file.
        assertEquals(List.of("Számlák munkalap, 2. sor, Kelte: hiányzó kötelező érték", "Számlák munkalap, 3. sor, hiányzó melléklet: nincs.txt"),
                messages.get(0).getMessages());
        // A failed file adds nothing to the zip, so the result zip exists but has no entries.
        try (ZipFile entries = new ZipFile(zip)) {
            assertEquals(0, entries.size());
        }
    }
}
