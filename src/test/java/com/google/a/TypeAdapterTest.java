/*
 * Exercises TypeAdapter's toJsonTree and nullSafe with a bare Integer adapter that writes the
 * value and reads nextInt. 42 becomes a tree that reads back as 42, and the null-safe wrapper
 * writes null as JSON null, reads JSON null as null and still reads 7.
 */
package com.google.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class TypeAdapterTest {
    private final TypeAdapter<Integer> adapter = new TypeAdapter<Integer>() {
        @Override
        public void write(JsonWriter w, Integer v) throws IOException {
            w.value(v);
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            return in.nextInt();
        }
    };

    @Test
    public void toJsonTreeAndNullSafe() throws Exception {
        assertEquals(42, adapter.toJsonTree(42).getAsInt());
        TypeAdapter<Integer> safe = adapter.nullSafe();
        assertTrue(safe.toJsonTree((Integer) null).isJsonNull());
        // The inner read would call nextInt on a JSON null, so this null answer comes from the
        // nullSafe wrapper.
        assertNull(safe.read(new JsonReader(new StringReader("null"))));
        assertEquals(Integer.valueOf(7), safe.read(new JsonReader(new StringReader("7"))));
    }
}
