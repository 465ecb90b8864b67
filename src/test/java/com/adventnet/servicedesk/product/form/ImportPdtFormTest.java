/*
 * Starts a plain TestServer, posts a hand-built multipart body to /ImportProduct.do with the admin
 * login in the X-Login-Name header, and compares the page text with the fields bound into
 * ImportPdtForm.
 */
package com.adventnet.servicedesk.product.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mspdesk.server.TestServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Struts fills ImportPdtForm from the multipart upload to /ImportProduct.do, and its JSP shows it. */
class ImportPdtFormTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void theUploadFillsTheFileStepAndEncoding() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.port + "/ImportProduct.do").openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST once the body is
        // written.
        conn.setDoOutput(true);
        conn.setRequestProperty("X-Login-Name", "admin");
        // The boundary must match the "--XyZ" delimiters in the body, and the last delimiter ends
        // with "--".
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // Each part is its headers, a blank line and the value; the CRLF before the next delimiter
        // belongs to the delimiter, so the file content is "name,price\n" (11 bytes) plus
        // "mouse,9\n" (8), which gives fileSize=19.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"step\"\r\n\r\n2\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"fileEncoding\"\r\n\r\nUTF-8\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"theFile\"; filename=\"products.csv\"\r\nContent-Type: text/csv\r\n\r\nname,price\nmouse,9\n\r\n--XyZ--\r\n";
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            // trim drops the whitespace around the rendered page text before the comparison.
            assertEquals("step=2\nfileEncoding=UTF-8\nfileName=products.csv\nfileSize=19", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }
}
