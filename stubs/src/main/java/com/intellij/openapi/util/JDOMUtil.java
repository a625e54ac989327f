/*
 * Stand-in for the IntelliJ platform's JDOMUtil, for running the plug-in without the IDE: loads an
 * XML document's root element from a path, stream or reader and writes an element as indented
 * UTF-8 XML to a file, with JDOM 2 (relocated to org.jdom in the stubs jar).
 */
package com.intellij.openapi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes JDOM elements.
 */
public final class JDOMUtil {

  private JDOMUtil() {
  }

  /** The root element of the XML file at the path. */
  public static @NotNull Element load(@NotNull Path file) throws JDOMException, IOException {
    try (InputStream in = Files.newInputStream(file)) {
      return load(in);
    }
  }

  /** The root element of the XML the stream holds; the stream is closed. */
  public static @NotNull Element load(@NotNull InputStream stream) throws JDOMException, IOException {
    try (stream) {
      return detach(builder().build(stream));
    }
  }

  /** The root element of the XML the reader holds; the reader is closed. */
  public static @NotNull Element load(@NotNull Reader reader) throws JDOMException, IOException {
    try (reader) {
      return detach(builder().build(reader));
    }
  }

  /** Writes the element as an XML document to the file. */
  public static void write(@NotNull Element element, @NotNull Path file) throws IOException {
    try (OutputStream out = Files.newOutputStream(file)) {
      outputter().output(element, out);
    }
  }

  private static SAXBuilder builder() {
    SAXBuilder builder = new SAXBuilder();
    // No DTDs or external entities: the files are the plug-in's own formats.
    builder.setExpandEntities(false);
    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return builder;
  }

  private static Element detach(Document document) {
    return document.detachRootElement();
  }

  private static XMLOutputter outputter() {
    return new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8").setLineSeparator("\n"));
  }
}
