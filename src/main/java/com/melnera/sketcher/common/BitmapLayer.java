/*
 * Keeps a paint layer as sparse 32x32 pixel tiles keyed by tile index, paints brush daubs and
 * interpolated lines into them, draws them with a blend rule and opacity, and writes and reads
 * them as one byte record per tile. Pixel access goes through getBitmapTile, which caches the last
 * tile point looked up; the constructors, readObject, clear, clean, merge and undo reset that
 * cache to a sentinel point. A writable lookup drops a tile's stored encoding so that encode packs
 * it again. merge folds another layer in and returns per-channel differences that undo subtracts
 * to restore the earlier pixels. encode is called repeatedly, one tile per call, until it returns
 * null.
 */
package com.melnera.sketcher.common;

import com.melnera.sketcher.common.filter.Filter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A bitmap layer made of 32x32 {@code Tile} objects held in a hash map.
 * Tiles are encoded and decoded using {@code PixelPacker} and
 * {@code PixelUnpacker}.
 */
public class BitmapLayer implements Layer, Copyable<Layer>, Serializable {
	static final long serialVersionUID = 3583655360668336368L;

	/**
	 * Initial capacity of the linked tile map.
	 */
	private transient final static int HASHMAP_CAPACITY = 768;

	/**
	 * Change to a less precise algorithm if the radius is greater than this.
	 */
	private final static transient float SUBPIXEL_THRESHOLD = 16f;

	/**
	 * What is the smallest distance between daubs that we allow?
	 */
	private final static transient float MINIMUM_SPACING = 0.04f;

	/**
	 * What is the smallest radius we will allow?
	 */
	private final static transient float MINIMUM_RADIUS = 1.5f;

	/**
	 * First byte of every tile record; encode writes only pixel records, and decode accepts clean
	 * records but does nothing with them.
	 */
	private final static transient int DATA_TYPE_PIXELS = 1;
	private final static transient int DATA_TYPE_CLEAN = 2;

	private String name;

	private float opacity;

	/**
	 * Holds an AlphaComposite rule; it is not serialized, and readObject sets it back to SRC_OVER.
	 */
	private transient int blendMode;

	/**
	 * Keys are tile indices, i.e. pixel coordinates shifted right by 5, and values hold 1024
	 * pixels in row-major order.
	 */
	private Map<Point, Tile> tiles;
	/**
	 * Position of encode across calls; null means the next call starts at the first tile.
	 */
	private transient Iterator<Map.Entry<Point, Tile>> tileIterator = null;
	private transient ImageObserver observer;

	/**
	 * Tile found at currentTilePoint by the last lookup; null when no tile exists there.
	 */
	private transient Tile currentTile;
	private Point currentTilePoint;

	/**
	 * Static scratch objects shared by all layers and created on first use: the packer and
	 * unpacker, the tile used to composite phantom previews, and the output buffer of encode.
	 */
	private static transient PixelPacker packer;
	private static transient PixelUnpacker unpacker;
	private static transient Tile tempTile = new Tile();
	private static byte[] encodedTile;

	/**
	 * Constructs an empty layer
	 */
	public BitmapLayer() {
		currentTile = null;
		// Tile indices come from an int shifted right by 5, so they never reach Integer.MAX_VALUE,
		// and the first lookup always misses the cache. This constructor leaves name and tiles
		// unset and opacity at 0.
		currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		blendMode = AlphaComposite.SRC_OVER;
	}

	/**
	 * Constructs an empty layer
	 */
	public BitmapLayer(String name) {
		this.name = name;
		opacity = 1.0f;
		tiles = new LinkedHashMap<Point, Tile>(HASHMAP_CAPACITY);
		currentTile = null;
		currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		blendMode = AlphaComposite.SRC_OVER;
	}

	/**
	 * A copy constructor.
	 */
	public BitmapLayer(BitmapLayer layer) {
		// The Point keys are the same objects as in the source map, while each Tile is copied
		// through the Tile copy constructor.
		tiles = new LinkedHashMap<Point, Tile>();

		// Deep-clone tiles
		Iterator<Map.Entry<Point, Tile>> i = layer.tiles.entrySet()
				.iterator();
		while (i.hasNext()) {
			Map.Entry<Point, Tile> e = i.next();
			tiles.put(e.getKey(), new Tile(e.getValue()));
		}

		name = layer.name;
		opacity = layer.opacity;
		blendMode = layer.blendMode;
		// The copy starts with an empty tile cache, so it never writes into the original's tiles.
		currentTile = null;
		currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Restores name, opacity, tiles and currentTilePoint by default, then puts back the sentinel
	 * so that the cache never holds a stored point without its tile.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The tile cache and the blend mode are not stored.
		currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		blendMode = AlphaComposite.SRC_OVER;
	}

	public void draw(Graphics2D g) {
		AlphaComposite ac = AlphaComposite.getInstance(blendMode, opacity);
		g.setComposite(ac);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

		// Only tiles meeting the clip bounds are drawn. The test is inclusive, so for tile (2,1)
		// at pixel (64,32) and a clip with x=90 and width 10, 64+32 >= 90 and 64 <= 100 both hold
		// and the tile is drawn.
		Rectangle clip = g.getClipBounds();

		for (Map.Entry<Point, Tile> e : tiles.entrySet()) {
			Point k = e.getKey();
			int xp = (k.x << 5), yp = (k.y << 5);

			// Check if the tile is inside clip region
			if (xp + 32 >= clip.x && xp <= clip.x + clip.width
					&& yp + 32 >= clip.y && yp <= clip.y + clip.height) {
				Tile v = e.getValue();
				g.drawImage(v.getImage(), xp, yp, null);
			}
		}
	}

	/**
	 * Draws this layer with the phantom layers composited over it tile by tile, as a preview. The
	 * composite set on g at the start stays in force, so each combined tile reaches g with this
	 * layer's blend rule and opacity. Every phantom must be a BitmapLayer, because each one is
	 * cast.
	 */
	public void draw(Graphics2D g, Set<Layer> phantomLayers) {
		AlphaComposite ac = AlphaComposite.getInstance(blendMode, opacity);
		g.setComposite(ac);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

		Rectangle clip = g.getClipBounds();

		// Make a list of all points (union of all previews)
		Set<Point> ps = new HashSet<Point>();
		ps.addAll(tiles.keySet());
		for (Layer phl : phantomLayers) {
			BitmapLayer bphl = (BitmapLayer) phl;
			ps.addAll(bphl.tiles.keySet());
		}

		// The union covers tiles that exist only in a phantom, so previews over empty areas of
		// this layer are drawn too.
		for (Point k : ps) {
			int xp = (k.x << 5), yp = (k.y << 5);

			// Check if the tile is inside clip region
			if (xp + 32 >= clip.x && xp <= clip.x + clip.width
					&& yp + 32 >= clip.y && yp <= clip.y + clip.height) {

				if (!phantomLayers.isEmpty()) {
					// The shared tempTile is wiped with DST_OUT at full alpha, filled with this
					// layer's tile by SRC, then each phantom tile is drawn with that phantom's own
					// rule and opacity.
					Graphics2D tg = (Graphics2D) tempTile.getImage()
							.getGraphics();

					// Clear to transparent
					ac = AlphaComposite.getInstance(AlphaComposite.DST_OUT, 1.0f);
					tg.setComposite(ac);
					tg.fillRect(0, 0, 32, 32);

					// Draw entire layer as base
					Tile dt = tiles.get(k);
					if (dt != null) {
						ac = AlphaComposite.getInstance(
								AlphaComposite.SRC, 1.0f);
						tg.setComposite(ac);
						tg.drawImage(dt.getImage(), 0, 0, null);
					}

					// Draw phantom layers
					for (Layer phl : phantomLayers) {
						BitmapLayer bphl = (BitmapLayer) phl;

						Tile pht = bphl.getTiles().get(k);
						if (pht != null) {
							// Draw preview image
							AlphaComposite dac = AlphaComposite.getInstance(
									bphl.blendMode, bphl.opacity);
							tg.setComposite(dac);
							tg.setRenderingHint(
									RenderingHints.KEY_ALPHA_INTERPOLATION,
									RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
							tg.drawImage(pht.getImage(), 0, 0, null);

						}
					}

					g.drawImage(tempTile.getImage(), xp, yp, null);
				} else {

					// With no phantoms, the union holds only this layer's keys, so the tile is
					// drawn directly.
					Tile dt = tiles.get(k);
					if (dt != null) {
						g.drawImage(dt.getImage(), xp, yp, null);
					}
				}
			}
		}

	}

	public float getOpacity() {
		return opacity;
	}

	public Layer copy() {
		return new BitmapLayer(this);
	}

	public void clear() {
		// A new map is made instead of clearing the old one, so a map already returned by getTiles
		// keeps its tiles. The observer is sent ALLBITS with an empty rectangle.
		tiles = new LinkedHashMap<Point, Tile>(HASHMAP_CAPACITY);
		currentTile = null;
		currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

		if (observer != null) {
			observer.imageUpdate(null, ImageObserver.ALLBITS, 0, 0, 0, 0);
		}
	}

	/**
	 * Daubs a line between two points into the layer. Pressure and size are
	 * scaled and interpolated for the daubs.
	 * @param start start point
	 * @param end end point
	 * @param color color to draw with
	 * @param brush brush used for drawing
	 * @return next "start" point
	 */
	public StrokePoint line(StrokePoint start, StrokePoint end, int color, BrushSettings brush,
			Layer originalLayer) {
		// Pressure is scaled by 1/256 here. For example, radius 10 at pressure 128 gives 5; with
		// spacing 0.1 the step is max(1, 5*2*0.1) = 1 pixel, and with spacing 0.25 it is 2.5.
		float radius = Math.max(
				MINIMUM_RADIUS,
				brush.getRadius()
						* (brush.isPressureToRadius() ? start.pressure : 256)
						/ 256f);

		// Only draw the initial daub if end point is null
		if (end == null) {
			// A lone start point is daubed without notifying the observer.
			daub(start, brush, color, (BitmapLayer) originalLayer);
			return start;
		}

		float length = (float) Math.hypot(end.x - start.x, end.y - start.y);
		float delta = Math.max(
				1f,
				radius * 2f * Math.max(MINIMUM_SPACING, brush.getSpacing()));
		StrokePoint input = start;

		boolean hasDrawn = false;
		Rectangle dirty = null;

		// The loop starts one step past start, which the previous call already daubed. The radius
		// and step are recomputed at each daub, so spacing follows the interpolated pressure. When
		// the segment is shorter than one step, for example length 0.5 with step 1, nothing is
		// drawn and null is returned.
		for (float t = delta; t <= length; t += delta) {
			// Making sure we make copies of these
			input = new StrokePoint(start.x + (end.x - start.x) * t / length, start.y
					+ (end.y - start.y) * t / length, (int) (start.pressure
					+ (end.pressure - start.pressure) * t / length));

			// Get radius and delta (interval) from pressure
			radius = Math
					.max(MINIMUM_RADIUS,
							brush.getRadius()
									* (brush.isPressureToRadius() ? input.pressure
											: 256) / 256f);
			delta = Math.max(
					1f,
					radius * 2f
							* Math.max(MINIMUM_SPACING, brush.getSpacing()));

			Rectangle dirtyDaub = daub(input, brush, color,
					(BitmapLayer) originalLayer);

			if (dirty == null) {
				dirty = dirtyDaub;
			} else {
				dirty = dirty.union(dirtyDaub);
			}

			hasDrawn = true;
		}

		// The observer is told once, about the union of every daub's rectangle.
		if (hasDrawn && observer != null)
			observer.imageUpdate(null, ImageObserver.SOMEBITS, dirty.x, dirty.y,
					dirty.width, dirty.height);

		// Returns the last daubed point, so the next segment continues from there and the distance
		// past it counts toward the next step.
		return hasDrawn ? input : null;
	}

	public int getColor(StrokePoint input) {
		int pixel = getPixel(Math.round(input.x), Math.round(input.y));
		// Channel 0 is the alpha that the rest of the class uses; Pixels.lerp combines white with
		// the pixel's RGB by that alpha.
		return Pixels.lerp(0xFFFFFF, pixel & 0xFFFFFF, Pixels.getChannel0(pixel));
	}

	public int getColor(int x, int y) {
		int pixel = getPixel(x, y);
		return Pixels.lerp(0xFFFFFF, pixel & 0xFFFFFF, Pixels.getChannel0(pixel));
	}

	public int getColor(int x, int y, int background) {
		int pixel = getPixel(x, y);
		return Pixels.lerp(background, pixel & 0xFFFFFF, Pixels.getChannel0(pixel));
	}

	/**
	 * Returns 0 where no tile exists. Shifts and masks floor toward negative infinity: (70,33)
	 * falls in tile (2,1) at index 1*32+6 = 38, and x = -1 falls in tile -1 at column 31.
	 */
	int getPixel(int x, int y) {
		Tile tile = getBitmapTile(x, y, false);
		if (tile == null) {
			return 0;
		} else {
			x &= 31;
			y &= 31;
			return tile.getPixels()[y * 32 + x];
		}
	}

	public void addImageObserver(ImageObserver observer) {
		this.observer = observer;
	}

	public ImageObserver getImageObserver() {
		return observer;
	}

	public int getType() {
		return DATA_TYPE_PIXELS;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The cache is looked up again only when the tile index changes. A writable lookup always
	 * returns a tile, creating and storing an empty one when needed, and drops any cached
	 * encoding; a read-only lookup may return null.
	 */
	private Tile getBitmapTile(int x, int y, boolean writable) {
		int tileX = (x >> 5); // x / 32
		int tileY = (y >> 5); // y / 32

		if (tileX != currentTilePoint.x || tileY != currentTilePoint.y) {
			currentTilePoint = new Point(tileX, tileY);
			currentTile = tiles.get(currentTilePoint);
		}

		if (writable) {
			if (currentTile == null) {
				currentTile = new Tile();
				tiles.put(currentTilePoint, currentTile);
			} else {
				currentTile.setEncoded(null);
			}
		}

		return currentTile;
	}

	private void blendPixel(int x, int y, int sourceColor, int sourceAlpha,
			int maxAlpha) {
		// Zero alpha and negative coordinates are skipped, so daubs never create tiles left of or
		// above the origin.
		if (sourceAlpha == 0 || x < 0 || y < 0)
			return;

		Tile tile = getBitmapTile(x, y, true);
		if (tile != null) {
			tile.blendPixel(x & 31, y & 31, sourceColor, sourceAlpha, maxAlpha);
		}
	}

	/**
	 * Paints one round daub centred on the point, which may be jittered, and returns a square of
	 * side 2*brushRadius around the floored centre that covers every pixel either branch can
	 * touch. Alphas passed on to tiles are on a 0..65025 scale, while maxAlpha stays on 0..255.
	 */
	public Rectangle daub(StrokePoint input, BrushSettings brush, int color,
			BitmapLayer originalLayer) {
		int pixelX, pixelY, alpha;

		// Pressure is scaled by 1/255 here, unlike the 1/256 in line.
		float radius = Math.max(MINIMUM_RADIUS, brush.isPressureToRadius() ? brush.getRadius() * input.pressure / 255f : brush.getRadius());

		// The random offset lies in [-0.5, 0.5) times radius times jitter on each axis.
		float x = input.x + (float) (Math.random() - 0.5) * radius * brush.getJitter();
		float y = input.y + (float) (Math.random() - 0.5) * radius * brush.getJitter();

		int floorX = (int) Math.floor(x);
		int floorY = (int) Math.floor(y);

		// Return immediately if we're not going to draw anything anyway
		if (brush.isClipped() && brush.getAlpha() <= 0)
			return new Rectangle(floorX, floorY, 0, 0);

		int maxAlpha = (brush.isPressureToOpacity() ? input.pressure : 255);
		// Flow is capped at 255. For example, flow 200 at pressure 128 with pressure-to-opacity on
		// gives maxAlpha 128; with pressure-to-flow this is 200*128*128/65025 = 50, and without it
		// 200*128/255 = 100.
		int flow = Math.min(255, brush.isPressureToFlow() ? brush.getFlow() * maxAlpha * input.pressure / 65025 : brush.getFlow() * maxAlpha / 255);

		int noise = brush.getNoise();

		int cathetusX, cathetusY;
		int squareSum;

		// Distances use fixed point in 1/255 pixel steps, so a squared distance is tested against
		// radius squared times 65025. The extra pixel in brushRadius makes room for the subpixel
		// offset.
		final int brushRadius = (int) Math.ceil(radius) + 1;
		final int brushRadius255 = brushRadius * 255;
		final int radiusSquared255 = (int) (radius * radius * 255f);
		final int radiusSquared65025 = (int) (radius * radius * 65025f);

		// Fractional position in 1/255 units: x = 10.5 gives 2677 % 255 = 127.
		final int subX = (int) (x * 255f) % 255;
		final int subY = (int) (y * 255f) % 255;

		//
		// Water effect
		//

		if (brush.getWater() > 0) {
			// The diagonal samples use dx times 1/sqrt(2) on each axis, so all eight outer samples
			// lie at the same distance from the centre.
			int dx = (int) Math.ceil(radius * brush.getWaterArea());
			int dxi = (int) Math.ceil(radius * brush.getWaterArea() * 0.7071067811865476);

			int mc = originalLayer.getPixel(floorX, floorY);
			int mt = originalLayer.getPixel(floorX, floorY - dx);
			int tr = originalLayer.getPixel(floorX + dxi, floorY - dxi);
			int mr = originalLayer.getPixel(floorX + dx, floorY);
			int br = originalLayer.getPixel(floorX + dxi, floorY + dxi);
			int mb = originalLayer.getPixel(floorX, floorY + dx);
			int bl = originalLayer.getPixel(floorX - dxi, floorY + dxi);
			int ml = originalLayer.getPixel(floorX - dx, floorY);
			int tl = originalLayer.getPixel(floorX - dxi, floorY - dxi);

			// Samples are averaged in gamma-decoded space, with colours weighted by sample alpha;
			// samples whose alpha is 0 add nothing.
			float sr = 0, sg = 0, sb = 0, sa = 0;

			if (Pixels.getChannel0(mc) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(mc));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(mc)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(mc)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(mc)) * ma;
			}

			if (Pixels.getChannel0(mt) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(mt));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(mt)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(mt)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(mt)) * ma;
			}

			if (Pixels.getChannel0(tr) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(tr));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(tr)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(tr)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(tr)) * ma;
			}

			if (Pixels.getChannel0(mr) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(mr));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(mr)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(mr)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(mr)) * ma;
			}

			if (Pixels.getChannel0(br) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(br));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(br)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(br)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(br)) * ma;
			}

			if (Pixels.getChannel0(mb) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(mb));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(mb)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(mb)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(mb)) * ma;
			}

			if (Pixels.getChannel0(bl) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(bl));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(bl)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(bl)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(bl)) * ma;
			}

			if (Pixels.getChannel0(ml) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(ml));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(ml)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(ml)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(ml)) * ma;
			}

			if (Pixels.getChannel0(tl) > 0) {
				float ma = Pixels.gammaDecode(Pixels.getChannel0(tl));
				sa += ma;
				sr += Pixels.gammaDecode(Pixels.getChannel1(tl)) * ma;
				sg += Pixels.gammaDecode(Pixels.getChannel2(tl)) * ma;
				sb += Pixels.gammaDecode(Pixels.getChannel3(tl)) * ma;
			}

			// Brush colors
			float br0 = Pixels.gammaDecode(Pixels.getChannel1(color));
			float bg0 = Pixels.gammaDecode(Pixels.getChannel2(color));
			float bb0 = Pixels.gammaDecode(Pixels.getChannel3(color));

			// Blend "sampled colors" with "brush colors" according
			// to water alpha, i.e. 0 = no sampled colors and
			// 255 = full take of sampled colors
			if (sa > 0) {
				sr /= sa;
				sg /= sa;
				sb /= sa;
				// Dividing by 9 averages alpha over all nine samples, so transparent samples count
				// as zero alpha.
				sa /= 9;
			} else {
				sr = br0;
				sg = bg0;
				sb = bb0;
			}

			// Water 0 keeps the brush colour and water 255 takes the sampled colour fully.
			float wfr = (br0 + (sr - br0) * brush.getWater() / 255.0f);
			float wfg = (bg0 + (sg - bg0) * brush.getWater() / 255.0f);
			float wfb = (bb0 + (sb - bb0) * brush.getWater() / 255.0f);

			color = Pixels.pack(
					Pixels.gammaEncode(wfr),
					Pixels.gammaEncode(wfg),
					Pixels.gammaEncode(wfb));
			// Rearranged, this is flow*(255 - water + water*e/255)/255, with e the encoded sampled
			// alpha; at water 255 it becomes e*flow/255, so strokes fade over transparent areas,
			// and at e = 255 flow is unchanged.
			flow = (65025 + (Pixels.gammaEncode(sa) - 255) * brush.getWater()) * flow / 65025;
			maxAlpha = flow;
		}

		// Above the threshold the centre is the floored pixel with no subpixel offset, and one
		// quadrant is swept and mirrored to four pixels, so the work is about a quarter of a full
		// sweep.
		if (radius > SUBPIXEL_THRESHOLD) {
			// Large brushes: sweep one quadrant and mirror it
			cathetusY = 0;

			for (pixelY = 0; pixelY < brushRadius; pixelY ++) {
				cathetusX = 0;
				squareSum = (cathetusY) * (cathetusY);

				for (pixelX = 0; pixelX < brushRadius; pixelX ++) {
					if ((alpha = cathetusX * cathetusX + squareSum) < radiusSquared65025) {
						// Gives 255 times the squared distance over radius squared. For radius 20
						// and distance 10: 6502500/102000 = 63, so alpha becomes 255-63 = 192.
						alpha /= radiusSquared255;
						alpha = 255 - alpha;
						// Each case maps alpha onto 0..65025. Case 1 is cubic (192 gives 192^3/255
						// = 27756), case 2 square, case 3 linear; any other hardness shifts left
						// by 4+hardness and is capped, so hardness 0 multiplies by 16 and larger
						// values give harder edges.
						switch (brush.getHardness()) {
							case 1:
								alpha = (alpha * alpha * alpha) / 255;
								break;
							case 2:
								alpha = alpha * alpha;
								break;
							case 3:
								alpha = alpha * 255;
								break;
							default:
								alpha = alpha << (4 + brush.getHardness());
								if (alpha > 255 * 255)
									alpha = 255 * 255;
						}

						// Noise removes a random amount of up to noise-1, scaled by 256 to the
						// 0..65025 range.
						alpha -= noise > 0 ? (Pixels.random() % noise) << 8 : 0;

						if (alpha > 0) {
							alpha = alpha * flow / 255;
							// Pixels on the axes have only two mirrors and the centre has none, so
							// none of them is blended twice.
							if (pixelX == 0 && pixelY == 0) {
								blendPixel(floorX, floorY, color, alpha, maxAlpha);
							} else if (pixelX == 0) {
								blendPixel(floorX, floorY - pixelY, color, alpha, maxAlpha);
								blendPixel(floorX, floorY + pixelY, color, alpha, maxAlpha);
							} else if (pixelY == 0) {
								blendPixel(floorX - pixelX, floorY, color, alpha, maxAlpha);
								blendPixel(floorX + pixelX, floorY, color, alpha, maxAlpha);
							} else {
								blendPixel(floorX - pixelX, floorY - pixelY, color, alpha, maxAlpha);
								blendPixel(floorX + pixelX, floorY - pixelY, color, alpha, maxAlpha);
								blendPixel(floorX - pixelX, floorY + pixelY, color, alpha, maxAlpha);
								blendPixel(floorX + pixelX, floorY + pixelY, color, alpha, maxAlpha);
							}
						}
					}

					cathetusX += 255;
				}

				cathetusY += 255;
			}
		} else {
			// Subpixel version for small brushes

			cathetusY = -brushRadius255 - subY;

			for (pixelY = floorY - brushRadius; pixelY < floorY + brushRadius; pixelY ++) {
				cathetusX = -brushRadius255 - subX;
				squareSum = cathetusY * cathetusY;

				for (pixelX = floorX - brushRadius; pixelX < floorX + brushRadius; pixelX ++) {
					// Subpixel "hit" test
					if ((alpha = cathetusX * cathetusX + squareSum) < radiusSquared65025) {
						alpha /= radiusSquared255;

						switch (brush.getHardness()) {
							case 1:
								alpha = (255 - alpha) * (255 - alpha) * (255 - alpha) / 255;
								break;

							case 2:
								alpha = (255 - alpha) * (255 - alpha);
								break;

							case 3:
								alpha = (255 - alpha) * 255;
								break;

							default:
								alpha = (255 - alpha) << (4 + brush.getHardness());
								if (alpha > 255 * 255) {
									alpha = 255 * 255;
								}
						}

						alpha -= noise > 0 ? (Pixels.random() % noise) << 8 : 0;

						if (alpha > 0) {
							alpha = alpha * flow / 255;
							blendPixel(pixelX, pixelY, color, alpha, maxAlpha);
						}
					}

					cathetusX += 255;
				}

				cathetusY += 255;
			}
		}

		return new Rectangle(floorX - brushRadius, floorY - brushRadius, brushRadius << 1, brushRadius << 1);
	}

	/**
	 * Cleans the layer, i.e. removes fully transparent tiles.
	 */
	public void clean() {
		// Points are collected first and removed afterwards, because removing from the map while
		// iterating over its entries would break the iteration. A tile counts as empty when every
		// pixel's alpha is below 2.
		List<Point> removePoints = new ArrayList<Point>();
		for (Map.Entry<Point, Tile> e : tiles.entrySet()) {
			Point p = e.getKey();
			Tile t = e.getValue();

			// Count alpha-pixels
			int emptyPixels = 0;
			int[] pixels = t.getPixels();
			for (int j = pixels.length - 1; j >= 0; j--) {
				int alpha = Pixels.getChannel0(pixels[j]);
				if (alpha < 2)
					emptyPixels++;
			}
			if (emptyPixels == pixels.length) {
				removePoints.add(p);
			}
		}

		Iterator<Point> i = removePoints.iterator();
		while (i.hasNext()) {
			Point p = i.next();
			tiles.remove(p);
		}
		// The tile cache may hold a removed tile, so it is reset as in clear().
		currentTile = null;
		currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Resets the encoder state by resetting the iterator position.
	 */
	public void reset() {
		// The next call to encode starts again at the first tile.
		tileIterator = null;
	}

	public void decode(byte[] data) {
		int offset = 0;
		// Record layout is type byte, tile x byte, tile y byte, then packed pixels. Tile indices
		// are read as unsigned, 0 to 255, and a decoded tile replaces any tile already at that
		// point.
		int dataType = data[offset++];

		if (dataType == DATA_TYPE_PIXELS) {
			int x = data[offset++] & 0xff;
			int y = data[offset++] & 0xff;
			Point p = new Point(x, y);
			Tile t = new Tile();
			if (unpacker == null)
				unpacker = new PixelUnpacker();
			unpacker.unpack(data, offset, data.length - offset, t.getPixels());
			tiles.put(p, t);

			// Update display.
			if (observer == null) {
				Log.warn("We are supposed to have an observer when loading layers.");
			} else {
				observer.imageUpdate(null, ImageObserver.SOMEBITS, x << 5, y << 5, 32, 32);
			}
		} else if (dataType != DATA_TYPE_CLEAN) {
			// Clean records are accepted and ignored; any other type is rejected.
			throw new RuntimeException("Invalid tile data type " + dataType);
		}

	}

	/**
	 * Returns one record per call in the map's iteration order, and null once all tiles are done,
	 * which also resets the iterator so that the next call starts over. Tiles must not be added
	 * between calls, since the iterator would then fail.
	 */
	public byte[] encode() {
		if (tileIterator == null) {
			tileIterator = tiles.entrySet().iterator();
		}

		if (tileIterator.hasNext()) {
			Map.Entry<Point, Tile> e = tileIterator.next();
			Point p = e.getKey();
			Tile t = e.getValue();

			// A cached encoding is reused until a writable lookup, a move, or undo clears it.
			byte[] encodedBytes = t.getEncoded();
			if (encodedBytes == null) {
				if (encodedTile == null) {
					encodedTile = new byte[1024 * 10];
				}

				int offset = 0;

				encodedTile[offset++] = DATA_TYPE_PIXELS;
				// Only the low byte of each tile index is written, matching the unsigned read in
				// decode.
				encodedTile[offset++] = (byte) p.x;
				encodedTile[offset++] = (byte) p.y;

				if (packer == null) {
					packer = new PixelPacker();
				}
				int compressedLength = packer.pack(t.getPixels(), encodedTile, offset, encodedTile.length - offset);
				offset += compressedLength; 

				// The shared buffer is copied out at its exact length, so the next record can
				// reuse it.
				encodedBytes = Arrays.copyOf(encodedTile, offset);
				t.setEncoded(encodedBytes);				
			}
			return encodedBytes;
		} else {
			tileIterator = null;
			return null;
		}
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public boolean isEmpty() {
		return tiles.isEmpty();
	}

	public Map<Point, Tile> getTiles() {
		return tiles;
	}

	/**
	 * Composites every tile of fromLayer onto a copy of the matching tile here and stores the
	 * copy, so Tile objects held elsewhere keep their old pixels. fromLayer must be a BitmapLayer
	 * and is left empty. The returned map holds, per tile, new minus old for each channel, in
	 * -255..255.
	 */
	public UndoData merge(Layer fromLayer) {
		if (!(fromLayer instanceof BitmapLayer)) {
			throw new RuntimeException(
					"Cannot merge layers of different types");
		}

		BitmapLayer bl = (BitmapLayer) fromLayer;
		DeltaMap bud = new DeltaMap();

		// Merge tiles
		for (Map.Entry<Point, Tile> e : bl.tiles.entrySet()) {
			Point p = e.getKey();
			Tile st = e.getValue();
			Tile dt = tiles.get(p);
			Tile tt;
			if (dt == null) {
				tt = new Tile();
			} else {
				tt = new Tile(dt);
			}

			Graphics2D g2 = (Graphics2D) tt.getImage().getGraphics();

			// Draw the image onto the context using specified rule
			AlphaComposite ac = AlphaComposite.getInstance(bl.blendMode,
					bl.opacity);
			g2.setComposite(ac);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			g2.drawImage(st.getImage(), 0, 0, null);
			g2.dispose();

			tiles.put(p, tt);

			TileDelta btd = new TileDelta();
			int tpi;
			int[] tp = tt.getPixels();
			// A tile that was missing counts as all zeros, so its delta equals the new pixel
			// values.
			if (dt == null) {
				for (int i = 0; i < 32 * 32; i++) {
					tpi = tp[i];
					btd.alpha[i] = (short) Pixels.getChannel0(tpi);
					btd.red[i] = (short) Pixels.getChannel1(tpi);
					btd.green[i] = (short) Pixels.getChannel2(tpi);
					btd.blue[i] = (short) Pixels.getChannel3(tpi);
				}
			} else {
				int dpi;
				int[] dp = dt.getPixels();
				for (int i = 0; i < 32 * 32; i++) {
					tpi = tp[i];
					dpi = dp[i];
					btd.alpha[i] = (short) (Pixels.getChannel0(tpi) - Pixels
							.getChannel0(dpi));
					btd.red[i] = (short) (Pixels.getChannel1(tpi) - Pixels
							.getChannel1(dpi));
					btd.green[i] = (short) (Pixels.getChannel2(tpi) - Pixels
							.getChannel2(dpi));
					btd.blue[i] = (short) (Pixels.getChannel3(tpi) - Pixels
							.getChannel3(dpi));
				}
			}

			bud.put(p, btd);
		}

		// The merged layer is emptied, and both tile caches are reset to the sentinel, since this
		// layer's tiles were replaced by the merged copies.
		bl.tiles.clear();
		bl.currentTile = null;
		bl.currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		currentTile = null;
		currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

		return bud;
	}

	public int getAlphaRule() {
		return blendMode;
	}

	public void setAlphaRule(int alphaRule) {
		this.blendMode = alphaRule;
	}

	/**
	 * Subtracts each stored delta from the tile at its point and clamps every channel to 0..255; a
	 * pixel whose resulting alpha is 0 becomes 0 in full. For example, alpha 200 with delta 80
	 * gives 120. Tiles that end up empty are kept. The observer is called whenever the map has any
	 * entries, so it must be set.
	 */
	public void undo(UndoData undoData) {
		if (!(undoData instanceof DeltaMap)) {
			throw new RuntimeException(
					"Cannot undo with data from different layer type");
		}

		DeltaMap bud = (DeltaMap) undoData;
		Rectangle dirty = null;

		for (Map.Entry<Point, TileDelta> e : bud.entrySet()) {
			Point p = e.getKey();
			TileDelta btd = e.getValue();

			Tile dt = tiles.get(p);
			if (dt == null) {
				// A missing tile reads as transparent, so the result is 0 minus the diff, as below.
				// The tile is stored, and the tile cache, which may hold this point, is reset.
				dt = new Tile();
				tiles.put(p, dt);
				currentTile = null;
				currentTilePoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
				int[] dtp = dt.getPixels();
				for (int i = 0; i < 32 * 32; i++) {
					dtp[i] = btd.alpha[i] >= 0 ? 0 : Pixels.pack(
							-btd.alpha[i],
							Math.max(0, -btd.red[i]),
							Math.max(0, -btd.green[i]),
							Math.max(0, -btd.blue[i]));
				}
			} else {
				int dtpi, alpha, red, green, blue;
				// The pixels change here, so the tile is packed again when next encoded.
				dt.setEncoded(null);
				int[] dtp = dt.getPixels();
				for (int i = 0; i < 32 * 32; i++) {
					dtpi = dtp[i];
					alpha = Math.max(0,
							Math.min(255, (Pixels.getChannel0(dtpi) - btd.alpha[i])));

					if (alpha == 0) {
						dtp[i] = 0;
					} else {
						red = Math.max(0,
								Math.min(255, (Pixels.getChannel1(dtpi) - btd.red[i])));
						green = Math.max(0,
								Math.min(255, (Pixels.getChannel2(dtpi) - btd.green[i])));
						blue = Math.max(0,
								Math.min(255, (Pixels.getChannel3(dtpi) - btd.blue[i])));
						dtp[i] = Pixels.pack(alpha, red, green,
								blue);
					}
				}
			}

			Rectangle tileRect = new Rectangle(p.x << 5, p.y << 5,
					32, 32);
			dirty = dirty == null ? tileRect : dirty.union(tileRect);
		}

		if (dirty != null)
			observer.imageUpdate(null, ImageObserver.SOMEBITS, dirty.x, dirty.y, dirty.width, dirty.height);
	}

	/**
	 * Copies or moves a rectangle of pixels, rounding coordinates to whole pixels. Source pixels
	 * with no tile are skipped, so the destination keeps its pixels there. Only the destination is
	 * written through writable lookups.
	 */
	public UndoData copyTo(Layer destination, ImageObserver obs,
			boolean isMove, float sx, float sy, float dx, float dy, float width, float height) {
		BitmapLayer bld = (BitmapLayer) destination;

		if (width == 0 || height == 0)
			return null;

		if (this == destination && sx == dx && sy == dy)
			return null;

		int startX, dStartX, stopX;
		int dirX;
		// The scan runs away from the destination, so an overlapping copy inside one layer reads
		// each pixel before overwriting it. For example, with sx=10, dx=12 and width 5, x runs
		// 14,13,...,10 onto 16,...,12, so pixel 12 is read before it is written at sxx=10.
		if (sx > dx) {
			startX = Math.round(sx);
			dStartX = Math.round(dx);
			stopX = Math.round(sx + width);
			dirX = +1;
		} else {
			startX = Math.round(sx + width - 1);
			dStartX = Math.round(dx + width - 1);
			stopX = Math.round(sx) - 1;
			dirX = -1;
		}

		int startY, dStartY, stopY;
		int dirY;
		if (sy > dy) {
			startY = Math.round(sy);
			dStartY = Math.round(dy);
			stopY = Math.round(sy + height);
			dirY = +1;
		} else {
			startY = Math.round(sy + height - 1);
			dStartY = Math.round(dy + height - 1);
			stopY = Math.round(sy) - 1;
			dirY = -1;
		}

		for (int syy = startY, dyy = dStartY; syy != stopY; syy += dirY, dyy += dirY) {
			for (int sxx = startX, dxx = dStartX; sxx != stopX; sxx += dirX, dxx += dirX) {

				Tile st = getBitmapTile(sxx, syy, false);
				if (st != null) {
					int[] sp = st.getPixels();
					// Offset of the pixel inside its tile: row times 32 plus column.
					int offset = ((syy & 31) << 5) + (sxx & 31);
					int sourcePixel = sp[offset];
					if (isMove) {
						// A move clears the source pixel and drops the tile's cached encoding.
						sp[offset] = 0x00000000;
						st.setEncoded(null);
					}

					Tile dt = bld.getBitmapTile(dxx, dyy, true);
					int[] dp = dt.getPixels();
					offset = ((dyy & 31) << 5) + (dxx & 31);
					dp[offset] = sourcePixel;
				}
			}
		}

		// The observer is told about the union of the source and destination rectangles.
		if (obs != null) {
			Rectangle r = new Rectangle(
					Math.round(sx),
					Math.round(sy),
					Math.round(width),
					Math.round(height));
			r = r.union(new Rectangle(
					Math.round(dx),
					Math.round(dy),
					Math.round(width),
					Math.round(height)));
			obs.imageUpdate(null, ImageObserver.SOMEBITS, r.x, r.y, r.width, r.height);
		}

		return null;
	}
	
	/**
	 * Runs the filter over the rectangle row by row, left to right, feeding one pixel per call;
	 * the filter's own state carries from pixel to pixel, so the order matters.
	 */
	public void applyFilter(Filter filter, ImageObserver obs, int x, int y, int w, int h) {
		// Perform first pass
		filter.startPass1();

		// A read-only first pass feeds 0 for pixels with no tile and creates no tiles; a writing
		// pass creates a tile for every part of the rectangle and stores each returned pixel.
		if (filter.isPass1ReadOnly()) {
			for (int yy = y; yy < y + h; yy++) {
				for (int xx = x; xx < x + w; xx++) {
					Tile t = getBitmapTile(xx, yy, false);
					if (t == null) {
						filter.processPass1Pixel(0x00000000);
					} else {
						filter.processPass1Pixel(
								t.getPixels()[((yy & 31) << 5) + (xx & 31)]);
					}
				}
			}
		} else {
			for (int yy = y; yy < y + h; yy++) {
				for (int xx = x; xx < x + w; xx++) {
					Tile t = getBitmapTile(xx, yy, true);
					int[] tp = t.getPixels();
					int offset = ((yy & 31) << 5) + (xx & 31);
					int pixel = tp[offset];
					pixel = filter.processPass1Pixel(pixel);
					tp[offset] = pixel;
				}
			}
		}

		// Perform second pass
		if (filter.hasPass2()) {
			filter.startPass2();

			// A reversed second pass runs from the bottom-right pixel back to the top-left. Both
			// orders use writable lookups, so both create tiles.
			if (filter.isPass2Reversed()) {
				for (int yy = y + h - 1; yy >= y; yy--) {
					for (int xx = x + w - 1; xx >= x; xx--) {
						Tile t = getBitmapTile(xx, yy, true);
						int[] tp = t.getPixels();
						int offset = ((yy & 31) << 5) + (xx & 31);
						int pixel = tp[offset];
						pixel = filter.processPass2Pixel(pixel);
						tp[offset] = pixel;
					}
				}
			} else {
				for (int yy = y; yy < y + h; yy++) {
					for (int xx = x; xx < x + w; xx++) {
						Tile t = getBitmapTile(xx, yy, true);
						int[] tp = t.getPixels();
						int offset = ((yy & 31) << 5) + (xx & 31);
						int pixel = tp[offset];
						pixel = filter.processPass2Pixel(pixel);
						tp[offset] = pixel;
					}
				}
			}
		}
		
		// The observer is told about the filtered rectangle.
		if (obs != null) {
			obs.imageUpdate(null, ImageObserver.SOMEBITS, x, y, w, h);
		}
	}
}
