package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.TwoWayHashMap;
import com.melnera.sketcher.common.Tile;
import com.melnera.sketcher.common.TileLayer;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Class for writing images in the Adobe Photoshop file format (PSD). Only
 * supports 8 bpc RGB images.
 */
public final class PsdWriter {
    /**
     * The file being written.
     */
    private RandomAccessFile file;

    /**
     * The image data to be written.
     */
    private BufferedImage image;

    /**
     * The tile layers of the image.
     */
    private TileLayer[] layers;

    /**
     * Start offsets for the channel information records for each layer (four
     * per layer, in alpha, red, green, blue order).
     */
    private long channelOffsets[][];

    /**
     * Creates a new writer for the specified image data and tile layers.
     *
     * @param file    a file object to which the image will be written
     * @param image   the image data to write
     * @param layers  the bitmap layers to write
     */
    public PsdWriter(RandomAccessFile file, BufferedImage image, TwoWayHashMap<Integer, Layer> layers) {
        this.file = file;
        this.image = image;

        // Two passes over the same values: the first sizes the array, the second fills it. Only
        // tile layers are kept, and their file order follows the map's iteration order.
        int count = 0;
        for (Iterator i = layers.values().iterator(); i.hasNext();) {
            Layer layer = (Layer) i.next();
            if (layer instanceof TileLayer) {
                count++;
            }
        }
        this.layers = new TileLayer[count];
        int n = 0;
        for (Iterator i = layers.values().iterator(); i.hasNext();) {
            Layer layer = (Layer) i.next();
            if (layer instanceof TileLayer) {
                this.layers[n++] = (TileLayer) layer;
            }
        }

        // One row per kept layer. Each slot holds the file position of a channel length field, so
        // writeChannels can go back and fill it in.
        channelOffsets = new long[this.layers.length][4];
    }

    /**
     * Writes a PSD file.
     *
     * @throws IOException  if a problem occurs writing the file
     */
    public final void write() throws IOException {

        // Define constants.
        final byte header[] = { 0x38, 0x42, 0x50, 0x53 }; // 8BPS
        final byte reserved[] = { 0, 0, 0, 0, 0, 0 };

        // Write PSD header.
        file.write(header);
        file.writeShort(1); // Version (1 = PSD, 2 = PSB)
        file.write(reserved);
        // Four channels, matching the red, green, blue and alpha planes written by
        // writeMergedImage.
        file.writeShort(4); // Image channels

        // The format stores height before width.
        file.writeInt(image.getHeight()); // Image height
        file.writeInt(image.getWidth()); // Image width

        file.writeShort(8); // Bits per channel
        file.writeShort(3); // Color mode (3 = RGB)

        // Write mode data section (nothing to write).
        file.writeInt(0);

        // Write image resources (nothing to write).
        file.writeInt(0);

        // Write layer and mask information.
        writeLayerAndMaskInformation(file);

        // Write image data.
        writeMergedImage(file);
    }

    /**
     * Writes the layer and mask information. We don't support masks.
     */
    private void writeLayerAndMaskInformation(RandomAccessFile file) throws IOException
    {
        // Blend mode key, written once per layer record: the signature followed by the normal
        // blend mode.
        final byte signature[] = {
            0x38, 0x42, 0x49, 0x4D, // 8BIM
            0x6E, 0x6F, 0x72, 0x6D, // norm
        };

        // Save field offset for writing total field length.
        long length1offset = file.getFilePointer();
        // Placeholder that is filled in last, once both the layer info and mask info sub-sections
        // are written, because it spans both.
        file.writeInt(0); // Field length (will be filled in when written)

        // Write layer info.
        System.err.println("Writing layer info.");
        long length2offset = file.getFilePointer();
        // Placeholder for the layer info length. It is filled in after writeChannels, because the
        // pixel data belongs to this sub-section.
        file.writeInt(0); // Field length (will be filled in when written)

        // Write number of layers.
        System.err.println("Writing layers struct.");
        file.writeShort(layers.length);

        // Write information about each layer in the image.
        for (int n=0; n<layers.length; n++) {
            TileLayer layer = layers[n];
            System.err.println("Writing layer: "+layer.getName());

            // Layer bounds.
            file.writeInt(0); // Top
            file.writeInt(0); // Left
            // Bottom and right equal the image size, so every channel written for this layer
            // covers height × width samples.
            file.writeInt(image.getHeight()); // Bottom
            file.writeInt(image.getWidth()); // Right

            // Number of channels.
            file.writeShort(4);

            // Channel information.
            System.err.println("Writing channel length info.");
            file.writeShort(-1); // Alpha channel ID
            // Remember where each 4-byte length field sits, so writeChannels can seek back once
            // the compressed size is known. The order is alpha, red, green, blue, and
            // writeChannels must follow it.
            channelOffsets[n][0] = file.getFilePointer();
            file.writeInt(0); // Channel data length.
            file.writeShort(0); // Red channel ID
            channelOffsets[n][1] = file.getFilePointer();
            file.writeInt(0); // Channel data length.
            file.writeShort(1); // Green channel ID
            channelOffsets[n][2] = file.getFilePointer();
            file.writeInt(0); // Channel data length.
            file.writeShort(2); // Blue channel ID
            channelOffsets[n][3] = file.getFilePointer();
            file.writeInt(0); // Channel data length.

            // Write blending mode specification.
            file.write(signature);

            // Write opacity level (0-255).
            file.writeByte(Math.round(layer.getOpacity() * 255));
            file.writeByte(0); // Clipping
            file.writeByte(128); // Flags
            file.writeByte(0); // Padding

            // Pad layer name to a multiple of four bytes.
            String name = layer.getName();
            // Character count. writeBytes later emits only the low byte of each char, so the bytes
            // written match this count.
            int length = name.length();
            int extra = 0;
            // The name field is one length byte plus the name, padded so the total is a multiple
            // of four. Example: a 5-char name gives (5+1)%4 = 2, so 2 NULs are added and the field
            // takes 8 bytes.
            final int mod4 = (length+1) % 4;
            if (mod4 > 0) {
                extra = 4 - mod4;
                for (int i=0; i<extra; i++) {
                    name += "\0";
                }
            }
            // 49 = 4 (mask length) + 4 (blending ranges length) + 40 (ranges) + 1 (name length
            // byte). The padded name adds length + extra.
            file.writeInt(49+length+extra); // Extra data field length

            // Write mask data.
            file.writeInt(0); // Mask data length

            // Write layer blending ranges.
            System.err.println("Writing layer blending ranges.");
            // Ten 4-byte fields follow, hence 40.
            file.writeInt(40); // Blending ranges length
            file.writeInt(65535); // Composite gray blend source
            file.writeInt(65535); // Composite gray blend dest range
            file.writeInt(65535); // First channel source range
            file.writeInt(65535); // First channel dest range
            file.writeInt(65535); // Second channel source range
            file.writeInt(65535); // Second channel dest range
            file.writeInt(65535); // Third channel source range
            file.writeInt(65535); // Third channel dest range
            file.writeInt(65535); // Fourth channel source range
            file.writeInt(65535); // Fourth channel dest range

            // Write layer name.
            file.writeByte(length);
            file.writeBytes(name);
        }

        // Write channel information.
        writeChannels(file);

        // Write the total length field of the layer info section.
        long fileOffset = file.getFilePointer();
        // Lengths exclude their own 4-byte field, hence the -4. Seeking back to fileOffset leaves
        // the pointer at the end, ready for the next section.
        file.seek(length2offset);
        file.writeInt((int) (fileOffset - length2offset - 4));
        file.seek(fileOffset);

        // Write mask information. We don't support masks.
        System.err.println("Writing mask info.");
        length2offset = file.getFilePointer();
        // The record below is six shorts and two bytes, so this length is filled in as 14.
        file.writeInt(0); // Field length (will be filled in when written)
        // Empty mask record.
        file.writeShort(0);
        file.writeShort(0);
        file.writeShort(0);
        file.writeShort(0);
        file.writeShort(0);
        file.writeShort(0);
        file.writeByte(128);
        file.writeByte(0);
        fileOffset = file.getFilePointer();
        file.seek(length2offset);
        file.writeInt((int) (fileOffset - length2offset - 4));
        file.seek(fileOffset);

        // Write the total length field of the layer and mask section.
        fileOffset = file.getFilePointer();
        file.seek(length1offset);
        file.writeInt((int) (fileOffset - length1offset - 4));
        file.seek(fileOffset);
    }

    /**
     * Writes the channels for all the layers.
     *
     * @param file the file to write to
     */
    private void writeChannels(RandomAccessFile file) throws IOException
    {
        System.out.println("Writing pixel layer data.");

        // Each layer writes its channels in alpha, red, green, blue order, the same order as its
        // channel records. Each channel starts right after the previous one.
        for (int n=0; n<layers.length; n++) {

            System.out.println("Writing image data.");

            long fileOffset;
            long startOffset;
            long length;

            // Allocate buffer for a single scanline of image data.
            final byte[] scanLine = new byte[image.getWidth()];

            // Get a reference to the tiles map for this layer.
            final Map tiles = layers[n].getTiles();

            // Create a PackBits output stream for compressing the data.
            final PackBitsOutputStream packBitsStream = new PackBitsOutputStream(file);

            // Write alpha channel.
            startOffset = file.getFilePointer();
            // A channel's recorded length runs from this compression field through its row table
            // and all its rows.
            file.writeShort(1); // Compression type (1 = PackBits)

            // Skip scanline length field for all the scanlines.
            fileOffset = file.getFilePointer();
            // Row byte-count table, one short per row. It is written as zeros and filled in as
            // each row is compressed.
            for (int y=0; y<image.getHeight(); y++) {
                file.writeShort(0); // One field per scanline.
            }

            // Write image scanlines.
            for (int y=0; y<image.getHeight(); y++) {
                // Tiles are 32×32 pixels, keyed by tile column and row. Example: y = 70 gives tile
                // row 2 and row 6 within it, so that row's pixels start at index 6 × 32 = 192.
                final int y2 = y & 31;
                // Steps a whole tile at a time and fills up to 32 entries; the last tile stops at
                // the end of scanLine.
                for (int x=0; x<scanLine.length; x+=32) {
                    final Tile tile = (Tile) tiles.get(new Point(x >> 5, y >> 5));
                    if (tile != null) {
                        int[] data = tile.getPixels();
                        for (int i=0; i<Math.min(32, scanLine.length - x); i++) {
                            // Alpha is the top byte of the ARGB int. The unsigned shift brings it
                            // down before the cast.
                            scanLine[x + i] = (byte) (data[(y2 << 5) + i] >>> 24);
                        }
                    } else {
                        // Where a layer has no tile, its pixels are written as zeros.
                        Arrays.fill(scanLine, x, Math.min(x + 32, scanLine.length), (byte) 0x00);
                    }
                }
                // Compress scanline with a PackBits encoder.
                long offset1 = file.getFilePointer();
                packBitsStream.write(scanLine);
                // Flushing after each row makes the stream emit everything it has buffered, so
                // offset2 - offset1 is exactly this row's compressed size.
                packBitsStream.flush();
                long offset2 = file.getFilePointer();
                // Write scanline length.
                file.seek(fileOffset + (y << 1));
                // Row y's entry sits 2 × y bytes into the table.
                file.writeShort((short) (offset2 - offset1));
                // Move file position to the location following the scanline.
                file.seek(offset2);
            }
            // This length includes the 2-byte compression field and the row table as well as the
            // data.
            length = file.getFilePointer() - startOffset;
            file.seek(channelOffsets[n][0]);
            file.writeInt((int) length);
            // This equals the pointer before the seek back, so the next channel follows directly.
            file.seek(startOffset + length);

            // Write red channel.
            startOffset = file.getFilePointer();
            file.writeShort(1); // Compression type (1 = PackBits)

            // Skip scanline length field for all the scanlines.
            fileOffset = file.getFilePointer();
            for (int y=0; y<image.getHeight(); y++) {
                file.writeShort(0); // One field per scanline.
            }

            // Write image scanlines.
            for (int y=0; y<image.getHeight(); y++) {
                final int y2 = y & 31;
                for (int x=0; x<scanLine.length; x+=32) {
                    final Tile tile = (Tile) tiles.get(new Point(x >> 5, y >> 5));
                    if (tile != null) {
                        for (int i=0; i<Math.min(32, scanLine.length - x); i++) {
                            // The byte cast keeps the low eight bits, so >> 16 yields red and >> 8
                            // yields green. Blue needs no shift.
                            scanLine[x + i] = (byte) (tile.getPixels()[(y2 << 5) + i] >> 16);
                        }
                    } else {
                        Arrays.fill(scanLine, x, Math.min(x + 32, scanLine.length), (byte) 0x00);
                    }
                }
                long offset1 = file.getFilePointer();
                // Compress scanline with a PackBits encoder.
                packBitsStream.write(scanLine);
                packBitsStream.flush();
                long offset2 = file.getFilePointer();
                // Write scanline length.
                file.seek(fileOffset + (y << 1));
                file.writeShort((short) (offset2 - offset1));
                // Move file position to the location following the scanline.
                file.seek(offset2);
            }
            length = file.getFilePointer() - startOffset;
            file.seek(channelOffsets[n][1]);
            file.writeInt((int) length);
            file.seek(startOffset + length);

            // Write green channel.
            startOffset = file.getFilePointer();
            file.writeShort(1); // Compression type (1 = PackBits)

            // Skip scanline length field for all the scanlines.
            fileOffset = file.getFilePointer();
            for (int y=0; y<image.getHeight(); y++) {
                file.writeShort(0); // One field per scanline.
            }

            // Write image scanlines.
            for (int y=0; y<image.getHeight(); y++) {
                final int y2 = y & 31;
                for (int x=0; x<scanLine.length; x+=32) {
                    final Tile tile = (Tile) tiles.get(new Point(x >> 5, y >> 5));
                    if (tile != null) {
                        for (int i=0; i<Math.min(32, scanLine.length - x); i++) {
                            scanLine[x + i] = (byte) (tile.getPixels()[(y2 << 5) + i] >> 8);
                        }
                    } else {
                        Arrays.fill(scanLine, x, Math.min(x + 32, scanLine.length), (byte) 0x00);
                    }
                }
                long offset1 = file.getFilePointer();
                // Compress scanline with a PackBits encoder.
                packBitsStream.write(scanLine);
                packBitsStream.flush();
                long offset2 = file.getFilePointer();
                // Write scanline length.
                file.seek(fileOffset + (y << 1));
                file.writeShort((short) (offset2 - offset1));
                // Move file position to the location following the scanline.
                file.seek(offset2);
            }
            length = file.getFilePointer() - startOffset;
            file.seek(channelOffsets[n][2]);
            file.writeInt((int) length);
            file.seek(startOffset + length);

            // Write blue channel.
            startOffset = file.getFilePointer();
            file.writeShort(1); // Compression type (1 = PackBits)

            // Skip scanline length field for all the scanlines.
            fileOffset = file.getFilePointer();
            for (int y=0; y<image.getHeight(); y++) {
                file.writeShort(0); // One field per scanline.
            }

            // Write image scanlines.
            for (int y=0; y<image.getHeight(); y++) {
                final int y2 = y & 31;
                for (int x=0; x<scanLine.length; x+=32) {
                    final Tile tile = (Tile) tiles.get(new Point(x >> 5, y >> 5));
                    if (tile != null) {
                        int[] data = tile.getPixels();
                        for (int i=0; i<Math.min(32, scanLine.length - x); i++) {
                            scanLine[x + i] = (byte) data[(y2 << 5) + i];
                        }
                    } else {
                        Arrays.fill(scanLine, x, Math.min(x + 32, scanLine.length), (byte) 0x00);
                    }
                }
                long offset1 = file.getFilePointer();
                // Compress scanline with a PackBits encoder.
                packBitsStream.write(scanLine);
                packBitsStream.flush();
                long offset2 = file.getFilePointer();
                // Write scanline length.
                file.seek(fileOffset + (y << 1));
                file.writeShort((short) (offset2 - offset1));
                // Move file position to the location following the scanline.
                file.seek(offset2);
            }
            length = file.getFilePointer() - startOffset;
            file.seek(channelOffsets[n][3]);
            file.writeInt((int) length);
            file.seek(startOffset + length);
        }
    }

    /**
     * Writes the merged image data as PackBits-compressed red, green, blue
     * and alpha channels.
     */
    private void writeMergedImage(RandomAccessFile file) throws IOException
    {
        System.out.println("Writing image data.");

        long fileOffset1;
        long fileOffset2;
        long fileOffset3;
        long fileOffset4;

        // Get image pixel data.
        final BufferedImage bufferedImage = image;
        // Requires an int-backed raster; any other data buffer type makes this cast throw.
        final DataBufferInt dataBuffer = (DataBufferInt) bufferedImage.getRaster().getDataBuffer();
        final int[] data = dataBuffer.getData();

        // Allocate buffer for a single scanline of image data.
        final byte[] scanLine = new byte[image.getWidth()];

        // The merged image has one compression field for all channels. The row tables of all four
        // channels follow it, before any pixel data.
        file.writeShort(1); // Compression type (1 = PackBits)

        // Remember length field offsets for later.
        fileOffset1 = file.getFilePointer();
        // Four tables of height shorts each, in red, green, blue, alpha order. The planes below
        // are written in that same order.
        for (int y=0; y<image.getHeight(); y++) {
            file.writeShort(0);
        }
        fileOffset2 = file.getFilePointer();
        for (int y=0; y<image.getHeight(); y++) {
            file.writeShort(0);
        }
        fileOffset3 = file.getFilePointer();
        for (int y=0; y<image.getHeight(); y++) {
            file.writeShort(0);
        }
        fileOffset4 = file.getFilePointer();
        for (int y=0; y<image.getHeight(); y++) {
            file.writeShort(0);
        }

        // Create a PackBits output stream for compressing the data.
        PackBitsOutputStream packBitsStream = new PackBitsOutputStream(file);

        // Write red scanlines, filling in scanline length fields as we go.
        for (int y=0; y<image.getHeight(); y++) {
            for (int x=0; x<scanLine.length; x++) {
                // Indexing as y * width + x assumes rows are packed back to back from the start of
                // the data array.
                scanLine[x] = (byte) (data[y * scanLine.length + x] >> 16);
            }
            long offset1 = file.getFilePointer();
            // Compress scanline with a PackBits encoder.
            packBitsStream.write(scanLine);
            packBitsStream.flush();
            long offset2 = file.getFilePointer();
            // Write scanline length.
            file.seek(fileOffset1 + (y << 1));
            file.writeShort((short) (offset2 - offset1));
            // Move file position to the location following the scanline.
            file.seek(offset2);
        }

        // Write green scanlines.
        for (int y=0; y<image.getHeight(); y++) {
            for (int x=0; x<scanLine.length; x++) {
                scanLine[x] = (byte) (data[y * scanLine.length + x] >> 8);
            }
            long offset1 = file.getFilePointer();
            // Compress scanline with a PackBits encoder.
            packBitsStream.write(scanLine);
            packBitsStream.flush();
            long offset2 = file.getFilePointer();
            // Write scanline length.
            file.seek(fileOffset2 + (y << 1));
            file.writeShort((short) (offset2 - offset1));
            // Move file position to the location following the scanline.
            file.seek(offset2);
        }

        // Write blue scanlines.
        for (int y=0; y<image.getHeight(); y++) {
            for (int x=0; x<scanLine.length; x++) {
                scanLine[x] = (byte) data[y * scanLine.length + x];
            }
            long offset1 = file.getFilePointer();
            // Compress scanline with a PackBits encoder.
            packBitsStream.write(scanLine);
            packBitsStream.flush();
            long offset2 = file.getFilePointer();
            // Write scanline length.
            file.seek(fileOffset3 + (y << 1));
            file.writeShort((short) (offset2 - offset1));
            // Move file position to the location following the scanline.
            file.seek(offset2);
        }

        // Write alpha scanlines.
        for (int y=0; y<image.getHeight(); y++) {
            for (int x=0; x<scanLine.length; x++) {
                // Alpha goes last here, unlike the layer records, where it comes first.
                scanLine[x] = (byte) (data[y * scanLine.length + x] >>> 24);
            }
            long offset1 = file.getFilePointer();
            // Compress scanline with a PackBits encoder.
            packBitsStream.write(scanLine);
            packBitsStream.flush();
            long offset2 = file.getFilePointer();
            // Write scanline length.
            file.seek(fileOffset4 + (y << 1));
            file.writeShort((short) (offset2 - offset1));
            // Move file position to the location following the scanline.
            file.seek(offset2);
        }
    }
}
