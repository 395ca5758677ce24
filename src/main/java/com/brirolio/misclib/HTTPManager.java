/*
 * Runs each request on a new thread. It opens the connection with fixed timeouts and sends an
 * optional UTF-8 body. A 2xx reply is streamed into a .part file, which is renamed onto the target
 * only when complete. Any exception or failed rename turns the code into -1, and the .part file is
 * removed in every case. The callback receives a new HTTPCommand holding the URL actually used, so
 * callers see the redirected address.
 */
package com.brirolio.misclib;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asynchronous HTTP requests. Each request runs on its own thread; the reply body is written to
 * Misc.givefile(outfile) only on an HTTP 2xx answer, then done.param = HTTPCommand and done.run()
 * is called on that worker thread.
 * redirect (or the system property "krk.server", read while redirect is unset), e.g.
 * "http://127.0.0.1:8123", replaces the scheme, host and port of every URL; path and query are
 * kept. Unset, URLs go out as written.
 */
public class HTTPManager
{
    public static String redirect = null;

    public static Activity activity;

    public HTTPManager(Activity activity)
    {
        HTTPManager.activity = activity;
    }

    private static String giveurl(String url)
    {
        // A non-null property value is cached, so later property changes are ignored; while the
        // property is null it is looked up again on each call.
        if(redirect == null)
            redirect = System.getProperty("krk.server");
        if((redirect == null) || redirect.isEmpty())
            return url;
        try
        {
            // getFile keeps the path and the query. A trailing slash on redirect is removed so it
            // is not doubled: a redirect ending in "/" and a path "/a?x=1" give base + "/a?x=1".
            // An empty path becomes "/".
            String file = new URL(url).getFile();
            String base = redirect.endsWith("/") ? redirect.substring(0, redirect.length() - 1) : redirect;
            return base + (file.isEmpty() ? "/" : file);
        }
        catch(Exception e)
        {
            // A malformed URL is sent unchanged and then fails in the request itself.
            return url;
        }
    }

    // Les deux booléens (toujours false chez les appelants) ne changent rien ici.
    // size > 0 : taille attendue, la barre de Misc.openprogressdialogbar suit les octets reçus.
    public static void newcommand(boolean unused1, final String url, final String outfile, final String method, final String body,
                                  boolean unused2, final long size, final ParamRunnable done)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                String finalurl = giveurl(url);
                int code = -1;
                HttpURLConnection conn = null;
                File part = Misc.givefile(outfile + ".part");
                try
                {
                    conn = (HttpURLConnection)new URL(finalurl).openConnection();
                    // The connection must open within 10 s, and the server may wait at most 30 s
                    // between reads, so a stalled server ends as code -1 rather than a hung
                    // thread.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod(method);
                    if(body != null)
                    {
                        conn.setDoOutput(true);
                        // The content type is chosen from the first character: a body starting
                        // with { is sent as JSON, anything else as plain text.
                        conn.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
                        try(OutputStream out = conn.getOutputStream())
                        {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // A non-2xx code is kept in code, but no file is written, so callers must test
                    // the code before reading outfile.
                    code = conn.getResponseCode();
                    if((code >= 200) && (code < 300))
                    {
                        try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part))
                        {
                            byte[] buf = new byte[16384];
                            long total = 0;
                            int n;
                            // read returns -1 at the end of the stream; it returns 0 only for an
                            // empty buffer, which this 16 KiB buffer is not.
                            while((n = in.read(buf)) > 0)
                            {
                                out.write(buf, 0, n);
                                total += n;
                                if(size > 0)
                                    Misc.setprogressbar(total, size);
                            }
                        }
                        File dest = Misc.givefile(outfile);
                        // The old target is deleted first, so the rename does not depend on
                        // replacing an existing file.
                        dest.delete();
                        if(!part.renameTo(dest))
                            code = -1;
                    }
                }
                catch(Exception e)
                {
                    Misc.debug("HTTP " + method + " " + finalurl + " : " + e, false);
                    code = -1;
                }
                finally
                {
                    // After a successful rename the .part file no longer exists, so this only
                    // clears partial downloads.
                    part.delete();
                    if(conn != null)
                        conn.disconnect();
                }
                done.param = new HTTPCommand(finalurl, outfile, code);
                // done runs on this worker thread; callers that touch views must post to the UI
                // thread themselves.
                done.run();
            }
        }).start();
    }
}
