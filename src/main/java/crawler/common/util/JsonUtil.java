/*
 * Wraps one shared Gson instance for JSON conversion, with HTML escaping off and a custom reader
 * for HttpCredential. That reader fills the credential's private credential map by reflection. The
 * field is looked up once, when the nested class is initialized, and if it is absent,
 * initialization fails with ExceptionInInitializerError.
 */
package crawler.common.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import crawler.common.http.HttpCredential;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonUtil {
    private static final Type STRING_MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    /**
     * Gson instances are thread-safe, so one static instance serves every caller; with escaping
     * off, characters such as < and & are written as they are.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(HttpCredential.class, new HttpCredentialDeserializer())
            .create();

    private JsonUtil() {
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    /**
     * An HttpCredential keeps a flat JSON object as its private map: numbers become Doubles and
     * "params" a Map of String to String.
     */
    private static final class HttpCredentialDeserializer implements JsonDeserializer<HttpCredential> {
        private static final Field CREDENTIAL_FIELD;

        static {
            try {
                CREDENTIAL_FIELD = HttpCredential.class.getDeclaredField("credential");
                CREDENTIAL_FIELD.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        @Override
        public HttpCredential deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Strings, arrays and other non-objects are rejected before anything is built.
            if (!json.isJsonObject())
                throw new JsonParseException("A credential must be a JSON object: " + json);
            // A LinkedHashMap keeps the keys in their JSON order.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                // Only the FORM_PARAMS key is read as a String-to-String map; every other value is
                // read as a plain Object.
                Type t = HttpCredential.FORM_PARAMS.equals(e.getKey()) ? STRING_MAP_TYPE : Object.class;
                map.put(e.getKey(), context.deserialize(e.getValue(), t));
            }
            HttpCredential credential = new HttpCredential();
            try {
                // The map is stored straight into the field, bypassing HttpCredential's
                // constructor and setters.
                CREDENTIAL_FIELD.set(credential, map);
            } catch (IllegalAccessException e) {
                throw new JsonParseException(e);
            }
            return credential;
        }
    }
}
