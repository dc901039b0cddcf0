package twitter4j;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

/**
 * Le client HTTP de twitter4j pour les tests, qui refuse comme Android le réseau sur le thread
 * principal (twitter4j.http.httpClient le désigne).
 */
public class AndroidHttpClient extends HttpClientImpl {

	public AndroidHttpClient(HttpClientConfiguration conf) {
		super(conf);
	}

	@Override
	public HttpResponse handleRequest(HttpRequest req) throws TwitterException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new NetworkOnMainThreadException();
		return super.handleRequest(req);
	}
}
