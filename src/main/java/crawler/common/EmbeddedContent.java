package crawler.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Just a wrapper around Content class.
 * Used to denote that some method inside code works with EmbeddedContent.
 */
public class EmbeddedContent {
    /**
     * This separator is part of the persisted "counter#parentID" format that CrawlItem writes for
     * integer embedded IDs. Changing it leaves previously stored entries unparseable.
     */
    public static final String SEP = "#";
    /**
     * Encoding uses SEP and decoding searches for SEP_CHAR, so SEP must stay a single character
     * for the two to agree.
     */
    public static final char SEP_CHAR = SEP.charAt(0);

    /**
     * All content state lives in this wrapped Content, and nearly every method below forwards to
     * it unchanged.
     */
    private final Content c;
    /**
     * Whether this content has an integer (counter based) id.
     */
    private boolean isIntegerID;

    /**
     * Instantiate embedded content with given id and no raw content.
     *
     * @param id The ID of the embedded content.
     */
    public EmbeddedContent(String id) {
        // This delegates with null raw content, so the wrapper carries only an ID until fields are
        // set.
        this(id, null);
    }

    /**
     * Instantiate embedded content with given raw content.
     *
     * @param id The ID of the embedded content.
     * @param rawContent Array of bytes representing raw content.
     */
    public EmbeddedContent(String id, byte[] rawContent) {
        // add a wrapping content
        this.c = new Content(id, 0L, rawContent);
    }

    /**
     * Return internal wrapping content.
     * Method accessible only in package crawler.common.
     *
     * @return Internal wrapping content.
     */
    Content toContent() {
        // Package-private, so only crawler.common code can reach the wrapped Content. The
        // isIntegerID flag stays on the wrapper and is not carried over.
        return c;
    }

    /**
     * @return The id of this embedded document.
     */
    public String getID() {
        return c.getID();
    }

    /**
     * Check whether we have some raw content which can be persisted.
     *
     * @return True if we have raw content, false otherwise.
     */
    public boolean hasRawContent() {
        return c.hasRawContent();
    }

    /**
     * Get the raw content for this document.
     * Method getRawContent should always be preceded by hasRawContent call.
     *
     * @return Raw content for this document.
     */
    public byte[] getRawContent() {
        return c.getRawContent();
    }

    /**
     * Nullify pointer for raw content.
     */
    public void nullifyRawContent() {
        c.nullifyRawContent();
    }

    /**
     * Return whether this content has an integer (counter based) id.
     *
     * @return true if this content is marked as having an integer id, false otherwise
     */
    public boolean isIntegerID() {
        // This defaults to false and only markAsIntegerID changes it; nothing clears it.
        return isIntegerID;
    }

    /**
     * Mark this item as having an integer (counter based) id.
     */
    public void markAsIntegerID() {
        // The flag is kept only on this wrapper, not on the wrapped Content, so toSimpleMap and
        // toString do not show it.
        isIntegerID = true;
    }

    /**
     * @return True if this content can be dedupeable, false if can't.
     */
    public boolean isDedupeable() {
        return c.isDedupeable();
    }

    /**
     * @param dedupeable Whether this content can be dedupeable or not.
     */
    public void setDedupeable(boolean dedupeable) {
        c.setDedupeable(dedupeable);
    }

    /**
     * @return True if we have metadata associated with field name, false otherwise.
     */
    public boolean hasField(String fieldName) {
        return c.hasField(fieldName);
    }

    /**
     * @return Metadata field names.
     */
    public Collection<String> getFieldNames() {
        return c.getFieldNames();
    }

    /**
     * @return Metadata set.
     */
    public Collection<Content.Field<?>> getFields() {
        return c.getFields();
    }

    /**
     * Sets field value.
     * Do not override this method.
     *
     * @param field The field name - value pair.
     */
    public void setField(Content.Field<?> field) {
        c.setField(field);
    }


    /**
     * Sets field values.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values Object values that will be added as metadata.
     */
    public void set(String name, Object... values) {
        c.set(name, values);
    }


    /**
     * Sets field values.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values List of objects.
     */
    public void set(String name, List values) {
        // This is a raw List, so element types are not checked at compile time.
        c.set(name, values);
    }

    /**
     * Sets string value for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param value String value that will be related with given field.
     */
    public void setString(String name, String value) {
        c.setString(name, value);
    }

    /**
     * Sets string values for the field with given name.
     * Do not override this method.
     *
     * @param name The name of string field.
     * @param values Array of strings.
     */
    public void setStrings(String name, String... values) {
        c.setStrings(name, values);
    }

    /**
     * Sets string values for given field.
     * Do not override this method.
     *
     * @param name The name of string field.
     * @param values List of strings.
     */
    public void setStrings(String name, List<String> values) {
        c.setStrings(name, values);
    }

    /**
     * Sets number value for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param value Number value that will be related with given field.
     */
    public void setNumber(String name, Number value) {
        c.setNumber(name, value);
    }

    /**
     * Sets number values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values Array of numbers.
     */
    public void setNumbers(String name, Number... values) {
        c.setNumbers(name, values);
    }


    /**
     * Sets number values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values List of numbers.
     */
    public void setNumbers(String name, List<Number> values) {
        c.setNumbers(name, values);
    }

    /**
     * Sets int value for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param value int value that will be related with given field.
     */
    public void setInt(String name, Integer value) {
        c.setInt(name, value);
    }

    /**
     * Sets int values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values Array of integers.
     */
    public void setInts(String name, Integer... values) {
        c.setInts(name, values);
    }

    /**
     * Sets int values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values List of integers.
     */
    public void setInts(String name, List<Integer> values) {
        c.setInts(name, values);
    }

    /**
     * Sets long value for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param value long value that will be related with given field.
     */
    public void setLong(String name, Long value) {
        c.setLong(name, value);
    }

    /**
     * Sets long values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values Array of longs.
     */
    public void setLongs(String name, Long... values) {
        c.setLongs(name, values);
    }

    /**
     * Sets long values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values List of longs.
     */
    public void setLongs(String name, List<Long> values) {
        c.setLongs(name, values);
    }

    /**
     * Sets float value for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param value float value that will be related with given field.
     */
    public void setFloat(String name, Float value) {
        c.setFloat(name, value);
    }

    /**
     * Sets float values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values Array of floats.
     */
    public void setFloats(String name, Float... values) {
        c.setFloats(name, values);
    }

    /**
     * Sets float values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values List of floats.
     */
    public void setFloats(String name, List<Float> values) {
        c.setFloats(name, values);
    }

    /**
     * Sets double value for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param value double value that will be related with given field.
     */
    public void setDouble(String name, Double value) {
        c.setDouble(name, value);
    }

    /**
     * Sets double values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values Array of doubles.
     */
    public void setDoubles(String name, Double... values) {
        c.setDoubles(name, values);
    }

    /**
     * Sets double values for given field.
     * Do not override this method.
     *
     * @param name The name of metadata field.
     * @param values List of doubles.
     */
    public void setDoubles(String name, List<Double> values) {
        c.setDoubles(name, values);
    }


    /**
     * Check if values related with the field are with string type.
     *
     * @param fieldName The name of field for which we want to check whether holds string values.
     * @return True if given field holds string values, false otherwise.
     */
    public boolean isStringField(String fieldName) {
        return c.isStringField(fieldName);
    }

    /**
     * Check if values for given field are number type.
     *
     * @param fieldName The name of field for which we want to check whether values are number type.
     * @return True if given field holds Number objects, false otherwise.
     */
    public boolean isNumberField(String fieldName) {
        return c.isNumberField(fieldName);
    }

    /**
     * Check if values for given field are int type.
     *
     * @param fieldName The name of field for which we want to check whether values are int type.
     * @return True if given field holds int objects, false otherwise.
     */
    public boolean isIntField(String fieldName) {
        return c.isIntField(fieldName);
    }

    /**
     * Check if values for given field are long type.
     *
     * @param fieldName The name of field for which we want to check whether values are long type.
     * @return True if given field holds long objects, false otherwise.
     */
    public boolean isLongField(String fieldName) {
        return c.isLongField(fieldName);
    }

    /**
     * Check if values for given field are float type.
     *
     * @param fieldName The name of field for which we want to check whether values are float type.
     * @return True if given field holds float objects, false otherwise.
     */
    public boolean isFloatField(String fieldName) {
        return c.isFloatField(fieldName);
    }

    /**
     * Check if values for given field are double type.
     *
     * @param fieldName The name of field for which we want to check whether values are double type.
     * @return True if given field holds double objects, false otherwise.
     */
    public boolean isDoubleField(String fieldName) {
        return c.isDoubleField(fieldName);
    }

    /**
     * Check if values for given field are of requestedType.
     *
     * @param fieldName The name of field to check.
     * @param requestedType The type to check against.
     * @return True if given field holds requestedType, false otherwise.
     */
    public boolean isFieldOfType(String fieldName, Class<?> requestedType) {
        return c.isFieldOfType(fieldName, requestedType);
    }

    /**
     * Check if values for given field can be casted to requestedType.
     *
     * @param fieldName The name of field to check.
     * @param requestedType The type which want to be used for type casting.
     * @return True if given field can be casted to requestedType, false otherwise.
     */
    public boolean isFieldCastableTo(String fieldName, Class<?> requestedType) {
        return c.isFieldCastableTo(fieldName, requestedType);
    }

    /**
     * Check if object o can be inserted in field with fieldName.
     *
     * @param fieldName The name of metadata field.
     * @param o The value that need to be queried.
     * @return True if can be inserted, false otherwise.
     */
    public boolean isInsertable(String fieldName, Object o) {
        return c.isInsertable(fieldName, o);
    }

    /**
     * Check if object type requestedType can be inserted in field fieldName.
     *
     * @param fieldName The name of metadata field.
     * @param requestedType The type of object which is questioned.
     * @return True if can be inserted, false otherwise.
     */
    public boolean isInsertableType(String fieldName, Class<?> requestedType) {
        return c.isInsertableType(fieldName, requestedType);
    }



    // MODIFIERS

    /**
     * Adds value to the field with given name.
     * Do not override this method.
     *
     * @param fieldName The name of metadata field.
     * @param value The value for the metadata field.
     */
    public void addFieldValue(String fieldName, Object value) {
        c.addFieldValue(fieldName, value);
    }

    /**
     * Removes field with given field name.
     * Do not override this method.
     *
     * @param fieldName The name of field that need to be removed from metadata.
     */
    public void removeField(String fieldName) {
        c.removeField(fieldName);
    }

    /**
     * Completely deletes all metadata.
     * Do not override this method.
     */
    public void clearAllFields() {
        // The isIntegerID flag lives on the wrapper and is not affected.
        c.clearAllFields();
    }


    // GETTERS

    /**
     * Get internal field representation for given fieldName.
     * The return value will be typed as ?.
     * Do not override this method.
     *
     * @param fieldName The name of metadata field.
     * @return Internal field implementation for given field name.
     */
    public Content.Field<?> getField(String fieldName) {
        return c.getField(fieldName);
    }

    /**
     * Get internal field representation for given fieldName.
     * The return value will be typed as requestedType.
     * Do not override this method.
     *
     * @param fieldName The name of metadata field.
     * @param <T> Define the type of requested Field object.
     * @param requestedType The type of internal field implementation that is needed.
     * @return Internal field implementation with field type requestedType for given field name.
     */
    public <T> Content.Field<T> getFieldAs(String fieldName, Class<T> requestedType) {
        return c.getFieldAs(fieldName, requestedType);
    }

    /**
     * Get field value for field related with fieldName.
     * The return type is ?.
     * Do not override this method.
     *
     * @param fieldName The name of metadata field.
     * @return List of field values for given field name.
     */
    public List<?> getFieldValue(String fieldName) {
        return c.getFieldValue(fieldName);
    }

    /**
     * Get field value for field related with fieldName.
     * The return type is ?.
     * Do not override this method.
     *
     * @param fieldName The name of metadata field.
     * @return First field value for given field name.
     */
    public Object getFirstFieldValue(String fieldName) {
        return c.getFirstFieldValue(fieldName);
    }

    /**
     * Get field value for field related with fieldName.
     * The return type is requestedType.
     * Do not override this method.
     *
     * @param fieldName The name of metadata field.
     * @param requestedType The requested return type of field values.
     * @param <T> Define type of method return, and type of internal field implementation that is requested.
     * @return List of field values for given field name.
     */
    public <T> List<T> getFieldValueAs(String fieldName, Class<T> requestedType) {
        return c.getFieldValueAs(fieldName, requestedType);
    }

    /**
     * Get field value for field related with fieldName.
     * The return type is requestedType.
     * Do not override this method.
     *
     * @param fieldName The name of metadata field.
     * @param requestedType The requested return type of field values.
     * @param <T> Define type of method return, and type of internal field implementation that is requested.
     * @return First field value for given field name.
     */
    public <T> T getFirstFieldValueAs(String fieldName, Class<T> requestedType) {
        return c.getFirstFieldValueAs(fieldName, requestedType);
    }


    /**
     * Get first string field value for given field name.
     *
     * @param fieldName The name of string field.
     * @return First string field value for given field name.
     */
    public String getFirstString(String fieldName) {
        return c.getFirstString(fieldName);
    }

    /**
     * Get list of string field values for given field name.
     *
     * @param fieldName The name of string field.
     * @return List of string field values for given field name.
     */
    public List<String> getStrings(String fieldName) {
        return c.getStrings(fieldName);
    }

    /**
     * Get first number field value for given field name.
     *
     * @param fieldName The name of number field.
     * @return The first number field value for given field name.
     */
    public Number getFirstNumber(String fieldName) {
        return c.getFirstNumber(fieldName);
    }


    /**
     * Get list of number field values for given field name.
     *
     * @param fieldName The name of number field.
     * @return List of number field values for given field name.
     */
    public List<Number> getNumbers(String fieldName) {
        return c.getNumbers(fieldName);
    }

    /**
     * Get first integer field value for given field name.
     *
     * @param fieldName The name of int field.
     * @return The first integer field value for given field name.
     */
    public Integer getFirstInt(String fieldName) {
        return c.getFirstInt(fieldName);
    }

    /**
     * Get list of integer field values for given field name.
     *
     * @param fieldName The name of int field.
     * @return List of integer field values for given field name.
     */
    public List<Integer> getInts(String fieldName) {
        return c.getInts(fieldName);
    }

    /**
     * Get the first long field value for given field name.
     *
     * @param fieldName The name of long field.
     * @return First long field value for given field name.
     */
    public Long getFirstLong(String fieldName) {
        return c.getFirstLong(fieldName);
    }


    /**
     * Get list of long field values for given field name.
     *
     * @param fieldName The name of long field.
     * @return List of long field values for given field name.
     */
    public List<Long> getLongs(String fieldName) {
        return c.getLongs(fieldName);
    }

    /**
     * Get first float field value for given field name.
     *
     * @param fieldName The name of float field.
     * @return First float field value for given field name.
     */
    public Float getFirstFloat(String fieldName) {
        return c.getFirstFloat(fieldName);
    }

    /**
     * Get list of float field values for given field name.
     *
     * @param fieldName The name of float field.
     * @return List of float field values for given field name.
     */
    public List<Float> getFloats(String fieldName) {
        return c.getFloats(fieldName);
    }

    /**
     * Get first double field value for given field name.
     *
     * @param fieldName The name of double field.
     * @return The first double field value for given field name.
     */
    public Double getFirstDouble(String fieldName) {
        return c.getFirstDouble(fieldName);
    }

    /**
     * Get list of double field values for given field name.
     *
     * @param fieldName The name of double field.
     * @return List of double field values for given field name.
     */
    public List<Double> getDoubles(String fieldName) {
        return c.getDoubles(fieldName);
    }


    /**
     * Converts metadata into the simple map.
     * Do not override this method.
     *
     * @return Simple map of metadata fields.
     */
    public LinkedHashMap<String, Object> toSimpleMap() {
        // Output comes only from the wrapped Content, so isIntegerID is absent.
        return c.toSimpleMap();
    }

    /**
     * Return string representation of the wrapped content.
     *
     * @return The string with metadata fields.
     */
    @Override
    public String toString() {
        return c.toString();
    }

    /**
     * Check if given object is equal with this embedded content, based only on ID.
     *
     * @param o The object that needs to be equalized with.
     * @return True if equal to this embedded content, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses the ID only, matching hashCode, and a null ID throws here.
        return this == o || (o instanceof EmbeddedContent && ((EmbeddedContent)o).getID().equals(getID()));
    }

    /**
     * Generate hashcode for embedded content based only on ID.
     *
     * @return Hash value.
     */
    @Override
    public int hashCode() {
        // This must stay consistent with equals; both derive from getID().
        return getID().hashCode();
    }
}
