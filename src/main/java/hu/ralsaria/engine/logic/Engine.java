/*
 * Validates uploaded XML messages and XLSX workbooks against a per-type mapping and converts
 * between the two formats, reporting one message per file. The public check and convert methods
 * pick a UtilType from UtilConfig.xml. They then hand each file to eachFile, which runs readXml or
 * readXlsx and turns the Result into a success or error ConverterMessage. Both readers yield one
 * list of DataRow per mapped sheet, in mapping order, and writeWorkbook and writeXml consume them
 * by that same index. Mappings and schemas are loaded lazily from the config folder or the
 * classpath and cached, and a wrong value or missing attachment can block the calling thread until
 * a prompt is answered.
 */
package hu.ralsaria.engine.logic;

import hu.ralsaria.engine.utils.BaseUtils;
import hu.ralsaria.engine.utils.UtilType;
import hu.ralsaria.engine.utils.XLSXFileEntry;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.primefaces.model.file.UploadedFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Checks and converts XML messages and XLSX workbooks by the mapping of their conversion type.
 */
public class Engine {

    /**
     * Namespace bound to the cnv prefix for the XPath queries over mapping files; getPrefixes
     * exposes it.
     */
    private static final String CNV_NAMESPACE = "urn:hu.ralsaria:xml2xlsxconfig";
    /**
     * When configDir equals this marker, open reads config files as classpath resources instead of
     * from a folder.
     */
    private static final String EMBEDDED = "EMBEDDED";
    /**
     * Column type whose value is a file name and whose element content carries the file itself as
     * base64.
     */
    private static final String ATTACHMENT = "attachment";

    private final String configDir;
    private final boolean desktop;
    /**
     * Passed to Column.checkValue; when false no problem lines are written for wrong values, so a
     * failed file may carry no detail lines at all.
     */
    private final boolean log;
    /**
     * Folder for the temporary zip, workbook and attachment files; null makes File.createTempFile
     * use the system temporary folder.
     */
    private final File tempDir;
    /**
     * Prompt for wrong values during a conversion; when null, a wrong value fails the file
     * instead.
     */
    private final MissingValueData missingValueData;
    /**
     * Prompt for attachment files that cannot be found; when null, a missing file fails the file
     * instead.
     */
    private final MissingAttachmentData missingAttachmentData;
    /**
     * When set, writeWorkbook turns the range of each sheet that has rows into an Excel table.
     */
    private final boolean usingCTTable;
    private final List<UtilType> utils;
    private final XMLUtil xmlUtil;
    private final XLSUtil xlsUtil = new XLSUtil();
    /**
     * Parsed mapping files keyed by config name, filled on first use by the synchronized mapping
     * method.
     */
    private final Map<String, Mapping> mappings = new HashMap<>();
    /**
     * Compiled schemas keyed by XSD file name, filled on first use by schema.
     */
    private final Map<String, Schema> schemas = new HashMap<>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Last status text, readable in any mode; only a desktop engine fires change events for it.
     */
    private String statusForDesktop = "Fájl 0 / 0";

    /** A mapping file: the message's root element and its sheets. */
    private static class Mapping {
        /**
         * Trimmed text of cnv:root; writeXml uses it as the name of the document element.
         */
        String root;
        final List<MappedSheet> sheets = new ArrayList<>();
    }

    /** One cnv:sheet: the sheet's name, its row element and its columns. */
    private static class MappedSheet {
        String name;
        /**
         * Local name of the row elements that sit directly under the message root.
         */
        String row;
        /**
         * The order of this list fixes the index j used in DataRow arrays and as the workbook
         * column index.
         */
        final List<Column> columns = new ArrayList<>();
    }

    /** One row's values in column order; an attachment's content stands beside its file name. */
    private static class DataRow {
        /**
         * Per-column texts in the same order as MappedSheet.columns; an attachment column holds
         * its file name here.
         */
        final String[] values;
        /**
         * Per-column attachment bytes, null wherever the column has no attachment or no file was
         * read.
         */
        final byte[][] files;

        DataRow(int columns) {
            values = new String[columns];
            files = new byte[columns][];
        }
    }

    /** The problem lines of one file and whether it failed. */
    private static class Result {
        final List<String> lines = new ArrayList<>();
        /**
         * Set by fail, or directly by value; eachFile uses it to choose between the ERROR and the
         * SUCCESS message.
         */
        boolean failed;

        void fail(String line) {
            lines.add(line);
            failed = true;
        }
    }

    public Engine(String configDir, boolean desktop, boolean log, File tempDir, String user, MissingValueData missingValueData, MissingAttachmentData missingAttachmentData, boolean usingCTTable) throws FileNotFoundException {
        // Fails fast with FileNotFoundException when configDir is neither the embedded marker nor
        // an existing folder.
        if (!EMBEDDED.equals(configDir) && !new File(configDir).isDirectory()) {
            throw new FileNotFoundException(configDir);
        }
        this.configDir = configDir;
        this.desktop = desktop;
        this.log = log;
        this.tempDir = tempDir;
        this.missingValueData = missingValueData;
        this.missingAttachmentData = missingAttachmentData;
        this.usingCTTable = usingCTTable;
        // UtilConfig.xml lists the conversion types; a missing file keeps its
        // FileNotFoundException, while other read or parse errors become IllegalStateException.
        try (InputStream in = open("UtilConfig.xml")) {
            // Built with the cnv prefix map, which the cnv: XPath in mapping relies on.
            xmlUtil = new XMLUtil(getPrefixes());
            utils = ((BaseUtils) JAXBContext.newInstance(BaseUtils.class).createUnmarshaller().unmarshal(in)).getUtils();
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException | JAXBException | ParserConfigurationException ex) {
            throw new IllegalStateException("UtilConfig.xml: " + ex, ex);
        }
    }

    /**
     * Single-entry map binding the prefix cnv to CNV_NAMESPACE.
     */
    public static Map<String, String> getPrefixes() {
        return Collections.singletonMap("cnv", CNV_NAMESPACE);
    }

    /**
     * Resets the status to zero of zero, firing a change event on a desktop engine.
     */
    public void init() {
        setStatus("Fájl 0 / 0");
    }

    public String getStatusForDesktop() {
        return statusForDesktop;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    private void setStatus(String status) {
        String old = statusForDesktop;
        statusForDesktop = status;
        // Listeners hear about changes only in desktop mode, under the property name
        // StatusForDesktop; otherwise the text is only kept for getStatusForDesktop.
        if (desktop) {
            pcs.firePropertyChange("StatusForDesktop", old, status);
        }
    }

    /**
     * Checks each XML: well-formed, valid against the type's schema, and every mapped value right.
     */
    public void checkXMLs(List files, String configName, ConverterMessages messages) {
        // Checks pick the type by config name and conversions by message type; an unknown name
        // throws IllegalArgumentException to the caller before any file is read.
        UtilType util = findUtil(u -> u.getConfigName().equals(configName), configName);
        // Validation is always on and converting is off, so every wrong value is listed, no prompt
        // is shown and no attachment is decoded.
        eachFile(files, "ellenőrzés", messages, (file, result) -> readXml(file, util, true, result, false));
    }

    /**
     * Checks each workbook: every mapped sheet and column header is there and every value right.
     */
    public void checkXLSX(List files, String configName, ConverterMessages messages) {
        UtilType util = findUtil(u -> u.getConfigName().equals(configName), configName);
        // Not converting, so attachment cells are only checked as values and no referenced file is
        // read.
        eachFile(files, "ellenőrzés", messages, (file, result) -> readXlsx(file, util, result, false));
    }

    /**
     * Converts the XMLs into one workbook named xlsxName, with the rows of every file that
     * converted in upload order; each attachment becomes an entry of its own. The workbook entry
     * comes first and is empty when no file converted.
     */
    public Collection<XLSXFileEntry> convertXMLsToXLSXs(List files, String xlsxName, boolean validate, ConverterMessages messages, String msgType, String version) throws IOException {
        UtilType util = findUtil(u -> u.getMsgType().equals(msgType), msgType);
        List<XLSXFileEntry> entries = new ArrayList<>();
        List<List<DataRow>> all = new ArrayList<>();
        // Files are read in converting mode, so wrong values and missing data may open prompts
        // here.
        eachFile(files, "konvertálás", messages, (file, result) -> {
            List<List<DataRow>> sheets = readXml(file, util, validate, result, true);
            // A failed file adds neither rows nor attachment entries; its readXml may even have
            // returned null.
            if (result.failed) {
                return;
            }
            for (List<DataRow> rows : sheets) {
                for (DataRow row : rows) {
                    // Each attachment is written to a temporary file at once, and its entry is
                    // named by the element's fileName.
                    for (int j = 0; j < row.files.length; j++) {
                        if (row.files[j] != null) {
                            entries.add(new XLSXFileEntry(row.values[j], write(row.files[j], "")));
                        }
                    }
                }
            }
            // The first converted file's sheet lists become the accumulators, and later files
            // append row by row at the same sheet index; this lines up because every file is read
            // through the same mapping.
            if (all.isEmpty()) {
                all.addAll(sheets);
            } else {
                for (int k = 0; k < sheets.size(); k++) {
                    all.get(k).addAll(sheets.get(k));
                }
            }
        });
        // Inserted at index 0 after the loop so the workbook precedes the attachments; with no
        // converted file its file is null.
        entries.add(0, new XLSXFileEntry(xlsxName, all.isEmpty() ? null : writeWorkbook(mapping(util.getConfigName()), all, version)));
        return entries;
    }

    /**
     * Converts each workbook into {@code <XML_Prefix>_<workbook base name>.xml}, all in one zip.
     */
    public File convertXLSXToXMLsv2(List files, ConverterMessages messages, String msgType) throws IOException {
        // The zip is created in tempDir before any file is read, so it exists and is returned even
        // when every file fails.
        UtilType util = findUtil(u -> u.getMsgType().equals(msgType), msgType);
        File zip = File.createTempFile("DEX", ".zip", tempDir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            eachFile(files, "konvertálás", messages, (file, result) -> {
                List<List<DataRow>> sheets = readXlsx(file, util, result, true);
                // A failed workbook gets no zip entry; its problems appear only in its message.
                if (!result.failed) {
                    byte[] xml = writeXml(mapping(util.getConfigName()), sheets);
                    // For example, XML_Prefix ABC and the upload data.xlsx give the entry
                    // ABC_data.xml.
                    out.putNextEntry(new ZipEntry(util.getXML_Prefix() + "_" + FilenameUtils.getBaseName(file.getFileName()) + ".xml"));
                    out.write(xml);
                    out.closeEntry();
                }
            });
        }
        return zip;
    }

    /** The work done on one file; what it throws fails the file. */
    private interface FileJob {
        void run(UploadedFile file, Result result) throws Exception;
    }

    /**
     * Runs the job on each file in turn: the status names the file before, its message follows.
     */
    private void eachFile(List files, String action, ConverterMessages messages, FileJob job) {
        // Files are handled in list order, with the status counting from 1; the second of three
        // files shows Fájl 2 / 3.
        for (int i = 0; i < files.size(); i++) {
            UploadedFile file = (UploadedFile) files.get(i);
            setStatus("Fájl " + (i + 1) + " / " + files.size());
            Result result = new Result();
            try {
                job.run(file, result);
            } catch (Exception ex) {
                // Any exception, including a parse error or an interrupted prompt, ends the file
                // with its message as one more line; lines gathered earlier stay.
                result.fail(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
            ConverterMessage message = result.failed
                    ? new ConverterMessage("Sikertelen " + action + ": " + file.getFileName(), ConverterMessageType.ERROR)
                    : new ConverterMessage("Sikeres " + action + ": " + file.getFileName(), ConverterMessageType.SUCCESS);
            // Problem lines go under the file's message in the order they were found.
            message.getMessages().addAll(result.lines);
            messages.add(message);
        }
    }

    private UtilType findUtil(Predicate<UtilType> test, String name) {
        // When several types match, the first one in UtilConfig.xml wins.
        return utils.stream().filter(test).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Ismeretlen konverziós típus: " + name));
    }

    private InputStream open(String path) throws FileNotFoundException {
        // Paths are relative to configDir, or are classpath resource names in embedded mode; a
        // missing resource gives FileNotFoundException just like a missing file.
        if (EMBEDDED.equals(configDir)) {
            InputStream in = Engine.class.getClassLoader().getResourceAsStream(path);
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return in;
        }
        return new FileInputStream(new File(configDir, path));
    }

    /**
     * Synchronized so that concurrent callers share one parse per config name; a failed parse is
     * not cached, so the next call tries again.
     */
    private synchronized Mapping mapping(String configName) throws IOException {
        Mapping mapping = mappings.get(configName);
        if (mapping != null) {
            return mapping;
        }
        mapping = new Mapping();
        try {
            Document doc = xmlUtil.parse(open("config/" + configName), "config/" + configName);
            mapping.root = xmlUtil.getStringByXPath(doc, "/cnv:mapping/cnv:root").trim();
            // Only direct sheet children of the root element are read, matched by local name, in
            // document order.
            for (Element sheetElement : children(doc.getDocumentElement(), "sheet")) {
                MappedSheet sheet = new MappedSheet();
                sheet.name = sheetElement.getAttribute("name");
                sheet.row = sheetElement.getAttribute("row");
                for (Element columnElement : children(sheetElement, "column")) {
                    List<KeyValuePair> values = new ArrayList<>();
                    for (Element value : children(columnElement, "value")) {
                        // Each value child gives a key from its key attribute and a meaning from
                        // its trimmed text; any value at all makes the column a reference column.
                        values.add(new KeyValuePair(value.getAttribute("key"), value.getTextContent().trim()));
                    }
                    // required is true only for the exact text true; an absent type attribute
                    // reads as the empty string, which Column turns into string.
                    sheet.columns.add(new Column(columnElement.getAttribute("name"), columnElement.getAttribute("path"),
                            columnElement.getAttribute("type"), "true".equals(columnElement.getAttribute("required")), values));
                }
                mapping.sheets.add(sheet);
            }
        } catch (SAXException | TransformerException ex) {
            // Parse and XPath failures are rewrapped as IOException naming the mapping file.
            throw new IOException("config/" + configName + ": " + ex.getMessage(), ex);
        }
        mappings.put(configName, mapping);
        return mapping;
    }

    /**
     * Compiled once per XSD name; a failed compile throws and caches nothing.
     */
    private synchronized Schema schema(String xsdFileName) throws IOException, SAXException {
        Schema schema = schemas.get(xsdFileName);
        if (schema == null) {
            try (InputStream in = open("xsd/" + xsdFileName)) {
                schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(in, "xsd/" + xsdFileName));
            }
            schemas.put(xsdFileName, schema);
        }
        return schema;
    }

    /**
     * Returns direct element children only, in document order, whose local name equals localName;
     * text, comments and deeper descendants are skipped.
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * Reads the rows of every mapped sheet from a message, checking each value. A conversion
     * stops at a file that fails its schema.
     */
    private List<List<DataRow>> readXml(UploadedFile file, UtilType util, boolean validate, Result result, boolean converting) throws Exception {
        Mapping mapping = mapping(util.getConfigName());
        byte[] data;
        // The whole upload is buffered because it is read twice, once to build the DOM and once by
        // the validator.
        try (InputStream in = file.getInputStream()) {
            data = IOUtils.toByteArray(in);
        }
        Document doc = xmlUtil.parse(new ByteArrayInputStream(data), file.getFileName());
        if (validate) {
            // Schema errors do not throw: the handler records each one with its line number, so
            // one file can list several.
            Validator validator = schema(util.getXSDFileName()).newValidator();
            validator.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException e) {
                }

                @Override
                public void error(SAXParseException e) {
                    result.fail(e.getLineNumber() + ". sor: " + e.getMessage());
                }

                @Override
                public void fatalError(SAXParseException e) {
                    // Fatal errors are recorded the same way as errors.
                    error(e);
                }
            });
            validator.validate(new StreamSource(new ByteArrayInputStream(data)));
            // A check goes on to the value checks after schema errors so that all problems are
            // listed; a conversion returns null instead.
            if (result.failed && converting) {
                return null;
            }
        }
        List<List<DataRow>> sheets = new ArrayList<>();
        for (MappedSheet sheet : mapping.sheets) {
            List<DataRow> rows = new ArrayList<>();
            // Rows are the root's direct children named by the sheet's row element; the reported
            // row number is the position among them, counting from 1.
            for (Element rowElement : children(doc.getDocumentElement(), sheet.row)) {
                DataRow row = new DataRow(sheet.columns.size());
                for (int j = 0; j < sheet.columns.size(); j++) {
                    Column column = sheet.columns.get(j);
                    List<Element> found = children(rowElement, column.getPath());
                    // Only the first matching child of a column is used; a missing child gives the
                    // empty value, which fails only a required column.
                    Element element = found.isEmpty() ? null : found.get(0);
                    boolean attachment = ATTACHMENT.equals(column.getType());
                    // For an attachment column the checked value is the fileName attribute, not
                    // the base64 content.
                    String value = element == null ? "" : attachment ? element.getAttribute("fileName") : element.getTextContent().trim();
                    row.values[j] = value(value, column, sheet.name, rows.size() + 1, result, false, converting);
                    if (converting && attachment && element != null) {
                        // The MIME decoder accepts line breaks inside the base64; the content is
                        // decoded only when converting.
                        row.files[j] = Base64.getMimeDecoder().decode(element.getTextContent().trim());
                    }
                }
                rows.add(row);
            }
            sheets.add(rows);
        }
        return sheets;
    }

    /**
     * Reads the rows of every mapped sheet from a workbook, finding the columns by their header
     * and passing over rows whose mapped cells are all empty. A conversion reads each attachment
     * cell's file.
     */
    private List<List<DataRow>> readXlsx(UploadedFile file, UtilType util, Result result, boolean converting) throws Exception {
        Mapping mapping = mapping(util.getConfigName());
        List<List<DataRow>> sheets = new ArrayList<>();
        try (InputStream in = file.getInputStream(); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (MappedSheet mappedSheet : mapping.sheets) {
                List<DataRow> rows = new ArrayList<>();
                // The row list is added before the sheet is looked up, so sheet indexes still
                // match the mapping when a sheet is missing.
                sheets.add(rows);
                XSSFSheet sheet = workbook.getSheet(mappedSheet.name);
                if (sheet == null) {
                    // A missing sheet fails the file, but the other sheets are still read so that
                    // their problems are listed too.
                    result.fail("Hiányzó munkalap: " + mappedSheet.name);
                    continue;
                }
                int columns = mappedSheet.columns.size();
                int[] index = new int[columns];
                boolean headersFound = true;
                for (int j = 0; j < columns; j++) {
                    index[j] = -1;
                    // Headers are searched only in the first row; if a name appears in several
                    // cells, the last match found overwrites the earlier ones.
                    if (sheet.getRow(0) != null) {
                        for (Cell cell : sheet.getRow(0)) {
                            if (mappedSheet.columns.get(j).getName().equals(xlsUtil.getCellText(cell))) {
                                index[j] = cell.getColumnIndex();
                            }
                        }
                    }
                    // Every missing header is listed before the sheet's rows are skipped.
                    if (index[j] < 0) {
                        result.fail("Hiányzó oszlop: " + mappedSheet.name + " munkalap, " + mappedSheet.columns.get(j).getName());
                        headersFound = false;
                    }
                }
                if (!headersFound) {
                    continue;
                }
                // Data starts at row index 1, and getLastRowNum is inclusive.
                for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                    XSSFRow sheetRow = sheet.getRow(i);
                    String[] texts = new String[columns];
                    boolean empty = true;
                    for (int j = 0; j < columns; j++) {
                        // A row that does not exist reads as all empty texts; an absent cell is
                        // passed to getCellText as null.
                        texts[j] = sheetRow == null ? "" : xlsUtil.getCellText(sheetRow.getCell(index[j]));
                        empty &= texts[j].isEmpty();
                    }
                    // Rows whose mapped cells are all empty are skipped, so blank gaps produce
                    // neither rows nor errors.
                    if (empty) {
                        continue;
                    }
                    DataRow row = new DataRow(columns);
                    for (int j = 0; j < columns; j++) {
                        Column column = mappedSheet.columns.get(j);
                        // i + 1 turns the zero-based index into the spreadsheet row number shown
                        // to the user; for example, index 1 is row 2.
                        row.values[j] = value(texts[j], column, mappedSheet.name, i + 1, result, true, converting);
                        // The file is read only when converting and after the value check, using
                        // the possibly corrected value as its path.
                        if (converting && ATTACHMENT.equals(column.getType()) && !row.values[j].isEmpty()) {
                            attach(row, j, mappedSheet.name, i + 1, result);
                        }
                    }
                    rows.add(row);
                }
            }
        }
        return sheets;
    }

    /**
     * Checks one value and gives the value to use. During a conversion a wrong value is asked for
     * when there is a prompt: the answer is used, or on a skip the value stays and its problem
     * stays listed. Otherwise a wrong value fails the file.
     */
    private String value(String value, Column column, String sheet, int rowNum, Result result, boolean xlsxToXml, boolean converting) throws InterruptedException {
        // checkValue may already have appended this value's problem line to result.lines when log
        // is on.
        if (column.checkValue(value, sheet, rowNum, log, column.getName(), result.lines, xlsxToXml)) {
            return value;
        }
        if (!converting || missingValueData == null) {
            result.failed = true;
            return value;
        }
        // With log on, the line checkValue just added is taken back out to be shown in the prompt
        // and re-added only on a skip; with log off, the column name is shown instead.
        String problem = log ? result.lines.remove(result.lines.size() - 1) : column.getName();
        missingValueData.setFields(problem, sheet, rowNum, log, column.getName(), result.lines, xlsUtil, column, xlsxToXml);
        // Blocks this thread until the prompt is answered or skipped.
        await(() -> missingValueData.isMissingDataSolved() || missingValueData.isWantToSkip());
        if (missingValueData.isMissingDataSolved()) {
            return missingValueData.getNewValueForMissingValue();
        }
        // A skip does not mark the file failed, so the conversion goes on with the original value.
        if (log) {
            result.lines.add(problem);
        }
        return value;
    }

    /**
     * Reads the file an attachment cell names (absolute, or relative to the working folder). A
     * file that is not there is asked for when there is a prompt; a skip leaves the attachment
     * out and its line listed. Otherwise the file fails.
     */
    private void attach(DataRow row, int j, String sheet, int rowNum, Result result) throws IOException, InterruptedException {
        File file = new File(row.values[j]);
        // On success the cell value is replaced by the bare file name, which writeXml writes as
        // fileName.
        if (file.isFile()) {
            row.files[j] = Files.readAllBytes(file.toPath());
            row.values[j] = file.getName();
            return;
        }
        String line = sheet + " munkalap, " + rowNum + ". sor, hiányzó melléklet: " + row.values[j];
        if (missingAttachmentData == null) {
            result.fail(line);
            return;
        }
        // The prompt state is reset before the flags that show it are set, so an earlier answer is
        // not taken for this one.
        missingAttachmentData.clear();
        missingAttachmentData.setMissingAttachmentSolved(false);
        missingAttachmentData.setMsg(line);
        missingAttachmentData.setAttachmentMissing(true);
        // Blocks until the user supplies a file or skips.
        await(() -> missingAttachmentData.isMissingAttachmentSolved() || missingAttachmentData.isWantToSkip());
        if (missingAttachmentData.isMissingAttachmentSolved()) {
            row.files[j] = missingAttachmentData.getFile();
            row.values[j] = missingAttachmentData.getFileName();
        } else {
            result.lines.add(line);
            // Clearing the value makes writeXml leave this column out; the file is not marked
            // failed.
            row.values[j] = "";
        }
    }

    /** Waits on the worker thread for the user's answer to a prompt. */
    private static void await(BooleanSupplier answered) throws InterruptedException {
        // Polls every 100 ms; an interrupt ends the wait with InterruptedException, which eachFile
        // turns into a failed file.
        while (!answered.getAsBoolean()) {
            Thread.sleep(100);
        }
    }

    private File write(byte[] data, String suffix) throws IOException {
        // Temp files are named with a DEX prefix plus the given suffix; nothing in this class
        // deletes them.
        File file = File.createTempFile("DEX", suffix, tempDir);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * One sheet per mapped sheet: the header row, then the rows; the range an Excel table when
     * UsingCTTable is on and the sheet has rows. The version goes into the document properties.
     */
    private File writeWorkbook(Mapping mapping, List<List<DataRow>> sheets, String version) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The version string is stored in the workbook's core document properties.
            workbook.getProperties().getCoreProperties().setVersion(version);
            for (int k = 0; k < mapping.sheets.size(); k++) {
                MappedSheet mappedSheet = mapping.sheets.get(k);
                List<DataRow> rows = sheets.get(k);
                XSSFSheet sheet = workbook.createSheet(mappedSheet.name);
                XSSFRow header = sheet.createRow(0);
                for (int j = 0; j < mappedSheet.columns.size(); j++) {
                    // The header texts are the column names, which is how readXlsx finds the
                    // columns when the workbook is read back.
                    xlsUtil.setCell(header, j, mappedSheet.columns.get(j).getName(), false);
                }
                for (int i = 0; i < rows.size(); i++) {
                    XSSFRow sheetRow = sheet.createRow(i + 1);
                    for (int j = 0; j < mappedSheet.columns.size(); j++) {
                        // The last argument is true only for columns of type number.
                        xlsUtil.setCell(sheetRow, j, rows.get(i).values[j], "number".equals(mappedSheet.columns.get(j).getType()));
                    }
                }
                // A table needs at least one data row; the area runs from A1 to the last row and
                // column, so 3 rows and 4 columns give A1:D4.
                if (usingCTTable && !rows.isEmpty()) {
                    sheet.createTable(new AreaReference(new CellReference(0, 0),
                            new CellReference(rows.size(), mappedSheet.columns.size() - 1), SpreadsheetVersion.EXCEL2007));
                }
            }
            workbook.write(out);
            // The workbook is serialized into memory first, then saved as a .xlsx temp file.
            return write(out.toByteArray(), ".xlsx");
        }
    }

    /**
     * The message: the root element holding the row elements of each sheet, each value a child
     * element in column order; an empty value has no element, an attachment is base64 with its
     * fileName.
     */
    private byte[] writeXml(Mapping mapping, List<List<DataRow>> sheets) throws ParserConfigurationException, TransformerException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // Elements are created without a namespace, using the root and row names from the mapping.
        Element root = doc.createElement(mapping.root);
        doc.appendChild(root);
        for (int k = 0; k < mapping.sheets.size(); k++) {
            MappedSheet mappedSheet = mapping.sheets.get(k);
            // The row elements of all sheets go directly under the root, sheet after sheet in
            // mapping order.
            for (DataRow row : sheets.get(k)) {
                Element rowElement = doc.createElement(mappedSheet.row);
                root.appendChild(rowElement);
                for (int j = 0; j < mappedSheet.columns.size(); j++) {
                    // Empty values are left out, which is also how a skipped attachment
                    // disappears.
                    if (row.values[j].isEmpty()) {
                        continue;
                    }
                    Element element = doc.createElement(mappedSheet.columns.get(j).getPath());
                    rowElement.appendChild(element);
                    if (row.files[j] != null) {
                        element.setAttribute("fileName", row.values[j]);
                        element.setTextContent(Base64.getEncoder().encodeToString(row.files[j]));
                    } else {
                        element.setTextContent(row.values[j]);
                    }
                }
            }
        }
        // The output is indented UTF-8, and the bytes become one zip entry in convertXLSXToXMLsv2.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
