package crawler.common.http;

import crawler.common.util.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************************************************************
 * Component responsible for executing the form logins given by form credentials.
 */
public class FormLogins {
  private static final Logger LOG = LoggerFactory.getLogger(FormLogins.class);
  private final boolean diagnosticMode;

  private volatile boolean firstFormLoginDone;

  // map of form login credentials and the time they were last logged in
  private ConcurrentHashMap<HttpCredential, AtomicLong> formLoginCredentials = new ConcurrentHashMap<>();

  public FormLogins(HttpCredential[] credentials, boolean diagnosticMode) {
    for (HttpCredential credential : credentials) {
      if (credential.getType().equals(HttpCredential.FORM_TYPE)) {
        formLoginCredentials.put(credential, new AtomicLong(0));
      }
    }

    this.diagnosticMode = diagnosticMode;
  }

  /**
   * Execute form logins specified in the credentials.
   *
   * @param client HTTP client to use for executing the login
   * @throws URISyntaxException
   */
  public void login(HttpClient client) throws URISyntaxException {
    for (Entry<HttpCredential, AtomicLong> flcme : formLoginCredentials.entrySet()) {
      HttpCredential credential = flcme.getKey();
      double ttl = credential.getTTL();
      // if this is not the first login, and the TTL was -1 (i.e. only allow a single successful login)
      if (ttl == -1 && firstFormLoginDone) {
        // ... then skip it
        continue;
      }
      AtomicLong timeOfLastLogin = flcme.getValue();

      long timeElapsed = System.currentTimeMillis() - timeOfLastLogin.get();
      if (ttl - timeElapsed < 0.1 * ttl) {
        // time to do the login, acquire lock, recheck, execute login, release lock
        synchronized (this) {
          timeElapsed = System.currentTimeMillis() - timeOfLastLogin.get();
          if (ttl - timeElapsed < 0.1 * ttl) {
            doFormLogin(client, credential, timeOfLastLogin, 0);
          }
        }
      }
    }

    this.firstFormLoginDone = true;
  }

  /**
   * Do a form based login.
   *
   * @param client HTTP client to use for executing the login
   * @param credential form login credential
   * @param timeOfLogin atomic long holding the time of the last login, gets updated after a login attempt
   * @param nthRetry the current retry attempt
   * @throws URISyntaxException
   */
  private void doFormLogin(HttpClient client, HttpCredential credential, AtomicLong timeOfLogin,
      int nthRetry) throws URISyntaxException {
    Map<String, String> params = credential.getFormParams();

    HttpPost httpPost = new HttpPost(credential.getAction());
    List<NameValuePair> urlParams = new ArrayList<>();
    for (Entry<String, String> param : params.entrySet()) {
      urlParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
    }
    try {
      httpPost.setEntity(new UrlEncodedFormEntity(urlParams));

      HttpContext context = new BasicHttpContext();
      HttpResponse resp = client.execute(httpPost, context);
      timeOfLogin.set(System.currentTimeMillis());

      Map<String, Object> respMetadata = HttpClientUtil.parseResponseMetadata(resp, context);


      String charSet = respMetadata.containsKey(HttpClientUtil.CHAR_SET) ?
          (String) respMetadata.get(HttpClientUtil.CHAR_SET) : "UTF-8";

      int status = resp.getStatusLine().getStatusCode();
      LOG.info("Executed form login: [ action={} status={} ]", credential.getAction(), status);
      if (status >= 400) {
        LOG.warn("Non-OK HTTP-status from form login: {}; raw form response: {}{}",
            status, Utils.NEWLINE, new String(EntityUtils.toByteArray(resp.getEntity()), charSet));
      } else if (diagnosticMode) {
        LOG.info("Raw form response: {}{}", Utils.NEWLINE,
            new String(EntityUtils.toByteArray(resp.getEntity()), charSet));
        Header[] cookies = resp.getHeaders("Set-Cookie");
        if (null != cookies) {
          for (Header cookie : cookies) {
            LOG.info("Cookie: {}", cookie.getValue());
          }
        }
      }
    } catch (IOException e) {
      if (nthRetry == 2) {
        LOG.warn("Attempted form login to {} 3 times and failed, giving up", credential.getAction(), e);
        timeOfLogin.set(System.currentTimeMillis());
        return;
      }

      LOG.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
      httpPost.releaseConnection();
      ++nthRetry;

      doFormLogin(client, credential, timeOfLogin, nthRetry);
    } finally {
      httpPost.releaseConnection();
    }
  }
}
