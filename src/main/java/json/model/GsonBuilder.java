package json.model;

import bind.ClassTypeAdapterFactory;
import bind.TypeAdapters;

import com.google.gson.DefaultDateTypeAdapter;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.LongSerializationPolicy;

import internal.Excluder;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects Gson settings; create() turns them into an ordered factory list and a Gson instance.
 */
public final class GsonBuilder {
    public Excluder excluder = Excluder.DEFAULT;
    public LongSerializationPolicy longSerializationPolicy = LongSerializationPolicy.DEFAULT;
    public FieldNamingStrategy fieldNamingStrategy = FieldNamingPolicy.IDENTITY;
    public final Map<Type, InstanceCreator<?>> instanceCreators = new HashMap<>();
    public final List<TypeAdapterFactory> factories = new ArrayList<>();
    public final List<TypeAdapterFactory> hierarchyFactories = new ArrayList<>();
    public int dateStyle = 2;
    public int timeStyle = 2;
    public boolean serializeNulls = true;
    public boolean complexMapKeySerialization = false;

    public Gson create() {
        // The extra 3 slots leave room for the three date adapters that may be appended below.
        List<TypeAdapterFactory> factories = new ArrayList<>(this.factories.size() + this.hierarchyFactories.size() + 3);
        factories.addAll(this.factories);
        // Plain factories are reversed, so the last one registered comes first. Hierarchy
        // factories, also reversed, always follow all plain ones.
        Collections.reverse(factories);
        List<TypeAdapterFactory> hierarchyFactories = new ArrayList<>(this.hierarchyFactories);
        Collections.reverse(hierarchyFactories);
        factories.addAll(hierarchyFactories);

        int dateStyle = this.dateStyle;
        int timeStyle = this.timeStyle;

        // Custom date adapters are added only when both styles differ from 2. If either style is
        // still 2, no date adapter is appended.
        if (dateStyle != 2 && timeStyle != 2) {
            DefaultDateTypeAdapter dateTypeAdapter = new DefaultDateTypeAdapter(Date.class, dateStyle, timeStyle);
            DefaultDateTypeAdapter timestampTypeAdapter = new DefaultDateTypeAdapter(Timestamp.class, dateStyle, timeStyle);
            DefaultDateTypeAdapter sqlDateTypeAdapter = new DefaultDateTypeAdapter(java.sql.Date.class, dateStyle, timeStyle);

            TypeAdapterFactory sDateFactory = TypeAdapters.DATE_FACTORY;
            factories.add(new ClassTypeAdapterFactory(Date.class, dateTypeAdapter));
            factories.add(new ClassTypeAdapterFactory(Timestamp.class, timestampTypeAdapter));
            factories.add(new ClassTypeAdapterFactory(java.sql.Date.class, sqlDateTypeAdapter));
        }

        // The combined, reordered list is the last argument. The builder's own factory lists are
        // passed alongside it unchanged.
        return new Gson(excluder, fieldNamingStrategy, instanceCreators, false, false, false, serializeNulls, false, complexMapKeySerialization, false, longSerializationPolicy, null, this.dateStyle, this.timeStyle, this.factories, this.hierarchyFactories, factories);
    }
}
