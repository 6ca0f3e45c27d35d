/*
 * Tests the package's own JSON tree classes and its GsonBuilder. The builder is configured by
 * setting its fields serializeNulls and excluder directly. The tree test builds an object that
 * holds an array and expects compact JSON with members in the order they were put. The builder
 * tests expect nulls to be written by default, and the excluder to govern both writing and
 * reading.
 */
package json.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.internal.Excluder;

import java.lang.reflect.Modifier;

import org.junit.Test;

public class JsonModelTest {
    @Test
    public void treePrintsAsJson() {
        JsonArray array = new JsonArray();
        array.elements.add(new JsonPrimitive(1));
        array.elements.add(new JsonPrimitive(true));
        array.elements.add(JsonNull.INSTANCE);
        JsonObject object = new JsonObject();
        object.members.put("name", new JsonPrimitive("cell"));
        object.members.put("values", array);
        assertEquals("{\"name\":\"cell\",\"values\":[1,true,null]}", object.toString());
    }

    static class Reading {
        String network = "LTE";
        String operator;
    }

    @Test
    public void builderGivesWorkingGsonWithItsSettings() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // This builder serializes nulls unless told otherwise.
        assertEquals("{\"network\":\"LTE\",\"operator\":null}", gson.toJson(new Reading()));
        builder.serializeNulls = false;
        // Reading does not depend on serializeNulls. The field simply takes the value from the
        // JSON.
        assertEquals("LTE", builder.create().fromJson("{\"network\":\"LTE\"}", Reading.class).network);
        assertEquals("{\"network\":\"LTE\"}", builder.create().toJson(new Reading()));
    }

    static class Secret {
        private String key = "k";
        @Expose
        String network = "LTE";
    }

    @Test
    public void excluderDecidesBothDirections() {
        GsonBuilder builder = new GsonBuilder();
        builder.excluder = Excluder.DEFAULT.excludeFieldsWithoutExposeAnnotation();
        // Expose is now required and Reading has no @Expose field. So writing gives {}, and
        // reading ignores "5G" and leaves the initial LTE.
        assertEquals("{}", builder.create().toJson(new Reading()));
        assertEquals("LTE", builder.create().fromJson("{\"network\":\"5G\"}", Reading.class).network);
        // Excluding private fields drops key in both directions. Secret's key is neither written
        // nor overwritten from "x", while network still is written.
        builder.excluder = Excluder.DEFAULT.withModifiers(Modifier.PRIVATE);
        assertEquals("{\"network\":\"LTE\"}", builder.create().toJson(new Secret()));
        assertEquals("k", builder.create().fromJson("{\"key\":\"x\"}", Secret.class).key);
    }
}
