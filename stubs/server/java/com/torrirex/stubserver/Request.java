package com.torrirex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields and files of one POST, read from a form-urlencoded or a multipart body.
 */
class Request {

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /**
     * One uploaded file: the part's name, the file name as sent and its bytes.
     */
    static class Upload {
        final String name;
        final String fileName;
        final byte[] data;

        Upload(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    final String token;
    final Map<String, String> fields = new HashMap<>();
    final List<Upload> uploads = new ArrayList<>();

    Request(HttpExchange exchange) throws IOException {
        token = exchange.getRequestHeaders().getFirst("token");
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else {
            readForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    /**
     * A field's value, or "" when it was not sent.
     */
    String get(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    private void readForm(String body) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /**
     * Each part starts after "--boundary" and a line break, has its headers up to an empty line,
     * and ends at the line break before the next "--boundary". "--boundary--" closes the body.
     */
    private void readMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) return;
        pos += delimiter.length - 2;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2;
            int next = indexOf(body, delimiter, start);
            int dataStart = indexOf(body, headerEnd, start);
            if (next < 0 || dataStart < 0) return;
            String headers = new String(body, start, dataStart - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, dataStart + headerEnd.length, next);
            String disposition = "";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) disposition = line;
            }
            Matcher name = NAME.matcher(disposition);
            Matcher fileName = FILE_NAME.matcher(disposition);
            if (name.find()) {
                if (fileName.find()) {
                    // A part with an empty file name and an empty body carries no file.
                    if (!(fileName.group(1).isEmpty() && data.length == 0))
                        uploads.add(new Upload(name.group(1), fileName.group(1), data));
                } else {
                    fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
