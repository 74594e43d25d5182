package com.google.a;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Converts objects of type T to and from JSON.
 */
public abstract class r<T> {

    public abstract void a(JsonWriter jsonWriter, T object) throws IOException;

    public abstract T b(JsonReader jsonReader) throws IOException;

    public final JsonElement a(T value) {
        try {
            JsonTreeWriter treeWriter = new JsonTreeWriter();
            a(treeWriter, value);
            return treeWriter.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    /**
     * Returns an adapter that writes and reads JSON null for a null value.
     */
    public final r<T> a() {
        return new r<T>() {
            @Override
            public void a(JsonWriter jsonWriter, T object)
                    throws IOException {
                if (object == null) {
                    jsonWriter.nullValue();
                    return;
                }

                r.this.a(jsonWriter, object);
            }

            @Override
            public T b(JsonReader jsonReader) throws IOException {
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                    return null;
                }

                return r.this.b(jsonReader);
            }
        };
    }
}
