/*
 * Streams JSON tokens straight to a PrintWriter and tracks nesting on a stack of Level entries,
 * one per open container. A member is written as name followed by exactly one value or begin call;
 * an array element is a bare value or begin call. The afterName flag tells the next value that its
 * separator and indentation were already written by name. Begin and end calls must balance, and
 * name needs an open container on the stack.
 */
package stau.metro.export;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Minimal streaming writer for the JSON export.
 *
 * <p>Containers are either multi-lined (one member per line, two-space
 * indentation) or compact (all members on one line) — a compact object also
 * forces compact containers nested below it. Structural separators are placed
 * once, before each member and element, independent of how the call sites
 * interleave their calls.
 */
final class JsonWriter {
    private static final String INDENT = "  ";

    /**
     * One entry per open container. Its hasMembers flag decides whether a comma precedes the next
     * entry and whether the closing bracket moves to its own line.
     */
    private static final class Level {
        private final boolean compact;
        private boolean hasMembers = false;

        private Level(boolean compact) {
            this.compact = compact;
        }
    }

    private final PrintWriter out;
    private final Deque<Level> levels = new ArrayDeque<>();
    /**
     * Set by name and cleared by the value that completes the member.
     */
    private boolean afterName = false;

    JsonWriter(@NotNull PrintWriter out) {
        this.out = out;
    }

    JsonWriter beginObject() {
        return beginObject(false);
    }

    JsonWriter beginObject(boolean compact) {
        return begin('{', compact);
    }

    JsonWriter endObject() {
        return end('}');
    }

    JsonWriter beginArray() {
        return beginArray(false);
    }

    JsonWriter beginArray(boolean compact) {
        return begin('[', compact);
    }

    JsonWriter endArray() {
        return end(']');
    }

    private JsonWriter begin(char open, boolean compact) {
        // The opening bracket is itself a value, so it takes the separator and indentation of the
        // container it sits in.
        beforeValue();
        out.print(open);
        // Compactness is inherited: a container opened inside a compact one is compact even when
        // multi-line was requested.
        levels.push(new Level(compact || !levels.isEmpty() && levels.peek().compact));
        return this;
    }

    private JsonWriter end(char close) {
        Level level = levels.pop();
        // An empty multi-line container closes on the same line as {} or []. Otherwise the closing
        // bracket goes on a new line at the parent's depth, which is the stack size after the pop.
        if (level.hasMembers && !level.compact) {
            out.print('\n');
            indent(levels.size());
        }
        out.print(close);
        // Closing the outermost container ends the document with a newline.
        if (levels.isEmpty()) {
            out.print('\n');
        }
        return this;
    }

    JsonWriter name(@NonNls @NotNull String name) {
        separate();
        string(name);
        out.print(": ");
        afterName = true;
        return this;
    }

    JsonWriter value(@Nullable String value) {
        // A null string becomes the JSON literal null rather than a quoted string.
        if (value == null) {
            return nullValue();
        }
        beforeValue();
        string(value);
        return this;
    }

    JsonWriter value(boolean value) {
        beforeValue();
        out.print(value);
        return this;
    }

    JsonWriter value(long value) {
        beforeValue();
        out.print(value);
        return this;
    }

    /** Writes a pre-formatted numeric literal verbatim. */
    JsonWriter number(@NonNls @NotNull String number) {
        beforeValue();
        out.print(number);
        return this;
    }

    JsonWriter nullValue() {
        beforeValue();
        out.print("null");
        return this;
    }

    private void beforeValue() {
        // A value directly after name belongs to that member, so only the flag is cleared. A value
        // with no open container gets no separator.
        if (afterName) {
            afterName = false;
        } else if (!levels.isEmpty()) {
            separate();
        }
    }

    private void separate() {
        Level level = levels.peek();
        if (level.hasMembers) {
            // Compact containers put a space after the comma; multi-line ones follow it with a
            // newline instead.
            out.print(level.compact ? ", " : ",");
        }
        level.hasMembers = true;
        if (!level.compact) {
            out.print('\n');
            // Indentation equals the stack depth: a member of the root object gets two spaces, and
            // a member one level deeper gets four.
            indent(levels.size());
        }
    }

    private void indent(int depth) {
        for (int i = 0; i < depth; i++) {
            out.print(INDENT);
        }
    }

    private void string(String text) {
        out.print('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.print("\\\"");
                case '\\' -> out.print("\\\\");
                case '\b' -> out.print("\\b");
                case '\f' -> out.print("\\f");
                case '\n' -> out.print("\\n");
                case '\r' -> out.print("\\r");
                case '\t' -> out.print("\\t");
                default -> {
                    // Control characters, DEL and the LINE / PARAGRAPH
                    // SEPARATOR characters are written as unicode escapes.
                    if (c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) {
                        out.print(String.format("\\u%04x", (int) c));
                    } else if (Character.isHighSurrogate(c) && i + 1 < text.length()
                               && Character.isLowSurrogate(text.charAt(i + 1))) {
                        // Genuine pairs pass through; unpaired surrogates
                        // are replaced rather than emitted raw.
                        out.print(c);
                        // The pre-increment consumes the low surrogate, so the loop does not visit
                        // it again.
                        out.print(text.charAt(++i));
                    } else if (Character.isSurrogate(c)) {
                        // An unpaired surrogate is replaced with U+FFFD.
                        out.print('\uFFFD');
                    } else {
                        out.print(c);
                    }
                }
            }
        }
        out.print('"');
    }
}
