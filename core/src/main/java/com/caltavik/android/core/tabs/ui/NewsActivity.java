/*
 * Lists news items held by NewsManager and opens the chosen one in ArticleActivity, fetching each
 * row's thumbnail in the background. NewsManager gets its feed URL from CfgMgr and calls back here
 * through its download listener. On success the adapter is rebuilt and thumbnails for on-screen
 * rows are fetched; on timeout or failure the progress dialog is dismissed and a toast is shown.
 * Thumbnails are also fetched whenever scrolling stops, kept in thumbCache by URL, and read back
 * by the adapter as rows are drawn. When the parent is an ActivityStack, views, dialogs and the
 * article screen go through the parent.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.ActivityStack;
import com.caltavik.android.core.tabs.NewsManager;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.model.NewsItem;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * News tab content screen
 *
 */
public class NewsActivity extends Activity implements NewsManager.NewsFeedDownloadListener,
		TabsActivity.FlurryActivity {
	
	/**
	 * Fetches one thumbnail over HTTP off the UI thread. Back on the UI thread, it caches the
	 * bitmap and sets it on the row for its list position if that row is on screen. position must
	 * be set before execute, and the URL is the single parameter.
	 */
	protected class ImageDownloadTask extends AsyncTask<String, String, Boolean> {
		public int position;
		private String url;
		private Bitmap bitmap;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean success = false;
			url = params[0];
			// A null URL returns false without any network call.
			if (url == null) {
				success = false;
			} else {
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response;
				try {
					response = httpclient.execute(new HttpGet(url));
					StatusLine statusLine = response.getStatusLine();
					// Only a 200 response is read and decoded. Any other status closes the body
					// and throws an IOException; the catch below swallows it, and success stays
					// false.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						success = true;
						// Decoded here; thumbCache is only touched on the UI thread, in onPostExecute.
						byte[] bytes = out.toByteArray();
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					} else {
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (Exception e) {
					// a failed download leaves the placeholder in place
				}
				// Each task creates its own client, so it is shut down after every attempt,
				// whether or not the download succeeded.
				httpclient.getConnectionManager().shutdown();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				// An existing entry for the URL is kept, so when two tasks fetch the same URL, the
				// first bitmap stored is the one every row shows.
				if (!thumbCache.containsKey(url)) {
					thumbCache.put(url, bitmap);
				}
				// position is the item's place in the list; the row showing it depends on the scroll.
				View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
				// A position off screen has no child view. For example, position 12 with first
				// visible position 15 gives index -3, and getChildAt returns null; the bitmap
				// stays cached for getView to use later.
				if (v != null) {
					ImageView iv = (ImageView)v.findViewById(newsItemImageId);
					iv.setImageBitmap(thumbCache.get(url));
				} else {
					Log.d("ifactor", "done downloading thumbnail but row " + position + " is not inflated");
				}
			}
		}
	};
	

	/**
	 * These are static, so every instance shares them. firstLoad is cleared after the first
	 * onResume, and preloaded is set once any feed download succeeds; together they decide whether
	 * onResume downloads or only rebuilds the list.
	 */
	public static boolean firstLoad = true;
	public static boolean preloaded = false;
	/**
	 * A negative value means R.layout.news is used; otherwise this is the layout resource to
	 * inflate.
	 */
	protected int layoutId = -1;
	protected ProgressDialog progressDialog;
	private final int MENU_ITEM_REFRESH = 0;
	protected ListView lv;
	/**
	 * The thumbnail ImageView id inside each row, looked up by the adapter, the download task and
	 * loadThumbsForVisibleRows.
	 */
	protected int newsItemImageId = R.id.newsitem_image;
	private Drawable placeholderDrawable;
	private static final String MSG_TIMEOUT = "Download timed out. Please check your network connection and try again.";
	private static final String MSG_FAILED = "There was an error downloading the news feed. Please try again.";
	private static final String MSG_NO_NETWORK = "We could not establish a network connection. Please ensure"
												+ " you are connected to the Internet and try again.";
	/**
	 * Thumbnails keyed by image URL, read and written on the UI thread; loadNewsFeed empties it
	 * before each new download.
	 */
	protected HashMap<String, Bitmap> thumbCache = new HashMap<String, Bitmap>();
	protected int placeholderDrawableId = R.drawable.newsplaceholder2;
	
	
    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutId < 0) {
	        // Inside an ActivityStack, the layout is inflated with the parent's LayoutInflater, so
	        // the views take the parent's context. The same choice is repeated for a custom
	        // layoutId.
	        if (getParent() != null && getParent().getClass() == ActivityStack.class) {
	        	View contentView = LayoutInflater.from(getParent())
	        		.inflate(R.layout.news, null);
	        	setContentView(contentView);
	        } else {
	        	setContentView(R.layout.news);
	        }
        } else {
	        if (getParent() != null && getParent().getClass() == ActivityStack.class) {
	        	View contentView = LayoutInflater.from(getParent())
	        		.inflate(layoutId, null);
	        	setContentView(contentView);
	        } else {
	        	setContentView(layoutId);
	        }
        }
        
        placeholderDrawable = getResources().getDrawable(placeholderDrawableId);
        // NewsManager reads the feed URL from a static field, so it is set here before any
        // download this screen starts.
        NewsManager.newsFeedUrl = CfgMgr.getInstance().newsFeedURL;
        Log.d("ifactor", "NewsActivity: news feed URL is " + NewsManager.newsFeedUrl);
    	lv = (ListView) findViewById(R.id.news_list);
    	// The cache color hint matches the white background, so the list is not drawn with a dark
    	// fill while it scrolls.
    	lv.setBackgroundColor(0xffffffff);
    	lv.setCacheColorHint(0xffffffff);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For an ArrayAdapter the row id equals its position, so it serves as the index
				// into NewsManager's items.
				loadArticleAtIndex((int)id);
			}
    	});
    	lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Thumbnails are fetched only once scrolling stops, not for every row passed
				// during a fling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadThumbsForVisibleRows();
				}
			}
    	});
    	
        NewsManager.addNewsFeedDownloadListener(this);
		
	}
    
	/**
	 * Success callback. Posting the thumbnail pass to the list defers it until after the new
	 * adapter's rows are laid out, so the first and last visible positions are valid.
	 */
	public void newsFeedDownloaded() {
		reloadList();
		if (progressDialog != null) {
	        progressDialog.dismiss();
		}
		lv.post(new Runnable() {
			@Override
			public void run() {
				loadThumbsForVisibleRows();
			}
		});
		// Any later onResume then only rebuilds the list.
		preloaded = true;
	}
	
	public void newsFeedDownloadTimedOut() {
		// The timeout and failure callbacks switch to the UI thread before touching the dialog or
		// showing a toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
			        progressDialog.dismiss();
				}
				Util.showToast(NewsActivity.this, MSG_TIMEOUT);
			}
		});
	}
    
	public void newsFeedDownloadFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
			        progressDialog.dismiss();
				}
				Util.showToast(NewsActivity.this, MSG_FAILED);
			}
		});
	}
    
    /**
     * Called when the activity is about to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
    }
    
    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("News Tab");
		FlurryAgent.onEndSession(this);
    }

    /**
     * Called when the activity loses focus.
     */
    @Override
    public void onPause() {
	    super.onPause();
		FlurryAgent.endTimedEvent("News Tab");
    }
    
    /**
     * Called when the activity regains focus.
     */
    @Override
    protected void onResume() {
    	super.onResume();

		// A download starts only on the first resume in the process, and only if no feed has
		// arrived yet. Every other resume, such as returning from an article, rebuilds the list
		// from NewsManager's current items.
		if (!preloaded && firstLoad) {
	    	// first load with no preloaded feed
			loadNewsFeed();
		} else {
			reloadList();
		}
    	firstLoad = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt each time it opens, so it holds just the Refresh item.
    	menu.clear();
		MenuItem item = menu.add(0, MENU_ITEM_REFRESH, 0, "Refresh");
		item.setIcon(R.drawable.ic_menu_refresh);
		return true;
    }

    /**
     * Handles selection of an Options Menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case MENU_ITEM_REFRESH:
            		// Refresh clears the thumbnail cache and downloads again through loadNewsFeed.
            		// true is returned for any item.
            		loadNewsFeed();
        		break;
        }
        return true;
    }

    /**
     * Loads the detail for the specified index.
     *
     * @param index the index of the news item in the news item list
     */
    public void loadArticleAtIndex(int index) {
    	// Passes the item's title, description and date as the headline, body and pubDate extras
    	// that ArticleActivity reads. Inside an ActivityStack, the intent is built with the
    	// parent's context and pushed onto the stack instead of being started directly.
    	FlurryAgent.logEvent("News Item Selected", Util.getDeviceInfo());
    	Context c;
    	if (getParent() != null && getParent().getClass() == ActivityStack.class) {
    		c = getParent();
    	} else {
    		c = this;
    	}
    	Intent intent = new Intent(c, ArticleActivity.class);
    	NewsItem newsItem = NewsManager.getNewsItems().get(index);
    	intent.putExtra("headline", newsItem.getTitle());
    	intent.putExtra("body", newsItem.getDescription());
    	intent.putExtra("pubDate", newsItem.getPubDate());
        if (getParent() != null && getParent().getClass() == ActivityStack.class) {
        	((ActivityStack)getParent()).push("ArticleActivity", intent);
        } else {
        	startActivity(intent);
        }
    }
    
    /**
     * Walks each row from the first to the last visible position. A cached thumbnail is set at
     * once, an uncached URL gets the placeholder plus a download task, and an item without a URL
     * gets the placeholder.
     */
    protected void loadThumbsForVisibleRows() {
		int firstPos = lv.getFirstVisiblePosition();
		int lastPos = lv.getLastVisiblePosition();
		// The count is one less than the number of rows; for example, rows 4 to 7 give 3, and the
		// loop runs for 0 through 3. For an empty list the last position is -1, so the count is -1
		// and the loop does nothing.
		int visibleRowCount = lastPos - firstPos;
		int logicalPos = firstPos;	// logical position in data set
		Log.d("ifactor", "loading thumbs for visible rows " + firstPos + " through " + lastPos);
		// visiblePos is the 0-based index of the visible list position
		for (int visiblePos = 0; visiblePos <= visibleRowCount; visiblePos++) {
        	String imageUrl = NewsManager.getNewsItems().get(logicalPos).getImageUrl();
        	logicalPos++;
			View v = lv.getChildAt(visiblePos);
        	if (imageUrl != null && imageUrl.length() > 0) {
        		if (thumbCache.containsKey(imageUrl)) {
        			// image already downloaded
					if (v != null) {
                		Log.d("ifactor", "loading cached thumbnail at row: " + visiblePos + ", key: " + imageUrl);
						ImageView iv = (ImageView) v.findViewById(newsItemImageId);
						Bitmap bmp = thumbCache.get(imageUrl);
						if (iv != null && bmp != null) {
							iv.setImageBitmap(bmp);
						}
					}
        		} else {
    				if (v != null) {
        				ImageView iv = (ImageView) v.findViewById(newsItemImageId);
        				if (iv != null && placeholderDrawable != null) {
        					iv.setImageDrawable(placeholderDrawable);
        				}
    				}
	        		// download image in background
        			Log.d("ifactor", "download image for row: " + visiblePos + ", key: " + imageUrl);
	        		ImageDownloadTask idt = new ImageDownloadTask();
	        		// logicalPos was already advanced past this item, so the item's own position
	        		// is one less.
	        		idt.position = logicalPos - 1;
	        		// A task starts for each uncached visible URL on every pass, so a URL still
	        		// downloading can be requested again; onPostExecute keeps the first bitmap
	        		// stored.
	        		idt.execute(imageUrl);
        		}
        	} else {
        		// no image to download for this item
    			if (v != null) {
    				ImageView iv = (ImageView) v.findViewById(newsItemImageId);
    				if (iv != null && placeholderDrawable != null) {
    					iv.setImageDrawable(placeholderDrawable);
    				}
    			}
        	}
		}
    }
    
	protected void loadNewsFeed() {
		// Without enough coverage, nothing is cleared and only a toast appears. Otherwise the
		// cache is emptied so thumbnails from the old feed are not reused, and a non-cancelable
		// dialog stays up until a download callback dismisses it. When hosted in an ActivityStack,
		// the dialog uses the parent's context.
		if (ConnectivityStatus.isCoverageSufficient(this)) {
			thumbCache.clear();
			NewsManager.downloadNewsFeed();
	    	if (getParent() != null && getParent().getClass() == ActivityStack.class) {
	    		progressDialog = ProgressDialog.show(getParent(), null, "Loading...", true, false);
	    	} else {
	    		progressDialog = ProgressDialog.show(this, null, "Loading...", true, false);
	    	}
		} else {
			Util.showToast(this, MSG_NO_NETWORK);
		}
	}
	
	protected void emptyList() {
		// Clears NewsManager's items, then shows the now empty list.
		NewsManager.clearNewsItems();
		reloadList();
	}
	
	protected void reloadList() {
        Log.d("ifactor", "NewsActivity reloadList()");
    	// A fresh adapter over NewsManager's current list makes every row redraw; thumbnails
    	// already in thumbCache appear at once through getView.
    	lv.setAdapter(new NewsItemAdapter(this, R.layout.news_list_item, NewsManager.getNewsItems()));
	}
	
	public HashMap<String, Bitmap> getThumbCache() {
		// Returns the live map itself, so callers share the same cache.
		return thumbCache;
	}
    
    /**
     * Flurry Activity interface implementation
     */
	@Override
	public void startFlurryEvent() {
		// Begins the timed News Tab event. onStart here opens only the session and does not begin
		// this event; onPause, onStop and stopFlurryEvent end it.
		FlurryAgent.logEvent("News Tab", Util.getDeviceInfo(), true);
	}

	/**
     * Flurry Activity interface implementation
     */
	@Override
	public void stopFlurryEvent() {
		FlurryAgent.endTimedEvent("News Tab");
	}
    
    
    /**
     * News item list adapter.
     *
     */
    protected class NewsItemAdapter extends ArrayAdapter<NewsItem> {

        /**
         * The same list object the ArrayAdapter was given, read by position in getView.
         */
        private ArrayList<NewsItem> items;

        public NewsItemAdapter(Context context, int textViewResourceId, ArrayList<NewsItem> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused; a new row is inflated only when none is offered.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.news_list_item, null);
                }
                NewsItem item = items.get(position);
                if (item != null) {
        			ImageView iv = (ImageView)v.findViewById(newsItemImageId);
        			if (iv != null) {
		    			// A row whose item has no cached thumbnail gets the placeholder, which
		    			// also replaces any bitmap left over from a recycled row.
		    			Bitmap bmp = thumbCache.get(item.getImageUrl());
		    			if (bmp != null) {
		    				iv.setImageBitmap(bmp);
		    			} else {
		    				iv.setImageDrawable(placeholderDrawable);
		    			}
        			}
			       	TextView tv = (TextView) v.findViewById(R.id.newsitem_title);
			    	// fromHtml strips markup and decodes entities in the title, so it is shown as
			    	// plain text.
			    	String title = Html.fromHtml(item.getTitle()).toString();
			    	if (tv != null){
			    		tv.setText(title);
			    	}
			       	tv = (TextView) v.findViewById(R.id.newsitem_pubdate);
			    	if (tv != null) {
			    		tv.setText(item.getPubDate());
			    	}
                }
                return v;
        }
    }

}
