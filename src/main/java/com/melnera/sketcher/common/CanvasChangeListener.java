package com.melnera.sketcher.common;

import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class CanvasChangeListener implements ChangeListener {
    private Canvas target;
    
    CanvasChangeListener(Canvas target) {
        this.target = target;
    }
    
    // Called when the layer map changes; registers the canvas
    // as an observer of every layer, so it gets updates whenever
    // a layer changes.
    public final void stateChanged(ChangeEvent e) {
        // Walks every layer on each change, not just new ones. Existing layers get addImageObserver
        // again, so Layer must tolerate repeats.
        Iterator<Layer> iterator = target.layers.values().iterator();
        while (iterator.hasNext()) {
            Layer layer = iterator.next();
            layer.addImageObserver(target);
        }
    }
}
