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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layer implementation that stores pixels in a sparse-array of Tile objects.
 *
 *
 */
public final class TileLayer implements Layer, Serializable
{

    /**
     * The decoder is created lazily on the first type-1 tile and then shared by all layers.
     */
    private static transient SketchInflater codec;

    /** Map of the individual image chunks that hold the canvas pixel data. */
    private Map tiles; // <Point,Tile>

    /**
     * Observer we signal as we update the layer, or null.
     */
    private transient ImageObserver observer;

    private transient Tile currentTile;

    private Point currentKey;

    /**
     * A single scratch tile is shared by all instances and reused on every composited draw in
     * paintWithLayers.
     */
    private static transient Tile scratchTile = new Tile();

    public final void draw(Graphics2D g) {
        g.setComposite(AlphaComposite.getInstance(compositeMode, opacity));
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

        // Optimization: don't bother drawing tiles outside of the clip rect
        final Rectangle clipRect = g.getClipBounds();

        for (final Map.Entry entry : (Set<Map.Entry>)
            tiles.entrySet()) {
            int x;
            int y;

            final Point p = (Point)entry.getKey();

            x = (p.x << 5);
            y = (p.y << 5);

            // A tile spans x to x + 31. Testing against x + 32 keeps the cull conservative, so an
            // edge tile may be drawn without need but a visible one is never skipped.
            if ((x + 32 < clipRect.x) ||
                (x > clipRect.x + clipRect.width) ||
                (y + 32 < clipRect.y) ||
                (y > clipRect.y + clipRect.height)) {
                continue;
            }

            g.drawImage(((Tile)entry.getValue()).getImage(), x, y, null);
        }
    }

    public final void paintWithLayers(Graphics2D g, final Set layersBelow) {
        g.setComposite(AlphaComposite.getInstance(compositeMode, opacity));
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

        // Optimization: don't bother drawing tiles outside of the clip rect
        final Rectangle clipRect = g.getClipBounds();
        // This is the union of the keys of this layer and of every layer below, so a tile that
        // exists only in a lower layer is still drawn. Every element of layersBelow must be a
        // TileLayer.
        Set ts = new HashSet();

        ts.addAll(tiles.keySet());

        for (Iterator i = layersBelow.iterator(); i.hasNext();) {
            final Layer l = (Layer) i.next();

            ts.addAll(((TileLayer)l).tiles.keySet());
        }

        for (Iterator i = ts.iterator(); i.hasNext();) {
            int x;
            int y;

            final Point p = (Point) i.next();

            x = (p.x << 5);
            y = (p.y << 5);

            if ((x + 32 < clipRect.x) ||
                (x > clipRect.x + clipRect.width) ||
                (y + 32 < clipRect.y) ||
                (y > clipRect.y + clipRect.height)) {
                continue;
            }

            if (!layersBelow.isEmpty()) {
                // Draw proper, composited tile. Slow, but correct
                Graphics2D scratchTileGraphics = (Graphics2D) scratchTile.getImage().getGraphics();
                // DST_OUT with full alpha clears the shared scratch tile to transparent. Without
                // this step, pixels from the previous tile position would leak into this one.
                scratchTileGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, 1.0f));
                scratchTileGraphics.fillRect(0, 0, 32, 32);
                Tile t = (Tile) tiles.get(p);

                if (t != null) {
                    // SRC copies this layer's tile as the base. The lower layers are then drawn
                    // onto it with their own composite mode and opacity, in the iteration order of
                    // layersBelow.
                    scratchTileGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
                    scratchTileGraphics.drawImage(t.getImage(), 0, 0, null);
                }

                for (final Iterator liter = layersBelow.iterator(); liter.hasNext();) {
                    final TileLayer layerBelow = (TileLayer)liter.next();

                    t = (Tile)layerBelow.tiles.get(p);

                    if (t != null) {
                        scratchTileGraphics.setComposite(AlphaComposite.getInstance(layerBelow.compositeMode, layerBelow.opacity));
                        scratchTileGraphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                            RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                        scratchTileGraphics.drawImage(t.getImage(), 0, 0, null);
                    }
                }

                scratchTileGraphics.dispose();
                g.drawImage(scratchTile.getImage(), x, y, null);
            } else {
                Tile t = (Tile)tiles.get(p);

                if (t != null) { // null checking is necessary.
                    g.drawImage(t.getImage(), x, y, null);
                }
            }
        }
    }

    private String name;

    /** opacity, a value between 0 and 1. */
    private float opacity;

    /**
     * This field is transient, so deserialization sets it back to SRC_OVER.
     */
    private transient int compositeMode;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public TileLayer() {
        // This constructor leaves tiles null and opacity at 0, so tiles must be assigned before
        // any paint or draw call.
        super();

        currentTile = null;
        currentKey = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        compositeMode = AlphaComposite.SRC_OVER;
    }

    public TileLayer(String name) {
        this.name = name;
        opacity = 1.0f;
        // The value 768 is only the initial capacity. The map still grows past it.
        tiles = new LinkedHashMap(tileNum);
        currentTile = null;
        currentKey = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        compositeMode = AlphaComposite.SRC_OVER;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The tile cache and the composite mode are not stored.
        currentKey = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        compositeMode = AlphaComposite.SRC_OVER;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public final float getOpacity() {
        return opacity;
    }

    public final StrokePoint line(StrokePoint startPoint, StrokePoint endPoint,
        int argb, BrushSettings bs, Layer colorLayer) {
        // With pressure off, the factor is 256 / 256 = 1. The size never drops below 1.5 pixels.
        float size = Math.max(1.5f, bs.getRadius() * (bs.isPressureToRadius() ? startPoint.pressure : 256) / 256f);

        // Only a point.
        if (endPoint == null) {
            stampBrush(startPoint, bs, argb, (TileLayer) colorLayer);

            return startPoint;
        }

        Rectangle dr = null;

        boolean stamped = false;

        // Do the first step.
        float dist = (float) Math.hypot(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
        // This is the distance between stamps along the segment, never below 1 pixel, with spacing
        // floored at 0.04. For example, size 10 and spacing 0.25 give 10 * 2 * 0.25 = 5 pixels
        // between stamps.
        float nextinc = Math.max(1.0f, size * 2 * Math.max(0.04f, bs.getSpacing()));
        StrokePoint sp = startPoint;

        // The first stamp is placed one step in, not at startPoint. If dist is shorter than one
        // step, nothing is stamped and null is returned, so the caller keeps its previous point.
        for (float dinc = nextinc; dinc <= dist; dinc += nextinc) {
            sp = new StrokePoint(startPoint.x + (endPoint.x - startPoint.x) * dinc / dist,
                    startPoint.y + (endPoint.y - startPoint.y) * dinc / dist,
                    (int) (startPoint.pressure + (endPoint.pressure - startPoint.pressure) * dinc / dist));

            // The step is recomputed from the interpolated pressure, so stamp spacing follows the
            // size of the brush at each stamp.
            size = Math.max(1.5f, bs.getRadius() * (bs.isPressureToRadius() ? sp.pressure : 256) / 256f);
            nextinc = Math.max(1.0f, size * 2 * Math.max(0.04f, bs.getSpacing()));

            Rectangle sr = stampBrush(sp, bs, argb, (TileLayer) colorLayer);

            if (dr == null) {
                dr = sr;
            } else {
                dr = dr.union(sr);
            }

            stamped = true;
        }

        if (stamped && (observer != null)) {
            observer.imageUpdate(null, ImageObserver.SOMEBITS, dr.x, dr.y, dr.width, dr.height);
        }

        // Returns the last stamped point so that the next segment continues from where stamping
        // stopped, not from endPoint.
        if (stamped) {
            return sp;
        }

        return null;
    }

    public final int getColor(StrokePoint sp) {
        // Get the color to be painted/composited on the current layer.
        int fg = getPixel(Math.round(sp.x), Math.round(sp.y));

        // Composite the color over white according to its alpha.
        int a = fg >>> 24;
        int rgb = fg & 0xFFFFFF;

        // Composites the pixel over white and drops alpha: each channel becomes about 255 + (c -
        // 255) * a / 256, with red and blue worked as one packed pair and green on its own. A
        // missing or fully transparent pixel (a = 0) gives 0xFFFFFF, and the top byte of the
        // result is always 0.
        return ((((((rgb & 0xFF00FF) - 0xFF00FF) * a) >>> 8) + 0xFF00FF) & 0xFF00FF)
            | ((((((((rgb >>> 8) & 0xFF00FF) - 0xFF) * a) >>> 8) + 0xFF) << 8) & ~0xFF00FF);
    }

    private int getPixel(final int x0, final int y0) {
        Tile t = getTile(x0, y0, false);

        if (t == null) {
            return 0x00000000;
        } else {
            int x = x0 & 31;
            int y = y0 & 31;

            return t.getPixels()[(y << 5) + x];
        }
    }

    /**
     * @param observer The observer to set.
     */
    public final void addImageObserver(ImageObserver observer) {
        this.observer = observer;
    }

    /**
     * @return Returns the observer.
     */
    public final ImageObserver getImageObserver() {
        return observer;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * @return Returns the name.
     */
    public final String getName() {
        return name;
    }

    private static final int tileNum = 768;

    /**
     * Lookup of the Tile storage.
     *
     * @param x point to find tile that contains it.
     * @param y point to find tile that contains it.
     * @param create whether the tile should be created if not found.
     *
     * @return The tile containing x, y, or null if it does not exist or could
     * not be created.
     */
    private Tile getTile(final int x, final int y, final boolean create) {
        // calculate and lookup tile
        int tx = x >> 5;
        // The arithmetic shift floors toward negative infinity, so pixel -1 maps to tile -1 and
        // not to tile 0. Tiles are 32x32: pixel 70 falls in tile 2 at offset 70 & 31 = 6.
        int ty = y >> 5;

        // The cache key starts at (MAX_VALUE, MAX_VALUE) so the first lookup always misses. Any
        // code that swaps or empties the tiles map has to reset currentKey and currentTile,
        // otherwise a stale tile is returned.
        if ((tx != currentKey.x) || (ty != currentKey.y)
                ) {
            currentKey = new Point(tx, ty);
            currentTile = (Tile) tiles.get(currentKey);
        }

        // should we create it (in the case of actually
        // drawing on it).
        if (create && (currentTile == null)) {
            // The new tile is stored under the cached key, so the cache and the map refer to the
            // same instance.
            currentTile = new Tile();
            tiles.put(currentKey, currentTile);
        }

        return currentTile;
    }

    /**
     * Composite one pixel.
     *
     * @param x dest x position.
     * @param y dest y position.
     * @param c color. Not premultiplied.
     * @param strength strength of source color.
     * @param opacity opacity of color.
     */
    private void plotPixel(int x, int y, int c, int strength, int opacity) {
        if (strength == 0) {
            return;
        }

        // Pixels with negative coordinates are dropped instead of being stored in tiles at
        // negative positions.
        if ((x < 0) || (y < 0)) {
            return;
        }

        Tile t = getTile(x, y, true);

        if (t == null) {
            return;
        }

        x = x & 31;
        y = y & 31;

        t.blendPixel(x, y, c, strength, opacity);
    }

    public final void decode(byte[] data) {
        // Byte 0 is the record type. Type 1 carries the tile column and row in bytes 1 and 2, read
        // unsigned as 0 to 255, followed by the encoded pixels. Type 2 is accepted and ignored.
        // Any other type throws.
        final int type = data[0];

        if (type == 1) {
            int tx = data[1] & 0xFF;
            int ty = data[2] & 0xFF;
            Point tp = new Point(tx, ty);

            Tile ltile = new Tile();

            if (codec == null) {
                codec = new SketchInflater();
            }

            codec.decode(data, 3, data.length - 3, ltile.getPixels());

            // Replaces any existing tile at this position. The lookup cache, which may hold this
            // position, is reset.
            tiles.put(tp, ltile);
            currentTile = null;
            currentKey = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

            if (observer != null) {
                observer.imageUpdate(null, ImageObserver.SOMEBITS, tx << 5, ty << 5, 32, 32);
            } else {
                Log.debug("We are supposed to have an observer when loading layers.");
            }

        } else if (type == 2) {
        } else {
            throw new RuntimeException("Invalid tile data type " + type);
        }
    }

    /**
     * @param opacity The opacity to set.
     */
    public final void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public final boolean isEmpty() {
        return tiles.isEmpty();
    }

    public final Map getTiles() {
        return tiles;
    }

    public final UndoData merge(final Layer ml) {
        // Merges ml into this layer using ml's composite mode and opacity, and returns per-tile
        // differences (new minus old) for undo. Only positions that have a tile in ml are touched.
        if (ml instanceof TileLayer) {
            final TileLayer mbl = (TileLayer) ml;

            final DeltaMap tm = new DeltaMap();
            TileDelta it = null;
            Map mbt = mbl.tiles;

            for (final Iterator iter = mbt.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                Point p = (Point) entry.getKey();
                Tile t = (Tile) entry.getValue();
                Tile dt = (Tile) tiles.get(p);
                Tile ft;

                // Work on a copy so the original pixels remain available for the delta.
                if (dt == null) {
                    // For a position that was empty, the delta below is the full new pixel value,
                    // which is the same as a difference from a transparent pixel.
                    ft = new Tile(); // empty tile. no copy necessary.
                } else {
                    ft = new Tile(dt);
                }

                Graphics2D g = (Graphics2D) ft.getImage().getGraphics();
                g.setComposite(AlphaComposite.getInstance(mbl.compositeMode, mbl.opacity));
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                        RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                g.drawImage(t.getImage(), 0, 0, null);
                g.dispose();

                tiles.put(p, ft);
                it = new TileDelta();

                int[] fa = ft.getPixels();

                if (dt == null) {
                    for (int i = 0; i < 1024; i++) {
                        int color = fa[i];

                        it.alpha[i] = (short) (color >>> 24);
                        it.red[i] = (short) ColorUtils.red(color);
                        it.green[i] = (short) ColorUtils.green(color);
                        it.blue[i] = (short) (color & 0xFF);
                    }
                } else {
                    int[] da = dt.getPixels();

                    for (int i = 0; i < 1024; i++) {
                        int fc = fa[i];
                        int dc = da[i];

                        // Differences range from -255 to 255 per channel, which is why they are
                        // stored as shorts and not as bytes.
                        it.alpha[i] = (short) ((fc >>> 24) - (dc >>> 24));
                        it.red[i] = (short) (ColorUtils.red(fc) - ColorUtils.red(dc));
                        it.green[i] = (short) (ColorUtils.green(fc) - ColorUtils.green(dc));
                        it.blue[i] = (short) ((fc & 0xFF) - (dc & 0xFF));
                    }
                }

                tm.put(p, it);
            }

            // Empty the merged layer and reset both tile caches, since this layer's tiles were
            // replaced by the merged copies.
            mbt.clear();

            mbl.currentTile = null;
            mbl.currentKey = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
            currentTile = null;
            currentKey = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

            return tm;
        }

        throw new RuntimeException("Cannot merge layers of different types");
    }

    public final void setAlphaRule(int mode) {
        this.compositeMode = mode;
    }

    public final void undo(final UndoData delta) {
        if (delta instanceof DeltaMap) {
            final DeltaMap m = (DeltaMap) delta;
            Rectangle rect = null;

            for (final Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                Point p = (Point) entry.getKey();
                TileDelta td = (TileDelta) entry.getValue();

                Tile t = (Tile) tiles.get(p);

                if (t == null) {
                    // A missing tile reads as transparent, so the result is 0 minus the delta, as
                    // below. The tile is stored, and the lookup cache, which may hold this
                    // position, is reset.
                    t = new Tile();
                    tiles.put(p, t);
                    currentTile = null;
                    currentKey = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

                    int[] a = t.getPixels();

                    for (int i = 0; i < 1024; i++) {
                        a[i] = td.alpha[i] >= 0 ? 0 : ColorUtils.argb(-td.alpha[i], Math.max(0, -td.red[i]),
                            Math.max(0, -td.green[i]), Math.max(0, -td.blue[i]));
                    }
                } else {
                    int[] a = t.getPixels();

                    for (int i = 0; i < 1024; i++) {
                        int c = a[i];
                        int a2;

                        // Undo subtracts the delta and clamps each channel to 0..255. A pixel
                        // whose alpha falls to 0 is cleared entirely, so no colour is left behind
                        // in a transparent pixel.
                        if ((a2 = Math.max(0, Math.min(0xFF, (c >>> 24) - td.alpha[i]))) == 0) {
                            a[i] = 0;
                        } else {
                            int r2 = Math.max(0, Math.min(0xFF, ColorUtils.red(c) - td.red[i]));
                            int g2 = Math.max(0, Math.min(0xFF, ColorUtils.green(c) - td.green[i]));
                            int b2 = Math.max(0, Math.min(0xFF, (c & 0xFF) - td.blue[i]));

                            a[i] = ColorUtils.argb(a2, r2, g2, b2);
                        }
                    }
                }

                Rectangle er =
                    new Rectangle(p.x << 5, p.y << 5, 32,
                        32);

                if (rect == null) {
                    rect = er;
                } else {
                    rect = rect.union(er);
                }
            }

            if (rect != null) {
                // There is no null check here, so an observer must be set before undo finds
                // any entry.
                observer.imageUpdate(null, ImageObserver.SOMEBITS, rect.x, rect.y, rect.width, rect.height);
            }
        } else {
            throw new RuntimeException("Cannot undo with data from different layer type");
        }
    }

    /**
     * Moves the pixels that are contained within the area given in this layer to the area
     * given by the destination coordinates in the destination layer.
     *
     * Pass a non-null ImageObserver if you want it notified of updates.
     *
     * @param dstLayer the layer to copy to.
     * @param observer Observer to notify. Can be null.
     * @param moveSrcPixels if true, the source pixels are cleared.
     * @param sx2 the left corner of the selection bounds.
     * @param sy2 the top corner of the selection bounds.
     * @param dx2 The left corner that should be used as a destination.
     * @param dy2 The top corner that should be used as a destination.
     * @param width Width
     * @param height Height
     */
    public final UndoData copyTo(final Layer dstLayer, ImageObserver observer, boolean moveSrcPixels,
        float sx2, float sy2, float dx2, float dy2, float width, float height) {
        // sx, sy, dx, and dy below are in pixel coordinates, and sx2, sy2, dx2, and dy2 are the given float
        // coordinates, rounded consistently to avoid rounding error.
        TileLayer dl = (TileLayer) dstLayer;

        if ((width == 0) || (height == 0)) {
            // do nothing
            return null;
        }

        if ((this == dstLayer) && (sx2 == dx2) && (sy2 == dy2)) {
            // If we move a region onto itself, no operation need to be done....
            return null;
        }

        int ystart;
        int yend;
        int ystep;
        int dystart;
        int xstart;
        int xend;
        int xstep;
        int dxstart;

        // The copy direction is chosen so that the source and destination can overlap within one
        // layer. The copy starts from the edge nearest the destination, so each source pixel is
        // read before it is overwritten. For example, when moving right, columns are copied from
        // the rightmost one downward.
        if (sx2 > dx2) {
            // destination selection is to the left of source selection
            xstart = Math.round(sx2);
            dxstart = Math.round(dx2);
            xend = Math.round(sx2 + width);
            xstep = 1;
        } else {
            // destination selection is to the right of source selection
            xstart = Math.round(sx2 + width - 1);
            dxstart = Math.round(dx2 + width - 1);
            // The end value is exclusive, one step past the last column, because the loop stops on
            // !=.
            xend = Math.round(sx2) - 1;
            xstep = -1;
        }

        if (sy2 > dy2) {
            // destination selection is above source selection
            ystart = Math.round(sy2);
            dystart = Math.round(dy2);
            yend = Math.round(sy2 + height);
            ystep = 1;
        } else {
            // destination selection is below source selection
            ystart = Math.round(sy2 + height - 1);
            dystart = Math.round(dy2 + height - 1);
            yend = Math.round(sy2) - 1;
            ystep = -1;
        }

        int sy = ystart;
        int dy = dystart;

        for (; sy != yend; sy += ystep, dy += ystep) {
            int sx = xstart;
            int dx = dxstart;

            for (; sx != xend; sx += xstep, dx += xstep) {
                Tile t = getTile(sx, sy, false);

                // A source pixel with no tile is skipped, so the destination keeps its old value
                // instead of becoming transparent.
                if (t != null) {
                    int[] a = t.getPixels();
                    int spos = ((sy & 31) << 5) + (sx & 31);
                    int pixelData = a[spos];

                    if (moveSrcPixels) {
                        a[spos] = 0;
                    }

                    // Destination tiles are created as needed. Destination pixels at negative
                    // coordinates still get tiles here, unlike in plotPixel.
                    Tile dt = dl.getTile(dx, dy, true);
                    a = dt.getPixels();
                    int dpos = ((dy & 31) << 5) + (dx & 31);
                    a[dpos] = pixelData;
                }
            }
        }

        if (observer != null) {
            // The repaint area covers both the vacated source rectangle and the destination
            // rectangle.
            Rectangle rect = new Rectangle(Math.round(sx2), Math.round(sy2), Math.round(width), Math.round(height))
                .union(new Rectangle(Math.round(dx2), Math.round(dy2), Math.round(width), Math.round(height)));
            observer.imageUpdate(null, ImageObserver.SOMEBITS, rect.x, rect.y, rect.width, rect.height);
        }

        return null;
    }

    public final void applyFilter(Filter filter, ImageObserver observer, int minx, int miny, int width,
        int height) {
        filter.startPass1();

        // The prepass only reads pixels. Missing tiles are fed in as 0 and are not created, so the
        // layer does not grow.
        if (filter.isPass1ReadOnly()) {
            for (int y = miny; y < miny + height; y++) {
                for (int x = minx; x < minx + width; x++) {
                    Tile t = getTile(x, y, false);

                    if (t == null) {
                        filter.processPass1Pixel(0);
                    } else {
                        int[] a = t.getPixels();
                        int spos = ((y & 31) << 5) + (x & 31);

                        filter.processPass1Pixel(a[spos]);
                    }
                }
            }
        } else {
            for (int y = miny; y < miny + height; y++) {
                for (int x = minx; x < minx + width; x++) {
                    // From here on, every pixel in the rectangle gets a tile. This can leave fully
                    // transparent tiles, which clean can later drop.
                    Tile t = getTile(x, y, true);
                    int[] a = t.getPixels();
                    int spos = ((y & 31) << 5) + (x & 31);

                    a[spos] = filter.processPass1Pixel(a[spos]);
                }
            }
        }

        // The second pass, when the filter has one, maps every pixel after the first pass.
        if (filter.hasPass2()) {
            filter.startPass2();

            // Streaming filters map pixels in reverse order, from the bottom-right pixel back to the
            // top-left.
            if (filter.isPass2Reversed()) {
                // Process from the bottom right end.
                for (int y = miny + height - 1; y >= miny; y--) {
                    for (int x = minx + width - 1; x >= minx; x--) {
                        Tile t = getTile(x, y, true);
                        int[] a = t.getPixels();
                        int spos = ((y & 31) << 5) + (x & 31);

                        a[spos] = filter.processPass2Pixel(a[spos]);
                    }
                }
            } else {
                for (int y = miny; y < miny + height; y++) {
                    for (int x = minx; x < minx + width; x++) {
                        Tile t = getTile(x, y, true);
                        int[] a = t.getPixels();
                        int spos = ((y & 31) << 5) + (x & 31);

                        a[spos] = filter.processPass2Pixel(a[spos]);
                    }
                }
            }
        }

        if (observer != null) {
            observer.imageUpdate(null, ImageObserver.SOMEBITS, minx, miny, width, height);
        }
    }

    public final void clean() {
        List tilesToRemove = new ArrayList();

        // Keys are collected first and removed afterwards, because removing from the map while
        // iterating its entry set would break the iterator.
        for (final Iterator iter = tiles.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Point p = (Point) entry.getKey();
            Tile t = (Tile) entry.getValue();
            int[] a = t.getPixels();
            int zeroAlphas = 0;

            for (int i = a.length - 1; i >= 0; i--) {
                // Pixels with an alpha below 2 count as empty.
                int pixel = a[i];
                int alpha = pixel >>> 24;

                // Alpha 0 and alpha 1 both count as empty, so a tile made only of near-invisible
                // pixels is dropped.
                if (alpha < 2) {
                    zeroAlphas++;
                }
            }

            if (zeroAlphas == a.length) {
                tilesToRemove.add(p);
            }
        }

        for (final Iterator iter2 = tilesToRemove.iterator(); iter2.hasNext();) {
            Point p = (Point) iter2.next();
            tiles.remove(p);
        }

        // The lookup cache may hold a removed tile, so it is reset.
        currentTile = null;
        currentKey = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private Rectangle stampBrush(StrokePoint sp, BrushSettings bs, int argb, TileLayer srcLayer) {
        // Pressure here is divided by 255, while drawStroke divides it by 256.
        float size = Math.max(1.5f, bs.isPressureToRadius() ? (bs.getRadius() * sp.pressure / 255.0f) : bs.getRadius());

        float nx = sp.x + (float) (Math.random() - 0.5) * size * bs.getJitter();
        float ny = sp.y + (float) (Math.random() - 0.5) * size * bs.getJitter();
        int ix = (int) Math.floor(nx);
        int iy = (int) Math.floor(ny);

        // Return an empty area when the limit is used up.
        if (bs.isClipped() && (bs.getAlpha() <= 0)) {
            return new Rectangle(ix, iy, 0, 0);
        }

        int sop = bs.isPressureToOpacity() ? sp.pressure : 255;

        // sst is the stamp strength on a 0..255 scale. With strength pressure on, two 0..255
        // factors are multiplied in, so the divisor is 255 * 255 = 65025.
        int sst =
            Math.min(255, bs.isPressureToFlow() ? ((bs.getFlow() * sop * sp.pressure) / 65025) : ((bs.getFlow() * sop) / 255));

        int noise = bs.getNoise();

        // This is the half-width of the square scanned, rounded up plus one pixel of margin. For
        // example, size 3.2 gives hsize 5.
        int hsize = (int) Math.ceil(size) + 1;
        int dw = hsize * 255;
        // Distances are in fixed point with 255 per pixel. Squared offsets are compared with d2 =
        // size² * 65025, and v / ds2 maps the squared distance to 0..255. For example, with size
        // 2: d2 = 260100 and ds2 = 1020. A pixel one step away has v = 65025, and 65025 / 1020 =
        // 63, so v becomes 255 - 63 = 192.
        int ds2 = (int) (size * size * 255.0f);
        int d2 = (int) (size * size * 65025.0f);

        // Left over is really a pixel offset from the top left, hence
        // we need this off go.
        int xleftover = ((int) (nx * 255)) % 255;
        int yleftover = ((int) (ny * 255)) % 255;

        if (bs.getWater() > 0) {
            // Sample tiles and get cumulative color.
            // Length of offset axial move.
            int slen = (int) Math.ceil(size * bs.getWaterArea());

            // Length of diagonal offset move.
            // 1/sqrt(2) => 0.707.
            int dlen = (int) Math.ceil(size * bs.getWaterArea() * 0.7071067811865476);

            // Nine points are sampled: the centre, four at distance slen along the axes, and four
            // diagonal points at dlen on each axis so they lie the same distance away.
            int bcol = srcLayer.getPixel(ix, iy);
            int tcol = srcLayer.getPixel(ix, iy - slen);
            int trcol = srcLayer.getPixel(ix + dlen, iy - dlen);
            int rcol = srcLayer.getPixel(ix + slen, iy);
            int brcol = srcLayer.getPixel(ix + dlen, iy + dlen);
            int botcol = srcLayer.getPixel(ix, iy + slen);
            int blcol = srcLayer.getPixel(ix - dlen, iy + dlen);
            int lcol = srcLayer.getPixel(ix - slen, iy);
            int tlcol = srcLayer.getPixel(ix - dlen, iy - dlen);

            float lra = 0f;
            float lga = 0f;
            float lba = 0f;
            float la = 0f;

            // Each sample is weighted by its linearised alpha. Transparent samples add nothing,
            // and the colour average is divided by the total weight.
            if ((bcol >>> 24) > 0) {
                float ra = bcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(bcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(bcol)) * ra;
                lba += ColorUtils.srgbToLinear(bcol & 0xFF) * ra;
            }

            if ((tcol >>> 24) > 0) {
                float ra = tcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(tcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(tcol)) * ra;
                lba += ColorUtils.srgbToLinear(tcol & 0xFF) * ra;
            }

            if ((trcol >>> 24) > 0) {
                float ra = trcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(trcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(trcol)) * ra;
                lba += ColorUtils.srgbToLinear(trcol & 0xFF) * ra;
            }

            if ((rcol >>> 24) > 0) {
                float ra = rcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(rcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(rcol)) * ra;
                lba += ColorUtils.srgbToLinear(rcol & 0xFF) * ra;
            }

            if ((brcol >>> 24) > 0) {
                float ra = brcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(brcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(brcol)) * ra;
                lba += ColorUtils.srgbToLinear(brcol & 0xFF) * ra;
            }

            if ((botcol >>> 24) > 0) {
                float ra = botcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(botcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(botcol)) * ra;
                lba += ColorUtils.srgbToLinear(botcol & 0xFF) * ra;
            }

            if ((blcol >>> 24) > 0) {
                float ra = blcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(blcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(blcol)) * ra;
                lba += ColorUtils.srgbToLinear(blcol & 0xFF) * ra;
            }

            if ((lcol >>> 24) > 0) {
                float ra = lcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(lcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(lcol)) * ra;
                lba += ColorUtils.srgbToLinear(lcol & 0xFF) * ra;
            }

            if ((tlcol >>> 24) > 0) {
                float ra = tlcol >>> 24;
                ra = ColorUtils.srgbToLinear(ra);
                la += ra;
                lra += ColorUtils.srgbToLinear(ColorUtils.red(tlcol)) * ra;
                lga += ColorUtils.srgbToLinear(ColorUtils.green(tlcol)) * ra;
                lba += ColorUtils.srgbToLinear(tlcol & 0xFF) * ra;
            }

            float br = ColorUtils.srgbToLinear(ColorUtils.red(argb));
            float bg = ColorUtils.srgbToLinear(ColorUtils.green(argb));
            float bb = ColorUtils.srgbToLinear(argb & 0xFF);

            if (la > 0) {
                lra /= la;
                lga /= la;
                lba /= la;
                // la becomes the mean weight over all nine samples, counting transparent ones as
                // 0. It is used as the sampled coverage below.
                la /= 9;
            } else {
                // If every sample is transparent, the brush colour is kept as it is.
                lra = br;
                lga = bg;
                lba = bb;
            }

            // Blend the brush color toward the sampled color in linear space.
            float lr = br + (lra - br) * bs.getWater() / 255f;
            float lg = bg + (lga - bg) * bs.getWater() / 255f;
            float lb = bb + (lba - bb) * bs.getWater() / 255f;

            argb = ColorUtils.rgb(ColorUtils.linearToSrgb(lr), ColorUtils.linearToSrgb(lg), ColorUtils.linearToSrgb(lb));

            // Scale strength and opacity by the sampled coverage.
            sop = sst = (65025 + (ColorUtils.linearToSrgb(la) - 255) * bs.getWater()) * sst / 65025;
        }

        // Brushes larger than 16 pixels compute one quadrant from the centre pixel and mirror it
        // four ways. This ignores the sub-pixel leftover, so the stamp is exactly symmetric about
        // ix, iy.
        if (size > 16) {
            // Large brushes: compute one quadrant and mirror it.
            int dy = 0;

            for (int j = 0; j < hsize; j++, dy += 255) {
                int dx = 0;

                int dxy = dy * dy;

                for (int i = 0; i < hsize; i++, dx += 255) {
                    int v = dxy + (dx * dx);

                    // Skip points outside the brush radius.
                    if (v >= d2) {
                        continue;
                    }

                    // calc v= 255 - (v/ds2)
                    v = 255 - (v / ds2);

                    int str; // strength.

                    // Every falloff gives a strength on a 0..65025 scale. Case 1 is cubic, v³ /
                    // 255. Case 2 is v². Case 3 is linear, v * 255. Any other value shifts v left
                    // by 4 + falloff and clamps the result at 65025.
                    switch (bs.getHardness()) {
                    case 1:
                        str = v * v * v / 255;

                        break;

                    case 2:
                        str = v * v;

                        break;

                    case 3:
                        str = v * 255;

                        break;

                    default:
                        str = v << (4 + (bs.getHardness()));

                        if (str > 65025) {
                            str = 65025;
                        }

                        break;
                    }

                    if (noise > 0) {
                        // Noise subtracts up to noise * 256 from the strength. Points pushed to 0
                        // or below are skipped.
                        str -= (ColorUtils.nextNoise() % noise) << 8;
                    }

                    if (str > 0) {
                        // This scales by the stamp strength sst (0..255), so a full-strength stamp
                        // keeps the falloff value.
                        str = (str * sst) / 255;

                        // The centre row and column are plotted once (or twice for the axes), so
                        // no pixel gets blended two times.
                        if ((i == 0) && (j == 0)) {
                            plotPixel(ix, iy, argb, str, sop);
                        } else if (i == 0) {
                            plotPixel(ix, iy - j, argb, str, sop);
                            plotPixel(ix, iy + j, argb, str, sop);
                        } else if (j == 0) {
                            plotPixel(ix - i, iy, argb, str, sop);
                            plotPixel(ix + i, iy, argb, str, sop);
                        } else {
                            plotPixel(ix - i, iy - j, argb, str, sop);
                            plotPixel(ix + i, iy - j, argb, str, sop);
                            plotPixel(ix - i, iy + j, argb, str, sop);
                            plotPixel(ix + i, iy + j, argb, str, sop);
                        }
                    }
                }
            }
        } else {
            // Calculate from top left of square, so we only have to add instead of subtract
            // each iteration. The leftovers are accounted for by adjusting the starting point.
            int ddx;
            // The scan starts at the top-left of the square, one offset of -dw minus the leftover,
            // so each step only needs to add 255.
            int dy = -dw - yleftover;

            for (int j = iy - hsize; j < (iy + hsize); j++, dy += 255) {
                ddx = -dw - xleftover;

                int dyy = dy * dy;

                for (int i = ix - hsize; i < (ix + hsize); ddx += 255, i++) {
                    int v = dyy + (ddx * ddx);

                    // Here we check to see if we need to do anything.
                    // we have already removed the 255.0 factor since we are
                    // better off doing integer compares here.
                    if (v >= d2) {
                        continue;
                    }

                    // single precision, calc v= 255 - (v/ds2).
                    v = 255 - (v / ds2);

                    int str; // strength.

                    switch (bs.getHardness()) {
                    case 1:
                        str = v * v * v / 255;

                        break;

                    case 2:
                        str = v * v;

                        break;

                    case 3:
                        str = v * 255;

                        break;

                    default:
                        str = v << (4 + (bs.getHardness()));

                        if (str > 65025) {
                            str = 65025;
                        }

                        break;
                    }

                    if (noise > 0) {
                        str -= (ColorUtils.nextNoise() % noise) << 8;
                    }

                    if (str > 0) {
                        str = (str * sst) / 255;
                        plotPixel(i, j, argb, str, sop);
                    }
                }
            }
        }

        // The dirty area is the 2 * hsize square around the integer centre. It covers every pixel
        // either branch can plot.
        return new Rectangle(ix - hsize, iy - hsize, hsize << 1, hsize << 1);
    }
}
