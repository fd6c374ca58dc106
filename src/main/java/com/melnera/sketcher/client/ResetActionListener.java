/*
 * Turns the window inactive by calling setActive(false) whenever the action it is attached to
 * fires.
 */
package com.melnera.sketcher.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetActionListener implements ActionListener {
   private MainWindow frame;

   ResetActionListener(MainWindow frame) {
      this.frame = frame;
   }

   public final void actionPerformed(ActionEvent event) {
      this.frame.setActive(false);
   }
}
