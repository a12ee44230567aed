/*
 * Checks that HttpCredential.getCredentials turns a JSON array of credential objects into an array
 * of the same order, filling the basic fields (host, port, user, password) and the form fields
 * (ttl and params).
 */
package crawler.common.http;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpCredentialTest {

    @Test
    public void credentialsFileFillsEachCredential() throws Exception {
        String json = "[{\"type\":\"basic\",\"host\":\"h.example\",\"port\":8080,"
                + "\"userName\":\"u\",\"password\":\"p\"},"
                + "{\"type\":\"form\",\"action\":\"http://h.example/login\",\"ttl\":300,"
                + "\"params\":{\"user\":\"u\",\"pin\":1234}}]";
        HttpCredential[] c = HttpCredential.getCredentials(json.getBytes(StandardCharsets.UTF_8));

        assertEquals(2, c.length);
        assertEquals("basic", c[0].getType());
        assertEquals("h.example", c[0].getHost());
        assertEquals(8080, c[0].getPort());
        assertEquals("u", c[0].getUserName());
        assertEquals("p", c[0].getPassword());
        assertEquals("form", c[1].getType());
        // ttl is compared as a double with zero tolerance, so the JSON integer 300 must come back
        // as exactly 300.0.
        assertEquals(300.0, c[1].getTTL(), 0.0);
        assertEquals("u", c[1].getFormParams().get("user"));
        // The JSON number 1234 comes back as the string "1234", so form params are given as
        // strings.
        assertEquals("1234", c[1].getFormParams().get("pin"));
    }
}
