/*
 * Saves the canvas image on this worker thread as PNG or PSD, chosen by the extension of the
 * target file's name. The run method first takes either the whole canvas image or the selected
 * rectangle of it. PNG output goes through ImageIO to the target file, while PSD output passes the
 * full image and the workspace document's layers to PsdWriter, which writes to the chooser's
 * selected file. Each failure shows an error dialog and ends the run, and the owner's status text
 * reports progress.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.TwoWayHashMap;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Class for saving the canvas to a PNG or PSD file in a separate thread.
 */
final class SaveThread extends Thread {

    private MainWindow owner;
    private final boolean selectionOnly;
    /**
     * Its name alone decides the format, and PNG data is written to it.
     */
    private final File target;
    /**
     * PSD output is written to this chooser's selected file, not to the target.
     */
    private final JFileChooser chooser;

    /**
     * Creates a new thread for saving the canvas. Only PNG and PSD formats
     * are supported.
     */
    SaveThread(MainWindow owner, String name, boolean selectionOnly,
               File selection, JFileChooser chooser) {
        super(name);
        this.owner = owner;
        this.selectionOnly = selectionOnly;
        this.target = selection;
        this.chooser = chooser;
    }

    @Override
    public final void run() {
        final BufferedImage image;
        if (selectionOnly) {
            final Rectangle bounds = owner.canvas.getSelection();
            // A null selection means nothing is selected, so the run ends before any file is
            // touched.
            if (bounds == null) {
                JOptionPane.showMessageDialog(owner,
                    "Cannot save empty selection!", "Error",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            // getSubimage shares pixel data with the canvas image rather than copying it.
            image = owner.canvas.getImage().getSubimage(
                bounds.x, bounds.y, bounds.width, bounds.height);
        } else {
            image = owner.canvas.getImage();
        }

        // The upper-case comparison makes the match case-insensitive, so "Sketch.Png" is saved as
        // PNG.
        if (target.getName().toUpperCase().endsWith(".PNG")) {
            // Save as PNG.
            owner.setStatus("Saving PNG file. Please wait...");
            try {
                ImageIO.write(image, "PNG", target);
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(owner,
                    "Unable to save file! (" + t.getMessage() + ")", "Error",
                    JOptionPane.ERROR_MESSAGE);
                 return;
            }
            owner.setStatus("Completed!");
        } else if (target.getName().toUpperCase().endsWith(".PSD")) {
            // Save as PSD.
            if (selectionOnly) {
                JOptionPane.showMessageDialog(owner,
                    "Cannot save partial canvases in PSD format!",
                    "Error", JOptionPane.ERROR_MESSAGE);
                 return;
            }
            owner.setStatus("Saving PSD file. Please wait...");
            Canvas canvas = owner.workspace.getDocument();
            final TwoWayHashMap<Integer, Layer> layers = canvas.getLayers();
            // Try-with-resources closes the file even when writing throws, and catching Throwable
            // also reports errors such as running out of memory.
            try (RandomAccessFile raf = new RandomAccessFile(
                    chooser.getSelectedFile(), "rw")) {
                PsdWriter psdWriter = new PsdWriter(raf, image, layers);
                psdWriter.write();
                System.gc();
            } catch (Throwable t) {
                JOptionPane.showMessageDialog(owner,
                    "Unable to save file! (" + t.getMessage() + ")", "Error",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            owner.setStatus("Completed!");
        } else {
            JOptionPane.showMessageDialog(owner,
                "You need to add an extension like .png or .psd to save a file!",
                "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
/* end SaveThread class */
