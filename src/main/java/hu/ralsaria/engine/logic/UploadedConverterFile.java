/*
 * Wraps a local file as a PrimeFaces UploadedFile so that it can go through the Engine methods,
 * which read uploads only through that interface. It reports the name given at construction rather
 * than the file's own name.
 */
package hu.ralsaria.engine.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.primefaces.model.file.UploadedFile;

/**
 * A local file handed to the engine as an upload, under the name it was uploaded with.
 */
public class UploadedConverterFile implements UploadedFile {

    private final File file;
    private final long size;
    private final String name;

    /**
     * The size is stored as given; it is not read from the file.
     */
    public UploadedConverterFile(File file, long size, String name) {
        this.file = file;
        this.size = size;
        this.name = name;
    }

    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream that the caller must close; Engine closes it with
        // try-with-resources.
        return new FileInputStream(file);
    }

    @Override
    public byte[] getContent() {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            // Read failures surface unchecked because the interface method declares no checked
            // exception.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public String getContentType() {
        // Guessed from the extension of the upload name; it is null when the extension is unknown.
        return URLConnection.guessContentTypeFromName(name);
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void write(String filePath) throws Exception {
        // Copies rather than moves, replacing any existing file at filePath.
        Files.copy(file.toPath(), new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
