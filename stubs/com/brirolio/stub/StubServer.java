// Stand-in for the route, survey, upload and store servers (not reachable here): see the class comment.
package com.brirolio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the servers the app talks to (not reachable here), all on 127.0.0.1; point the app
 * at it with HTTPManager.redirect = StubServer.start(dir).
 *   route server : GET /route.php?code=c[&tolerance=n] -> {"code","name","desc","link","prop","company",
 *                  "creation":"yyyy-MM-dd","size"} for the archive <name>.zip of routesdir whose name,
 *                  less a leading '@', is c (any case): size and date are the file's; 404 otherwise.
 *                  GET /files/<name>.zip -> the archive.
 * survey server: GET /surveyinsertkb.php, /surveychange.php, /surveydelete.php, /surveylist.php
 *                  ?prop=p&game=g[&var=v&value=x]: add a row, set the rows of var (add one if none),
 *                  remove the rows of (prop, game), list them as [{"Var","Value"}].
 * upload server: POST /uploadfiledirect {"file","item","ending","text":base64} -> uploads/<file>.
 * store page   : GET /store/apps/details?id=.. -> a page naming storeversion (404 while null).
 */
public class StubServer
{
    public static String storeversion = null;
    public static File routes;
    public static File uploads;
    public static Map<String, ArrayList<String[]>> survey = new HashMap<String, ArrayList<String[]>>();

    private static HttpServer server;

    public static String start(File routesdir)
    {
        return start(routesdir, 0);
    }

    public static synchronized String start(File routesdir, int port)
    {
        stop();
        routes = routesdir;
        uploads = new File(routesdir, "upload");
        survey.clear();
        try
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex ->
        {
            try
            {
                handle(ex, base);
            }
            catch(Exception e)
            {
                reply(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return base;
    }

    public static synchronized void stop()
    {
        if(server != null)
            server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex, String base) throws Exception
    {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String key = q.get("prop") + "/" + q.get("game");
        if(path.equals("/route.php"))
        {
            File zip = find(q.get("code"));
            if(zip == null)
            {
                reply(ex, 404, new byte[0]);
                return;
            }
            String name = zip.getName().substring(0, zip.getName().length() - 4);
            JSONObject o = new JSONObject().put("code", q.get("code")).put("name", name).put("desc", name)
                    .put("link", base + "/files/" + URLEncoder.encode(zip.getName(), "UTF-8")).put("prop", q.get("code")).put("company", "")
                    .put("creation", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(zip.lastModified()))).put("size", zip.length());
            reply(ex, 200, o.toString().getBytes(StandardCharsets.UTF_8));
        }
        else if(path.startsWith("/files/") && new File(routes, path.substring(7)).isFile())
            reply(ex, 200, Files.readAllBytes(new File(routes, path.substring(7)).toPath()));
        else if(path.startsWith("/survey"))
        {
            synchronized(survey)
            {
                ArrayList<String[]> rows = survey.computeIfAbsent(key, k -> new ArrayList<String[]>());
                String var = q.get("var"), value = q.containsKey("value") ? q.get("value") : "";
                boolean found = false;
                if(path.equals("/surveychange.php"))
                    for(String[] row : rows)
                        if(row[0].equals(var))
                        {
                            row[1] = value;
                            found = true;
                        }
                if(path.equals("/surveyinsertkb.php") || (path.equals("/surveychange.php") && !found))
                    rows.add(new String[] {var, value});
                if(path.equals("/surveydelete.php"))
                    rows.clear();
                JSONArray list = new JSONArray();
                for(String[] row : rows)
                    list.put(new JSONObject().put("Var", row[0]).put("Value", row[1]));
                reply(ex, 200, (path.equals("/surveylist.php") ? list.toString() : "OK").getBytes(StandardCharsets.UTF_8));
            }
        }
        else if(path.equals("/uploadfiledirect"))
        {
            JSONObject o = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            uploads.mkdirs();
            Files.write(new File(uploads, new File(o.getString("file")).getName()).toPath(), Base64.getDecoder().decode(o.getString("text")));
            reply(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
        }
        else if(path.startsWith("/store/apps/details") && (storeversion != null))
            reply(ex, 200, ("<html><body><div>Current Version</div><span>" + storeversion + "</span></body></html>").getBytes(StandardCharsets.UTF_8));
        else
            reply(ex, 404, new byte[0]);
    }

    // l'archive du code : <code>.zip ou @<code>.zip, casse ignorée
    private static File find(String code)
    {
        File[] files = routes.listFiles();
        if((code == null) || (files == null))
            return null;
        for(File f : files)
            if(f.isFile() && f.getName().toLowerCase().endsWith(".zip") && f.getName().replaceFirst("^@", "").equalsIgnoreCase(code + ".zip"))
                return f;
        return null;
    }

    private static Map<String, String> query(String raw) throws Exception
    {
        Map<String, String> q = new HashMap<String, String>();
        if(raw != null)
            for(String part : raw.split("&"))
            {
                int i = part.indexOf('=');
                if(i > 0)
                    q.put(URLDecoder.decode(part.substring(0, i), "UTF-8"), URLDecoder.decode(part.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    private static void reply(HttpExchange ex, int code, byte[] body)
    {
        try(OutputStream out = ex.getResponseBody())
        {
            ex.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
            if(body.length > 0)
                out.write(body);
        }
        catch(Exception e)
        {
        }
    }
}
