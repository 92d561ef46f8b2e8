/*
 * Scans JSON text by moving a shared position through a string: skipValue checks one value
 * recursively, using parseString, expectLiteral and the number rules. skipValue does not skip
 * leading spaces, so skipWhitespace has to run before it, and nothing after the value is examined
 * here. Every failure throws the exception returned by UpdateManifestParser.invalidManifest().
 */
package app.session;

import java.util.HashSet;

import app.lock.UpdateManifestParser;

/** Strict JSON scanner that validates a document without building a tree. */
public final class JsonParser {
    public final String source;
    /**
     * Index of the next unread character; each method moves it forward in place and leaves it just
     * past what it consumed.
     */
    public int position;

    public JsonParser(String value, int start) {
        source = value;
        position = start;
    }

    /**
     * Starts scanning at index 0, the int default.
     */
    public JsonParser(String value) {
        source = value;
    }

    /**
     * Consumes one character only when it matches, so a false result leaves position unchanged and
     * callers can try alternatives such as 'e' and then 'E'.
     */
    public boolean expect(char ch) {
        if (position < source.length() && source.charAt(position) == ch) {
            position++;
            return true;
        }
        return false;
    }

    public boolean peekDigit() {
        return position < source.length() && source.charAt(position) >= '0' && source.charAt(position) <= '9';
    }

    public void expectLiteral(String literal) {
        if (!source.startsWith(literal, position)) throw UpdateManifestParser.invalidManifest();
        position += literal.length();
    }

    /**
     * Decodes a quoted string that starts at position and leaves position just after the closing
     * quote; raw control characters below 0x20, unknown escapes and a missing closing quote all
     * fail.
     */
    public String parseString() {
        if (!expect('"')) throw UpdateManifestParser.invalidManifest();
        var value = new StringBuilder();
        while (true) {
            if (position >= source.length()) throw UpdateManifestParser.invalidManifest();
            char ch = source.charAt(position++);
            if (ch == '"') break;
            if (ch < 0x20) throw UpdateManifestParser.invalidManifest();
            if (ch != '\\') { value.append(ch); continue; }
            if (position >= source.length()) throw UpdateManifestParser.invalidManifest();
            ch = source.charAt(position++);
            switch (ch) {
                case '"', '\\', '/' -> value.append(ch);
                case 'b' -> value.append('\b');
                case 'f' -> value.append('\f');
                case 'n' -> value.append('\n');
                case 'r' -> value.append('\r');
                case 't' -> value.append('\t');
                case 'u' -> {
                    int codePoint = 0;
                    for (int index = 0; index < 4; index++) {
                        if (position >= source.length()) throw UpdateManifestParser.invalidManifest();
                        var digit = source.charAt(position++);
                        int value_ = digit;
                        value_ = value_ < '0' || value_ > '9' ? value_ >= 'a' && value_ <= 'f' ? value_ - 'a' + 10
                                : value_ >= 'A' && value_ <= 'F' ? value_ - 'A' + 10 : -1
                                : value_ - '0';
                        if (value_ < 0) throw UpdateManifestParser.invalidManifest();
                        codePoint = codePoint << 4 | value_;
                    }
                    value.append((char) codePoint);
                }
                default -> throw UpdateManifestParser.invalidManifest();
            }
        }
        // Reject unpaired surrogates in the decoded text.
        for (int index = 0; index < value.length(); index++) {
            char high = value.charAt(index);
            if (Character.isHighSurrogate(high)) {
                if (++index >= value.length()
                        || !Character.isLowSurrogate(value.charAt(index))) {
                    throw UpdateManifestParser.invalidManifest();
                }
            } else if (Character.isLowSurrogate(high)) {
                throw UpdateManifestParser.invalidManifest();
            }
        }
        return value.toString();
    }

    /**
     * depth counts the enclosing containers: the top-level call passes 0, anything nested deeper
     * than 16 fails, and so does a call at the end of the text.
     */
    public void skipValue(int depth) {
        if (depth > 16 || position >= source.length()) throw UpdateManifestParser.invalidManifest();
        var ch = source.charAt(position);
        if (ch == '{') {
            position++;
            skipWhitespace();
            // Names are tracked per object, so {"a":1,"a":2} fails but the same name in two
            // sibling objects passes.
            var names = new HashSet<String>();
            if (!expect('}')) {
                do {
                    skipWhitespace();
                    if (!names.add(parseString())) throw UpdateManifestParser.invalidManifest();
                    skipWhitespace();
                    if (!expect(':')) throw UpdateManifestParser.invalidManifest();
                    skipWhitespace();
                    skipValue(depth + 1);
                    skipWhitespace();
                    if (expect('}')) break;
                    if (!expect(',')) throw UpdateManifestParser.invalidManifest();
                } while (true);
            }
        } else if (ch == '[') {
            position++;
            skipWhitespace();
            if (!expect(']')) {
                do {
                    skipWhitespace();
                    skipValue(depth + 1);
                    skipWhitespace();
                    if (expect(']')) break;
                    if (!expect(',')) throw UpdateManifestParser.invalidManifest();
                } while (true);
            }
        } else if (ch == '"') {
            parseString();
        } else if (ch == 't') {
            expectLiteral("true");
        } else if (ch == 'f') {
            expectLiteral("false");
        } else if (ch == 'n') {
            expectLiteral("null");
        } else {
            // Any other first character is treated as a number: an optional minus, then a single 0
            // or a run of digits starting with 1-9, so "x" and "-" fail here and for "01" only the
            // 0 is consumed.
            expect('-');
            if (!expect('0')) {
                if (position >= source.length() || source.charAt(position) < '1' || source.charAt(position) > '9') {
                    throw UpdateManifestParser.invalidManifest();
                }
                while (peekDigit()) position++;
            }
            if (expect('.')) {
                if (!peekDigit()) throw UpdateManifestParser.invalidManifest();
                while (peekDigit()) position++;
            }
            // The exponent sign is optional but at least one digit must follow, so "1e" and "1e+"
            // fail.
            if (expect('e') || expect('E')) {
                if (!expect('+')) expect('-');
                if (!peekDigit()) throw UpdateManifestParser.invalidManifest();
                while (peekDigit()) position++;
            }
        }
    }

    /**
     * Only space, newline, carriage return and tab are skipped, as in JSON.
     */
    public void skipWhitespace() {
        while (position < source.length()) {
            var ch = source.charAt(position);
            if (ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t') return;
            position++;
        }
    }
}
