/*
 * Entry point: builds and shows the Ui window on the Swing event dispatch thread.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import java.awt.EventQueue;

public class Main {
    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            Ui ex = new Ui();
            ex.setVisible(true);
        });
    }
}
