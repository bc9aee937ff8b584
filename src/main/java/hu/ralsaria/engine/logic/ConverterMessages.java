/*
 * Collects converter messages for later display or download. add routes each message by the shared
 * oversized flag: into the list before the spill, straight to the open writer after it. The forced
 * overload bypasses that routing. getMessageStream flushes and closes the writer and serves the
 * temp file as a UTF-8 text download, so it belongs after the last message. clear and shutdown
 * close and delete the file.
 */
package hu.ralsaria.engine.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * Keeps messages in memory until more than `limit` have arrived. After that, every message,
 * including those already held, goes to a UTF-8 temp file instead, unless the temp file cannot be
 * created: then they stay in memory.
 */
public class ConverterMessages {

    boolean oversized = false;
    boolean mock = false;

    public ConverterMessages(boolean mock) {
        this.mock = mock;
    }

    File tempfile = null;
    /**
     * The spill happens on the 601st message, when the list size first exceeds 600.
     */
    final int limit = 600;
    Writer fw = null;
    private final List<ConverterMessage> messages = new ArrayList<>();

    public void clear() {
        messages.clear();
        if (oversized) {
            IOUtils.closeQuietly(fw);
            tempfile.delete();
            oversized = false;
        }
    }

    void writeMessage(ConverterMessage message) {
        try {
            // Each message is written as icon, space, text and CRLF, followed by its sub-messages
            // one per line, each indented with a tab. A write failure is logged and that message
            // is dropped.
            fw.write(message.getIcon() + " " + message.getMessage() + "\r\n");
            for (String msg : message.getMessages()) {
                fw.write("\t" + msg + "\r\n");
            }
        } catch (IOException ex) {
            Logger.getLogger(ConverterMessages.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public void add(ConverterMessage message, boolean forced) {
        // Forced messages stay in memory even after the spill, so they are left out of the temp
        // file.
        if (forced) {
            messages.add(message);
        } else {
            add(message);
        }
    }

    public void add(ConverterMessage message) {
        if (!oversized) {
            messages.add(message);
            // If the temp file cannot be created, the error message is appended and oversized is
            // reset. The next add then finds the list still above the limit and tries again.
            if (messages.size() > limit) {
                oversized = true;
                try {
                    tempfile = File.createTempFile("MSG", "LOG");
                    fw = new OutputStreamWriter(new FileOutputStream(tempfile), "UTF-8");
                } catch (IOException ex) {
                    Logger.getLogger(ConverterMessages.class.getName()).log(Level.SEVERE, null, ex);
                    messages.add(new ConverterMessage("TEMP file létrehozás hiba: " + ex.toString(), ConverterMessageType.ERROR));
                    oversized = false;
                    return;
                }
                tempfile.deleteOnExit();
                // All held messages, the triggering one included, are copied to the file in
                // arrival order and then removed from memory.
                for (ConverterMessage msg : messages) {
                    writeMessage(msg);
                }
                messages.clear();
                //LOG limit exceeded, do not add messages but write them to temp file.
            }
        } else {
            writeMessage(message);
        }
    }

    public boolean isOversized() {
        return oversized;
    }

    public int size() {
        return messages.size();
    }

    public ConverterMessage get(int i) {
        return messages.get(i);
    }

    public List<ConverterMessage> getMessages() {
        return messages;
    }

    public StreamedContent getMessageStream() throws FileNotFoundException {
        try {
            fw.flush();
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(ConverterMessages.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new DefaultStreamedContent(new FileInputStream(tempfile), "text/plain", "log.txt", "UTF-8");
    }

    public void shutdown() {
        if (tempfile != null) {
            IOUtils.closeQuietly(fw);
            tempfile.delete();
        }
    }

}
