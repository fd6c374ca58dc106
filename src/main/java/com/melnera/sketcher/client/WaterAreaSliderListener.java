/*
 * When the water-area slider's drag ends and the window's updating flag is clear, sets the local
 * user's brush water area to the slider value divided by 100 and queues a SetBrushCommand with
 * source key 0.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class WaterAreaSliderListener implements ChangeListener {
   private MainWindow frame;
   private final ClientConnectionThread client;

   WaterAreaSliderListener(MainWindow frame, ClientConnectionThread client) {
      this.frame = frame;
      this.client = client;
   }

   public final void stateChanged(ChangeEvent event) {
      if(!this.frame.waterAreaSlider.getModel().getValueIsAdjusting() && !this.frame.updating && this.client.getConnection().getUser() != null && this.client.getConnection().getUser().getBrush() != null) {
         // Dividing by 100 gives hundredths: slider 50 sets water area 0.5, slider 100 sets 1.0.
         this.client.getConnection().getUser().getBrush().setWaterArea(this.frame.waterAreaSlider.getValue() / 100.0F);
         this.client.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(this.client.getConnection().getUser().getBrush())));
      }

   }
}
