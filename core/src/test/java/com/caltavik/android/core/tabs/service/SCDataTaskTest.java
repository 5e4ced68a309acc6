/*
 * Runs SCDataTask against StandInServer. The task reads a metadata document under the base URL and
 * then the data files it names. Its result string is empty on success and names the failing step
 * otherwise.
 */
package com.caltavik.android.core.tabs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ProjectTestRunner.class)
public class SCDataTaskTest extends TestSupport {

    @Test
    public void readsTheDataDirectoryFromTheMetadataThenItsFiles() throws Exception {
        SCDataTask task = new SCDataTask("http://data.utility.example/sc/");
        // get() blocks until the task finishes. After success, the downloaded file text can be
        // read by file name.
        assertEquals("", task.execute().get());
        assertTrue(task.getDataFileString("service_centers.json").contains("North Service Centre"));
    }

    @Test
    public void metadataThatCannotBeDownloadedOrReadIsReported() throws Exception {
        // An unknown host fails at the download step.
        assertEquals("Unable to download metadata", new SCDataTask("http://data.unknown.example/sc/").execute().get());
        // The second argument names the metadata file. A name the server cannot supply is reported
        // as a parse error, not a download error.
        assertEquals("Error parsing metadata", new SCDataTask("http://data.utility.example/sc/", "missing.xml").execute().get());
    }
}
