/*
 * Downloads the summary feed from one fixed URL through NetworkService and returns what
 * SummaryParser makes of it.
 */
package com.caltavik.android.core.tabs.service;

import android.content.Context;

import com.caltavik.android.core.tabs.service.net.NetworkService;
import com.caltavik.android.core.tabs.service.parsers.SummaryParser;
import com.caltavik.android.core.tabs.service.parsers.SummaryParserTransport;

import java.io.InputStream;

public class SummaryService {
	
	private final Context context;
	private final String url;
	
	public SummaryService(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public SummaryParserTransport downloadSummaries() {

		InputStream is = NetworkService.download(context, url);
        return parseSummaries(is);
	}
	
	/**
	 * A new parser is made for each call, so each download is parsed on its own.
	 */
	private SummaryParserTransport parseSummaries(InputStream is) {
		SummaryParser parser = new SummaryParser(is);
		return parser.parse();
	}
	
}
