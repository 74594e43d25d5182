package com.google.a;

import com.google.a.b.a.JsonTreeWriter;
import com.google.a.d.JsonReader;
import com.google.a.d.JsonToken;
import com.google.a.d.JsonWriter;

import java.io.IOException;

/**
 * Converts objects of type T to and from JSON.
 */
public abstract class r<T> {

    public abstract void a(JsonWriter jsonWriter, T object) throws IOException;

    public abstract T b(JsonReader jsonReader);

    public final JsonElement a(T value) {
        try {
            JsonTreeWriter treeWriter = new JsonTreeWriter();
            a(treeWriter, value);
            return treeWriter.a();
        } catch (IOException e) {
            throw new j(e);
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
                    jsonWriter.f();
                    return;
                }

                r.this.a(jsonWriter, object);
            }

            @Override
            public T b(JsonReader jsonReader) {
                if (jsonReader.f() == JsonToken.NULL) {
                    jsonReader.j();
                    return null;
                }

                return r.this.b(jsonReader);
            }
        };
    }
}
