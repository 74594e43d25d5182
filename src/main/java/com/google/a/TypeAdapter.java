/*
 * Converts values of type T to and from JSON: subclasses supply write and read over streaming
 * writers and readers, and the final helpers build on those two methods. toJsonTree runs write
 * against an in-memory tree writer and returns the element it built, and nullSafe wraps this
 * adapter so that JSON null is handled before any call reaches it.
 */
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
public abstract class TypeAdapter<T> {

    public abstract void write(JsonWriter jsonWriter, T object) throws IOException;

    public abstract T read(JsonReader jsonReader) throws IOException;

    public final JsonElement toJsonTree(T value) {
        try {
            JsonTreeWriter treeWriter = new JsonTreeWriter();
            write(treeWriter, value);
            return treeWriter.get();
        } catch (IOException e) {
            // The tree writer builds in memory, so an IOException here is rethrown as the
            // unchecked JsonIOException and not declared.
            throw new JsonIOException(e);
        }
    }

    /**
     * Returns an adapter that writes and reads JSON null for a null value.
     */
    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter jsonWriter, T object)
                    throws IOException {
                if (object == null) {
                    jsonWriter.nullValue();
                    return;
                }

                TypeAdapter.this.write(jsonWriter, object);
            }

            @Override
            public T read(JsonReader jsonReader) throws IOException {
                // Peeking leaves a non-null token unconsumed, so the wrapped adapter's read still
                // sees it.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                    return null;
                }

                return TypeAdapter.this.read(jsonReader);
            }
        };
    }
}
