package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.MarkEnforcingInputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.ExceptionPassthroughInputStream;

/**
 * Decodes {@link Bitmap}s from {@link InputStream}s.
 */
public class StreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
  public final Downsampler downsampler;
  public final ArrayPool byteArrayPool;

  public StreamBitmapDecoder(Downsampler downsampler, ArrayPool byteArrayPool) {
    this.downsampler = downsampler;
    this.byteArrayPool = byteArrayPool;
  }

  /**
   * Wraps the source in a RecyclableBufferedInputStream unless it already is one. Only a stream
   * wrapped here is released at the end, so a caller's own buffered stream stays usable after
   * decoding.
   */
  @Override
  public Resource<Bitmap> decode(@NonNull InputStream source, int width, int height,
      @NonNull Options options) throws IOException {
    final RecyclableBufferedInputStream bufferedStream;
    final boolean ownsBufferedStream;
    if (source instanceof RecyclableBufferedInputStream) {
      bufferedStream = (RecyclableBufferedInputStream) source;
      ownsBufferedStream = false;
    } else {
      bufferedStream = new RecyclableBufferedInputStream(source, byteArrayPool);
      ownsBufferedStream = true;
    }

    // Use to retrieve exceptions thrown while reading.
    ExceptionPassthroughInputStream exceptionStream = ExceptionPassthroughInputStream.obtain(bufferedStream);

    // Use to read data.
    MarkEnforcingInputStream invalidatingStream = new MarkEnforcingInputStream(exceptionStream);

    // Callbacks get the buffered stream and the exception wrapper, not invalidatingStream, so they
    // reach the buffer itself.
    DecodeCallbacks callbacks = new DecodeCallbacks(bufferedStream, exceptionStream);
    try {
      return downsampler.decode(invalidatingStream, width, height, options, callbacks);
    } finally {
      // Runs on every path, including when the downsampler throws, so exceptionStream.release() and
      // releasing our own buffer are never skipped.
      exceptionStream.release();
      if (ownsBufferedStream) {
        bufferedStream.release();
      }
    }
  }

  @Override
  public boolean handles(@NonNull InputStream source, @NonNull Options options) {
    return downsampler.handles(source);
  }

  public static class DecodeCallbacks implements Downsampler.DecodeCallbacks {
    public final RecyclableBufferedInputStream stream;
    public final ExceptionPassthroughInputStream exceptionStream;

    public DecodeCallbacks(RecyclableBufferedInputStream stream, ExceptionPassthroughInputStream exceptionStream) {
      this.stream = stream;
      this.exceptionStream = exceptionStream;
    }

    @Override
    public void onObtainBounds() {
      stream.fixMarkLimit();
    }

    /**
     * If exceptionStream recorded an IOException, the decoded bitmap is handed to bitmapPool.put
     * before rethrowing, since the caller never receives it.
     */
    @Override
    public void onDecodeComplete(BitmapPool bitmapPool, Bitmap downsampled) {
      IOException e = exceptionStream.getException();
      if (e != null) {
        if (downsampled != null) {
          bitmapPool.put(downsampled);
        }
        // The IOException leaves rethrowUnchecked as-is. The outer throw is never reached; it only
        // ends the branch.
        throw rethrowUnchecked(e);
      }
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so a checked exception passes out of a method that
      // declares none.
      throw (T) thrown;
    }
  }
}
