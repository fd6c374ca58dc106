/*
 * Copies the flow slider's value onto the local user's brush and queues a SetBrushCommand with
 * source key 0, but only once a drag has ended, the window's updating flag is clear, and a user
 * with a brush exists.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class FlowSliderListener implements ChangeListener {
   private MainWindow frame;
   private final ClientConnectionThread client;

   FlowSliderListener(MainWindow frame, ClientConnectionThread client) {
      this.frame = frame;
      this.client = client;
   }

   public final void stateChanged(ChangeEvent event) {
      if(!this.frame.flowSlider.getModel().getValueIsAdjusting() && !this.frame.updating && this.client.getConnection().getUser() != null && this.client.getConnection().getUser().getBrush() != null) {
         // The raw slider value is used, unscaled.
         this.client.getConnection().getUser().getBrush().setFlow(this.frame.flowSlider.getValue());
         this.client.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(this.client.getConnection().getUser().getBrush())));
      }

   }
}
