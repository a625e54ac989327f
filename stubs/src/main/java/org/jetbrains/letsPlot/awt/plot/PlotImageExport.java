/*
 * Stand-in for the lets-plot object org.jetbrains.letsPlot.awt.plot.PlotImageExport, for running
 * the plug-in without the IDE: draws a raw plot spec with Java2D into an image of the size asked
 * times the scaling factor and encodes it (PNG only here).
 */
package org.jetbrains.letsPlot.awt.plot;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.letsPlot.awt.canvas.FontManager;
import org.jetbrains.letsPlot.commons.geometry.DoubleVector;
import org.jetbrains.letsPlot.core.util.PlotExportCommon;

import standin.plot.PlotCanvas;
import standin.plot.PlotSpec;

/** Raster image export. */
public final class PlotImageExport {
  public static final PlotImageExport INSTANCE = new PlotImageExport();

  private PlotImageExport() {
  }

  /**
   * The encoded image: plotSize (pixels) times scalingFactor. targetDPI is not written into the
   * file. An unusable spec throws IllegalStateException with the reason.
   */
  public @NotNull ImageData buildImageFromRawSpecs(@NotNull Map<String, Object> plotSpec, @NotNull Format format, int scalingFactor,
                                                   @Nullable Number targetDPI, @NotNull DoubleVector plotSize,
                                                   @NotNull PlotExportCommon.SizeUnit unit, @NotNull FontManager fontManager) {
    try {
      PlotSpec spec = PlotSpec.read(PlotSpec.process(plotSpec));
      return new ImageData(PlotCanvas.png(spec, plotSize.getX(), plotSize.getY(), Math.max(1, scalingFactor)));
    }
    catch (IllegalArgumentException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** An image format. */
  public abstract static sealed class Format permits Format.PNG {
    /** Portable Network Graphics. */
    public static final class PNG extends Format {
      public static final PNG INSTANCE = new PNG();

      private PNG() {
      }
    }
  }

  /** The encoded bytes of an exported image. */
  public static final class ImageData {
    private final byte[] bytes;

    ImageData(byte @NotNull [] bytes) {
      this.bytes = bytes;
    }

    public byte @NotNull [] getBytes() {
      return bytes;
    }
  }
}
