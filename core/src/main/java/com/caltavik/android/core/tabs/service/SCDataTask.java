/*
 * Background task that first reads a metadata XML file at baseUrl to learn a data directory, then
 * lets subclasses fetch files from baseUrl plus that directory. doInBackground only loads the
 * metadata and reports the outcome as a string. getDataFileInputStream and getDataFileString build
 * their URLs from dataDirectory, so they point at the right place only after getMetaDataDir has
 * succeeded.
 */
package com.caltavik.android.core.tabs.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.service.net.NetworkService;
import com.caltavik.android.core.util.XStreamMapEntryConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

public class SCDataTask extends AsyncTask<String, String, String> {

    private final Context context;
    private String baseUrl;

    private String metaDataFile;
    private String dataDirectory = null;

    public SCDataTask(String baseUrl) {
        this(baseUrl, null);
    }

    public SCDataTask(String baseUrl, String metaDataFile) {
        this.context = App.getContext();
        this.baseUrl = baseUrl;
        // Null falls back to metadata.xml, which is appended directly to baseUrl, so baseUrl needs
        // its trailing separator.
        this.metaDataFile = metaDataFile != null ? metaDataFile : "metadata.xml";
    }

    protected void getMetaDataDir() throws Exception {
        InputStream is;
        Log.d("ifactor", "Loading metadata from "+baseUrl+metaDataFile);
        String url = baseUrl + metaDataFile;
        is = NetworkService.download(context, url);
        if (is != null) {
            XStream xstream = new XStream();
            // Starts from no allowed types, then admits only null, primitives, Map types and
            // String, with root aliased to Map, so the document is read as a map.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypeHierarchy(Map.class);
            xstream.allowTypes(new Class[] { String.class });
            xstream.alias("root", Map.class);
            xstream.registerConverter(new XStreamMapEntryConverter());
            try {
                @SuppressWarnings("unchecked")
                final Map<String, Object> map = (Map<String, Object>) xstream.fromXML(is);
                this.dataDirectory = (String) map.get("directory");
                // Success returns at once; the finally block still closes the stream, and a parse
                // error falls through to the exception below.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                is.close();
            }
            throw new Exception("Error parsing metadata");
        }
        throw new Exception("Unable to download metadata");
    }

    protected InputStream getDataFileInputStream(final String dataFile) {
        // For example, base x/ with directory d/ and file a.json gives x/d/a.json; before
        // getMetaDataDir has set the directory, that part becomes the text null.
        final String dataUrl = baseUrl + this.dataDirectory + dataFile;
        return NetworkService.download(context, dataUrl);
    }

    protected String getDataFileString(final String dataFile) throws Exception {
        String data;
        final InputStream is = getDataFileInputStream(dataFile);
        if (is != null) {
            try (Scanner scanner = new Scanner(is)) {
                // The \A delimiter makes the whole stream a single token, so next returns the full
                // body; an empty body makes next throw.
                data = scanner.useDelimiter("\\A").next();
            }
            return data;
        }
        throw new Exception("Unable to download data");
    }

    @Override
    protected String doInBackground(String... params) {
        // An empty string means the metadata loaded; otherwise the result is the exception's
        // message.
        String msg = "";
        try {
            this.getMetaDataDir();
        } catch (Exception e) {
            msg = e.getMessage();
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

}
