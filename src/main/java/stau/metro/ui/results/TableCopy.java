/*
 * Builds clipboard content from a table's selected rows. of reads the header names and each
 * selected cell's cellText into string arrays, then formats them twice: as tab-separated text and
 * as an escaped HTML table. The object serves the text for stringFlavor and the HTML for
 * allHtmlFlavor. copy and Provider connect this to the IDE copy action through CopyPasteManager.
 */
package stau.metro.ui.results;

import com.intellij.ide.CopyProvider;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ide.CopyPasteManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Copies a {@link NavigatableTable} to the clipboard: the selected rows as tab-separated text, plus
 * an HTML table.
 */
final class TableCopy implements Transferable {

    /**
     * getTransferDataFlavors returns a clone, so callers cannot change this shared array.
     */
    private static final DataFlavor[] FLAVORS = {DataFlavor.allHtmlFlavor, DataFlavor.stringFlavor};

    private final String text;
    private final String html;

    private TableCopy(@NotNull String text, @NotNull String html) {
        this.text = text;
        this.html = html;
    }

    /* Captures the header and the selected rows as plain strings, then formats them. */
    static @NotNull TableCopy of(@NotNull NavigatableTable table) {
        int columns = table.getColumnCount();
        String[] header = new String[columns];
        for (int column = 0; column < columns; column++) {
            header[column] = table.getColumnName(column);
        }
        // Rows follow the order returned by getSelectedRows, and every row has the same column
        // count as the header.
        List<String[]> rows = Arrays.stream(table.getSelectedRows())
                .mapToObj(row -> {
                    String[] cells = new String[columns];
                    for (int column = 0; column < columns; column++) {
                        cells[column] = table.cellText(row, column);
                    }
                    return cells;
                })
                .toList();
        // Both strings are built right away, so later table changes do not alter what was copied.
        return new TableCopy(text(header, rows), html(header, rows));
    }

    /**
     * Tab-separated lines; tabs and line breaks inside cells become spaces so they don't shift the
     * columns after them.
     */
    static @NotNull String text(@NotNull String[] header, @NotNull List<String[]> rows) {
        StringBuilder text = new StringBuilder();
        appendLine(text, header);
        rows.forEach(row -> appendLine(text, row));
        return text.toString();
    }

    private static void appendLine(StringBuilder text, String[] cells) {
        for (int column = 0; column < cells.length; column++) {
            if (column > 0) {
                text.append('\t');
            }
            // A run of tabs and line breaks collapses to one space, so "a\tb\r\nc" becomes "a b
            // c"; cells must be non-null.
            text.append(cells[column].replaceAll("[\\t\\r\\n]+", " "));
        }
        text.append('\n');
    }

    static @NotNull String html(@NotNull String[] header, @NotNull List<String[]> rows) {
        StringBuilder html = new StringBuilder("<html><body><table>\n");
        appendRow(html, "th", header);
        rows.forEach(row -> appendRow(html, "td", row));
        return html.append("</table></body></html>").toString();
    }

    private static void appendRow(StringBuilder html, String tag, String[] cells) {
        html.append("<tr>");
        for (String cell : cells) {
            html.append('<').append(tag).append('>').append(escape(cell))
                    .append("</").append(tag).append('>');
        }
        html.append("</tr>\n");
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again:
        // "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @NotNull String text() {
        return text;
    }

    @NotNull String html() {
        return html;
    }

    @Override
    public DataFlavor @NotNull [] getTransferDataFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.stringFlavor.equals(flavor) || DataFlavor.allHtmlFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (DataFlavor.stringFlavor.equals(flavor)) {
            return text;
        }
        if (DataFlavor.allHtmlFlavor.equals(flavor)) {
            return html;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    /** Puts the selected rows on the clipboard; a no-op without a selection. */
    static void copy(@NotNull NavigatableTable table) {
        // Without a selection nothing is copied, and the clipboard keeps its previous contents.
        if (table.getSelectedRowCount() > 0) {
            CopyPasteManager.getInstance().setContents(of(table));
        }
    }

    /**
     * Copy provider that copies the table's selected rows.
     */
    static final class Provider implements CopyProvider {

        private final NavigatableTable table;

        Provider(@NotNull NavigatableTable table) {
            this.table = table;
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // Updates run on the event thread because isCopyEnabled reads the Swing table's
            // selection.
            return ActionUpdateThread.EDT;
        }

        @Override
        public void performCopy(@NotNull DataContext dataContext) {
            TableCopy.copy(table);
        }

        @Override
        public boolean isCopyEnabled(@NotNull DataContext dataContext) {
            // Enabled under the same condition copy checks, so an enabled action always copies
            // something.
            return table.getSelectedRowCount() > 0;
        }

        @Override
        public boolean isCopyVisible(@NotNull DataContext dataContext) {
            // Always visible, even when disabled.
            return true;
        }
    }
}
