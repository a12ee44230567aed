package crawler.common.config;

import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads configuration metadata from public static String fields annotated with Property or
 * PropertyMap; the field's value, not its name, is the property key.
 */
public class PropertyUtil {

    public static Map<String, Property> getAllProperties(Class clazz) throws PropertyException {
        // Keys are the field values, so two fields holding the same string yield one entry.
        return getAnnotationsMap(clazz, Property.class);
    }

    public static Map<String, PropertyMap> getAllPropertyMaps(Class clazz) throws PropertyException {
        return getAnnotationsMap(clazz, PropertyMap.class);
    }

    /**
     * For a given property field value, the field name is returned.
     *
     * @param clazz              the class wherein to search
     * @param propertyFieldValue the field value of the property
     * @return the name of the property-field that has the provided field value
     */
    public static String getFieldNameForProperty(Class clazz, String propertyFieldValue) throws PropertyException {
        // Returns null when no annotated String field holds this value; a null value throws
        // NullPointerException on equals.
        return getNameOfAnnotatedField(clazz, Property.class, propertyFieldValue);
    }

    /**
     * For a given PropertyMap field value, the field name is returned.
     *
     * @param clazz                 the class wherein to search
     * @param propertyMapFieldValue the field value of the PropertyMap
     * @return the name of the PropertyMap-field that has the provided field value
     */
    public static String getFieldNameForPropertyMap(Class clazz, String propertyMapFieldValue) throws PropertyException {
        return getNameOfAnnotatedField(clazz, PropertyMap.class, propertyMapFieldValue);
    }

    /**
     * Get all defaultValues of a class and its super-classes.
     * Any value that is to be null must be marked with "__EMPTY__" in the defaultValues field.
     */
    public static Map<String, Object> getAllPropertyDefaults(Class clazz) throws PropertyException {
        // Properties whose defaultValue is empty get no entry here, so absence means "no default"
        // while Property.EMPTY means "null allowed".
        Map<String, Object> propertyDefaultsMap = new HashMap<String, Object>();
        Map<String, Property> propsMap = getAllProperties(clazz);
        for (Map.Entry<String, Property> pme : propsMap.entrySet()) {
            String propKey = pme.getKey();
            Property prop = pme.getValue();
            // Only the first element is used, except for STRING_ARRAY, which keeps the whole
            // array.
            if (prop.defaultValue().length > 0) {
                if (prop.defaultValue()[0].equals(Property.EMPTY)) { // Special case, nullables (indicate nullable by setting default-value to __EMPTY__)
                    // The marker string itself is stored, not null, so callers must compare
                    // against Property.EMPTY.
                    propertyDefaultsMap.put(propKey, Property.EMPTY);
                } else if (prop.type().equals(Property.Type.STRING_ARRAY)) {
                    propertyDefaultsMap.put(propKey, prop.defaultValue());
                } else {
                    // Parsing failures surface here as PropertyException, so one bad default fails
                    // the whole lookup.
                    propertyDefaultsMap.put(propKey, stringToTypedPropertyValue(prop, prop.defaultValue()[0]));
                }
            }

        }
        return propertyDefaultsMap;
    }

    /**
     * Casts a string to a typed property-value, e.g. "42" -> 42.
     *
     * @throws PropertyException if the value is mal-formatted or the type is a String[]
     */
    public static Object stringToTypedPropertyValue(Property prop, String propertyValueStr) throws PropertyException {
        // Stays null only if the switch hits the default branch, which no current Type reaches.
        Object propertyValue = null;
        try {
            switch (prop.type()) {
                case BOOLEAN:
                    // parseBoolean never throws: "TRUE" gives true, while "yes" or "1" silently
                    // give false.
                    propertyValue = Boolean.parseBoolean(propertyValueStr);
                    break;
                case FLOAT:
                    // For example "1.5" gives 1.5f; "abc" or an out-of-range INTEGER such as
                    // "3000000000" throws NumberFormatException.
                    propertyValue = Float.parseFloat(propertyValueStr);
                    break;
                case INTEGER:
                    propertyValue = Integer.parseInt(propertyValueStr);
                    break;
                case LONG:
                    propertyValue = Long.parseLong(propertyValueStr);
                    break;
                case OBJECT:
                case SECRET:
                case SCRIPT:
                case STRING:
                    // These types are kept as the raw string, without validation.
                    propertyValue = propertyValueStr;
                    break;
                case STRING_ARRAY:
                    throw new PropertyException("Cannot parse a String to a String[]");
                default:
                    break;
            }
        } catch (NumberFormatException e) { // most likely from parse(..)
            // Wrapped so callers handle only PropertyException, with the offending text in the
            // message.
            throw new PropertyException("Mal-formatted value for numerical property: '" + propertyValueStr + "'", e);
        }
        return propertyValue;
    }

    /**
     * Converts a property to a simplified "map" (non-typed simple key/value).
     * Used for a simplified method of displaying properties.
     */
    @CoverageIgnore
    public static Map<String, Object> propertyToSimpleMap(Property property) throws PropertyException {
        // LinkedHashMap keeps the display order desc, type, defaultValue.
        LinkedHashMap<String, Object> simpleMap = new LinkedHashMap<String, Object>();
        simpleMap.put("desc", property.desc());
        simpleMap.put("type", property.type());
        Object defVal = null;
        if (property.defaultValue().length > 0) {
            switch (property.type()) {
                case BOOLEAN:
                case FLOAT:
                case INTEGER:
                case LONG:
                case OBJECT:
                case SECRET:
                case SCRIPT:
                case STRING:
                    // Nullable defaults are shown as text rather than parsed, because the marker
                    // is not a valid number.
                    if (property.defaultValue()[0].equals(Property.EMPTY)) {
                        defVal = "null (nullable)";
                    } else {
                        defVal = stringToTypedPropertyValue(property, property.defaultValue()[0]);
                    }
                    break;
                case STRING_ARRAY:
                    if (property.defaultValue()[0].equals(Property.EMPTY)) {
                        defVal = "null (nullable)";
                    } else {
                        defVal = stringArrayToString(property.defaultValue(), true, true);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // An empty defaultValue means the property has no default and may not be null.
            defVal = "null (NOT nullable)";
        }
        simpleMap.put("defaultValue", defVal);
        return simpleMap;
    }

    /**
     * Converts a PropertyMap to a simplified "map" (non-typed simple key/value).
     * Used for a simplified method of displaying properties.
     */
    public static Map<String, Object> propertyMapToSimpleMap(PropertyMap propertyMap) {
        LinkedHashMap<String, Object> simpleMap = new LinkedHashMap<String, Object>();
        simpleMap.put("desc", propertyMap.desc());
        return simpleMap;
    }

    /**
     * Get the name of the field where the value is set to fieldValue.
     *
     * @return the name of the field where the value is set to fieldValue
     */
    private static <T extends Annotation> String getNameOfAnnotatedField(Class clazz, Class<T> annotationClazz, String fieldValue)
            throws PropertyException {

        // The first match wins, in getFields order, with the given class searched before its
        // superclasses.
        String fieldName = null;
        try {
            // With a null class, nothing is searched and null is returned.
            if (null != clazz) { // If clazz is null done parsing field-annotations of super-classes
                do {
                    Field[] classFields = clazz.getFields();
                    for (Field field : classFields) {
                        if (field.getType() == String.class) {  // only grab String-fields
                            T annotation = field.getAnnotation(annotationClazz);
                            // field.get(null) reads a static value; the fields must be static.
                            if (null != annotation && fieldValue.equals(field.get(null))) {
                                fieldName = field.getName();
                                break;
                            }
                        }
                    }
                } while (null == fieldName && null != (clazz = clazz.getSuperclass()));
            }
        } catch (IllegalAccessException e) { // thrown from field.get(...)
            throw new PropertyException("Failed to get name of annotated field with value '" + fieldValue + "' of class " + clazz, e);
        }
        return fieldName;
    }

    /**
     * Creates an annotation-map of all fields of a class and its super-classes.
     *
     * @throws PropertyException if a field value cannot be accessed
     */
    private static <T extends Annotation> Map<String, T> getAnnotationsMap(Class clazz, Class<T> annotationClazz) throws PropertyException {
        // getFields already includes inherited public fields, so superclass passes revisit them;
        // puts for the same key replace earlier ones.
        Map<String, T> annotationsMap = new HashMap<String, T>();
        try {
            if (null != clazz) { // If clazz is null done parsing field-annotations of super-classes
                do {
                    Field[] classFields = clazz.getFields();
                    T annotation;
                    for (Field field : classFields) {
                        // The value is read with a null receiver, so only static fields work here.
                        if (field.getType() == String.class && null != (annotation = field.getAnnotation(annotationClazz))) { // only grab String-fields;
                            annotationsMap.put((String) field.get(null), annotation);
                        }
                    }
                } while (null != (clazz = clazz.getSuperclass()));
            }
        } catch (IllegalAccessException e) { // thrown from field.get(...)
            // clazz is never null here, because the exception can only come from inside the loop.
            throw new PropertyException("Failed to get annotation-map for class " + clazz.getName(), e);
        }
        return annotationsMap;
    }

    /**
     * Helper function since String.valueOf(String[]) is useless.
     * Also used for "simple" display of collections, see propertyToSimpleMap.
     */
    private static String stringArrayToString(String[] arr, boolean brackets, boolean quotes) {
        // For example {"a","b"} with both flags gives [ "a", "b" ].
        StringBuilder strBuilder = new StringBuilder(brackets ? "[ " : "");
        for (int i = 0; i < arr.length; i++) {
            strBuilder.append(quotes ? "\"" : "").append(arr[i]).append(quotes ? "\"" : "");
            // Commas go only between elements, while a space follows each element, including the
            // last.
            if (i < arr.length -1) {
                strBuilder.append(",");
            }
            strBuilder.append(" ");
        }
        strBuilder.append(brackets ? "]" : "");
        return strBuilder.toString();
    }
}
