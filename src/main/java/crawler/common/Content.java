/*
 * Holds one fetched item for the crawl stages: identity and crawl metadata fixed at construction,
 * raw bytes that can be dropped later, and an ordered map of named multi-valued fields. The
 * package-private constructors take either raw bytes or a discard message, never both, and each
 * stores the ID as field "id". Every setter leads into set(String, List), which drops null values
 * and removes the field when none remain. Fields made that way therefore hold at least one value.
 * Getters convert on read through convert, and toSimpleMap flattens the fields for emitters.
 */
package crawler.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A fetched item: its ID (also kept as the field "id"), raw bytes, named multi-valued fields, and
 * what the crawl needs to know about it (last-modified date, signature, discard message, links and
 * embedded items).
 */
public class Content {

    public static final String ID_FIELD = "id";

    /**
     * A named list of values.
     */
    public static class Field<T> {
        private final String name;
        private final List<T> values;

        public Field(String name, List<T> values) {
            this.name = name;
            this.values = values;
        }

        public String getName() {
            return name;
        }

        public List<T> getValues() {
            return values;
        }

        @Override
        public String toString() {
            // A single value prints bare, as name: x, while several print as a list, as name: [x,
            // y].
            return name + ": " + (values.size() == 1 ? String.valueOf(values.get(0)) : values.toString());
        }
    }

    private final String id;
    private final long lastModified;
    private final String signature;
    private final String discardMessage;
    private byte[] rawContent;
    /**
     * Starts true; only setDedupeable changes it.
     */
    private boolean dedupeable = true;
    private final LinkedHashMap<String, Field<?>> fields = new LinkedHashMap<>();
    /**
     * Both may stay null. hasLinks and hasEmbeddedContent treat null as absent, and hasLinks also
     * treats an empty set as absent.
     */
    protected Set<String> links;
    protected EmbeddedContentContainer embeddedContent;

    Content(String id, long lastModified, byte[] rawContent) {
        this(id, lastModified, null, rawContent, null);
    }

    Content(String id, long lastModified, String signature, byte[] rawContent) {
        this(id, lastModified, signature, rawContent, null);
    }

    Content(String id, long lastModified, String discardMessage) {
        this(id, lastModified, null, null, discardMessage);
    }

    Content(String id, long lastModified, String signature, String discardMessage) {
        this(id, lastModified, signature, null, discardMessage);
    }

    private Content(String id, long lastModified, String signature, byte[] rawContent, String discardMessage) {
        this.id = id;
        this.lastModified = lastModified;
        this.signature = signature;
        this.rawContent = rawContent;
        this.discardMessage = discardMessage;
        // With a null ID, set filters out the single null, so the content then has no id field at
        // all.
        setString(ID_FIELD, id);
    }

    public String getID() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isDiscarded() {
        return null != discardMessage;
    }

    public String getDiscardMessage() {
        return discardMessage;
    }

    public boolean hasLinks() {
        return null != links && !links.isEmpty();
    }

    public Set<String> getLinks() {
        return links;
    }

    public boolean hasEmbeddedContent() {
        return null != embeddedContent;
    }

    public EmbeddedContentContainer getEmbeddedContent() {
        return embeddedContent;
    }

    public boolean hasRawContent() {
        return null != rawContent;
    }

    public byte[] getRawContent() {
        return rawContent;
    }

    /**
     * After this, hasRawContent is false, so doParse skips the parser and ConnectorsEmitter sends
     * no rawContent.
     */
    public void nullifyRawContent() {
        rawContent = null;
    }

    public boolean isDedupeable() {
        return dedupeable;
    }

    public void setDedupeable(boolean dedupeable) {
        this.dedupeable = dedupeable;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public Collection<String> getFieldNames() {
        return Collections.unmodifiableCollection(fields.keySet());
    }

    public Collection<Field<?>> getFields() {
        return Collections.unmodifiableCollection(fields.values());
    }

    /**
     * Unlike set, this stores the field as given, without dropping nulls or rejecting an empty
     * list.
     */
    public void setField(Field<?> field) {
        fields.put(field.getName(), field);
    }

    // SETTERS: a null or empty list of values removes the field.

    public void set(String name, Object... values) {
        // A List argument binds to the other overload at compile time, so this branch unpacks
        // other single collections. A Set of a and b passed here becomes two values, not one value
        // holding the set. A null array removes the field.
        if (null != values && 1 == values.length && values[0] instanceof Collection) {
            set(name, new ArrayList<Object>((Collection<?>) values[0]));
        } else {
            set(name, null == values ? null : Arrays.asList(values));
        }
    }

    public void set(String name, List values) {
        // Values are copied into a new ArrayList, so nulls are dropped and later changes to the
        // caller's list do not reach the field. set("x", "a", null) stores just a, and set("x",
        // (Object) null) removes x.
        List<Object> l = new ArrayList<>();
        if (null != values) {
            for (Object o : values) {
                if (null != o) {
                    l.add(o);
                }
            }
        }
        if (l.isEmpty()) {
            fields.remove(name);
        } else {
            fields.put(name, new Field<Object>(name, l));
        }
    }

    /**
     * Each typed setter is a typed entry point to set with the same null and empty rules, so
     * setInt("n", null) removes n.
     */
    public void setString(String name, String value) { set(name, value); }

    public void setStrings(String name, String... values) { set(name, (Object[]) values); }

    public void setStrings(String name, List<String> values) { set(name, values); }

    public void setNumber(String name, Number value) { set(name, value); }

    public void setNumbers(String name, Number... values) { set(name, (Object[]) values); }

    public void setNumbers(String name, List<Number> values) { set(name, values); }

    public void setInt(String name, Integer value) { set(name, value); }

    public void setInts(String name, Integer... values) { set(name, (Object[]) values); }

    public void setInts(String name, List<Integer> values) { set(name, values); }

    public void setLong(String name, Long value) { set(name, value); }

    public void setLongs(String name, Long... values) { set(name, (Object[]) values); }

    public void setLongs(String name, List<Long> values) { set(name, values); }

    public void setFloat(String name, Float value) { set(name, value); }

    public void setFloats(String name, Float... values) { set(name, (Object[]) values); }

    public void setFloats(String name, List<Float> values) { set(name, values); }

    public void setDouble(String name, Double value) { set(name, value); }

    public void setDoubles(String name, Double... values) { set(name, (Object[]) values); }

    public void setDoubles(String name, List<Double> values) { set(name, values); }

    // TYPE CHECKS

    public boolean isStringField(String fieldName) { return isFieldOfType(fieldName, String.class); }

    public boolean isNumberField(String fieldName) { return isFieldOfType(fieldName, Number.class); }

    public boolean isIntField(String fieldName) { return isFieldOfType(fieldName, Integer.class); }

    public boolean isLongField(String fieldName) { return isFieldOfType(fieldName, Long.class); }

    public boolean isFloatField(String fieldName) { return isFieldOfType(fieldName, Float.class); }

    public boolean isDoubleField(String fieldName) { return isFieldOfType(fieldName, Double.class); }

    /**
     * True when the field exists and every value is an instance of the type.
     */
    public boolean isFieldOfType(String fieldName, Class<?> requestedType) {
        // An absent field returns false. The check is by instance, so an Integer field is not a
        // Long field.
        Field<?> f = fields.get(fieldName);
        if (null == f) {
            return false;
        }
        for (Object o : f.getValues()) {
            if (!requestedType.isInstance(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the field exists and every value converts to the type (see getFieldValueAs).
     */
    public boolean isFieldCastableTo(String fieldName, Class<?> requestedType) {
        Field<?> f = fields.get(fieldName);
        if (null == f) {
            return false;
        }
        for (Object o : f.getValues()) {
            // Castable means convert will succeed: the value is already of the type, the target is
            // String, or a number goes to a number type. A field holding Long 5 is castable to
            // Integer; one holding the string 5 is not.
            if (!requestedType.isInstance(o) && String.class != requestedType
                    && !(o instanceof Number && Number.class.isAssignableFrom(requestedType))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A value may be added to a field that does not exist, or whose values are of its class.
     */
    public boolean isInsertable(String fieldName, Object o) {
        return null != o && isInsertableType(fieldName, o.getClass());
    }

    public boolean isInsertableType(String fieldName, Class<?> requestedType) {
        Field<?> f = fields.get(fieldName);
        // Only the first value's class is checked, which needs a non-empty field, as set
        // guarantees. For a field of Integer values, Integer is insertable but Long is not, while
        // a subclass of the stored class is.
        return null == f || f.getValues().get(0).getClass().isAssignableFrom(requestedType);
    }

    // MODIFIERS

    @SuppressWarnings("unchecked")
    public void addFieldValue(String fieldName, Object value) {
        Field<?> f = fields.get(fieldName);
        if (null == f) {
            set(fieldName, value);
        } else if (null != value) {
            ((List<Object>) f.getValues()).add(value);
        }
    }

    public void removeField(String fieldName) {
        fields.remove(fieldName);
    }

    /**
     * This also removes the id field set at construction.
     */
    public void clearAllFields() {
        fields.clear();
    }

    // GETTERS

    public Field<?> getField(String fieldName) {
        return fields.get(fieldName);
    }

    public <T> Field<T> getFieldAs(String fieldName, Class<T> requestedType) {
        List<T> values = getFieldValueAs(fieldName, requestedType);
        // The returned Field wraps a new converted list, so changing it does not change this
        // content.
        return null == values ? null : new Field<T>(fieldName, values);
    }

    public List<?> getFieldValue(String fieldName) {
        Field<?> f = fields.get(fieldName);
        return null == f ? null : f.getValues();
    }

    public Object getFirstFieldValue(String fieldName) {
        List<?> values = getFieldValue(fieldName);
        // get(0) relies on stored fields being non-empty, as set ensures.
        return null == values ? null : values.get(0);
    }

    /**
     * Values converted to the type: any value to String, numbers between the number types.
     *
     * @throws ClassCastException if a value cannot be converted
     */
    public <T> List<T> getFieldValueAs(String fieldName, Class<T> requestedType) {
        List<?> values = getFieldValue(fieldName);
        if (null == values) {
            return null;
        }
        List<T> result = new ArrayList<>(values.size());
        for (Object o : values) {
            // Conversion is per value, so one value that cannot be converted throws
            // ClassCastException for the whole call.
            result.add(convert(o, requestedType));
        }
        return result;
    }

    public <T> T getFirstFieldValueAs(String fieldName, Class<T> requestedType) {
        Object o = getFirstFieldValue(fieldName);
        return null == o ? null : convert(o, requestedType);
    }

    public String getFirstString(String fieldName) { return getFirstFieldValueAs(fieldName, String.class); }

    public List<String> getStrings(String fieldName) { return getFieldValueAs(fieldName, String.class); }

    public Number getFirstNumber(String fieldName) { return getFirstFieldValueAs(fieldName, Number.class); }

    public List<Number> getNumbers(String fieldName) { return getFieldValueAs(fieldName, Number.class); }

    public Integer getFirstInt(String fieldName) { return getFirstFieldValueAs(fieldName, Integer.class); }

    public List<Integer> getInts(String fieldName) { return getFieldValueAs(fieldName, Integer.class); }

    public Long getFirstLong(String fieldName) { return getFirstFieldValueAs(fieldName, Long.class); }

    public List<Long> getLongs(String fieldName) { return getFieldValueAs(fieldName, Long.class); }

    public Float getFirstFloat(String fieldName) { return getFirstFieldValueAs(fieldName, Float.class); }

    public List<Float> getFloats(String fieldName) { return getFieldValueAs(fieldName, Float.class); }

    public Double getFirstDouble(String fieldName) { return getFirstFieldValueAs(fieldName, Double.class); }

    public List<Double> getDoubles(String fieldName) { return getFieldValueAs(fieldName, Double.class); }

    /**
     * Field name to value; a single value stands alone, several stand as a list.
     */
    public LinkedHashMap<String, Object> toSimpleMap() {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        for (Field<?> f : fields.values()) {
            // A field ["a"] maps to "a", and ["a", "b"] maps to the field's own list, not a copy,
            // so changing a list value in the map changes this content.
            m.put(f.getName(), 1 == f.getValues().size() ? f.getValues().get(0) : f.getValues());
        }
        return m;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Field<?> f : fields.values()) {
            sb.append(f).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Checks run in order. A value already of the type is kept, any value can become a String, and
     * numbers convert between the four boxed types, so Double 3.7 as Integer gives 3. Anything
     * else falls through unchanged and type.cast throws ClassCastException, so the string 5 as
     * Integer fails.
     */
    private static <T> T convert(Object o, Class<T> type) {
        Object r = o;
        if (type.isInstance(o)) {
            r = o;
        } else if (String.class == type) {
            r = String.valueOf(o);
        } else if (o instanceof Number) {
            Number n = (Number) o;
            if (Integer.class == type) {
                r = n.intValue();
            } else if (Long.class == type) {
                r = n.longValue();
            } else if (Float.class == type) {
                r = n.floatValue();
            } else if (Double.class == type) {
                r = n.doubleValue();
            }
        }
        return type.cast(r);
    }

    /**
     * The links as a mutable, ordered set.
     */
    protected static Set<String> toLinkSet(Collection<String> c) {
        // Copied into a LinkedHashSet, so links keep their first-occurrence order and duplicates
        // collapse.
        return new LinkedHashSet<>(c);
    }
}
