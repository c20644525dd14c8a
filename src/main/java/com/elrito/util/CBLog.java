/*
 * Formats outgoing requests and incoming responses from the networking library as readable
 * multi-line text and writes them to the Android debug log. Output appears only while
 * CBPreferences.isLogHttpRequest() returns true, and that flag is read on every call, so changing
 * it takes effect on the next message. Callers pass a request before sending it and pass the
 * response parts after it arrives.
 */
package com.elrito.util;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.StatusLine;

public class CBLog {
    /**
     * Every network line goes through this gate under one tag; while the flag is off the message
     * is built but dropped.
     */
    public static void log(String msg) {
        if (CBPreferences.isLogHttpRequest()) {
            Log.d("log.circleback.network", msg);
        }
    }

    /**
     * Produces "-> POST <url>", then the headers one per line as name = 'value' inside braces,
     * then the body decoded as UTF-8, or "(null)" when there is no body.
     */
    public static void logRequest(Request<?> request) {
        try {
            String stringBuilder = "-> " + codeToMethod(request.getMethod()) + " " + request.getUrl() +
                    "\n{";
            for (Map.Entry<String, String> next : request.getHeaders().entrySet())
                stringBuilder +=  "\n    " + next.getKey() + " = '" + next.getValue() + "'";
            stringBuilder += "\n}\n";
            if (request.getBody() != null)
                stringBuilder += new String(request.getBody(), StandardCharsets.UTF_8);
            else
                stringBuilder += "(null)";
            log(stringBuilder);
        } catch (AuthFailureError e) {
            // getHeaders or getBody threw, so nothing was logged; the error itself is written
            // under a different tag and is not gated by the preference.
            Log.d("log.circleback", e.toString());
        }
    }

    /**
     * Mirrors logResponse's layout with "<-", the status code, the elapsed milliseconds and the
     * status line; a null statusLine prints as "null" through string concatenation.
     */
    public static void logResponse(long elapsed, Request<?> request, byte[] body,
                                   Map<String, String> headers, StatusLine statusLine,
                                   int statusCode) {
        String stringBuilder = "<- " + statusCode + " " + request.getUrl() +
                " [" + elapsed + " ms] " +
                statusLine +
                "\n {";
        for (Map.Entry<String, String> next : headers.entrySet())
            stringBuilder += "\n    " + next.getKey() + " = '" + next.getValue() + "'";
        stringBuilder += "\n}\n";
        stringBuilder += new String(body, StandardCharsets.UTF_8);
        log(stringBuilder);
    }

    /**
     * Maps the request's integer method code to its verb; any code without a case here prints as
     * "???".
     */
    private static String codeToMethod(int code) {
        switch (code) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return "???";
        }
    }
}
