package crawler.common.http;

import crawler.common.ComponentInitException;
import crawler.common.util.DateUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for working with HTTP clients and methods within this class.
 *
 */
public class HttpClientUtil {
  private static final Logger LOG = LoggerFactory.getLogger(HttpClientUtil.class);

  public static final String FETCHED_ID = "fetchedID";
  public static final String MIME_TYPE = "mimeType";
  public static final String CHAR_SET = "charSet";
  public static final String LAST_MODIFIED = "lastModified";
  public static final String ETAG = "etag";
  public static final String CONTENT_LENGTH = "contentLength";

  // simple date formats are not threadsafe so use ThreadLocals thread confined instances
  private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
    protected SimpleDateFormat initialValue() {
      return DateUtil.getRFC2822DateFormatter();
    }
  };

  /**
   * Make a new connection manager.
   *
   * @param threadCount thread count that will influence the max per route and max total of the connection manager
   * @param allowAllCertificates whether to configure the connection manager to allow invalid or expired
   * certificates, this would typically be true only for development
   * @return a configured connection manager
   * @throws ComponentInitException in the event problems arise configuring the connection manager
   */
  public static HttpClientConnectionManager makeConnectionManager(int threadCount, boolean allowAllCertificates)
      throws ComponentInitException {
    SSLContext sslContext = SSLContexts.createSystemDefault();
    HostnameVerifier hnv = new DefaultHostnameVerifier();

    // In order to allow all SSL certificates to be trusted if the user configures allowAllCertificates
    if (allowAllCertificates) {
      TrustManager trustManager = new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
      };

      try {
        sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
      } catch (KeyManagementException | NoSuchAlgorithmException e) {
        LOG.warn("Failed to create an allow-all TrustManager, using the system default!", e);
        sslContext = SSLContexts.createSystemDefault();
      }

      hnv = new NoopHostnameVerifier();
    }

    PoolingHttpClientConnectionManager conman;
    Registry<ConnectionSocketFactory> sr = RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", PlainConnectionSocketFactory.getSocketFactory())
        .register("https", new SSLConnectionSocketFactory(sslContext, hnv))
        .build();

    conman = new PoolingHttpClientConnectionManager(sr);

    // TODO: Make this configurable
    conman.setValidateAfterInactivity(10000);
    conman.setDefaultMaxPerRoute(1000);
    conman.setMaxTotal(Math.max(1000, threadCount * 1000));

    return conman;
  }

  /**
   * Make a new client builder.
   *
   * @param manager the connection manager
   * @param timeoutMS timeout, in milliseconds, for socket, connection and connection request; 0 means no timeout
   * @param proxy proxy string
   * @param userAgent the user agent to send to the server
   * @return a configured client builder
   * @throws ComponentInitException in the event problems arise while configuring the client
   */
  public static HttpClientBuilder makeClientBuilder(HttpClientConnectionManager manager, int timeoutMS,
      String proxy, String userAgent) throws ComponentInitException {
    RequestConfig defaultRequestConfig = RequestConfig.custom()
        .setCookieSpec(CookieSpecs.STANDARD)
        .setExpectContinueEnabled(true)
        .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC))
        .setSocketTimeout(timeoutMS)
        .setConnectTimeout(timeoutMS)
        .setConnectionRequestTimeout(timeoutMS)
        .build();

    HttpClientBuilder builder = HttpClients.custom()
        .setConnectionManager(manager)
        .setDefaultCookieStore(new BasicCookieStore())
        .setDefaultRequestConfig(defaultRequestConfig)
        .setUserAgent(userAgent)
        .disableAutomaticRetries();

    // if a proxy has been configured then parse it and add proxy information to the builder
    if (null != proxy) {
      String[] proxyParts = proxy.split(":");
      if (proxyParts.length < 2) {
        throw new ComponentInitException("Invalid proxy: '" + proxy + "'; specify proxy in <host>:<port> format");
      }

      int proxyPort;
      try {
        proxyPort = Integer.parseInt(proxyParts[1]);
      } catch (NumberFormatException e) {
        throw new ComponentInitException("Invalid proxy port: '" + proxyParts[1] + "'", e);
      }

      builder.setProxy(new HttpHost(proxyParts[0], proxyPort));
    }

    return builder;
  }

  /**
   * Make an HTTP request using a windowed timeout.
   *
   * @param client the HTTP client to use to make the request
   * @param request the configured request to make
   * @param context the context to make the request
   * @param executor an executor service to run the request
   * @param timeoutMS total request timeout
   * @return the response of the request if successful
   * @throws TimeoutException if the reqest times out
   * @throws InterruptedException if the thread is interrupted
   * @throws ExecutionException if there is a problem executing the request within the context of the executor
   */
  public static HttpResponse request(HttpClient client, HttpUriRequest request, HttpContext context,
      ExecutorService executor, int timeoutMS) throws TimeoutException, InterruptedException, ExecutionException {
    Future<HttpResponse> future = null;

    try {
      future = executor.submit(new ExecuteCallable(client, request, context));

      // if the future does not return within the specified timeout then consider the action to have timed out and
      // cancel the future
      return future.get(timeoutMS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException | InterruptedException e) {
      // if the task times out then abort the request and cancel so that it does not continue to execute in the
      // background
      request.abort();
      future.cancel(true);

      throw e;
    }
  }

  /**
   * Callable that simply executes the specified request and returns the response.
   */
  private static class ExecuteCallable implements Callable<HttpResponse> {
    private final HttpClient client;
    private final HttpUriRequest request;
    private final HttpContext context;

    /**
     * Create an instance for the tuple of parameters necessary for execution.
     *
     * @param client http client
     * @param request the request to make to the server
     * @param context the http client context
     */
    public ExecuteCallable(HttpClient client, HttpUriRequest request, HttpContext context) {
      this.client = client;
      this.request = request;
      this.context = context;
    }

    @Override
    public HttpResponse call() throws IOException {
      return client.execute(request, context);
    }
  }

  /**
   * Perform an entity read using a windowed timeout.
   *
   * @param request the configured request to make
   * @param response the responses to read the entity from
   * @param executor an executor service to run the request
   * @param timeoutMS total request timeout
   * @return a byte[] containing the entity of the response
   * @throws TimeoutException if the read times out
   * @throws InterruptedException if the thread is interrupted
   * @throws ExecutionException if there is an error while reading the entity
   */
  public static byte[] readEntity(HttpUriRequest request, HttpResponse response, ExecutorService executor,
      int timeoutMS) throws TimeoutException, InterruptedException, ExecutionException {
    Future<byte[]> future = null;

    try {
      future = executor.submit(new ReadEntityCallable(response));

      // if the future does not return within the specified timeout then consider the action to have timed out and
      // cancel the future
      return future.get(timeoutMS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException | InterruptedException e) {
      // if the task times out then abort the request and cancel so that it does not continue to execute in the
      // background
      request.abort();
      future.cancel(true);

      throw e;
    }
  }

  /**
   * Callable that simply reads the entity of the specified response.
   */
  private static class ReadEntityCallable implements Callable<byte[]> {
    private final HttpResponse response;

    /**
     * Create an instance for the tuple of parameters necessary for execution.
     *
     * @param response the response to read the entity from
     */
    public ReadEntityCallable(HttpResponse response) {
      this.response = response;
    }

    @Override
    public byte[] call() throws IOException {
      return EntityUtils.toByteArray(response.getEntity());
    }
  }

  /**
   * Extract some information from the HTTP response and return a map containing the information.
   *
   * @param resp the http response to be parsed
   * @param context
   * @return a map of the parsed response metadata
   * @throws MalformedURLException
   * @throws URISyntaxException
   */
  public static Map<String, Object> parseResponseMetadata(HttpResponse resp, HttpContext context)
      throws MalformedURLException, URISyntaxException {
    HttpEntity entity = resp.getEntity();
    Map<String, Object> parsedRespMap = new HashMap<>();

    HttpHost host = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
    HttpRequest finalRequest = (HttpRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);

    parsedRespMap.put(FETCHED_ID,
        new URL(new URI(host.toURI()).toURL(), finalRequest.getRequestLine().getUri()).toExternalForm());

    if (null != entity) {
      ContentType contentType = ContentType.get(entity);
      if (null != contentType) {
        String mimeType = contentType.getMimeType();
        if (null != mimeType) {
          parsedRespMap.put(MIME_TYPE, mimeType);
        }

        Charset charSet = contentType.getCharset();
        if (null != charSet) {
          parsedRespMap.put(CHAR_SET, charSet.displayName());
        }
      }
    }

    Header lastModifiedHeader = resp.getFirstHeader(HttpHeaders.LAST_MODIFIED);
    if (null != lastModifiedHeader) {
      // try to parse the date time stamp, if we can't then 0 is written to the response map
      long lastModified = 0;

      try {
        lastModified = HTTP_DATE_FORMATTER.get().parse(lastModifiedHeader.getValue()).getTime();
      } catch (ParseException e) {
        LOG.warn("Unable to parse last-modified date: {}", lastModifiedHeader.getValue(), e);
      }

      parsedRespMap.put(LAST_MODIFIED, lastModified);
    }

    Header etagHeader = resp.getFirstHeader(HttpHeaders.ETAG);
    if (null != etagHeader) {
      parsedRespMap.put(ETAG, etagHeader.getValue());
    }

    if (null != entity) {
      parsedRespMap.put(CONTENT_LENGTH, entity.getContentLength());
    }

    return parsedRespMap;
  }

  /**
   * Make a new credentials provider.
   * XXX: What happens if someone enters the following: {"host": "host", "port": "port"}, which would trigger a case
   * in the switch statement but then fail to instantiate the provider within that case? Answer: a
   * ClassCastException would currently be thrown. Should we be more pessimistic and build everything before we set
   * any credentials?
   *
   * @param credentials an array of credentials to register within in provider
   * @return a configured CredentialsProvider
   */
  public static CredentialsProvider makeCredentialsProvider(HttpCredential[] credentials) {
    CredentialsProvider provider = new BasicCredentialsProvider();

    for (HttpCredential credential : credentials) {
      switch (credential.getType().toLowerCase()) {
        case HttpCredential.BASIC_TYPE:
        case HttpCredential.DIGEST_TYPE:
          provider.setCredentials(
              new AuthScope(credential.getHost(), credential.getPort(), credential.getRealm()),
              new UsernamePasswordCredentials(credential.getUserName(), credential.getPassword()));
          LOG.info("Adding credential: [ type={} host={} port={} realm={} userName={} password=XXXXX ]",
              credential.getType().toUpperCase(), credential.getHost(), credential.getPort(), credential.getRealm(),
              credential.getUserName());
          break;
        case HttpCredential.NTLM_TYPE:
          provider.setCredentials(
              new AuthScope(credential.getHost(), credential.getPort(), credential.getRealm()),
              new NTCredentials(credential.getUserName(), credential.getPassword(),
                  credential.getWorkstation(), credential.getDomain()));
          LOG.info("Adding credential: [ type={} host={} port={} realm={} domain={} workstation={} userName={} password=XXXXX ]",
              credential.getType().toUpperCase(), credential.getHost(), credential.getPort(), credential.getRealm(),
              credential.getDomain(), credential.getWorkstation(), credential.getUserName());
          break;
        default:
          // other credential types, such as form logins, are not registered with the provider
          break;
      }
    }


    return provider;
  }
}
