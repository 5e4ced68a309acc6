/*
 * Fetches an RSS-style news feed over HTTP, turns its item elements into NewsItem objects and
 * tells registered listeners whether the fetch succeeded, timed out or failed. All state is static
 * and shared: newsFeedUrl must be set before downloadNewsFeed is called, httpPostParams decides
 * between a form POST and a plain GET, and the tag-name fields and shouldSanitizeFeed steer
 * parsing. A download runs in an AsyncTask. doInBackground waits for connectivity, fetches the
 * body and hands it to parseNewsFeed, which replaces newsItems. onPostExecute then maps the
 * integer result to one callback on each registered listener.
 */
package com.caltavik.android.core.tabs;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.caltavik.android.core.tabs.model.NewsItem;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsManager {

    /**
     * Read when downloadNewsFeed is called and passed to the task as its only argument, so
     * changing it later does not affect a download already started.
     */
    public static String newsFeedUrl;
    
    /**
     * Replaced by a whole new list on each successful download or clearNewsItems call, never
     * appended to, so a list obtained earlier from getNewsItems keeps its old items.
     */
    private static ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
    
    /**
     * These names are compared by exact string equality, prefix included, against each child
     * element of an item; reassigning them lets the parser read feeds that name their body,
     * description, link or image URL elements differently.
     */
    public static String contentTag    = "content:encoded";
    public static String descriptionTag = "description";
    public static String linkTag = "link";
    public static String imageTag = "content:image";
    public static String urlTag = "content:url";

    
    /**
     * When null or empty the feed is fetched with GET; otherwise every entry becomes a form field
     * in a POST body.
     */
    private static HashMap<String,String> httpPostParams = null;
    
    /**
     * Read by sanitize on every call, so changing it affects only items parsed afterwards.
     */
    public static boolean shouldSanitizeFeed = true;
    
    /**
     * Internal result codes returned by doInBackground and mapped in onPostExecute to
     * newsFeedDownloaded, newsFeedDownloadTimedOut and newsFeedDownloadFailed respectively.
     */
    private static final int NEWS_DOWNLOAD_RESULT_SUCCESS = 0;
    private static final int NEWS_DOWNLOAD_RESULT_TIMEOUT = 1;
    private static final int NEWS_DOWNLOAD_RESULT_FAILURE = 2;

    /**
     * Holds listeners in registration order; duplicates are allowed, so a listener added twice is
     * notified twice per download.
     */
    private static ArrayList<NewsFeedDownloadListener> newsFeedDownloadListeners = new ArrayList<NewsFeedDownloadListener>();

    /**
     * For each finished download, onPostExecute calls exactly one of these methods on each
     * non-null registered listener.
     */
    public interface NewsFeedDownloadListener extends EventListener {
        public void newsFeedDownloaded();
        public void newsFeedDownloadTimedOut();
        public void newsFeedDownloadFailed();
    }

    public static void setHttpPostParams(HashMap<String, String> params) {
		httpPostParams = params;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter who is notified.
	 */
	public static ArrayList<NewsFeedDownloadListener> getNewsFeedDownloadListeners() {
    	return newsFeedDownloadListeners;
    }

    public static void addNewsFeedDownloadListener(NewsFeedDownloadListener newNewsFeedDownloadListener) {
        newsFeedDownloadListeners.add(newNewsFeedDownloadListener);
    }
    
    /**
     * Removes only the first entry equal to the argument; a listener that was added twice stays
     * registered once.
     */
    public static void removeNewsFeedDownloadListener(NewsFeedDownloadListener newNewsFeedDownloadListener) {
    	newsFeedDownloadListeners.remove(newNewsFeedDownloadListener);
    }

    /**
     * Each call starts a new, independent task; two overlapping downloads each replace newsItems
     * and each notify every listener.
     */
    public static void downloadNewsFeed() {
        Log.d("appcore", "NewsManager downloadNewsFeed()");
        new NewsFeedDownloadTask().execute(newsFeedUrl);
    }
    
    public static ArrayList<NewsItem> getNewsItems() {
        return newsItems;
    }
    
    /**
     * A new list is assigned instead of clearing the old one, so callers holding the previous list
     * still see its items.
     */
    public static void clearNewsItems() {
        newsItems = new ArrayList<NewsItem>();
    }
    
    /**
     * Does the network and parsing work in doInBackground on a worker thread and reports the
     * outcome in onPostExecute, which AsyncTask runs on the main thread.
     */
    private static class NewsFeedDownloadTask extends AsyncTask<String, String, Integer> {
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... uri) {
            // Polls connectivity every 250 ms for at most 5000 ms, about 20 checks, and returns a
            // timeout result without opening any connection if coverage never becomes sufficient.
            boolean hasCoverage = false;
            long networkTimeoutMillis = 5000;
            long networkLookIntervalMillis = 250;
            long networkSleptMillis = 0;
            while(networkSleptMillis < networkTimeoutMillis) {
                try {
                    if(ConnectivityStatus.isCoverageSufficient(App.getContext())) {
                        Log.d("appcore", "NewsManager connectivity available " + (networkSleptMillis == 0 ? "immediately" : "after " + networkSleptMillis + " milliseconds"));
                        hasCoverage = true;
                        break;
                    }
                    Thread.sleep(networkLookIntervalMillis);
                } catch (InterruptedException e) {
                    Log.d("appcore", "Unable to sleep NewsManager thread");
                    e.printStackTrace();
                }
                
                // An interrupted sleep still counts a full interval, so interruptions shorten the
                // wait rather than restarting it.
                networkSleptMillis += networkLookIntervalMillis;
            }
            
            if(!hasCoverage)
                return NEWS_DOWNLOAD_RESULT_TIMEOUT;

            
            // Connect and read each time out after 15 s; the client accepts browser-style cookies
            // and handles authentication challenges and redirects by itself.
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 15000); //15 seconds connection timeout 
            HttpConnectionParams.setSoTimeout(params, 15000);//15 seconds socket timeout
            params.setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
            params.setParameter("http.protocol.handle-authentication", true);
            params.setParameter("http.protocol.handle-redirects",true);
            
            // Registers plain sockets on port 80 and TLS sockets on port 443 so both http and
            // https feed URLs work.
            SchemeRegistry schreg = new SchemeRegistry();
    		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    		schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    		ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, schreg);
 
    		HttpClient httpclient = new DefaultHttpClient(mgr, params);
    		 
            HttpResponse response;
            // Stays SUCCESS unless a catch block below changes it; a feed that parses badly still
            // counts as success, because parseNewsFeed catches its own parser errors and returns
            // whatever it collected.
            int result = NEWS_DOWNLOAD_RESULT_SUCCESS;
            try {
                Log.d("appcore", "getting news from " + uri[0]);
                
                if(httpPostParams != null && !httpPostParams.isEmpty()) {
	                HttpPost post = new HttpPost(uri[0]);
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	                // Form fields follow the HashMap's entry-set iteration order, which is not
	                // defined.
	                Set<Map.Entry<String,String>> entries = httpPostParams.entrySet();
	                for(Map.Entry<String, String> entry : entries) {
	                	nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue())); 
	                }
	                post.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	                response = httpclient.execute(post);
	                
                } else {
                	response = httpclient.execute(new HttpGet(uri[0]));
                }
                
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 is accepted; any other status closes the response stream and
                // becomes an IOException carrying the reason phrase, which the catch below reports
                // as a failure.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // The whole body is buffered in memory and decoded as UTF-8 whatever charset
                    // the server declares.
                    newsItems = parseNewsFeed(out.toString("UTF-8"));
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ConnectTimeoutException e) {
            	e.printStackTrace();
            	// A connect timeout is reported as a failure, while the read timeout below is
            	// reported as a timeout; both, like ClientProtocolException, are IOException
            	// subclasses and so have to be caught before IOException.
            	result = NEWS_DOWNLOAD_RESULT_FAILURE;
            } catch (SocketTimeoutException e) {
            	e.printStackTrace();
            	result = NEWS_DOWNLOAD_RESULT_TIMEOUT;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = NEWS_DOWNLOAD_RESULT_FAILURE;
            } catch (IOException e) {
                e.printStackTrace();
                result = NEWS_DOWNLOAD_RESULT_FAILURE;
            } catch (NullPointerException e) {
            	e.printStackTrace();
            	result = NEWS_DOWNLOAD_RESULT_FAILURE;
            } catch (Exception e) {
            	e.printStackTrace();
            	// A StringIndexOutOfBoundsException from parseNewsFeed, raised when the body
            	// contains no '<', ends up here and is reported as a failure.
            	result = NEWS_DOWNLOAD_RESULT_FAILURE;
            }
            // Releases the manager's connections once the result is settled, on success and after
            // every caught exception alike.
            mgr.shutdown();
            
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
            // A copy, so a listener that removes itself does not make the next one be skipped.
            List<NewsFeedDownloadListener> listeners = new ArrayList<NewsFeedDownloadListener>(newsFeedDownloadListeners);
            // Null entries are skipped, and a result code outside the three known values calls
            // nothing.
            for(int i = 0; i < listeners.size(); i++) {
            	
                NewsFeedDownloadListener nfdl = listeners.get(i);
                
                if(nfdl != null) {
                    switch(result) {
                        case NEWS_DOWNLOAD_RESULT_SUCCESS:
                            nfdl.newsFeedDownloaded();
                            break;
                        case NEWS_DOWNLOAD_RESULT_TIMEOUT:
                            nfdl.newsFeedDownloadTimedOut();
                            break;
                        case NEWS_DOWNLOAD_RESULT_FAILURE:
                            nfdl.newsFeedDownloadFailed();
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Returns items in feed order; on a parser, I/O or null-pointer error it stops and returns the
     * items completed so far, so only the preprocessing before the try can throw out of here.
     */
    private static ArrayList<NewsItem> parseNewsFeed(String feed) {
        ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
        
        // Removes every newline, carriage return and tab, then every run of spaces just before
        // '<', so whitespace-only text between tags disappears; lines inside element text are
        // joined as well, e.g. "one\ntwo" becomes "onetwo".
        String coreFeed = feed.replaceAll("[\n\r\t]*", "");
        coreFeed = coreFeed.replaceAll(" *<", "<");
        // Drops anything before the first '<', e.g. "xx<rss>" becomes "<rss>"; with no '<' at all,
        // indexOf gives -1 and substring throws.
        feed = coreFeed.substring(coreFeed.indexOf('<'));
        
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(feed));
            int eventType = xpp.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                
                if (eventType != XmlPullParser.START_TAG)
                    xpp.next();
                
                // Nothing is stored until a start tag named item is reached; other events are just
                // stepped over.
                if (xpp.getName().equals("item")) {
                    
                    NewsItem newsItem = new NewsItem();
                    
                    xpp.next();
    
                    // Reads children until the next event named item, which is the item's end tag;
                    // each branch must leave the parser on or past the child's end tag so that the
                    // next pass sees the following child.
                    while (!xpp.getName().equals("item")) {
                        if (xpp.getEventType() != XmlPullParser.START_TAG) {
                            xpp.next();
                            continue;
                        }
    
                        if (xpp.getName().equals("enclosure")) {
                            
                            int attrCount = xpp.getAttributeCount();
                            if (attrCount > 0) {
                                // Only the url attribute is used; a later image element in the
                                // same item overwrites it, since the last image URL set wins.
                                newsItem.setImageUrl(xpp.getAttributeValue(null, "url"));
                            }
                            //Advance to the end of enclosure
                            xpp.nextText();
                            
                        } else if (xpp.getName().equals("media:content")) {
                        
                            String url = xpp.getAttributeValue(null, "url");
                            // A missing URL, or one containing "gravatar", is ignored, so an image
                            // set earlier in the item stays.
                            if (url != null && !url.contains("gravatar")) {
                                newsItem.setImageUrl(url);
                            }
                            //Advance to the end of media:content
                            xpp.nextTag();
                            
                        } else if (xpp.getName().equals("title")) {
                        	
                            // Title, description, content and link text all pass through sanitize;
                            // nextText returns the element's text and leaves the parser on its end
                            // tag.
                            newsItem.setTitle(sanitize(xpp.nextText()));
                        
                        } else if (xpp.getName().equals(descriptionTag)) {
                        	
                            newsItem.setDescription(sanitize(xpp.nextText()));
                            
                        } else if (xpp.getName().equals(contentTag)) {
                        
                            String text = xpp.nextText();
                            newsItem.setSummary(sanitize(text));
                        
                        } else if (xpp.getName().equals(linkTag)) {
                        	
                            newsItem.setLinkURL(sanitize(xpp.nextText()));
                            
                        } else if (xpp.getName().equals(urlTag)) {
                        	
                            // Image URLs are stored as read, without sanitizing.
                            newsItem.setImageUrl(xpp.nextText());
                            Log.d("appcore", "news item image url is " + newsItem.getImageUrl());
                            
                        } else if (xpp.getName().equals("pubDate")) {
                        	
                        	String pubDate = xpp.nextText();
                        	try {
                        		// A value made of weekday, day, month, year, time and zone is
                        		// rewritten as full month name, day and year, so the time and zone
                        		// are dropped; the month may be written in full or abbreviated
                        		// when parsing.
                        		SimpleDateFormat sdf = new SimpleDateFormat("E, d MMMM yyyy H:m:s z", Locale.US);
                        		Date d = sdf.parse(pubDate);
                        		sdf.applyPattern("MMMM d, yyyy");
                        		pubDate = sdf.format(d);
                        	} catch(ParseException pe) {
                        		// Ignore. Set to original value
                        	} finally {
                        		newsItem.setPubDate(pubDate);
                        	}
                        	
                         } else {
                             //Else advance to next tag or text.
                             xpp.next();
                             // An unknown element is skipped: after one step, a text child is
                             // jumped over with nextTag so that the parser rests on that element's
                             // end tag.
                             if (xpp.getEventType() == XmlPullParser.TEXT) {
                                 xpp.nextTag();
                             }
                         }
                         
                    }
                    // Every item reached is added, even one in which none of the known children
                    // was found.
                    newsItems.add(newsItem);
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return newsItems;
    }
    
    /**
     * When shouldSanitizeFeed is set, HTML tags are removed and entities are decoded. For example,
     * "<b>A &amp; B</b>" becomes "A & B". Image URLs never pass through here.
     */
    public static String sanitize(String val) {
    	if(shouldSanitizeFeed)
    		return Html.fromHtml(val).toString();
    	else
    		return val;
    }
}
