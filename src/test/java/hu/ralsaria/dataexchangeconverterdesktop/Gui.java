/*
 * Test driver for the program's Swing window: start launches Main once and keeps the window in a
 * static field shared by all tests, clearing its file list and messages on each call. Tests run on
 * their own thread and reach Swing through edt or invokeLater; buttons that open modal dialogs are
 * pressed with invokeLater so the test thread stays free to answer the dialog, and waitFor polls
 * until the window reaches the expected state.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The program's window, started once through Main and driven from the tests.
 */
final class Gui {

    static Ui ui;

    private Gui() {
    }

    /**
     * Synchronized so two callers cannot launch the program twice; clearing files and messages
     * lets later message counts and indexes start from an empty panel.
     */
    static synchronized Ui start() throws Exception {
        if (ui == null) {
            Main.main(new String[0]);
            waitFor(() -> find(Ui.class, w -> true) != null, "window");
            ui = (Ui) find(Ui.class, w -> true);
        }
        edt(() -> {
            ui.contUI.clearFiles();
            click(ui, "Üzenetek Törlése");
        });
        return ui;
    }

    /**
     * invokeAndWait must not be called from the event thread itself; an exception thrown by the
     * call comes back from get wrapped in an ExecutionException.
     */
    static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    static void edt(Runnable run) throws Exception {
        EventQueue.invokeAndWait(run);
    }

    /** Clicks later, for buttons that open a modal dialog. */
    static void clickLater(Container in, String text) {
        // doClick inside invokeAndWait would not return until the modal dialog closed, so the test
        // thread could never answer it.
        EventQueue.invokeLater(() -> click(in, text));
    }

    /**
     * Matches the label exactly and only among showing buttons, so hidden panels with the same
     * label are passed over.
     */
    static void click(Container in, String text) {
        ((AbstractButton) component(in, c -> c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText()))).doClick();
    }

    /**
     * Depth-first in child order, returning the first component that passes the test; the
     * container itself is not tested.
     */
    static Component component(Container in, Predicate<Component> test) {
        for (Component c : in.getComponents()) {
            if (test.test(c)) {
                return c;
            }
            if (c instanceof Container) {
                Component found = component((Container) c, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Window find(Class<?> type, Predicate<Window> test) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing() && test.test(w)) {
                return w;
            }
        }
        return null;
    }

    /** The progress dialog of a check or conversion. */
    static JDialog progress() {
        // Null while no job runs, which the waitFor conditions use as the sign that a job has
        // ended.
        return (JDialog) find(JDialog.class, w -> ((JDialog) w).isUndecorated());
    }

    /** Answers the open file chooser with the given files. */
    static void choose(File... files) throws Exception {
        waitFor(() -> chooser() != null, "file chooser");
        edt(() -> {
            JFileChooser chooser = chooser();
            // A multi-selection chooser takes all files; otherwise only the first is used, such as
            // a folder for a conversion's output.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            } else {
                chooser.setSelectedFile(files[0]);
            }
            chooser.approveSelection();
        });
    }

    private static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            // Searches inside each showing window, since the chooser is a component placed in a
            // dialog rather than a window itself.
            Component c = w.isShowing() ? component(w, JFileChooser.class::isInstance) : null;
            if (c != null) {
                return (JFileChooser) c;
            }
        }
        return null;
    }

    static JButton button(Map<Component, JButton> buttons, int tab) {
        // The maps are keyed by each tab's component, so the tab index is turned into that
        // component first.
        return buttons.get(ui.contUI.fp.tabbedPane.getComponentAt(tab));
    }

    static List<String> messages() throws Exception {
        return edt(() -> {
            List<String> lines = new ArrayList<>();
            for (Object o : Collections.list(ControllerUI.messagePanel.elements())) {
                lines.add(o.toString());
            }
            return lines;
        });
    }

    /** Waits until the job started by a button has ended and its messages are listed. */
    static List<String> waitForMessage(String start) throws Exception {
        // Waiting also for the progress dialog to close ensures the detail lines after the awaited
        // header are listed too.
        waitFor(() -> messages().stream().anyMatch(m -> m.startsWith(start)) && progress() == null, start);
        return messages();
    }

    interface Check {
        boolean test() throws Exception;
    }

    static void waitFor(Check check, String what) throws Exception {
        // 600 polls 50 ms apart allow about 30 seconds; one last check then fails the test with
        // the awaited item's name.
        for (int i = 0; i < 600; i++) {
            if (check.test()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue(check.test(), "timed out waiting for " + what);
    }

    /** Adds files through "Fájl hozzáadása" and waits until the last one is listed. */
    static void add(File... files) throws Exception {
        clickLater(ui, "Fájl hozzáadása");
        choose(files);
        // Only the last file is awaited; its listing message holds ': ' and the name, as in
        // "Feltöltve: SZL_szamla_back.xml => SZAMLA XML".
        String last = files[files.length - 1].getName();
        waitFor(() -> messages().stream().anyMatch(m -> m.contains(": " + last)), last);
    }

    /** Presses a check or convert button; a convert button's folder chooser is then answered. */
    static void press(Map<Component, JButton> buttons, int tab) {
        JButton button = button(buttons, tab);
        // invokeLater keeps the test thread free while the check's progress dialog or the convert
        // folder chooser is open.
        EventQueue.invokeLater(button::doClick);
    }

    /** A workbook of one sheet, each row's cells split at '|'; an empty cell is left blank. */
    static File workbook(File dir, String name, String sheet, String... rows) throws Exception {
        File file = new File(dir, name);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            XSSFSheet s = workbook.createSheet(sheet);
            for (int i = 0; i < rows.length; i++) {
                // The -1 limit keeps trailing empty cells, so "1|x|10|HUF|" gives five cells with
                // the last left blank, and "|||" gives a row with no cells.
                String[] cells = rows[i].split("\\|", -1);
                XSSFRow row = s.createRow(i);
                for (int j = 0; j < cells.length; j++) {
                    if (!cells[j].isEmpty()) {
                        // Every value is written as a text cell, numbers and dates included.
                        row.createCell(j).setCellValue(cells[j]);
                    }
                }
            }
            workbook.write(out);
        }
        return file;
    }

    /** The entries of the one zip a conversion wrote into the folder. */
    static Map<String, byte[]> unzipOnly(File folder, String namePattern) throws Exception {
        File[] zips = folder.listFiles();
        // Exactly one file must be in the folder, which is why each conversion gets a new one.
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().matches(namePattern), zips[0].getName());
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** Waits for the prompt in the progress dialog and gives its problem text. */
    static String prompt() throws Exception {
        // A showing text area in the progress dialog marks an open prompt; the check runs on the
        // event thread.
        waitFor(() -> edt(() -> progress() != null && component(progress(), c -> c instanceof JTextArea && c.isShowing()) != null), "prompt");
        return edt(() -> ((JTextArea) component(progress(), JTextArea.class::isInstance)).getText());
    }

    /** Answers the value prompt by typing into its field, or choosing in its list. */
    static void answer(String value) throws Exception {
        prompt();
        edt(() -> {
            JDialog dialog = progress();
            // A value prompt shows either a text field or a list; setSelectedItem needs the list
            // item's exact text, such as "EUR - Euró".
            Component field = component(dialog, c -> (c instanceof JTextField || c instanceof JComboBox) && c.isShowing());
            if (field instanceof JTextField) {
                ((JTextField) field).setText(value);
            } else {
                ((JComboBox) field).setSelectedItem(value);
            }
            click(dialog, "Érték beillesztése");
        });
    }

    static void skip() throws Exception {
        prompt();
        edt(() -> click(progress(), "Mellőzés"));
    }

    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

}
