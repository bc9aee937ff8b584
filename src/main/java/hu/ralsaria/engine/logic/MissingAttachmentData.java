/*
 * Carries the state of one missing-attachment prompt: whether an attachment is missing, whether
 * the user supplied it or chose to skip, and the supplied bytes. The content comes from either a
 * local File or an uploaded file, and getFileName reports whichever source was set last. Listeners
 * registered through addPropertyChangeListenerMissingValue learn when an attachment is marked
 * missing.
 */
package hu.ralsaria.engine.logic;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.primefaces.model.file.UploadedFile;

public class MissingAttachmentData {

    private File missingattachment;
    private UploadedFile missingUploadedAttachment;
    private boolean missingAttachmentSolved;
    private boolean attachmentMissing = false;
    private boolean wantToSkip;
    private byte[] file;
    private String msg;

    public boolean isMissingAttachmentSolved() {
        return missingAttachmentSolved;
    }

    public void setMissingAttachmentSolved(boolean missingAttachmentSolved) {
        this.missingAttachmentSolved = missingAttachmentSolved;
    }

    public void setFile(File newfile) {

        try {
            missingattachment = newfile;
            // The file reference is stored before reading, so after an IOException the new
            // reference is kept while the bytes and the solved flag stay as before.
            file = Files.readAllBytes(newfile.toPath());
            missingAttachmentSolved = true;

        } catch (IOException ex) {
            Logger.getLogger(MissingAttachmentData.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setFile(UploadedFile newfile) {
        // Clearing the local file makes getFileName fall back to the uploaded one.
        missingattachment = null;
        missingUploadedAttachment = newfile;
        file = newfile.getContent();
        missingAttachmentSolved = true;
    }

    public byte[] getFile() {
        return file;
    }

    public boolean isAttachmentMissing() {
        return attachmentMissing;
    }

    public void setAttachmentMissing(boolean attachmentMissing) {
        // The event fires before the field changes, so a listener reading isAttachmentMissing sees
        // the old value. Because false and true always differ, every call with true notifies
        // listeners.
        if (attachmentMissing) {
            pcsMissingData.firePropertyChange("attachmentMissing", false, true);
        }
        this.attachmentMissing = attachmentMissing;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    private final PropertyChangeSupport pcsMissingData = new PropertyChangeSupport(this);

    /**
     * Leaves the bytes, the uploaded file and the solved flag untouched.
     */
    public void clear() {
        missingattachment = null;
        msg = "";
        attachmentMissing = false;
        wantToSkip = false;
    }

    public void addPropertyChangeListenerMissingValue(PropertyChangeListener propertyChangeListener) {
        pcsMissingData.addPropertyChangeListener(propertyChangeListener);
    }

    public String getFileName() {
        if (missingattachment != null) {
            return missingattachment.getName();
        } else {
            return missingUploadedAttachment.getFileName();
        }

    }

    public void sendWantToSkip() {
        this.wantToSkip = true;
    }

    public void setWantToSkip(boolean wantToSkip) {
        this.wantToSkip = wantToSkip;
    }

    public boolean isWantToSkip() {
        return wantToSkip;
    }

}
