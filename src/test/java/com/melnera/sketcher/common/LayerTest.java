/*
 * Exercises the two layer kinds, BitmapLayer and TileLayer, side by side: strokes, merging a
 * scratch layer into a target, undo, clean-up, Java serialization, tile encoding from one kind to
 * the other, undo-data encoding, brush settings round trips and filters held to a rectangle. Most
 * checks render a layer with pixels(), which paints it into a fresh 96 by 96 ARGB image and
 * returns the ints row by row, so the pixel at (x, y) sits at index y * 96 + x. bothKinds() gives
 * one layer of each kind with an image observer that does nothing, and stroke() lays the shared
 * red line along y = 10.
 */
package com.melnera.sketcher.common;

import static org.junit.jupiter.api.Assertions.*;

import com.melnera.sketcher.common.filter.AutoContrastFilter;
import com.melnera.sketcher.common.filter.BlurFilter;
import com.melnera.sketcher.common.filter.Filter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LayerTest {
	static final ImageObserver NONE = (img, flags, x, y, w, h) -> true;

	static BrushSettings pen() {
		// Arguments run in the order brushWriteThenReadKeepsEveryField reads them back: name,
		// alpha, flow, radius, hardness, spacing, three pressure flags, jitter, noise, water,
		// clipped and water area.
		return new BrushSettings("Pen", 255, 255, 3.375F, 1, 0.27F, true, false, true, 0.0F, 0, 0, false, 0.5F);
	}

	static Layer[] bothKinds(String name) {
		Layer[] layers = { new BitmapLayer(name), new TileLayer(name) };
		for (Layer l : layers)
			l.addImageObserver(NONE);
		return layers;
	}

	static int[] pixels(Layer layer) {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 96, 96);
		layer.draw(g);
		g.dispose();
		// Offset 0 and scansize 96 put row y at y * 96, so the point (35, 10) read by many checks
		// is index 995.
		return image.getRGB(0, 0, 96, 96, null, 0, 96);
	}

	static void stroke(Layer layer, Layer colorSource) {
		layer.line(new StrokePoint(10, 10, 255), new StrokePoint(60, 10, 255), 0xFF0000, pen(), colorSource);
	}

	@Test
	void lineThenMergeThenUndoOnBothLayerKinds() {
		Layer[] layers = bothKinds("Doodle");
		Layer[] phantoms = bothKinds("Phantom");
		for (int i = 0; i < 2; i++) {
			Layer layer = layers[i], phantom = phantoms[i];
			// A blue stroke at x = 30 gives the target paint of its own, so the undo check below
			// compares against a layer that is not empty.
			layer.line(new StrokePoint(30, 40, 255), new StrokePoint(30, 80, 255), 0x0000FF, pen(), layer);
			int[] before = pixels(layer);
			stroke(phantom, layer);
			int[] drawn = pixels(phantom);
			assertTrue((drawn[10 * 96 + 35] >>> 24) > 200, layer.getClass().getSimpleName());
			assertEquals(0xFF0000, drawn[10 * 96 + 35] & 0xFFFFFF);
			// (35, 50) lies 40 rows below the stroke, so paint there would mean the stroke spread
			// off its path.
			assertEquals(0, drawn[50 * 96 + 35], "no paint off the path");

			// The merge returns what undo() needs to put the target's old pixels back.
			UndoData undo = layer.merge(phantom);
			assertTrue(phantom.isEmpty(), "merge empties the merged layer");
			assertEquals(0xFF0000, pixels(layer)[10 * 96 + 35] & 0xFFFFFF);
			// getColor() answers in 24-bit RGB, so shifting right by 16 leaves only red: the
			// stroke must read red 0xFF with blue under 16.
			assertTrue(layer.getColor(new StrokePoint(35, 10)) >> 16 == 0xFF && (layer.getColor(new StrokePoint(35, 10)) & 0xFF) < 16, "eyedropper");
			layer.undo(undo);
			assertArrayEquals(before, pixels(layer), "undo gives back the old pixels");

			// The undone tiles are transparent and the housekeeping clean() drops them; a stroke
			// drawn there again stays on the layer
			assertEquals(0xFFFFFF, layer.getColor(new StrokePoint(35, 10)));
			layer.clean();
			layer.line(new StrokePoint(35, 10, 255), null, 0xFF0000, pen(), layer);
			assertEquals(0xFF0000, pixels(layer)[10 * 96 + 35] & 0xFFFFFF, layer.getClass().getSimpleName());

			// An eraser takes the stroke, clean() drops the emptied tiles, and undo brings it back
			int[] stroked = pixels(layer);
			BrushSettings wipe = new BrushSettings("Wipe", -255, 255, 64.0F, 7, 0.2F, false, false, false, 0.0F, 0, 0, false, 0.5F);
			phantom.line(new StrokePoint(0, 10, 255), new StrokePoint(90, 10, 255), 0, wipe, layer);
			// DST_OUT keeps the destination only where the source is transparent, so wherever the
			// wide brush laid paint the merge removes the layer's pixels instead of adding to
			// them.
			phantom.setAlphaRule(AlphaComposite.DST_OUT);
			UndoData erase = layer.merge(phantom);
			// The normal rule goes back so any later merge of the phantom paints rather than
			// erases.
			phantom.setAlphaRule(AlphaComposite.SRC_OVER);
			layer.clean();
			assertEquals(0, pixels(layer)[10 * 96 + 35], "erased");
			layer.undo(erase);
			// undo() has to rebuild the tiles clean() dropped, so the pixel must come back exactly
			// as it was before the erase.
			assertEquals(stroked[10 * 96 + 35], pixels(layer)[10 * 96 + 35], layer.getClass().getSimpleName());
		}
	}

	@Test
	void aLayerReadBackFromItsFileIsDrawnAndDrawnInto() throws Exception {
		for (Layer layer : bothKinds("Doodle")) {
			stroke(layer, layer);
			// The result is unused; the call only runs the eyedropper on the layer before it is
			// written.
			layer.getColor(new StrokePoint(35, 10));
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(file)) {
				out.writeObject(layer);
			}
			Layer read = (Layer) new ObjectInputStream(new ByteArrayInputStream(file.toByteArray())).readObject();
			// A null end point draws at the start point alone; this blue dot shows the copy still
			// takes strokes, not only shows the old ones.
			read.line(new StrokePoint(40, 20, 255), null, 0x0000FF, pen(), read);
			int[] drawn = pixels(read);
			assertEquals(0xFF0000, drawn[10 * 96 + 35] & 0xFFFFFF, layer.getClass().getSimpleName());
			assertEquals(0x0000FF, drawn[20 * 96 + 40] & 0xFFFFFF);
		}
	}

	@Test
	void serverTileEncodingDecodesOnTheClient() {
		BitmapLayer server = new BitmapLayer("Doodle");
		stroke(server, server);
		server.line(new StrokePoint(40, 70, 255), new StrokePoint(80, 30, 200), 0x336699, pen(), server);
		TileLayer client = new TileLayer("Doodle");
		client.addImageObserver(NONE);
		// The eyedropper reads the empty layer before its tiles arrive
		assertEquals(0xFFFFFF, client.getColor(new StrokePoint(35, 10)));
		// reset() comes first so encode() starts from the first tile; each call gives one tile's
		// bytes and null after the last.
		server.reset();
		int tiles = 0;
		byte[] last = null;
		// tiles++ sits in the update clause, so it counts each non-null array after it is decoded;
		// last keeps the final one for the truncation check.
		for (byte[] data = server.encode(); data != null; data = server.encode(), tiles++)
			client.decode(last = data);
		assertEquals(server.getTiles().size(), tiles);
		assertArrayEquals(pixels(server), pixels(client));
		assertEquals(server.getColor(35, 10), client.getColor(new StrokePoint(35, 10)));

		// A tile cut short is refused, not waited for
		byte[] cut = Arrays.copyOf(last, last.length / 2);
		// A decoder that blocked waiting for the missing half would hang; the preemptive timeout
		// turns that into a failure after 10 s, and both layer kinds must throw instead.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			assertThrows(RuntimeException.class, () -> client.decode(cut));
			assertThrows(RuntimeException.class, () -> new BitmapLayer("Doodle").decode(cut));
		});
	}

	@Test
	void undoDataEncodesOneTilePerCallAndDecodesBack() {
		BitmapLayer layer = new BitmapLayer("Doodle");
		BitmapLayer phantom = new BitmapLayer("Phantom");
		stroke(phantom, layer);
		phantom.line(new StrokePoint(40, 70, 255), new StrokePoint(80, 30, 200), 0x336699, pen(), layer);
		// On a BitmapLayer the undo data comes back as a DeltaMap keyed by tile position.
		DeltaMap sent = (DeltaMap) layer.merge(phantom);
		DeltaMap received = new DeltaMap();
		sent.reset();
		int calls = 0;
		for (byte[] data = sent.encode(); data != null; data = sent.encode(), calls++)
			received.decode(data);
		assertEquals(sent.size(), calls);
		assertEquals(sent.keySet(), received.keySet());
		for (java.awt.Point p : sent.keySet()) {
			TileDelta a = sent.get(p), b = received.get(p);
			assertArrayEquals(a.alpha, b.alpha);
			assertArrayEquals(a.red, b.red);
			assertArrayEquals(a.green, b.green);
			assertArrayEquals(a.blue, b.blue);
		}

		// The received undo data undoes the merge on the client's copy of the layer.
		TileLayer client = new TileLayer("Doodle");
		client.addImageObserver(NONE);
		for (byte[] data = layer.encode(); data != null; data = layer.encode())
			client.decode(data);
		client.undo(received);
		// The layer was empty before the merge, so undoing it on the client must leave every pixel
		// 0, fully transparent.
		assertArrayEquals(new int[96 * 96], pixels(client));
	}

	@Test
	void brushWriteThenReadKeepsEveryField() {
		// The int and float fields all hold distinct values, so a swapped pair of them would fail
		// the checks below.
		BrushSettings brush = new BrushSettings("Water", -255, 192, 16.5F, 4, 0.22F, false, true, false, 1.5F, 7, 128, true, 0.75F);
		ByteBuffer buffer = ByteBuffer.allocate(64);
		brush.write(buffer);
		// The record's end is set by hand: 29 bytes plus two per name char, 39 for "Water"; flip()
		// then makes that the limit and rewinds to 0 for read().
		buffer.position(29 + brush.getName().length() * 2).flip();
		BrushSettings read = new BrushSettings();
		read.read(buffer);
		assertEquals("Water", read.getName());
		assertEquals(-255, read.getAlpha());
		assertEquals(192, read.getFlow());
		assertEquals(16.5F, read.getRadius());
		assertEquals(4, read.getHardness());
		assertEquals(0.22F, read.getSpacing());
		assertFalse(read.isPressureToOpacity());
		assertTrue(read.isPressureToFlow());
		assertFalse(read.isPressureToRadius());
		assertEquals(1.5F, read.getJitter());
		assertEquals(7, read.getNoise());
		assertEquals(128, read.getWater());
		assertTrue(read.isClipped());
		assertEquals(0.75F, read.getWaterArea());
	}

	@Test
	void filtersChangeTheRectangleAndNothingOutside() {
		Filter[] filters = { new BlurFilter(), new AutoContrastFilter() };
		for (Filter filter : filters) {
			for (Layer layer : bothKinds("Doodle")) {
				// A grey square half in the rectangle, half out, on a red stroke.
				for (int y = 20; y < 60; y += 2)
					layer.line(new StrokePoint(20, y, 255), new StrokePoint(60, y, 255), 0x808080, pen(), layer);
				stroke(layer, layer);
				int[] before = pixels(layer);
				filter.setSize(30, 30);
				filter.setParameterA(filter instanceof BlurFilter ? 4 : 0.1f);
				filter.setParameterB(0.1f);
				filter.setParameterC(0);
				// Size and rectangle describe the same 30 by 30 area at (5, 5), which the grey
				// square overlaps by half.
				layer.applyFilter(filter, NONE, 5, 5, 30, 30);
				int[] after = pixels(layer);
				boolean changedInside = false;
				for (int y = 0; y < 96; y++)
					for (int x = 0; x < 96; x++) {
						boolean inside = x >= 5 && x < 35 && y >= 5 && y < 35;
						if (inside)
							changedInside |= before[y * 96 + x] != after[y * 96 + x];
						else
							assertEquals(before[y * 96 + x], after[y * 96 + x], filter + " " + layer + " at " + x + "," + y);
					}
				assertTrue(changedInside, filter.getClass().getSimpleName() + " on " + layer.getClass().getSimpleName());
			}
		}
	}
}
