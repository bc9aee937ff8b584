package hu.ralsaria.engine.utils;

import java.io.File;

/**
 * One file of a conversion's result: its name in the archive and the temp file holding it. An
 * entry without a file is empty.
 */
public class XLSXFileEntry {

    private final String filename;
    private final File xlsx;

    public XLSXFileEntry(String filename, File xlsx) {
        this.filename = filename;
        this.xlsx = xlsx;
    }

    public String getFilename() {
        return filename;
    }

    public File getXlsx() {
        return xlsx;
    }

    public boolean isEmpty() {
        return xlsx == null;
    }
}
