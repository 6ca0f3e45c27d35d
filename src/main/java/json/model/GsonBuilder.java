/*
 * Collects Gson settings in public mutable fields and turns them into a new Gson instance on each
 * create() call. The fields are read at that moment, so later changes affect only later instances.
 * create merges the plain and hierarchy factory lists and passes every setting to Gson's own
 * builder. Field and class exclusion are routed through the held Excluder for both serialization
 * and deserialization.
 */
package json.model;

import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.internal.Excluder;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GsonBuilder {
    public Excluder excluder = Excluder.DEFAULT;
    public LongSerializationPolicy longSerializationPolicy = LongSerializationPolicy.DEFAULT;
    public FieldNamingStrategy fieldNamingStrategy = FieldNamingPolicy.IDENTITY;
    public final Map<Type, InstanceCreator<?>> instanceCreators = new HashMap<>();
    public final List<TypeAdapterFactory> factories = new ArrayList<>();
    public final List<TypeAdapterFactory> hierarchyFactories = new ArrayList<>();
    public int dateStyle = DateFormat.DEFAULT;
    public int timeStyle = DateFormat.DEFAULT;
    /**
     * Starts true, so nulls are written unless this is cleared before create(); Gson's own default
     * omits them.
     */
    public boolean serializeNulls = true;
    public boolean complexMapKeySerialization = false;

    public Gson create() {
        // Example: factories [A, B] and hierarchy factories [H1, H2] become [B, A, H2, H1]. The
        // most recently added plain factory comes first, and every plain factory precedes every
        // hierarchy one.
        List<TypeAdapterFactory> factories = new ArrayList<>(this.factories.size() + this.hierarchyFactories.size());
        factories.addAll(this.factories);
        Collections.reverse(factories);
        List<TypeAdapterFactory> hierarchyFactories = new ArrayList<>(this.hierarchyFactories);
        Collections.reverse(hierarchyFactories);
        factories.addAll(hierarchyFactories);

        // Gson's own builder takes the settings. It appends the three date adapters only when
        // both styles differ from DEFAULT, and it reverses what it is given, so the combined list goes
        // in from its end.
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder()
                .setFieldNamingStrategy(fieldNamingStrategy)
                .setLongSerializationPolicy(longSerializationPolicy)
                .setDateFormat(dateStyle, timeStyle);
        // With that example the loop registers H1, H2, A, B, and Gson's own reversal restores B,
        // A, H2, H1.
        for (int i = factories.size() - 1; i >= 0; i--) {
            builder.registerTypeAdapterFactory(factories.get(i));
        }
        instanceCreators.forEach(builder::registerTypeAdapter);
        // The excluder decides both directions, as Gson's own would.
        builder.addSerializationExclusionStrategy(exclusion(true)).addDeserializationExclusionStrategy(exclusion(false));
        if (serializeNulls) {
            builder.serializeNulls();
        }
        if (complexMapKeySerialization) {
            builder.enableComplexMapKeySerialization();
        }
        return builder.create();
    }

    private com.google.gson.ExclusionStrategy exclusion(boolean serialize) {
        return new com.google.gson.ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                try {
                    // Gson hands over only FieldAttributes, so the reflective Field is looked up
                    // by name on the declaring class; if that lookup fails the field is kept.
                    return excluder.excludeField(field.getDeclaringClass().getDeclaredField(field.getName()), serialize);
                } catch (NoSuchFieldException e) {
                    return false;
                }
            }

            @Override
            public boolean shouldSkipClass(Class<?> type) {
                return excluder.excludeClass(type, serialize);
            }
        };
    }
}
