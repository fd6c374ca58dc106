package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Action listener for the <i>Reset Settings</i> item in the
 * application menu. Erases all saved settings.
 */
final class ResetListener implements ActionListener {

    private MainWindow owner;
    private final ClientConnectionThread app;

    /**
     * Listener constructor. The owner window is passed on to be
     * able to display modal dialogs and such.
     */
    ResetListener(MainWindow owner, ClientConnectionThread app) {
        this.owner = owner;
        this.app = app;
    }

    /**
     * Erases all program settings.
     * This action will ask for confirmation before setting out.
     */
    public final void actionPerformed(ActionEvent e) {
        int result = JOptionPane.showConfirmDialog(owner,
            "This will erase all your settings permanently. Continue?",
            "Confirm", JOptionPane.YES_NO_OPTION);
        // Only an explicit Yes resets. Choosing No or closing the dialog leaves the settings as
        // they are.
        if (result == JOptionPane.YES_OPTION) {
            app.resetSettings();
        }
    }

}
/* end ResetListener class */
