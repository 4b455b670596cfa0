package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the orientation and type of an image and decodes it into a {@link Bitmap}.
 */
public interface ImageReader {
  int getImageOrientation() throws IOException;

  @Nullable
  Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException;

  void stopGrowingBuffers();

  ImageHeaderParser.ImageType getImageType() throws IOException;

  /**
   * Reads through the given descriptor. stopGrowingBuffers() releases nothing, so the descriptor stays open
   * after this reader is done and is left to the caller.
   */
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  final class ParcelFileDescriptorImageReader implements ImageReader {
    public final ArrayPool byteArrayPool;
    public final List<ImageHeaderParser> parsers;
    public final ParcelFileDescriptorRewinder reader;

    public ParcelFileDescriptorImageReader(
        ParcelFileDescriptor fileDescriptor,
        List<ImageHeaderParser> parsers,
        ArrayPool byteArrayPool) {
      this.byteArrayPool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      reader = new ParcelFileDescriptorRewinder(fileDescriptor);
    }

    @Override
    public int getImageOrientation() throws IOException {
      return ImageHeaderParserUtils.getOrientation(parsers, reader, byteArrayPool);
    }

    @Nullable
    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
      // No padding output is requested. Options are passed through unchanged to BitmapFactory.
      return BitmapFactory.decodeFileDescriptor(reader.rewindAndGet().getFileDescriptor(), null /*outPadding*/,
          options);
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() throws IOException {
      return ImageHeaderParserUtils.getType(parsers, reader, byteArrayPool);
    }

    @Override
    public void stopGrowingBuffers() {
    }
  }

  /**
   * Reads through an InputStreamRewinder built over the stream and byteArrayPool. Every method goes through
   * reader.rewindAndGet() rather than the raw stream.
   */
  final class InputStreamImageReader implements ImageReader {
    public final ArrayPool byteArrayPool;
    public final List<ImageHeaderParser> parsers;
    public final InputStreamRewinder reader;

    public InputStreamImageReader(InputStream is, List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
      this.byteArrayPool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      reader = new InputStreamRewinder(is, byteArrayPool);
    }

    @Override
    public int getImageOrientation() throws IOException {
      return ImageHeaderParserUtils.getOrientation(parsers, reader.rewindAndGet(), byteArrayPool);
    }

    @Nullable
    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
      return BitmapFactory.decodeStream(reader.rewindAndGet(), null, options);
    }

    @Override
    public void stopGrowingBuffers() {
      // Unlike the descriptor reader, stopGrowingBuffers has work to do here. Call it once decoding and header
      // reads are finished.
      reader.fixMarkLimits();
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() throws IOException {
      return ImageHeaderParserUtils.getType(parsers, reader.rewindAndGet(), byteArrayPool);
    }
  }
}
