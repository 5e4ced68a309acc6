/*
 * Exercises AsyncHttpDownloadTask against a local TestServer: GET with a referer, POST of JSON
 * with basic authentication, POST of form pairs, the error code for each kind of failure, cookies
 * passed to the cookie listener, and HTTPS to a server whose certificate the client refuses.
 * task() wires a listener that stores either the body or the error code in volatile fields, and
 * run() clears both, starts the task and waits until one of them is set. The server's fields set
 * the reply and record the request, which the tests read after each run.
 */
package com.caltavik.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.TestServer;
import com.caltavik.android.core.tabs.TestSupport;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import standin.StandInServer;

@RunWith(ProjectTestRunner.class)
public class AsyncHttpDownloadTaskTest extends TestSupport {

    private TestServer server;
    /**
     * These fields are volatile so that a write made on whichever thread calls the listener is
     * seen by the await loop.
     */
    private volatile String body;
    private volatile Integer error;
    private volatile List<Cookie> cookies;

    @Before
    public void startTestServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopTestServer() {
        server.close();
    }

    private AsyncHttpDownloadTask task() {
        AsyncHttpDownloadTask task = new AsyncHttpDownloadTask();
        task.setAsyncHttpDownloadTaskListener(new AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener() {
            public void onSuccess(ByteArrayOutputStream outputStream, int tag) {
                body = outputStream.toString();
            }

            public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError e, int tag) {
                error = e.getErrorCode();
            }
        });
        return task;
    }

    private void run(AsyncHttpDownloadTask task, String... params) throws Exception {
        // Both fields are reset so that a result left from an earlier run cannot end the wait
        // early.
        body = null;
        error = null;
        // The first parameter is the URL; a second, when present, is the request body.
        task.execute(params);
        await(() -> body != null || error != null);
    }

    @Test
    public void getsAPageAndPostsJsonOrFormPairsWithTheirHeaders() throws Exception {
        server.body = "{\"ok\":true}";
        AsyncHttpDownloadTask get = task();
        get.setHttpReferer("http://www.utility.example/app");
        run(get, server.url("/status"));
        assertEquals("{\"ok\":true}", body);
        assertEquals("GET", server.method);
        assertEquals("http://www.utility.example/app", server.referer);
        // No username or password was set, so no Authorization header is sent.
        assertNull(server.authorization);

        AsyncHttpDownloadTask json = task();
        json.setMethod("POST");
        json.setContentType("application/json");
        json.setUsername("crew");
        json.setPassword("s3cret");
        run(json, server.url("/report"), "{\"comments\":\"tree down\"}");
        assertEquals("POST", server.method);
        assertEquals("{\"comments\":\"tree down\"}", server.requestBody);
        assertEquals("application/json", server.contentType);
        // Basic authentication sends "Basic " followed by the Base64 of "username:password"
        // encoded as UTF-8.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("crew:s3cret".getBytes("UTF-8")), server.authorization);

        AsyncHttpDownloadTask form = task();
        form.setMethod("POST");
        run(form, server.url("/form"), "a=1&b=2");
        assertEquals("a=1&b=2", server.requestBody);
        // Without setContentType, a POST goes out form-urlencoded; splitting on ';' drops any
        // charset parameter.
        assertEquals("application/x-www-form-urlencoded", server.contentType.split(";")[0]);
    }

    @Test
    public void failuresGiveTheirErrorCodes() throws Exception {
        server.status = 403;
        run(task(), server.url("/private"));
        // A 403 maps to ERROR_FORBIDDEN, while the 500 below maps to ERROR_GENERAL.
        assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_FORBIDDEN, (int) error);

        server.status = 500;
        run(task(), server.url("/broken"));
        assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_GENERAL, (int) error);

        // The cast makes the varargs a one-element array holding null, rather than a null array.
        run(task(), (String) null);
        assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_NO_URL, (int) error);

        server.status = 200;
        // The status goes back to 200 so that only the 2.5 s delay, longer than the 1 s timeout,
        // causes the failure.
        server.delayMillis = 2500;
        AsyncHttpDownloadTask slow = task();
        slow.setTimeoutSeconds(1);
        run(slow, server.url("/slow"));
        assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_TIMEOUT, (int) error);

        goOffline();
        run(task(), server.url("/status"));
        // After goOffline the task reports ERROR_NO_INTERNET instead of trying the request.
        assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_NO_INTERNET, (int) error);
    }

    @Test
    public void theCookieListenerGetsTheCookies() throws Exception {
        server.body = "signed in";
        server.setCookie = "session=abc123; Path=/";
        // Only the cookie listener is set on this task, and it writes the same body and error
        // fields, so run()'s wait still ends.
        AsyncHttpDownloadTask task = new AsyncHttpDownloadTask();
        task.setAsyncHttpDownloadTaskCookieListener(new AsyncHttpDownloadTask.AsyncHttpDownloadTaskCookieListener() {
            public void onSuccess(ByteArrayOutputStream outputStream, List<Cookie> received, int tag) {
                cookies = received;
                body = outputStream.toString();
            }

            public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError e, int tag) {
                error = e.getErrorCode();
            }
        });
        run(task, server.url("/signin"));
        assertEquals("signed in", body);
        assertEquals("session", cookies.get(0).getName());
        // The Set-Cookie header "session=abc123; Path=/" arrives as one cookie with that name and
        // value.
        assertEquals("abc123", cookies.get(0).getValue());
    }

    @Test
    public void anUntrustedServerIsRefusedEvenWhenInvalidCertificatesAreAccepted() throws Exception {
        // Starts an HTTPS server on port 8443 whose key comes from untrusted.jks.
        StandInServer.startHttps(8443, "untrusted.jks");
        String url = "https://untrusted.utility.example:8443/sc/metadata.xml";
        run(task(), url);
        assertEquals("the trust store does not hold its certificate",
                AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_TIMEOUT, (int) error);

        AsyncHttpDownloadTask trusting = task();
        trusting.setAcceptInvalidCertificates(true);
        run(trusting, url);
        assertNull(body);
        // Setting acceptInvalidCertificates still gives no body for this server, and the same
        // error code.
        assertEquals(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_TIMEOUT, (int) error);

        AsyncHttpDownloadTask trusted = task();
        trusted.setAcceptInvalidCertificates(true);
        // With the same flag, a request to the public geocoding service returns a body; %7C in the
        // query is the URL encoding of '|'.
        run(trusted, "https://maps.googleapis.com/maps/api/geocode/json?address=maple+grove&bounds=43,-80%7C44,-79");
        assertTrue(body.contains("Maple Grove"));
    }
}
