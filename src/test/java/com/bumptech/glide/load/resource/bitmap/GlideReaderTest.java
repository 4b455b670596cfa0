/*
 * Tests Glide's two ImageReader kinds and StreamBitmapDecoder under Robolectric, on images written
 * on the fly to a temporary folder. image draws a two-colour bitmap, compresses it and, for a
 * nonzero orientation, adds an EXIF tag. assertReads opens a file once per query through a Readers
 * factory, so the stream and descriptor tests share one set of checks. The decoder tests build a
 * Downsampler with the same parser list and array pool, then check the output size, where the
 * colours land, and that a read error reaches the caller.
 */
package com.bumptech.glide.load.resource.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideReaderTest {
    /**
     * Only the default header parser; the readers and the Downsampler built in decoder() all use
     * this list.
     */
    private final List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
    private final ArrayPool arrayPool = new LruArrayPool();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Left half red, right half blue. */
    private File image(Bitmap.CompressFormat format, int orientation) throws IOException {
        // Pixels with x below 200 stay red and the rest turn blue, so column 200 is the first blue
        // one.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 200; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        // Zero writes no EXIF tag, so the PNG reads as unknown orientation; the tag goes into the
        // already compressed file.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * Opens a new reader over a file; each test passes a lambda that picks the reader kind.
     */
    interface Readers {
        ImageReader open(File file) throws IOException;
    }

    /**
     * A new reader for each read: on the JVM, closing a stream over a descriptor closes the
     * descriptor itself, which Android does not.
     */
    private void assertReads(Readers readers) throws IOException {
        File jpeg = image(Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(ImageHeaderParser.ImageType.JPEG, readers.open(jpeg).getImageType());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, readers.open(jpeg).getImageOrientation());
        // The drawn 400 by 300 size is expected even though the tag says rotate 90, so
        // decodeBitmap is expected not to apply the orientation.
        Bitmap bitmap = readers.open(jpeg).decodeBitmap(new BitmapFactory.Options());
        assertEquals(400, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        File png = image(Bitmap.CompressFormat.PNG, 0);
        // An ARGB_8888 bitmap saved as PNG is expected to read as the alpha variant, PNG_A.
        assertEquals(ImageHeaderParser.ImageType.PNG_A, readers.open(png).getImageType());
        assertEquals(ImageHeaderParser.UNKNOWN_ORIENTATION, readers.open(png).getImageOrientation());
    }

    @Test
    public void streamReaderReadsTypeOrientationAndBitmap() throws IOException {
        assertReads(file -> new ImageReader.InputStreamImageReader(new FileInputStream(file), parsers, arrayPool));
    }

    @Test
    public void descriptorReaderReadsTypeOrientationAndBitmap() throws IOException {
        assertReads(file -> new ImageReader.ParcelFileDescriptorImageReader(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), parsers, arrayPool));
    }

    private StreamBitmapDecoder decoder() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        // BitmapPoolAdapter keeps no bitmaps, so each decode allocates a fresh one.
        return new StreamBitmapDecoder(new Downsampler(parsers, metrics, new BitmapPoolAdapter(), arrayPool), arrayPool);
    }

    @Test
    public void streamBitmapDecoderDownsamples() throws IOException {
        byte[] jpeg = Files.readAllBytes(image(Bitmap.CompressFormat.JPEG, 0).toPath());
        // Asking for 100 by 75 from 400 by 300 is a factor of 4 on both sides, and the result is
        // expected at exactly that size.
        Resource<Bitmap> resource = decoder().decode(new ByteArrayInputStream(jpeg), 100, 75, new Options());
        Bitmap bitmap = resource.get();
        assertEquals(100, bitmap.getWidth());
        assertEquals(75, bitmap.getHeight());
        // Column 20 maps back to about 80 of the original, inside the red half; column 80 maps to
        // about 320, inside the blue. The 240 and 15 bounds leave room for JPEG colour error.
        assertTrue(Color.red(bitmap.getPixel(20, 37)) > 240 && Color.blue(bitmap.getPixel(20, 37)) < 15);
        assertTrue(Color.blue(bitmap.getPixel(80, 37)) > 240 && Color.red(bitmap.getPixel(80, 37)) < 15);
    }

    @Test
    public void streamBitmapDecoderPassesOnAReadError() throws IOException {
        byte[] jpeg = Files.readAllBytes(image(Bitmap.CompressFormat.JPEG, 0).toPath());
        // Serves at most 512 bytes per read and throws once more than half the JPEG has been
        // served, so decoding fails midway.
        InputStream failing = new FilterInputStream(new ByteArrayInputStream(jpeg)) {
            private int read;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (read > jpeg.length / 2) {
                    throw new IOException("broken");
                }
                int n = super.read(b, off, Math.min(len, 512));
                // End of stream returns -1; clamping to zero keeps the count from going down.
                read += Math.max(n, 0);
                return n;
            }
        };
        // The decoder must let the stream's own IOException through, with its message intact.
        IOException e = assertThrows(IOException.class, () -> decoder().decode(failing, 100, 75, new Options()));
        assertEquals("broken", e.getMessage());
    }
}
