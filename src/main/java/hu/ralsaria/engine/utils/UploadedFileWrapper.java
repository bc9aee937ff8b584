package hu.ralsaria.engine.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.primefaces.model.file.UploadedFile;

/**
 * An uploaded file, equal to another when the file names are equal, so that a second upload of a
 * name replaces the first in a list.
 */
public class UploadedFileWrapper implements UploadedFile {

    private final UploadedFile file;

    public UploadedFileWrapper(UploadedFile file) {
        this.file = file;
    }

    @Override
    public String getFileName() {
        return file.getFileName();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return file.getInputStream();
    }

    @Override
    public byte[] getContent() {
        return file.getContent();
    }

    @Override
    public String getContentType() {
        return file.getContentType();
    }

    @Override
    public long getSize() {
        return file.getSize();
    }

    @Override
    public void write(String filePath) throws Exception {
        file.write(filePath);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UploadedFileWrapper && Objects.equals(getFileName(), ((UploadedFileWrapper) o).getFileName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getFileName());
    }
}
