package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import e0.g_2;

import h.d_2;
import h.e_2;

import java.io.IOException;
import java.io.InputStream;

import k.j_2;

/**
 * Decodes {@link Bitmap}s from {@link InputStream}s.
 */
public class StreamBitmapDecoder implements e_2<InputStream, Bitmap> {
  public final com.bumptech.glide.load.resource.bitmap.a_2 downsampler;
  public final l.b_2 byteArrayPool;

  public StreamBitmapDecoder(com.bumptech.glide.load.resource.bitmap.a_2 downsampler, l.b_2 byteArrayPool) {
    this.downsampler = downsampler;
    this.byteArrayPool = byteArrayPool;
  }

  /**
   * Wraps the source in a RecyclableBufferedInputStream unless it already is one. Only a stream
   * wrapped here is released at the end, so a caller's own buffered stream stays usable after
   * decoding.
   */
  @Override
  public j_2<Bitmap> a(@NonNull InputStream source, int width, int height,
      @NonNull d_2 options) {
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
    e0.c_2 exceptionStream = e0.c_2.c(bufferedStream);

    // Use to read data.
    g_2 invalidatingStream = new g_2(exceptionStream);

    // Callbacks get the buffered stream and the exception wrapper, not invalidatingStream, so they
    // reach the buffer itself.
    DecodeCallbacks callbacks = new DecodeCallbacks(bufferedStream, exceptionStream);
    try {
      return downsampler.g(invalidatingStream, width, height, options, callbacks);
    } finally {
      // Runs on every path, including when the downsampler throws, so exceptionStream.d() and
      // releasing our own buffer are never skipped.
      exceptionStream.d();
      if (ownsBufferedStream) {
        bufferedStream.d();
      }
    }
  }

  @Override
  public boolean b(@NonNull InputStream source, @NonNull d_2 options) {
    return downsampler.p(source);
  }

  public static class DecodeCallbacks implements com.bumptech.glide.load.resource.bitmap.a_2.b_2 {
    public final RecyclableBufferedInputStream stream;
    public final e0.c_2 exceptionStream;

    public DecodeCallbacks(RecyclableBufferedInputStream stream, e0.c_2 exceptionStream) {
      this.stream = stream;
      this.exceptionStream = exceptionStream;
    }

    @Override
    public void b() {
      stream.c();
    }

    /**
     * If exceptionStream recorded an IOException, the decoded bitmap is handed to bitmapPool.b
     * before rethrowing, since the caller never receives it.
     */
    @Override
    public void a(l.d_2 bitmapPool, Bitmap downsampled) {
      IOException e = exceptionStream.b();
      if (e != null) {
        if (downsampled != null) {
          bitmapPool.b(downsampled);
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
