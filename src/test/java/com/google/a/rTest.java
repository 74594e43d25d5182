package com.google.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class rTest {
    private final r<Integer> adapter = new r<Integer>() {
        @Override
        public void a(JsonWriter w, Integer v) throws IOException {
            w.value(v);
        }

        @Override
        public Integer b(JsonReader in) throws IOException {
            return in.nextInt();
        }
    };

    @Test
    public void toJsonTreeAndNullSafe() throws Exception {
        assertEquals(42, adapter.a(42).getAsInt());
        r<Integer> safe = adapter.a();
        assertTrue(safe.a((Integer) null).isJsonNull());
        assertNull(safe.b(new JsonReader(new StringReader("null"))));
        assertEquals(Integer.valueOf(7), safe.b(new JsonReader(new StringReader("7"))));
    }
}
