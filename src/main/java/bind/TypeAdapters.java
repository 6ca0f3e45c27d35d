/*
 * Provides a Gson TypeAdapter that writes the json.model tree by walking it recursively.
 * Primitives are written as a number, boolean or string. Arrays and objects are opened, each child
 * goes through the same write method, and then they are closed. Reading is not supported and
 * always throws.
 */
package bind;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

import json.model.JsonArray;
import json.model.JsonElement;
import json.model.JsonObject;
import json.model.JsonPrimitive;

/**
 * Type adapters for the json.model tree.
 */
public final class TypeAdapters {
    /** Writes a json.model tree as JSON text; a null element or JsonNull writes null. */
    public static final TypeAdapter<JsonElement> JSON_ELEMENT = new TypeAdapter<JsonElement>() {
        @Override
        public void write(JsonWriter out, JsonElement value) throws IOException {
            if (value instanceof JsonPrimitive) {
                Object primitive = ((JsonPrimitive) value).value;
                if (primitive instanceof Number) {
                    out.value((Number) primitive);
                } else if (primitive instanceof Boolean) {
                    out.value((Boolean) primitive);
                } else {
                    // A primitive that is neither a number nor a boolean must hold a String. A
                    // null string makes JsonWriter write JSON null.
                    out.value((String) primitive);
                }
            } else if (value instanceof JsonArray) {
                out.beginArray();
                for (JsonElement element : (JsonArray) value) {
                    write(out, element);
                }
                out.endArray();
            } else if (value instanceof JsonObject) {
                out.beginObject();
                // Members are written in the map's iteration order, with keys exactly as stored.
                for (Map.Entry<String, JsonElement> member : ((JsonObject) value).members.entrySet()) {
                    out.name(member.getKey());
                    write(out, member.getValue());
                }
                out.endObject();
            } else {
                // Any other element type also writes null.
                out.nullValue();
            }
        }

        @Override
        public JsonElement read(JsonReader in) {
            throw new UnsupportedOperationException("json.model trees are only written");
        }
    };
}
