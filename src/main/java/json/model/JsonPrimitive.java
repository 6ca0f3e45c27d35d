/*
 * Holds one JSON scalar as a Boolean, Number or String, with a Character stored as a one-letter
 * String. Accessors convert between these forms on demand. equals compares numbers by value across
 * wrapper types: integral types compare as longs, other numbers as doubles.
 */
package json.model;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.LazilyParsedNumber;

import java.math.BigInteger;

public final class JsonPrimitive extends JsonElement {
    public static final Class<?>[] PRIMITIVE_TYPES = {
            int.class, long.class, short.class, float.class, double.class, byte.class, boolean.class, char.class,
            Integer.class, Long.class, Short.class, Float.class, Double.class, Byte.class, Boolean.class,
            Character.class
    };

    public Object value;

    public JsonPrimitive(Boolean bool) {
        setValue(bool);
    }

    public JsonPrimitive(Number number) {
        setValue(number);
    }

    public JsonPrimitive(String string) {
        setValue(string);
    }

    /**
     * convenience method to get this element as a boolean value.
     *
     * @return get this element as a primitive boolean value.
     */
    public boolean getAsBoolean() {
        // Other values go through their text: "TRUE" gives true, while the number 1 gives "1" and
        // so false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getAsString());
    }

    public Number getAsNumber() {
        // A String value is wrapped in LazilyParsedNumber, which parses only when a numeric
        // accessor is called; a Boolean value fails this cast.
        return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
    }

    public String getAsString() {
        if (value instanceof Number) {
            // Uses the number's own toString, so Integer 5 gives "5" and Double 5.0 gives "5.0".
            return getAsNumber().toString();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).toString();
        } else {
            return (String) value;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        JsonPrimitive other = (JsonPrimitive) obj;
        if (value == null) {
            return other.value == null;
        }

        // Example: Integer 1 and Long 1 are both integral and equal as longs.
        if (isIntegral(this) && isIntegral(other)) {
            return getAsNumber().longValue() == other.getAsNumber().longValue();
        }
        // Integer 1 and Double 1.0 land here and compare as 1.0; NaN counts as equal to NaN, which
        // == alone would reject.
        if (value instanceof Number && other.value instanceof Number) {
            double a = getAsNumber().doubleValue();
            double b = other.getAsNumber().doubleValue();
            return a == b || (Double.isNaN(a) && Double.isNaN(b));
        }
        // Strings and Booleans compare directly, so the String "1" never equals the number 1.
        return value.equals(other.value);
    }

    public void setValue(Object primitive) {
        if (primitive instanceof Character) {
            char c = (Character) primitive;
            value = String.valueOf(c);
        } else {
            boolean isPrimitiveOrString =
                    primitive instanceof Number || primitive instanceof String;
            if (!isPrimitiveOrString) {
                // any primitive type or wrapper is accepted as well
                Class<?> typeToCheck = primitive.getClass();
                for (Class<?> wrapperType : PRIMITIVE_TYPES) {
                    if (wrapperType.isAssignableFrom(typeToCheck)) {
                        isPrimitiveOrString = true;
                        break;
                    }
                }
            }
            // Neither a Number nor a String, and matched by no entry of PRIMITIVE_TYPES (a List,
            // say), fails here with IllegalArgumentException and leaves value unchanged.
            $Gson$Preconditions.checkArgument(isPrimitiveOrString);
            value = primitive;
        }
    }

    public static boolean isIntegral(JsonPrimitive primitive) {
        if (primitive.value instanceof Number) {
            Number number = (Number) primitive.value;
            // Float, Double, BigDecimal and LazilyParsedNumber are not integral, and a number held
            // as a String never takes the long path.
            return number instanceof BigInteger
                    || number instanceof Long || number instanceof Integer
                    || number instanceof Short || number instanceof Byte;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 31;
        }

        if (isIntegral(this)) {
            long value = getAsNumber().longValue();
            // Folds the high and low 32 bits together, the same scheme Long.hashCode uses.
            return (int) (value ^ (value >>> 32));
        }
        if (value instanceof Number) {
            long value = Double.doubleToLongBits(getAsNumber().doubleValue());
            return (int) (value ^ (value >>> 32));
        }
        return value.hashCode();
    }
}
