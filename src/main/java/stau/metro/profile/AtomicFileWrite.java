/*
 * Writes a file so that readers never see it half written: the content goes to a temporary file
 * in the target's directory, which is then moved over the target, atomically where the file
 * system can. When writing or moving fails, the temporary file is deleted and an existing target
 * stays as it was.
 */
package stau.metro.profile;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces a file's content in one step.
 */
public final class AtomicFileWrite {

  /** Writes the content to the temporary file it is given. */
  @FunctionalInterface
  public interface PathWriter {
    void write(@NotNull Path temp) throws IOException;
  }

  private AtomicFileWrite() {
  }

  /**
   * Writes {@code target} through {@code writer}.
   *
   * @param target the file to write; its directory must exist
   * @param writer writes the complete content to the temporary path it is given
   * @throws IOException when writing or moving fails; the target is then left untouched
   */
  public static void writeAtomically(@NotNull Path target, @NotNull PathWriter writer) throws IOException {
    Path temp = createTemp(target.toAbsolutePath());
    try {
      writer.write(temp);
      try {
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException | RuntimeException | Error e) {
      try {
        Files.deleteIfExists(temp);
      } catch (IOException suppressed) {
        e.addSuppressed(suppressed);
      }
      throw e;
    }
  }

  /**
   * A new empty file beside the target, so the move stays within one file system. It is created
   * with the default permissions, unlike Files.createTempFile's owner-only ones, which the target
   * would otherwise take over.
   */
  private static Path createTemp(Path target) throws IOException {
    while (true) {
      Path temp = target.resolveSibling(target.getFileName() + "." + Long.toHexString(ThreadLocalRandom.current().nextLong()) + ".tmp");
      try {
        return Files.createFile(temp);
      } catch (FileAlreadyExistsException e) {
        // Another name is drawn.
      }
    }
  }
}
