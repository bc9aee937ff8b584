package hu.ralsaria.dataexchangeconverterdesktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * The program's window, started once through Main and driven from the tests.
 */
final class Gui {

    static Ui ui;

    private Gui() {
    }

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
        EventQueue.invokeLater(() -> click(in, text));
    }

    static void click(Container in, String text) {
        ((AbstractButton) component(in, c -> c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText()))).doClick();
    }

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
    static JDialog progress() throws Exception {
        return edt(() -> (JDialog) find(JDialog.class, w -> ((JDialog) w).isUndecorated()));
    }

    /** Answers the open file chooser with the given files. */
    static void choose(File... files) throws Exception {
        waitFor(() -> chooser() != null, "file chooser");
        edt(() -> {
            JFileChooser chooser = chooser();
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
            Component c = w.isShowing() ? component(w, JFileChooser.class::isInstance) : null;
            if (c != null) {
                return (JFileChooser) c;
            }
        }
        return null;
    }

    static JButton button(java.util.Map<Component, JButton> buttons, int tab) {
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
        waitFor(() -> messages().stream().anyMatch(m -> m.startsWith(start)) && progress() == null, start);
        return messages();
    }

    interface Check {
        boolean test() throws Exception;
    }

    static void waitFor(Check check, String what) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (check.test()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue(check.test(), "timed out waiting for " + what);
    }

    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

}
