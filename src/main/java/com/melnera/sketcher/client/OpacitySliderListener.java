/*
 * When the opacity slider's drag ends and the window's updating flag is clear, sets the local
 * user's brush alpha to the slider value and queues a SetBrushCommand with source key 0.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;
import com.melnera.sketcher.common.BrushSettings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class OpacitySliderListener implements ChangeListener {
   private MainWindow frame;
   private final ClientConnectionThread client;

   OpacitySliderListener(MainWindow frame, ClientConnectionThread client) {
      this.frame = frame;
      this.client = client;
   }

   public final void stateChanged(ChangeEvent event) {
      // Waiting for getValueIsAdjusting to turn false sends one command per drag instead of one
      // per intermediate step.
      if(!this.frame.opacitySlider.getModel().getValueIsAdjusting() && !this.frame.updating && this.client.getConnection().getUser() != null && this.client.getConnection().getUser().getBrush() != null) {
         BrushSettings brush = this.client.getConnection().getUser().getBrush();
         brush.setAlpha(this.frame.opacitySlider.getValue());
         // The command is built from the same brush object just edited, so it carries the new
         // alpha.
         this.client.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(this.client.getConnection().getUser().getBrush())));
      }

   }
}
