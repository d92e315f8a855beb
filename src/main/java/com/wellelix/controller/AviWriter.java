package com.wellelix.controller;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * This class provides support for saving a sequence of frames
 * to an uncompressed video stream in an AVI file. All frames must
 * be the same size (width and height) - the first one added sets
 * the required frame size for all others. 
 */
final class AviWriter {
    private final static byte[] riffTag = new byte[]{0x52, 0x49, 0x46, 0x46};
    private final static byte[] aviTag = new byte[]{0x41, 0x56, 0x49, 0x20};
    private final static byte[] listTag = new byte[]{0x4c, 0x49, 0x53, 0x54};
    private final static byte[] hdrlTag = new byte[]{0x68, 0x64, 0x72, 0x6c};
    private final static byte[] avihTag = new byte[]{0x61, 0x76, 0x69, 0x68};
    private final static byte[] strlTag = new byte[]{0x73, 0x74, 0x72, 0x6c};
    private final static byte[] strhTag = new byte[]{0x73, 0x74, 0x72, 0x68};
    private final static byte[] vidsTag = new byte[]{0x76, 0x69, 0x64, 0x73};
    private final static byte[] dibTag = new byte[]{0x44, 0x49, 0x42, 0x20};
    private final static byte[] strfTag = new byte[]{0x73, 0x74, 0x72, 0x66};
    private final static byte[] moviTag = new byte[]{0x6d, 0x6f, 0x76, 0x69};
    private final static byte[] chunkDbTag = new byte[]{0x30, 0x30, 0x64, 0x62};
    private final static byte[] idx1Tag = new byte[]{0x69, 0x64, 0x78, 0x31};
    
    private RandomAccessFile file = null;
    private int frameRate = 0;
    private int frameCount = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    
    private int[] pixelBuffer = null;
    private byte[] frameBuffer = null;
    private byte[] emptyFrameBuffer = null;
    private int[] indexOffsets = null;
    private int[] indexSizes = null;
    /**
     * Width, height and the pixel, frame and index buffers stay zero or null until the first
     * addFrame, so the first frame fixes the size of every later one.
     */
    private MediaTracker mediaTracker = null;
    
    /**
     * Constructs an AVI writer.
     */
    public AviWriter() {
        mediaTracker = new MediaTracker(new Frame());
    }
    
    /**
     * Opens the AVI file for writing.
     * 
     * @param fileName The name of the file to create for the AVI stream.
     * @param frameRate The frame rate of the AVI stream.
     * @throws IOException An I/O error occured.
     */
    public final synchronized void open(String fileName, int frameRate) throws IOException {
        if (fileName == null)
            throw new IllegalArgumentException();
        
        // A zero rate would divide by zero in writeHeader, and the upper bound keeps the
        // microseconds-per-frame value at 1000 or more.
        if (frameRate <= 0 || frameRate > 1000)
            throw new IllegalArgumentException();
        
        try {
            close();
            // Opening a FileOutputStream first truncates any existing file, so data left from a
            // longer old file never ends up after the new stream.
            new FileOutputStream(fileName).close();
            file = new RandomAccessFile(fileName, "rw");
            this.frameRate = frameRate;
        } catch (IOException e) {
            try {
                close();
            } catch (Exception e2) {
            }
            
            throw e;
        }
    }
    
    /**
     * Closes the AVI file.
     * 
     * @throws IOException An I/O error occured.
     */
    public final synchronized void close() throws IOException {
        try {
            if (frameCount > 0) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(4104);
                
                /*
                 * First, write the index block. The entries are buffered
                 * and each block of 256 entries (4096 bytes) is written
                 * to the file as needed.
                 */
                
                output.write(idx1Tag);
                // Each index entry is four dwords, 16 bytes, so the idx1 length is frameCount
                // times 16.
                writeDword(output, frameCount << 4);
                
                for (int i = 0; i < frameCount; i++) {
                    // The buffered entries are written out every 256 entries, 4096 bytes, so the
                    // buffer never grows much past its 4104-byte start size, which is the 8-byte
                    // idx1 header plus one block.
                    if (i > 0 && (i & 0xff) == 0) {
                        file.write(output.toByteArray());
                        output.reset();
                    }
                    
                    output.write(chunkDbTag);
                    // The flag value 0x10 marks a frame holding pixel data; empty frames, which
                    // have size 0, carry no flag.
                    writeDword(output, indexSizes[i] > 0 ? 0x00000010 : 0x00000000);
                    writeDword(output, indexOffsets[i]);
                    writeDword(output, indexSizes[i]);
                }
                
                if (output.size() > 0) {
                    file.write(output.toByteArray());
                }
                
                /*
                 * Go back to the start of the file, and write the header
                 * blocks now we have all the necessary data.
                 */
                
                writeHeader();
            }
        } finally {
            // The file is closed and all state is reset even when writing the index or header
            // fails, so the writer can be opened again.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
            
            file = null;
            frameRate = 0;
            frameCount = 0;
            frameWidth = 0;
            frameHeight = 0;
            
            pixelBuffer = null;
            frameBuffer = null;
            emptyFrameBuffer = null;
            indexOffsets = null;
            indexSizes = null;
        }
    }
    
    /**
     * Adds a frame to this stream, based on the specified image.
     * 
     * @param image The image containing the data of the
     *  frame to store.
     * @throws IOException An I/O error occured.
     */
    public final synchronized void addFrame(Image image) throws IOException {
        if (file == null)
            throw new IllegalStateException();
        
        if (image == null)
            throw new IllegalArgumentException();
        
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        
        // Images that are not fully loaded report -1 for their size, so this waits for loading; if
        // the wait is interrupted, the check below rejects the frame.
        if (w <= 0 || h <= 0) {
            /*
             * Force the image to be loaded so the reported width and
             * height are known.
             */
            
            mediaTracker.addImage(image, 0);
            
            try {
                mediaTracker.waitForAll();
                w = image.getWidth(null);
                h = image.getHeight(null);
            } catch (InterruptedException e) {
            } finally {
                mediaTracker.removeImage(image);
            }
        }
        
        if (w <= 0 || h <= 0)
            throw new IOException();
        
        // Each pixel is 16-bit, so rows of odd width get 2 bytes of padding to a multiple of 4 bytes.
        int padding = (w & 1) << 1;
        
        // Initialise the buffers for subsequent frames if necessary.
        if (frameWidth == 0) {
            frameWidth = w;
            frameHeight = h;
            
            pixelBuffer = new int[w * h];
            // Each frame is 2 bytes per pixel plus row padding, plus 8 bytes kept in front for the
            // chunk header that writeChunk fills in. For example, a 3x2 frame takes (6 + 2) * 2 +
            // 8 = 24 bytes.
            frameBuffer = new byte[(((w << 1) + padding) * h) + 8];
            emptyFrameBuffer = new byte[8];
            indexOffsets = new int[4096];
            indexSizes = new int[4096];
            
            // A header is written straight away to reserve its space at the start of the file, so
            // the frame chunks that follow land after it.
            writeHeader();
        }
        
        if (w != frameWidth || h != frameHeight)
            throw new IOException();
        
        // Read all the pixel data for the image into the buffer.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, pixelBuffer, 0, w);
        try {
            // A false return means the image's pixels could not all be read.
            if (!grabber.grabPixels())
                throw new IOException();
        } catch (InterruptedException e) {
            throw new IOException();
        }

        /*
         * Convert the frame image data into 16-bit data,
         * and store it in the AVI stream.
         */
        
        int ptr = 8;
        // Rows are read from the bottom of the image up, because the bitmap data is stored
        // bottom-up.
        int pos = w * h;
        
        for (int y = 0; y < h; y++) {
            int start = pos - w;
            
            for (int x = 0; x < w; x++) {
                int value = pixelBuffer[start++];
                
                // ARGB is packed into little-endian RGB565: the top 5 bits of blue and the low 3
                // bits of green's top 6 go in the first byte, and green's high 3 bits and red's
                // top 5 go in the second.
                frameBuffer[ptr++] = (byte)((value >>> 3) & 0x1f | (value >>> 5) & 0xe0);
                frameBuffer[ptr++] = (byte)((value >>> 13) & 0x07 | (value >>> 16) & 0xf8);
            }
            
            for (int x = 0; x < padding; x++) {
                frameBuffer[ptr++] = 0x00;
            }
            
            pos = start - w;
        }
        
        writeChunk(frameBuffer);
    }
    
    /**
     * Adds an empty frame into this stream. If an attempt is made
     * to write an empty frame before any frames have been written,
     * an exception is generated.
     * 
     * @throws IOException An I/O error occured.
     */
    public final synchronized void writeEmptyFrame() throws IOException {
        if (file == null || frameCount == 0)
            throw new IllegalStateException();
        
        // The empty buffer holds only the 8-byte header, so the written chunk has size 0.
        writeChunk(emptyFrameBuffer);
    }
    
    /**
     * Duplicates the last frame written to this stream.
     * If an attempt is made to write a duplicate of a
     * non-existent frame, an error occurs.
     * 
     * @throws IOException An I/O error occured.
     */
    public final synchronized void writeDuplicateFrame() throws IOException {
        if (file == null || frameCount == 0)
            throw new IllegalStateException();
        
        // This writes the buffer again, still holding the last converted frame's pixels.
        writeChunk(frameBuffer);
    }
    
    /**
     * Reports the open state of this writer.
     * 
     * @return True if this writer is open, false otherwise.
     */
    public final synchronized boolean isOpen() {
        return (file != null);
    }
    
    /**
     * Returns the number of frames this writer has saved.
     * 
     * @return The number of frames written by this writer.
     */
    public final synchronized int getFrameCount() {
        return frameCount;
    }
    
    /**
     * Writes a chunk of data to the AVI file. The data is
     * assumed to represent a frame's worth of data. Updates
     * the index table with data describing the offset and
     * size of the data stored in the file stream.
     * <p>
     * The first 8 bytes are overwritten as part of this process,
     * so this method won't work unless there are at least 8 bytes
     * of leading data to overwrite.
     * 
     * @param chunk The array of data to write to the stream.
     * @throws IOException An I/O error occured.
     */
    private void writeChunk(byte[] chunk) throws IOException {
        // Each frame's offset is the previous offset plus its data size plus the 8-byte chunk
        // header, counted from the start of the movi list's type tag; the first frame sits at 4,
        // just after that tag. For example, two 100-byte frames land at offsets 4 and 112.
        int offset = frameCount > 0
            ? indexOffsets[frameCount - 1] + indexSizes[frameCount - 1] + 8
            : 4;
        int size = chunk.length - 8;
        
        // The index grows in steps of 4096 entries, copying the existing entries, so recording
        // length is limited only by memory and int file offsets.
        if (indexOffsets.length == frameCount) {
            int[] newOffsets = new int[frameCount + 4096];
            int[] newSizes = new int[frameCount + 4096];
            
            System.arraycopy(indexOffsets, 0, newOffsets, 0, frameCount);
            System.arraycopy(indexSizes, 0, newSizes, 0, frameCount);
            
            indexOffsets = newOffsets;
            indexSizes = newSizes;
        }
        
        chunk[0] = chunkDbTag[0];
        chunk[1] = chunkDbTag[1];
        chunk[2] = chunkDbTag[2];
        chunk[3] = chunkDbTag[3];
        // The chunk length is stored little endian in the header bytes, and the size excludes
        // those 8 header bytes.
        chunk[4] = (byte)size;
        chunk[5] = (byte)(size >>> 8);
        chunk[6] = (byte)(size >>> 16);
        chunk[7] = (byte)(size >>> 24);
        
        file.write(chunk, 0, size + 8);
        
        indexOffsets[frameCount] = offset;
        indexSizes[frameCount] = size;
        frameCount++;
    }
    
    /**
     * Writes the AVI header structure to the start of the file.
     * 
     * @throws IOException An I/O error occured.
     */
    private void writeHeader() throws IOException {
        // The RIFF length leaves out the 8-byte RIFF tag and length field.
        int fileSize = (int)file.length();
        
        if (fileSize > 0)
            fileSize -= 8;
        
        int offset = frameCount > 0
            ? indexOffsets[frameCount - 1] + indexSizes[frameCount - 1] + 8
            : 4;
        int usecPerFrame = 1000000 / frameRate;
        int frameSize = frameBuffer.length - 8;
        
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        
        output.write(riffTag);
            writeDword(output, fileSize);
            output.write(aviTag);
            output.write(listTag);
                // The hdrl list length matches the fixed number of bytes written below it up to
                // the movi list, so any field added or removed here must be counted again.
                writeDword(output, 192 + 12);
                output.write(hdrlTag);
                output.write(avihTag);
                    writeDword(output, 56);
                    writeDword(output, usecPerFrame);
                    writeDword(output, 0);
                    writeDword(output, 0);
                    writeDword(output, 16);
                    writeDword(output, frameCount);
                    writeDword(output, 0);
                    writeDword(output, 1);
                    writeDword(output, 0);
                    writeDword(output, frameWidth);
                    writeDword(output, frameHeight);
                    writeDword(output, 0);
                    writeDword(output, 0);
                    writeDword(output, 0);
                    writeDword(output, 0);
                output.write(listTag);
                    writeDword(output, 128);
                    output.write(strlTag);
                    output.write(strhTag);
                        writeDword(output, 56);
                        output.write(vidsTag);
                        output.write(dibTag);
                        writeDword(output, 0);
                        writeDword(output, 0);
                        writeDword(output, 0);
                        writeDword(output, 1);
                        writeDword(output, frameRate);
                        writeDword(output, 0);
                        writeDword(output, frameCount);
                        writeDword(output, 0);
                        // 0xffffffff in this field stands for the default quality.
                        writeDword(output, 0xffffffff);
                        writeDword(output, 0);
                        writeWord(output, 0);
                        writeWord(output, 0);
                        writeWord(output, frameWidth);
                        writeWord(output, frameHeight);
                    output.write(strfTag);
                        writeDword(output, 52);
                        writeDword(output, 40);
                        writeDword(output, frameWidth);
                        writeDword(output, frameHeight);
                        writeWord(output, 1);
                        writeWord(output, 16);
                        // A compression value of 3 together with the three masks below describes
                        // 16-bit pixels in the 5-6-5 layout that addFrame produces.
                        writeDword(output, 3);
                        writeDword(output, frameSize);
                        writeDword(output, 0);
                        writeDword(output, 0);
                        writeDword(output, 0);
                        writeDword(output, 0);
                        writeDword(output, 0x0000f800);
                        writeDword(output, 0x000007e0);
                        writeDword(output, 0x0000001f);
                output.write(listTag);
                    writeDword(output, offset);
                    output.write(moviTag);
        
        file.seek(0);
        file.write(output.toByteArray());
    }
    
    /**
     * Writes the specified value as a 16-bit word
     * to the specified output stream.
     * 
     * @param output The output stream to write the
     *  data to.
     * @param value The value to write.
     */
    private static void writeWord(OutputStream output, int value) throws IOException {
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
    }
    
    /**
     * Writes the specified value as a 32-bit dword
     * to the specified output stream. All dwords are
     * stored as little endian.
     * 
     * @param output The output stream to write the
     *  data to.
     * @param value The value to write.
     */
    private static void writeDword(OutputStream output, int value) throws IOException {
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
        output.write((value >>> 16) & 0xff);
        output.write(value >>> 24);
    }
}
