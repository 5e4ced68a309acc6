/*
 * Fetches the outage feed from one fixed URL and turns it into outage objects. downloadOutages
 * opens the stream through NetworkService, hands it to OutageParser, and closes it afterwards
 * whether parsing returns or throws.
 */
package com.caltavik.android.core.tabs.service;

import android.content.Context;

import com.caltavik.android.core.tabs.model.Outage;
import com.caltavik.android.core.tabs.service.net.NetworkService;
import com.caltavik.android.core.tabs.service.parsers.OutageParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class OutageService {

    private final Context context;
    private final String url;
    public static final String OUTAGES_RECEIVED = "outagesReceived";

    public OutageService(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Vector<Outage> downloadOutages() {

        Vector<Outage> outages;
        InputStream is = null;

        try {
            is = NetworkService.download(context, url);
            outages = parseOutages(is);
        } finally {
            // Closing is skipped when the download yielded no stream; a failure while closing is
            // only printed, so the parsed result is still returned.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return outages;
    }

	private Vector<Outage> parseOutages(InputStream is) {

		OutageParser parser = new OutageParser(is);
		return parser.parse();
	}
}
