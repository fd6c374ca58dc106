/*
 * When the radius slider's drag ends and the window's updating flag is clear, sets the local
 * user's brush radius to the slider value divided by 8 and queues a SetBrushCommand with source
 * key 0.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.command.SetBrushCommand;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class RadiusSliderListener implements ChangeListener {
   private MainWindow frame;
   private final ClientConnectionThread client;

   RadiusSliderListener(MainWindow frame, ClientConnectionThread client) {
      this.frame = frame;
      this.client = client;
   }

   public final void stateChanged(ChangeEvent event) {
      if(!this.frame.radiusSlider.getModel().getValueIsAdjusting() && !this.frame.updating && this.client.getConnection().getUser() != null && this.client.getConnection().getUser().getBrush() != null) {
         // Slider steps are eighths: 27 gives radius 3.375, the Pen preset's value, and 128 gives
         // 16.
         this.client.getConnection().getUser().getBrush().setRadius(this.frame.radiusSlider.getValue() / 8.0F);
         this.client.getConnection().getQueue().offer(new QueuedCommand(0, new SetBrushCommand(this.client.getConnection().getUser().getBrush())));
      }

   }
}
