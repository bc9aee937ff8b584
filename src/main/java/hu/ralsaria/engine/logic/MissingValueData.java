/*
 * Holds the state of a prompt for a spreadsheet cell value that is missing or invalid. setFields
 * stores the cell's context and column description, resets the flags, opens the dialog and fires a
 * "missingValue" event. addNewValueForMissingValue then validates the entered value against the
 * column: it either marks the value solved or reopens the dialog with the failure message and
 * fires again. sendWantToSkip closes the dialog without validation and fires nothing. setFields
 * must come first, because validation and the value-list getters use the stored column
 * description.
 */
package hu.ralsaria.engine.logic;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

public class MissingValueData {

    private boolean visibleDialogToAddMissingData;
    private String missingDataMessage;
    private boolean wantToSkip;
    private boolean missingDataSolved;
    private boolean pollingNeedsRestart;
    private String newValueForMissingValue;

    private final PropertyChangeSupport pcsMissingValue = new PropertyChangeSupport(this);
    String sheet;
    int rowNum;
    boolean log;
    String column;
    List<String> msgs;
    XLSUtil xlsutil;
    boolean caching;
    Column coldesc;
    Boolean xlsxToXml;

    public void setFields(String missingDataMessage, String sheet, int rowNum, boolean log, String column, List<String> msgs, XLSUtil xlsutil, Column coldesc, boolean xlsxToXml) {
        this.wantToSkip = false;
        this.missingDataSolved = false;
        this.missingDataMessage = missingDataMessage;
        this.newValueForMissingValue = "";
        this.sheet = sheet;
        this.rowNum = rowNum;
        this.log = log;
        this.column = column;
        this.msgs = msgs;
        this.xlsutil = xlsutil;
        this.caching = false;
        this.coldesc = coldesc;
        this.visibleDialogToAddMissingData = true;
        this.xlsxToXml = xlsxToXml;
        this.pollingNeedsRestart = false;
        // Old and new values always differ, so listeners are notified on every call.
        firePropertyChange(false, true);
    }

    private boolean isNotMissing() {
        // validates the new value against the column; failures are appended to msgs
        return coldesc.checkValue(this.newValueForMissingValue, this.sheet, this.rowNum, true, this.column, this.msgs, xlsxToXml);
    }

    private void check() {
        // On success pollingNeedsRestart is raised for the caller, who may clear it through
        // setPollingNeedsRestart.
        if (isNotMissing()) {
            this.missingDataSolved = true;
            this.pollingNeedsRestart = true;
            missingDataMessage = "";
        } else {
            // Takes the last entry of msgs as the dialog text and removes it, so repeated failures
            // do not pile up in the shared list. On an empty list this throws
            // IndexOutOfBoundsException.
            missingDataMessage = msgs.remove(msgs.size() - 1);
            visibleDialogToAddMissingData = true;
            firePropertyChange(false, true);
        }
    }

    public void addNewValueForMissingValue(String newValueForMissingValue) {
        // The dialog is hidden before validation; check reopens it only on failure.
        this.newValueForMissingValue = newValueForMissingValue;
        this.visibleDialogToAddMissingData = false;
        check();
    }

    public void sendWantToSkip() {
        this.wantToSkip = true;
        this.visibleDialogToAddMissingData = false;
    }

    public boolean isWantToSkip() {
        return wantToSkip;
    }

    public boolean isPollingNeedsRestart() {
        return pollingNeedsRestart;
    }

    public void setPollingNeedsRestart(boolean pollingNeedsRestart) {
        this.pollingNeedsRestart = pollingNeedsRestart;
    }

    public boolean isMissingDataSolved() {
        return missingDataSolved;
    }

    public boolean isVisibleDialogToAddMissingData() {
        return visibleDialogToAddMissingData;
    }

    public void setVisibleDialogToAddMissingData(boolean visibleDialogToAddMissingData) {
        this.visibleDialogToAddMissingData = visibleDialogToAddMissingData;
    }

    public String getMissingDataMessage() {
        return missingDataMessage;
    }

    public String getNewValueForMissingValue() {
        return newValueForMissingValue;
    }

    public void setNewValueForMissingValue(String newValueForMissingValue) {
        this.newValueForMissingValue = newValueForMissingValue;
    }

    public void setMissingDataSolved(boolean missingDataSolved) {
        this.missingDataSolved = missingDataSolved;
    }

    private void firePropertyChange(boolean oldValue, boolean newValue) {
        pcsMissingValue.firePropertyChange("missingValue", oldValue, newValue);
    }

    /**
     * Delegates to the column description, so it throws NullPointerException if setFields has not
     * run.
     */
    public List<KeyValuePair> getSelectableValues() {
        return coldesc.getValueList();
    }

    public boolean isReferenceColumn() {
        return coldesc.isReferenceColumn();
    }

    public void addPropertyChangeListenerMissingValue(PropertyChangeListener propertyChangeListener) {
        pcsMissingValue.addPropertyChangeListener(propertyChangeListener);
    }

}
