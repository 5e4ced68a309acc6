package com.caltavik.android.core.tabs.service.net;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Provides download service.
 * 
 */
public class NetworkService {

  /**
   * Creates an input stream for successful HTTP requests via GET.
   * 
   * @param context
   *          application or activity context
   * @param url
   *          valid HTTP based URL for downloads
   * @return <code>null</code> for all connectivity errors or bad URLs; otherwise an input
   *         stream
   */
  public static final InputStream download(final Context context, final String url) {

    InputStream inputStream = null;

    // Without coverage no request is made, and null comes back exactly as for a failed request.
    if (ConnectivityStatus.isCoverageSufficient(context)) {
      final HttpGet httpGet = new HttpGet(url);

      final HttpParams httpParams = new BasicHttpParams();
      // HttpConnectionParams timeouts are in milliseconds: 15000 allows 15 seconds to connect and
      // 15 seconds of silence while reading.
      final int timeoutConnection = 15000;
      
      HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
      final int timeoutSocket = 15000;
      
      HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

      final HttpClient httpClient = new DefaultHttpClient(httpParams);

      try {

        // Any exception from the request leaves inputStream null.
        final HttpResponse response = httpClient.execute(httpGet);
        final HttpEntity httpEntity = response.getEntity();
        // The status code is not checked, so the body of any response is returned. The caller owns
        // the stream and must close it.
        inputStream = httpEntity.getContent();
      } catch (final Exception ex) {
        ex.printStackTrace();
      }
    }

    return inputStream;
  }

}
