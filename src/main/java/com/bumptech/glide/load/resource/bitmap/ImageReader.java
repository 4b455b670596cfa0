package com.bumptech.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser;

import e0.i_2;

import i.k_2;
import i.m_2;

import java.io.InputStream;
import java.util.List;

/**
 * Reads the orientation and type of an image and decodes it into a {@link Bitmap}.
 */
public interface ImageReader {
  int getOrientation();

  @Nullable
  Bitmap decodeBitmap(BitmapFactory.Options options);

  void close();

  ImageHeaderParser.ImageType getImageType();

  /**
   * Reads through the given descriptor. close() releases nothing, so the descriptor stays open
   * after this reader is done and is left to the caller.
   */
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  final class FileDescriptorImageReader implements ImageReader {
    public final l.b_2 byteArrayPool;
    public final List<ImageHeaderParser> parsers;
    public final m_2 reader;

    public FileDescriptorImageReader(
        ParcelFileDescriptor fileDescriptor,
        List<ImageHeaderParser> parsers,
        l.b_2 byteArrayPool) {
      this.byteArrayPool = i_2.d(byteArrayPool);
      this.parsers = i_2.d(parsers);
      reader = new m_2(fileDescriptor);
    }

    @Override
    public int getOrientation() {
      return com.bumptech.glide.load.a_2.a(parsers, reader, byteArrayPool);
    }

    @Nullable
    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) {
      // No padding output is requested. Options are passed through unchanged to BitmapFactory.
      return BitmapFactory.decodeFileDescriptor(reader.a().getFileDescriptor(), null /*outPadding*/,
          options);
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() {
      return com.bumptech.glide.load.a_2.d(parsers, reader, byteArrayPool);
    }

    @Override
    public void close() {
    }
  }

  /**
   * Reads through a k_2 built over the stream and byteArrayPool. Every method goes through
   * reader.a() rather than the raw stream.
   */
  final class StreamImageReader implements ImageReader {
    public final l.b_2 byteArrayPool;
    public final List<ImageHeaderParser> parsers;
    public final k_2 reader;

    public StreamImageReader(InputStream is, List<ImageHeaderParser> parsers, l.b_2 byteArrayPool) {
      this.byteArrayPool = i_2.d(byteArrayPool);
      this.parsers = i_2.d(parsers);
      reader = new k_2(is, byteArrayPool);
    }

    @Override
    public int getOrientation() {
      return com.bumptech.glide.load.a_2.b(parsers, reader.a(), byteArrayPool);
    }

    @Nullable
    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) {
      return BitmapFactory.decodeStream(reader.a(), null, options);
    }

    @Override
    public void close() {
      // Unlike the descriptor reader, close has work to do here. Call it once decoding and header
      // reads are finished.
      reader.c();
    }

    @Override
    public ImageHeaderParser.ImageType getImageType() {
      return com.bumptech.glide.load.a_2.e(parsers, reader.a(), byteArrayPool);
    }
  }
}
