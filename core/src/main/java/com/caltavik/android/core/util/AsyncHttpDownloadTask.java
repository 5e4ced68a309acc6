/*
 * Downloads a URL on a background thread with Apache HttpClient and hands the response body, or an
 * error, to a listener on the UI thread. Callers set the method, timeout, credentials, headers and
 * listener through the setters. They then call execute with the URL and, for POST, a body string.
 * doInBackground checks connectivity, sends the request and stores any failure in the error field.
 * onPostExecute reads that field when the result is null, and it calls the cookie listener if one
 * is set, otherwise the plain listener. Each task builds its own client and shuts down that
 * client's connection manager once the request ends.
 */
package com.caltavik.android.core.util;

import android.os.AsyncTask;
import android.util.Log;

import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class AsyncHttpDownloadTask extends AsyncTask<String, String, ByteArrayOutputStream> {

	/**
	 * Failure report passed to onFailure. It holds one of the ERROR_ codes and, for HTTP status
	 * failures, the server's reason phrase.
	 */
	public class AsyncHttpDownloadTaskError {
		public static final int ERROR_GENERAL = 1;
		public static final int ERROR_NO_URL = 2;
		public static final int ERROR_TIMEOUT = 3;
		public static final int ERROR_NO_INTERNET = 4;
		public static final int ERROR_FORBIDDEN = 5;
		private int errorCode = ERROR_GENERAL;
		private String errorMessage;
		
		public AsyncHttpDownloadTaskError(int errorCode) {
			this.errorCode = errorCode;
		}
		
		public AsyncHttpDownloadTaskError(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
		public int getErrorCode() {
			return errorCode;
		}
		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}		
	}
	
	/**
	 * The tag set on the task comes back with each callback, so one listener can tell several
	 * tasks apart.
	 */
	public interface AsyncHttpDownloadTaskListener extends EventListener {
		void onSuccess(ByteArrayOutputStream outputStream, int tag);
		void onFailure(AsyncHttpDownloadTaskError error, int tag);
	}
	
	/**
	 * Takes priority over the plain listener. On success it also receives the cookies the client
	 * held after the response.
	 */
	public interface AsyncHttpDownloadTaskCookieListener extends EventListener {
		void onSuccess(ByteArrayOutputStream outputStream, List<Cookie> cookies, int tag);
		void onFailure(AsyncHttpDownloadTaskError error, int tag);
	}
	
	private AsyncHttpDownloadTaskListener asyncHttpDownloadTaskListener;
	private AsyncHttpDownloadTaskCookieListener asyncHttpDownloadTaskCookieListener = null;
	private int tag;
	private String url = null;
	/**
	 * Used for both the connection timeout and the socket read timeout; the default of 30 becomes
	 * 30000 ms.
	 */
	private int timeoutSeconds = 30;
	/**
	 * Any value other than POST, in any letter case, sends a GET.
	 */
	private String method = "GET";
	/**
	 * Set in doInBackground and read in onPostExecute; it stays null on success.
	 */
	private AsyncHttpDownloadTaskError error = null;
	private List<Cookie> cookies = null;
	private boolean acceptInvalidCertificates;
	private String username = null;
	private String password = null;
	private String contentType = null;
	private String httpReferer = null;
	
	@Override
	protected ByteArrayOutputStream doInBackground(String... params) {
		ByteArrayOutputStream outputStream = null;
		// params[0] is the URL. A null URL fails with ERROR_NO_URL before any network work.
		url = params[0];
		if(url == null) {
			error = new AsyncHttpDownloadTaskError(AsyncHttpDownloadTaskError.ERROR_NO_URL);
			outputStream = null;			
		} else {
			Log.d("ifactor","AsyncHttpDownloadTask: "+url);
			// Without sufficient coverage no request is sent, and the result is ERROR_NO_INTERNET.
			if (!ConnectivityStatus.isCoverageSufficient(App.getContext())) {
				error = new AsyncHttpDownloadTaskError(AsyncHttpDownloadTaskError.ERROR_NO_INTERNET);
				outputStream = null;
			} else {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSeconds*1000);
				HttpConnectionParams.setSoTimeout(httpParams, timeoutSeconds*1000);
				DefaultHttpClient httpClient;
				// With this flag the client gets an explicit scheme registry for ports 80 and 443
				// and a thread-safe connection manager, instead of the default setup.
				if(acceptInvalidCertificates) {
					// The server's certificate and host name are still checked.
					SchemeRegistry schreg = new SchemeRegistry();
					schreg.register(
				          new Scheme("http", 
				        		  PlainSocketFactory.getSocketFactory(), 80));
					schreg.register(
					          new Scheme("https", 
					        		  SSLSocketFactory.getSocketFactory(), 443));
					ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(httpParams, schreg);
					httpClient = new DefaultHttpClient(mgr, httpParams);
				} else {
					httpClient = new DefaultHttpClient(httpParams);
				}
				
				try {
					HttpResponse httpResponse; 
					// For POST, params[1] must hold the body. If execute gets only a URL, the
					// access fails inside the try and is reported as ERROR_GENERAL.
					if(method.equalsIgnoreCase("POST")) {
						HttpPost httpPost = new HttpPost(url);
						addAuth(httpPost);
						addContentType(httpPost);
						addHttpReferer(httpPost);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						String[] urlParamsSeparated = params[1].split("&");
						// split returns the whole string as its only element when there is no '&'.
						// So a body such as a=1, or any text without '&', is sent unchanged as
						// UTF-8.
						if(urlParamsSeparated[0].equals(params[1])) {
							//no & 
							StringEntity stringEntity = new StringEntity(params[1],HTTP.UTF_8);
							httpPost.setEntity(stringEntity);
						} else { 
							for(int i =0; i < urlParamsSeparated.length; i++) {
								// The -1 limit keeps empty values, so a=&b=2 yields a with an
								// empty value and b with 2. A piece without '=' has no nv[1] and
								// ends in ERROR_GENERAL through the last catch.
								String[] nv = urlParamsSeparated[i].split("=",-1);
								nameValuePairs.add(new BasicNameValuePair(nv[0],nv[1]));
							}											
							httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						}
						httpResponse = httpClient.execute(httpPost);
					} else {
						HttpGet httpGet = new HttpGet(url);
						addAuth(httpGet);
						addContentType(httpGet);
						addHttpReferer(httpGet);
						httpResponse = httpClient.execute(httpGet);
					}					
					StatusLine httpStatusLine = httpResponse.getStatusLine();
					// Only status 200 counts as success. The whole body is buffered in memory, and
					// cookies are read from the client's store after the response.
					if(httpStatusLine.getStatusCode() == HttpStatus.SC_OK) {
						outputStream = new ByteArrayOutputStream();
						httpResponse.getEntity().writeTo(outputStream);
						outputStream.close();
						cookies = httpClient.getCookieStore().getCookies();
					} else {
						// For any other status the body is closed unread so the connection can be
						// released. 403 gets its own code and every other status gets
						// ERROR_GENERAL, both carrying the reason phrase.
						httpResponse.getEntity().getContent().close();
						if(httpStatusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
							error = new AsyncHttpDownloadTaskError(AsyncHttpDownloadTaskError.ERROR_FORBIDDEN,httpStatusLine.getReasonPhrase());
						} else {
							error = new AsyncHttpDownloadTaskError(AsyncHttpDownloadTaskError.ERROR_GENERAL,httpStatusLine.getReasonPhrase());
						}
						outputStream = null;
					}
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					error = new AsyncHttpDownloadTaskError(AsyncHttpDownloadTaskError.ERROR_GENERAL);
				} catch (IOException e) {
					e.printStackTrace();
					error = new AsyncHttpDownloadTaskError(AsyncHttpDownloadTaskError.ERROR_TIMEOUT);
					outputStream = null;
				} catch (Exception e) {
					e.printStackTrace();
					error = new AsyncHttpDownloadTaskError(AsyncHttpDownloadTaskError.ERROR_GENERAL);
					outputStream = null;
				}
				// Runs after success and failure alike, closing the connections of this task's own
				// client.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return outputStream;
	}

	private void addContentType(HttpRequestBase httpRequest) {
		if(contentType != null) {
			httpRequest.setHeader("Content-Type",contentType);
		}
	}
	/**
	 * Adds a Basic Authorization header only when both username and password are set. The pair is
	 * joined as username:password, encoded as UTF-8 bytes and then Base64.
	 */
	private void addAuth(HttpRequestBase httpRequest) throws UnsupportedEncodingException {
		if(username != null && password != null) {
			String auth = username + ":" + password;
			byte[] authBytes = auth.getBytes("UTF-8");
			String encodedAuthParams = new Base64Encoder().encode(authBytes);
			httpRequest.setHeader("Authorization", "Basic " + encodedAuthParams);			
		}		
	}
	
	private void addHttpReferer(HttpRequestBase httpRequest) {
		if(httpReferer != null) {
			httpRequest.setHeader("Referer", httpReferer);
		}		
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Runs on the UI thread after doInBackground, and a null result always means failure. The
	 * plain listener is called whenever no cookie listener is set, so at least one listener must
	 * be set before execute.
	 */
	@Override
	protected void onPostExecute(ByteArrayOutputStream result) {
		super.onPostExecute(result);
		if(result != null) {
			if(asyncHttpDownloadTaskCookieListener != null) {
				asyncHttpDownloadTaskCookieListener.onSuccess(result, cookies, tag);
			} else {
				asyncHttpDownloadTaskListener.onSuccess(result, tag);
			}
			
		} else {
			if(asyncHttpDownloadTaskCookieListener != null) {
				asyncHttpDownloadTaskCookieListener.onFailure(error, tag);
			} else {
				asyncHttpDownloadTaskListener.onFailure(error, tag);
			}			
		}
	}

	public int getTag() {
		return tag;
	}

	/**
	 * Passed back unchanged in every success and failure callback.
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	public AsyncHttpDownloadTaskListener getAsyncHttpDownloadTaskListener() {
		return asyncHttpDownloadTaskListener;
	}

	public void setAsyncHttpDownloadTaskListener(
			AsyncHttpDownloadTaskListener asyncHttpDownloadTaskListener) {
		this.asyncHttpDownloadTaskListener = asyncHttpDownloadTaskListener;
	}

	public AsyncHttpDownloadTaskCookieListener getAsyncHttpDownloadTaskCookieListener() {
		return asyncHttpDownloadTaskCookieListener;
	}

	public void setAsyncHttpDownloadTaskCookieListener(
			AsyncHttpDownloadTaskCookieListener asyncHttpDownloadTaskCookieListener) {
		this.asyncHttpDownloadTaskCookieListener = asyncHttpDownloadTaskCookieListener;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/**
	 * Read only when doInBackground builds the client, so it must be set before execute.
	 */
	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}
	
	public String getHttpReferer() {
		return httpReferer;
	}

	public void setHttpReferer(String referer) {
		this.httpReferer = referer;
	}
	
	public boolean isAcceptInvalidCertificates() {
		return acceptInvalidCertificates;
	}

	public void setAcceptInvalidCertificates(boolean acceptInvalidCertificates) {
		this.acceptInvalidCertificates = acceptInvalidCertificates;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
