/*
 * Wraps a SOAP call to the forum server: it builds the envelope from a Param list, posts it to
 * serverUrl plus ws on a new thread, and turns the reply into a NetStatus. The outcome goes to the
 * caller's Handler, so it arrives on the thread that owns that Handler's Looper.
 */
package com.ralnevio.kunmingshenghuowang.data.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevio.kunmingshenghuowang.core.http.HttpConfig;
import com.ralnevio.kunmingshenghuowang.core.http.HttpConfig.RequestMode;

import org.w3c.dom.Document;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpHelper {

    /**
     * Sends a SOAP 1.1 request off the main thread. The handler gets what 1 with a NetStatus when
     * the server answered (its result is JSON: info, the code, and data, parsed into cls), or what
     * 2 when the request failed. arg1 is the request code.
     *
     * @param params
     *            Param.getParams(): the method first, then the parameters
     */
    public static void send(Activity activity, Context context, String loadingMsg,
            RequestMode mode, boolean showLoading, final List<String[]> params,
            final Class<?> cls, boolean cache, final int requestCode, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Entry 0 is Param's method pair, so [1] is the method name; it names both the
                // body element and the SOAPAction.
                String method = params.get(0)[1];
                StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><" + method + ">");
                // Starts at 1 to skip the method pair; e.g. method bbsforumpublish with userid 7
                // gives <bbsforumpublish><userid>7</userid></bbsforumpublish>.
                for (String[] param : params.subList(1, params.size())) {
                    body.append("<" + param[0] + ">" + param[1] + "</" + param[0] + ">");
                }
                body.append("</" + method + "></soap:Body></soap:Envelope>");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(HttpConfig.serverUrl
                            + "ws").openConnection();
                    // Enabling output makes HttpURLConnection send a POST.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    conn.setRequestProperty("SOAPAction", "\"" + method + "\"");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // The server's answer is XML whose first return element holds a JSON text.
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(conn.getInputStream());
                    // A missing return, info or data field throws here and, like any network
                    // error, ends in the what 2 message.
                    JsonObject json = JsonParser.parseString(
                            doc.getElementsByTagName("return").item(0).getTextContent())
                            .getAsJsonObject();
                    NetStatus status = new NetStatus();
                    status.info = json.get("info").getAsString();
                    status.object = new Gson().fromJson(json.get("data"), cls);
                    // obj is the NetStatus and arg1 the caller's code, so one Handler can tell
                    // several requests apart.
                    handler.obtainMessage(1, requestCode, 0, status).sendToTarget();
                } catch (Exception e) {
                    handler.obtainMessage(2, requestCode, 0, null).sendToTarget();
                }
            }
        }).start();
    }
}
