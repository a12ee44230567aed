/*
 * Turns absolute http and https links into a canonical string so that equivalent links compare
 * equal. normalize strips the fragment, can append a trailing slash to directory-like paths, and
 * drops the scheme's default port. It then rebuilds the query through sortQuery so parameter order
 * no longer matters, or drops the query when configured to. The two flags are fixed at
 * construction and read by every normalize call, and main runs normalize over each line of a file
 * as a command-line check.
 */
package crawler.common.http;

import crawler.common.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpLinkNormalizer {
	/**
	 * When true, normalize adds '/' to URLs whose last path segment looks like a directory.
	 */
	private boolean appendTrailingSlash;
	/**
	 * When true, the query is dropped entirely instead of being sorted and re-encoded.
	 */
	private boolean discardLinkURLQueries;

	/**
	 * Defaults to neither appending slashes nor discarding queries.
	 */
	public HttpLinkNormalizer() {
		this(false, false);
	}

	public HttpLinkNormalizer(boolean appendTrailingSlash, boolean discardLinkURLQueries) {
		this.appendTrailingSlash = appendTrailingSlash;
		this.discardLinkURLQueries = discardLinkURLQueries;
	}

	/**
	 * Returns null for a bare fragment such as "#top" or for text not starting with "http". Throws
	 * MalformedURLException if the rest does not parse as a URL. charSet is used to decode and
	 * re-encode query parameters.
	 */
	public String normalize(String origURL, String charSet) throws MalformedURLException, UnsupportedEncodingException {
		int fragmentIndx = origURL.indexOf('#');

		//
		// Need to check origURL.startsWith() so we only normalize http[s]:// URLs.
		//
		if ( 0 == fragmentIndx || (!origURL.startsWith("http") && !origURL.startsWith("https")) ) {
			return null;
		}

		if ( fragmentIndx > -1) {
			origURL = origURL.substring(0, fragmentIndx);
		}

		//
		// Append a trailing '/' when the last segment has no '.' and no query
		//   variables follow the last '/'.
		//
		if (!origURL.endsWith("/") && appendTrailingSlash ) {
			int lastDotIndex = origURL.lastIndexOf('.');
			int lastSlashIndex = origURL.lastIndexOf('/');
			int lastVariableIndex = Math.max(origURL.lastIndexOf('?'), origURL.lastIndexOf('&'));

			if ( -1 == lastDotIndex && -1 == lastVariableIndex ) {
				origURL = origURL + "/";

			} else if ( -1 == lastSlashIndex && -1 == lastVariableIndex ) {
				origURL = origURL + "/";

			} else if ( lastDotIndex < lastSlashIndex && lastVariableIndex < lastSlashIndex ) {
				origURL = origURL + "/";
			}
		}

		URL url = new URL(origURL);
		boolean appendPort = false;

		// Keep the port only when it is not the scheme's default.
		if ( url.getProtocol().equalsIgnoreCase("http") ) {
			if ( -1 != url.getPort() && 80 != url.getPort() ) {
				appendPort = true;
			}

		} else if ( url.getProtocol().equalsIgnoreCase("https") ) {
			if ( -1 != url.getPort() && 443 != url.getPort() ) {
				appendPort = true;
			}

		} else {
			if ( -1 !=  url.getPort() ) {
				appendPort = true;
			}
		}

		// The path and sorted query pass through Utils.encodeURL together; the fragment, any user
		// info and a default port are not part of the result.
		return url.getProtocol() + "://" + url.getHost() +
			(appendPort ? ":" + url.getPort() : "") +
			Utils.encodeURL(url.getPath() +
			(discardLinkURLQueries ? "" : null == url.getQuery() ? "" : "?" + sortQuery(url.getQuery(), charSet)));
	}

	// Rebuilds the query string with names and their values in sorted order.
	public static String sortQuery(String query, String enc) throws UnsupportedEncodingException {
		List<NameValuePair> nvps = URLEncodedUtils.parse(query, Charset.forName(enc));

		// Multi-map of name to values.
		Map<String, List<String>> params = new TreeMap<String, List<String>>();

		for (NameValuePair nvp : nvps) {
			String name = nvp.getName();
			String value = nvp.getValue();

			if ( null != name && null != value ) {
				if ( !params.containsKey(name) ) {
					params.put(name, new ArrayList<String>());
				}

				params.get(name).add(value);
			}
		}

		StringBuilder sb = new StringBuilder();
		int i = 0;

		for (Map.Entry<String, List<String>> param : params.entrySet()) {
			// URLEncoder form-encodes, so a space in a name or value is written as '+'.
			String name = URLEncoder.encode(param.getKey(), enc);

			// Values may be sorted using Collections.sort(),
			// which "must only contain elements that are mutually Comparable."
			List<String> values = param.getValue();
			Collections.sort(values);

			for (int j = 0; j < values.size(); j++) {
				String value = values.get(j);

				if ( null != value ) {
					sb.append(name).append("=").append(URLEncoder.encode(value, enc));

					if ( j < values.size() - 1 ) sb.append("&");
				}
			}

			// Every list holds at least one non-null value, so '&' lands only between entries and
			// the result has no leading or trailing '&'.
			if ( i < params.size() - 1 ) sb.append("&");

			i++;
		}

		return sb.toString();
	}

	/**
	 * Prints one normalized link, or "null", for each line of the named file, using UTF-8 for
	 * queries.
	 */
	public static void main(String[] args) throws Exception {
		if ( args.length < 1 ) {
			System.out.println("usage: java " + HttpLinkNormalizer.class.getName() + " <file-name>");
			System.exit(1);
		}

		HttpLinkNormalizer n = new HttpLinkNormalizer(false, false);
		try ( BufferedReader br = new BufferedReader(new FileReader(args[0])); ) {
			String l = null;
			while ( null != (l = br.readLine()) ) {
				System.out.println(n.normalize(l, "UTF-8"));
			}
		}
	}
}
