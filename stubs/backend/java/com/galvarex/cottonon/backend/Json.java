// Part of the stand-in backend (see BackendServer): a minimal JSON reader and writer with only the
// JDK, so the server does not need Android's org.json. Objects become LinkedHashMap (key order
// kept), arrays ArrayList, numbers Long (no '.', 'e' or 'E') or Double, and JSON null is Java null.
package com.galvarex.cottonon.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String _text;
    private int _pos;

    private Json(String text) {
        _text = text;
    }

    public static Object parse(String text) {
        Json parser = new Json(text);
        parser.skipSpace();
        Object value = parser.readValue();
        parser.skipSpace();
        if (parser._pos != text.length()) {
            throw parser.error("trailing text");
        }
        return value;
    }

    public static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private Object readValue() {
        if (_pos >= _text.length()) {
            throw error("unexpected end");
        }
        char c = _text.charAt(_pos);
        switch (c) {
            case '{': return readObject();
            case '[': return readArray();
            case '"': return readString();
            case 't': expect("true"); return Boolean.TRUE;
            case 'f': expect("false"); return Boolean.FALSE;
            case 'n': expect("null"); return null;
            default: return readNumber();
        }
    }

    private Map<String, Object> readObject() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        _pos++;
        skipSpace();
        if (peek() == '}') {
            _pos++;
            return map;
        }
        while (true) {
            skipSpace();
            if (peek() != '"') {
                throw error("expected a key");
            }
            String key = readString();
            skipSpace();
            if (peek() != ':') {
                throw error("expected ':'");
            }
            _pos++;
            skipSpace();
            map.put(key, readValue());
            skipSpace();
            char c = peek();
            _pos++;
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                throw error("expected ',' or '}'");
            }
        }
    }

    private List<Object> readArray() {
        List<Object> list = new ArrayList<Object>();
        _pos++;
        skipSpace();
        if (peek() == ']') {
            _pos++;
            return list;
        }
        while (true) {
            skipSpace();
            list.add(readValue());
            skipSpace();
            char c = peek();
            _pos++;
            if (c == ']') {
                return list;
            }
            if (c != ',') {
                throw error("expected ',' or ']'");
            }
        }
    }

    private String readString() {
        StringBuilder out = new StringBuilder();
        _pos++;
        while (true) {
            if (_pos >= _text.length()) {
                throw error("unterminated string");
            }
            char c = _text.charAt(_pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = _text.charAt(_pos++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    out.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
                    _pos += 4;
                    break;
                default: out.append(e); // \" \\ \/
            }
        }
    }

    private Object readNumber() {
        int start = _pos;
        while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0) {
            _pos++;
        }
        String literal = _text.substring(start, _pos);
        if (literal.isEmpty()) {
            throw error("unexpected character");
        }
        if (literal.indexOf('.') < 0 && literal.indexOf('e') < 0 && literal.indexOf('E') < 0) {
            return Long.valueOf(literal);
        }
        return Double.valueOf(literal);
    }

    private void expect(String word) {
        if (!_text.startsWith(word, _pos)) {
            throw error("expected " + word);
        }
        _pos += word.length();
    }

    private char peek() {
        if (_pos >= _text.length()) {
            throw error("unexpected end");
        }
        return _text.charAt(_pos);
    }

    private void skipSpace() {
        while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
            _pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("JSON: " + message + " at " + _pos);
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<Object>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
            out.append(value);
        } else if (value instanceof Number) {
            // JSON has no NaN or infinity, so they are written as null and parse back as null, not
            // as a number.
            double d = ((Number) value).doubleValue();
            // Kept with a '.', so a reader that types numbers (as org.json does) sees a double.
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : Double.toString(d));
        } else {
            // Any other object is written as the text of its toString(), so it reads back as a
            // String.
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
