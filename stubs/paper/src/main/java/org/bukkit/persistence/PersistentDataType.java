// Stand-in for the Paper server: the value types persistent data holds, each with a letter for the stand-in's files.
package org.bukkit.persistence;

import java.util.function.Function;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class, "b", Byte::valueOf);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class, "l", Long::valueOf);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class, "s", text -> text);

    private final Class<C> type;
    private final String letter;
    private final Function<String, C> parser;

    private PersistentDataType(Class<C> type, String letter, Function<String, C> parser) {
        this.type = type;
        this.letter = letter;
        this.parser = parser;
    }

    public Class<C> getComplexType() { return type; }

    /** Writes a value as its type letter followed by its text, as the stand-in's files keep it. */
    public static String encode(Object value) {
        for (PersistentDataType<?, ?> candidate : new PersistentDataType<?, ?>[]{BYTE, LONG, STRING}) {
            if (candidate.type.isInstance(value)) return candidate.letter + value;
        }
        throw new IllegalArgumentException("No persistent data type for " + value);
    }

    public static Object decode(String text) {
        for (PersistentDataType<?, ?> candidate : new PersistentDataType<?, ?>[]{BYTE, LONG, STRING}) {
            if (text.startsWith(candidate.letter)) return candidate.parser.apply(text.substring(1));
        }
        throw new IllegalArgumentException("No persistent data type for " + text);
    }
}
