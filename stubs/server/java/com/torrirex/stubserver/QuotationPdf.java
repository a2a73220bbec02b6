package com.torrirex.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders one section of a quotation as a PDF: a title, the quotation's header fields, then the
 * section's JSON as lines of text (an object of plain values on one line each).
 */
class QuotationPdf {

    private static final float MARGIN = 50, SIZE = 11, LEADING = 16;
    private static final PDType1Font FONT = PDType1Font.HELVETICA;

    static void write(File file, String title, List<String> header, JsonElement section) throws IOException {
        List<String> lines = new ArrayList<>(header);
        lines.add("");
        addLines(section, "", lines);

        try (PDDocument document = new PDDocument()) {
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
            PDPageContentStream stream = null;
            float y = 0;
            List<String> all = new ArrayList<>();
            all.add(title);
            all.add("");
            for (String line : lines) {
                all.addAll(wrap(clean(line), width));
            }
            for (int i = 0; i < all.size(); i++) {
                if (stream == null || y < MARGIN) {
                    if (stream != null) stream.close();
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    stream = new PDPageContentStream(document, page);
                    y = PDRectangle.A4.getHeight() - MARGIN;
                }
                stream.beginText();
                stream.setFont(i == 0 ? PDType1Font.HELVETICA_BOLD : FONT, i == 0 ? 16 : SIZE);
                stream.newLineAtOffset(MARGIN, y);
                stream.showText(all.get(i));
                stream.endText();
                y -= i == 0 ? LEADING * 1.5f : LEADING;
            }
            stream.close();
            document.save(file);
        }
    }

    /**
     * Plain values become "key: value"; an array's objects become one line each, their plain
     * values joined; nested objects and arrays are indented under their key.
     */
    private static void addLines(JsonElement element, String indent, List<String> lines) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    lines.add(indent + entry.getKey() + ": " + entry.getValue().getAsString());
                } else {
                    lines.add(indent + entry.getKey() + ":");
                    addLines(entry.getValue(), indent + "    ", lines);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    StringBuilder line = new StringBuilder();
                    for (Map.Entry<String, JsonElement> entry : ((JsonObject) item).entrySet()) {
                        if (line.length() > 0) line.append(",  ");
                        line.append(entry.getKey()).append(": ")
                                .append(entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
                    }
                    lines.add(indent + line);
                } else {
                    addLines(item, indent, lines);
                }
            }
        } else if (element.isJsonPrimitive()) {
            lines.add(indent + element.getAsString());
        }
    }

    /**
     * The standard font writes Latin-1 text only: other characters become "?".
     */
    private static String clean(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\t' || c == '\n' || c == '\r') out.append(' ');
            else if (c < 32 || (c >= 127 && c < 160) || c > 255) out.append('?');
            else out.append(c);
        }
        return out.toString();
    }

    private static List<String> wrap(String line, float width) throws IOException {
        List<String> out = new ArrayList<>();
        while (FONT.getStringWidth(line) / 1000 * SIZE > width) {
            int cut = line.length() - 1;
            while (cut > 1 && FONT.getStringWidth(line.substring(0, cut)) / 1000 * SIZE > width) cut--;
            int space = line.lastIndexOf(' ', cut);
            if (space > 4) cut = space;
            out.add(line.substring(0, cut));
            line = "    " + line.substring(cut).trim();
        }
        out.add(line);
        return out;
    }
}
