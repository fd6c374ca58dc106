/*
 * When the spacing slider's drag ends and the window's updating flag is clear, sets the local
 * user's brush spacing to the slider value divided by 100 and queues a SetBrushCommand with source
 * key 0.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class HardnessSliderListener implements ChangeListener {
   private MainWindow frame;
   private final ClientConnectionThread client;

   HardnessSliderListener(MainWindow frame, ClientConnectionThread client) {
      this.frame = frame;
      this.client = client;
   }

   public final void stateChanged(ChangeEvent event) {
      if(!this.frame.spacingSlider.getModel().getValueIsAdjusting() && !this.frame.updating && this.client.getConnection().getUser() != null && this.client.getConnection().getUser().getBrush() != null) {
         // Dividing by 100 gives hundredths: slider 150 sets spacing 1.5, slider 45 sets 0.45.
         this.client.getConnection().getUser().getBrush().setSpacing(this.frame.spacingSlider.getValue() / 100.0F);
         this.client.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(this.client.getConnection().getUser().getBrush())));
      }

   }
}
