/*
 * Passes everything through to the stream it wraps and remembers the first IOException that
 * stream throws. The failure is still thrown to the caller, so a PrintWriter above notices it and
 * sets its error flag, but PrintWriter drops the exception itself; failure() gives it back.
 */
package stau.metro.export;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An output stream that keeps the first write failure of the stream below it.
 */
public final class FailureKeepingStream extends FilterOutputStream {

  private @Nullable IOException failure;

  public FailureKeepingStream(@NotNull OutputStream out) {
    super(out);
  }

  /** The first failure of the wrapped stream, or {@code null} while it has not failed. */
  public @Nullable IOException failure() {
    return failure;
  }

  @Override
  public void write(int b) throws IOException {
    try {
      out.write(b);
    } catch (IOException e) {
      throw kept(e);
    }
  }

  @Override
  public void write(byte @NotNull [] bytes, int offset, int length) throws IOException {
    try {
      out.write(bytes, offset, length);
    } catch (IOException e) {
      throw kept(e);
    }
  }

  @Override
  public void flush() throws IOException {
    try {
      out.flush();
    } catch (IOException e) {
      throw kept(e);
    }
  }

  private IOException kept(IOException e) {
    if (failure == null) {
      failure = e;
    }
    return e;
  }
}
