/*
 * Wraps one HTTP credential read from JSON as a map of raw field values, with typed getters that
 * look values up by the string constants. getCredentials turns a UTF-8 JSON array into instances,
 * and the type constants tell callers which kind of login each credential describes.
 */
package crawler.common.http;

import com.google.gson.JsonParseException;

import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.util.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HttpCredential {
  public static final String BASIC_TYPE = "basic";
  public static final String DIGEST_TYPE = "digest";
  public static final String NTLM_TYPE = "ntlm";
  public static final String FORM_TYPE = "form";

  public static final String TYPE = "type";
  public static final String HOST = "host";
  public static final String PORT = "port";
  public static final String USER_NAME = "userName";
  public static final String PASSWORD = "password";
  public static final String REALM = "realm";
  public static final String DOMAIN = "domain";
  public static final String WORK_STATION = "workstation";
  public static final String ACTION = "action";
  public static final String TTL = "ttl";
  public static final String FORM_PARAMS = "params";

  /**
   * This class never assigns the map, so its contents come only from the JSON parsing in
   * getCredentials.
   */
  private Map<String, Object> credential;

  /**
   * Parse the UTF-8 JSON byte array into an array of HTTP credentials.
   *
   * @param credentialsJSON UTF-8 JSON byte array
   * @return an array of HTTP Credentials
   * @throws JsonParseException
   * @throws UnsupportedEncodingException
   */
  public static HttpCredential[] getCredentials(byte[] credentialsJSON)
      throws JsonParseException, UnsupportedEncodingException {
    // The bytes are decoded as UTF-8 first, and the whole JSON array is parsed in one call.
    return JsonUtil.fromJson(new String(credentialsJSON, "UTF-8"), HttpCredential[].class);
  }

  public String getType() { return (String) credential.get(TYPE); }

  public String getHost() { return (String) credential.get(HOST); }

  /**
   * A missing port gives -1, and a JSON number such as 8080.0 is cut to the int 8080.
   */
  public int getPort() { return null == credential.get(PORT) ? -1 : ((Number) credential.get(PORT)).intValue(); }

  public String getRealm() { return (String) credential.get(REALM); }

  public String getUserName() { return (String) credential.get(USER_NAME); }

  public String getPassword() { return (String) credential.get(PASSWORD); }

  public String getDomain() { return (String) credential.get(DOMAIN); }

  public String getWorkstation() { return (String) credential.get(WORK_STATION); }

  public String getAction() { return (String) credential.get(ACTION); }

  /**
   * The cast unboxes a Double, so the ttl field must be present and numeric.
   */
  public double getTTL() { return (double) credential.get(TTL); }

  /**
   * The cast is unchecked, so the map's values are assumed to be strings and nothing checks them
   * here.
   */
  public Map<String, String> getFormParams() { return (Map<String, String>) credential.get(FORM_PARAMS);  }

  @Override
  @CoverageIgnore
  public int hashCode() {
    // The hash is built by joining each value's toString in the map's iteration order, so the
    // values "form" and 60.0 give the string "form60.0".
    StringBuilder hashStr = new StringBuilder();
    for (Object param : credential.values()) {
      hashStr.append(param.toString());
    }

    return hashStr.toString().hashCode();
  }
}
