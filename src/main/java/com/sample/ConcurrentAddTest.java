/*
 * Runs ten rounds of two concurrent asset additions, one thread per server base URL, both into the
 * same package. Each addition first POSTs the bytes of test.xls with a Slug header naming the
 * asset, then PUTs an Atom entry carrying a summary and a format extension to that asset's URL.
 * Names come from a shared counter seeded with the current time. Each round waits for both threads
 * before the next begins. Outcomes are only printed, and exceptions are caught and printed, so
 * HTTP failures never fail the test.
 */
package com.sample;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

import junit.framework.TestCase;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.protocol.Response;
import org.apache.abdera.protocol.client.AbderaClient;
import org.apache.abdera.protocol.client.ClientResponse;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class ConcurrentAddTest extends TestCase {

    /**
     * Read from the node1 and node2 system properties, falling back to local defaults; the package
     * name and "/assets" are appended to form request URLs.
     */
    public static final String NODE_1 = System.getProperty("node1", "http://127.0.0.1:8080/jboss-brms/rest/packages/");
    public static final String NODE_2 = System.getProperty("node2", "http://127.0.0.2:8080/jboss-brms/rest/packages/");

    /**
     * Shared by both threads; getAndIncrement gives each call a distinct suffix, so a seed of 1000
     * yields test-1000 and test-1001 in the first round, in whichever order the threads run.
     */
    public static AtomicLong counter = new AtomicLong(System.currentTimeMillis());


    public void testConcurrentAdd() throws Exception {
        for (int i=0; i<10; i++) {
            // A fresh two-thread pool each round lets the two additions overlap, one per node.
            ExecutorService executor = Executors.newFixedThreadPool(2);
                executor.execute(new Runnable() {
                    public void run() {
                        restAdd(NODE_1, "defaultPackage", "test-" + counter.getAndIncrement());
                    }
                });
                executor.execute(new Runnable() {
                    public void run() {
                        restAdd(NODE_2, "defaultPackage", "test-" + counter.getAndIncrement());
                    }
                });
            executor.shutdown();
            // Waits for both tasks or 300 seconds; the result is ignored, so a timeout still moves
            // on to the next round.
            executor.awaitTermination(300, TimeUnit.SECONDS);
        }
    }

    /**
     * The POST creates the asset named by the Slug, then the PUT addresses it by its encoded name;
     * separate try blocks mean the PUT is still attempted if the POST fails.
     */
    private static void restAdd(String baseUrl, String packageName, String assetName) {

        // For Binary Content
        try {
            URL url = new URL(baseUrl + packageName + "/assets");
            System.out.println(Thread.currentThread().getName() + " : POST " + url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // A redirect is reported as its own status code instead of being followed.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");

            String auth = "admin:admin";
            // Line breaks the encoder may insert are removed so the header value stays on one
            // line.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(auth.getBytes()).replaceAll("\n", ""));
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Accept", "application/atom+xml");
            conn.setRequestProperty("Slug", assetName);

            conn.setDoOutput(true);
            // The body is written before connect, and opening the output stream already connects,
            // so connect adds nothing here.
            conn.getOutputStream().write(getBytesFromFile(new File("test.xls")));

            conn.connect();


            // Reading the status completes the request and waits for the server's answer.
            System.out.println(Thread.currentThread().getName() + " : ResponseCode = " + conn.getResponseCode());

            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // For Metadata
        try {
            Abdera abdera = new Abdera();
            AbderaClient abderaClient = new AbderaClient(abdera);
            // Credentials go out with the first request rather than after a challenge.
            abderaClient.usePreemptiveAuthentication(true);
            abderaClient.addCredentials(baseUrl, null, null, new UsernamePasswordCredentials("admin", "admin"));

            Entry entry = abdera.newEntry();

            entry.setSummary("This is the test XLS");

            // Builds metadata, format and value elements in the empty namespace, with value
            // holding "xls".
            ExtensibleElement metadataElement = entry.addExtension(new QName("", "metadata"));
            ExtensibleElement formatElement = metadataElement.addExtension(new QName("", "format"));
            formatElement.addSimpleExtension(new QName("", "value"), "xls");

            // Encoding keeps names such as test-1000 unchanged but escapes reserved characters.
            String restUrl = baseUrl + packageName + "/assets/" + URLEncoder.encode(assetName, "UTF-8");
            System.out.println(Thread.currentThread().getName() + " : PUT " + restUrl);
            ClientResponse resp = abderaClient.put(restUrl, entry);
            if (resp.getType() == Response.ResponseType.SUCCESS) {
                System.out.println(Thread.currentThread().getName() + " : success");
            } else {
                System.out.println(Thread.currentThread().getName() + " : failure " + resp.getType());
            }
            resp.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sizes the array from file.length() and returns null for files longer than Integer.MAX_VALUE.
     */
    @SuppressWarnings("resource")
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        if (length > Integer.MAX_VALUE) {
            // File is too large
            return null;
        }
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so loop until the array is full or read returns
        // -1.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reached when the stream ends early, e.g. length 100 but only 60 bytes read.
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }
}
