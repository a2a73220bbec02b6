/*
 * Stand-in for the app's API server: the server that Network/ApiService talks to, which cannot be
 * had here. It serves every endpoint ApiService declares on loopback, works from what the app
 * sends, keeps its data in memory for the run and its files in a temporary folder.
 * Run on its own: ApiServer [port] (8080 by default); it prints its base URL.
 */
package com.torrirex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ApiServer {

    /**
     * Fields of a quotation section as the app sends them, the key it is shown under, and the PDF
     * title.
     */
    private static final String[][] SECTIONS = {
            {"quotation_data", "quotation_form_data", "Provision of Security Services"},
            {"labor_contractor_date", "labor_contractor_date", "Labour Contract"},
            {"work_order_date", "work_order_date", "Work Order"},
            {"service_contract_date", "service_contract_date", "Contract Basis"}};

    /**
     * A stored image and its thumbnail (the same file when the upload could not be decoded).
     */
    private static class Image {
        String file, thumb;
    }

    private static class Visit {
        String id, userId, date;
        Map<String, String> fields;
        List<Image> images;
    }

    private static class Expense {
        String id, userId, date, amount;
        JsonElement items;
        List<Image> images;
    }

    private static class Quotation {
        String id, userId, addDate;
        Map<String, String> fields;
        Map<String, String> pdfs = new HashMap<>();
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final File folder;
    private final List<Map<String, String>> users;
    private final Map<String, Map<String, String>> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> locations = new HashMap<>();
    private final List<Visit> visits = new ArrayList<>();
    private final List<Expense> expenses = new ArrayList<>();
    private final List<Quotation> quotations = new ArrayList<>();
    private int fileCounter;

    private ApiServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (InputStreamReader reader = new InputStreamReader(ApiServer.class.getResourceAsStream("/users.json"), StandardCharsets.UTF_8)) {
            users = gson.fromJson(reader, new TypeToken<List<Map<String, String>>>() {
            }.getType());
        }
        folder = Files.createTempDirectory("torrirex-server").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        folder.delete();
    }

    public static void main(String[] args) throws IOException {
        final ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // Stopping the process (Ctrl-C) also removes the stored files.
        Runtime.getRuntime().addShutdownHook(new Thread(apiServer::stop));
        System.out.println(apiServer.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (exchange.getRequestMethod().equals("POST")) {
                Request request = new Request(exchange);
                String endpoint = path.substring(1);
                if (endpoint.equals("login")) {
                    login(exchange, request);
                } else if (endpoint.equals("forgot_password")) {
                    forgotPassword(exchange, request);
                } else {
                    Map<String, String> user = request.token == null ? null : tokens.get(request.token);
                    if (user == null) {
                        error(exchange, 400, request.token == null ? "Token is missing" : "Invalid token, please sign in again");
                    } else {
                        call(exchange, endpoint, request, user);
                    }
                }
            } else {
                error(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(exchange, 500, "The server encountered an error: " + e);
        }
    }

    private void call(HttpExchange exchange, String endpoint, Request request, Map<String, String> user) throws IOException {
        switch (endpoint) {
            case "change_password":
                changePassword(exchange, request, user);
                break;
            case "update_profile":
                updateProfile(exchange, request, user);
                break;
            case "get_live_location":
                locations.put(user.get("id"), request.fields);
                send(exchange, 200, message(true, "Location updated"));
                break;
            case "add_visit":
                addVisit(exchange, request, user);
                break;
            case "get_visit":
                getVisit(exchange, request, user);
                break;
            case "get_visit_detail":
                getVisitDetail(exchange, request, user);
                break;
            case "add_expense":
                addExpense(exchange, request, user);
                break;
            case "get_expense":
                getExpense(exchange, request, user);
                break;
            case "get_expense_detail":
                getExpenseDetail(exchange, request, user);
                break;
            case "add_quotation":
                addQuotation(exchange, request, user);
                break;
            case "get_quotation":
                getQuotation(exchange, request, user);
                break;
            case "view_quotation":
                viewQuotation(exchange, request, user);
                break;
            default:
                error(exchange, 404, "Unknown endpoint " + endpoint);
        }
    }

    // Account

    private void login(HttpExchange exchange, Request request) throws IOException {
        for (Map<String, String> user : users) {
            if (user.get("mobile").equals(request.get("mobile")) && user.get("password").equals(request.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                JsonObject data = new JsonObject();
                data.addProperty("token", token);
                data.addProperty("id", user.get("id"));
                data.addProperty("name", user.get("name"));
                data.addProperty("mobile", user.get("mobile"));
                data.addProperty("address", user.get("address"));
                data.addProperty("photo", photoUrl(user));
                JsonObject json = message(true, "Signed in successfully");
                json.add("data", data);
                send(exchange, 200, json);
                return;
            }
        }
        error(exchange, 400, "Invalid mobile number or password");
    }

    private void forgotPassword(HttpExchange exchange, Request request) throws IOException {
        for (Map<String, String> user : users) {
            if (user.get("mobile").equals(request.get("mobile"))) {
                // The stand-in sends no message: it only confirms the number is known.
                send(exchange, 200, message(true, "Password reset request received for " + user.get("mobile")));
                return;
            }
        }
        error(exchange, 400, "This mobile number is not registered");
    }

    private void changePassword(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        if (!user.get("password").equals(request.get("old_password"))) {
            error(exchange, 400, "Old password does not match");
        } else if (request.get("new_password").isEmpty()) {
            error(exchange, 400, "Enter the new password");
        } else {
            user.put("password", request.get("new_password"));
            send(exchange, 200, message(true, "Password changed successfully"));
        }
    }

    private void updateProfile(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        user.put("name", request.get("name"));
        user.put("mobile", request.get("mo_number"));
        user.put("address", request.get("address"));
        for (Request.Upload upload : request.uploads) {
            if (upload.name.equals("photo")) user.put("photo", store(upload).file);
        }
        JsonObject json = message(true, "Profile updated successfully");
        json.addProperty("photo", photoUrl(user));
        send(exchange, 200, json);
    }

    private String photoUrl(Map<String, String> user) {
        String photo = user.get("photo");
        return photo == null || photo.isEmpty() ? "" : fileUrl(photo);
    }

    // Visits

    private void addVisit(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        Visit visit = new Visit();
        visit.id = String.valueOf(visits.size() + 1);
        visit.userId = user.get("id");
        visit.fields = request.fields;
        // The online form sends the start time empty, so the visit's day is that of its end
        // ("dd-MM-yyyy HH:mm:ss").
        String end = request.get("visit_end");
        visit.date = end.length() >= 10 ? end.substring(0, 10) : end;
        visit.images = storeAll(request, "image[]");
        visits.add(visit);
        send(exchange, 200, message(true, "Visit added successfully"));
    }

    private void getVisit(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        List<Visit> found = new ArrayList<>();
        for (Visit visit : visits) {
            if (visit.userId.equals(user.get("id")) && inMonth(visit.date, request)) found.add(0, visit);
        }
        JsonArray list = new JsonArray();
        for (Visit visit : page(found, request)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", visit.id);
            item.addProperty("company_name", visit.fields.get("company_name"));
            item.addProperty("date", visit.date);
            list.add(item);
        }
        if (list.size() == 0) {
            send(exchange, 200, message(false, "No visit found"));
        } else {
            JsonObject json = message(true, "Visits found");
            json.add("visit", list);
            send(exchange, 200, json);
        }
    }

    private void getVisitDetail(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        for (Visit visit : visits) {
            if (visit.id.equals(request.get("id")) && visit.userId.equals(user.get("id"))) {
                JsonObject lead = new JsonObject();
                lead.addProperty("company_name", visit.fields.get("company_name"));
                lead.addProperty("address", visit.fields.get("address"));
                lead.addProperty("person_name", visit.fields.get("person_name"));
                lead.addProperty("executive_name", user.get("name"));
                lead.addProperty("person_mobile", visit.fields.get("person_mobile"));
                lead.addProperty("not", visit.fields.get("not"));
                lead.addProperty("viait_start", visit.fields.get("visit_start"));
                lead.addProperty("location_start_address", visit.fields.get("location_start_address"));
                lead.addProperty("visit_end", visit.fields.get("visit_end"));
                lead.addProperty("location_end_address", visit.fields.get("location_end_address"));
                lead.addProperty("visit_date", visit.date);
                lead.add("photo", images(visit.images));
                JsonObject json = message(true, "Visit found");
                json.add("lead_data", lead);
                send(exchange, 200, json);
                return;
            }
        }
        send(exchange, 200, message(false, "No visit found"));
    }

    // Expenses

    private void addExpense(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        Expense expense = new Expense();
        expense.id = String.valueOf(expenses.size() + 1);
        expense.userId = user.get("id");
        expense.date = request.get("date");
        expense.amount = request.get("amount");
        expense.items = gson.fromJson(request.get("item_detail"), JsonElement.class);
        expense.images = storeAll(request, "image[]");
        expenses.add(expense);
        send(exchange, 200, message(true, "Expense added successfully"));
    }

    private void getExpense(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        List<Expense> found = new ArrayList<>();
        for (Expense expense : expenses) {
            if (expense.userId.equals(user.get("id")) && inMonth(expense.date, request)) found.add(0, expense);
        }
        JsonArray list = new JsonArray();
        for (Expense expense : page(found, request)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", expense.id);
            item.addProperty("date", expense.date);
            item.addProperty("amount", expense.amount);
            list.add(item);
        }
        if (list.size() == 0) {
            send(exchange, 200, message(false, "No expense found"));
        } else {
            JsonObject json = message(true, "Expenses found");
            json.add("expense", list);
            send(exchange, 200, json);
        }
    }

    private void getExpenseDetail(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        for (Expense expense : expenses) {
            if (expense.id.equals(request.get("expense_id")) && expense.userId.equals(user.get("id"))) {
                JsonObject detail = new JsonObject();
                detail.addProperty("date", expense.date);
                detail.addProperty("amount", expense.amount);
                detail.add("item_detail", expense.items == null ? JsonNull.INSTANCE : expense.items);
                detail.add("image", images(expense.images));
                JsonObject json = message(true, "Expense found");
                json.add("detail", detail);
                send(exchange, 200, json);
                return;
            }
        }
        send(exchange, 200, message(false, "No expense found"));
    }

    // Quotations

    private void addQuotation(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        Quotation quotation = new Quotation();
        quotation.id = String.valueOf(quotations.size() + 1);
        quotation.userId = user.get("id");
        quotation.fields = request.fields;
        quotation.addDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        List<String> header = Arrays.asList(
                "Company: " + request.get("com_name"),
                "Contact person: " + request.get("person_name"),
                "Address: " + request.get("com_address"),
                "Mobile: " + request.get("com_mobile_no"),
                "Email: " + request.get("com_email"),
                "Date: " + request.get("date"));
        // Each section sent becomes its own PDF, rendered from the section's JSON text.
        for (String[] section : SECTIONS) {
            if (request.fields.containsKey(section[0])) {
                String name = "quotation_" + quotation.id + "_" + section[1] + ".pdf";
                QuotationPdf.write(new File(folder, name), section[2], header, gson.fromJson(request.get(section[0]), JsonElement.class));
                quotation.pdfs.put(section[1], name);
            }
        }
        quotations.add(quotation);
        send(exchange, 200, message(true, "Quotation added successfully"));
    }

    private void getQuotation(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        List<Quotation> found = new ArrayList<>();
        for (Quotation quotation : quotations) {
            if (quotation.userId.equals(user.get("id")) && inMonth(quotation.fields.get("date"), request)) found.add(0, quotation);
        }
        JsonArray list = new JsonArray();
        for (Quotation quotation : page(found, request)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", quotation.id);
            item.addProperty("date", quotation.fields.get("date"));
            item.addProperty("com_name", quotation.fields.get("com_name"));
            item.addProperty("com_mobile_no", quotation.fields.get("com_mobile_no"));
            item.addProperty("com_email", quotation.fields.get("com_email"));
            // The stand-in sends no mail.
            item.addProperty("send_email", "0");
            list.add(item);
        }
        JsonObject json = message(list.size() > 0, list.size() > 0 ? "Quotations found" : "No quotation found");
        json.add("quotation", list);
        json.addProperty("total_row", String.valueOf(found.size()));
        send(exchange, 200, json);
    }

    private void viewQuotation(HttpExchange exchange, Request request, Map<String, String> user) throws IOException {
        for (Quotation quotation : quotations) {
            if (quotation.id.equals(request.get("id")) && quotation.userId.equals(user.get("id"))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", quotation.id);
                item.addProperty("executive_id", quotation.userId);
                item.addProperty("com_name", quotation.fields.get("com_name"));
                item.addProperty("com_address", quotation.fields.get("com_address"));
                item.addProperty("person_name", quotation.fields.get("person_name"));
                item.addProperty("com_mobile_no", quotation.fields.get("com_mobile_no"));
                item.addProperty("com_email", quotation.fields.get("com_email"));
                item.addProperty("date", quotation.fields.get("date"));
                item.addProperty("add_date", quotation.addDate);
                item.addProperty("is_deleted", "0");
                item.addProperty("send_email", "0");
                // A section not sent stays null.
                for (String[] section : SECTIONS) {
                    String pdf = quotation.pdfs.get(section[1]);
                    item.addProperty(section[1], pdf == null ? null : fileUrl(pdf));
                }
                String attachments = quotation.fields.get("attachments");
                item.add("attachments", attachments == null ? JsonNull.INSTANCE : gson.fromJson(attachments, JsonElement.class));
                JsonObject json = message(true, "Quotation found");
                json.add("quotation", item);
                send(exchange, 200, json);
                return;
            }
        }
        send(exchange, 200, message(false, "No quotation found"));
    }

    // Lists

    /**
     * Whether a "dd-MM-yyyy" date (a time may follow) falls in the request's month and year.
     */
    private static boolean inMonth(String date, Request request) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            format.setLenient(false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(date));
            return calendar.get(Calendar.MONTH) + 1 == Integer.parseInt(request.get("month").trim())
                    && calendar.get(Calendar.YEAR) == Integer.parseInt(request.get("year").trim());
        } catch (ParseException | NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /**
     * The rows of one page: "page" counts from 0, "limit" rows each.
     */
    private static <T> List<T> page(List<T> rows, Request request) {
        int limit = Integer.parseInt(request.get("limit"));
        int from = Integer.parseInt(request.get("page")) * limit;
        return from >= rows.size() ? new ArrayList<T>() : rows.subList(from, Math.min(from + limit, rows.size()));
    }

    // Files

    private List<Image> storeAll(Request request, String part) throws IOException {
        List<Image> images = new ArrayList<>();
        for (Request.Upload upload : request.uploads) {
            if (upload.name.equals(part)) images.add(store(upload));
        }
        return images;
    }

    /**
     * Keeps the last segment of the file name (the app may send a full path) and writes a
     * thumbnail at most 200 pixels wide or high.
     */
    private Image store(Request.Upload upload) throws IOException {
        String name = upload.fileName.substring(Math.max(upload.fileName.lastIndexOf('/'), upload.fileName.lastIndexOf('\\')) + 1);
        Image image = new Image();
        image.file = (++fileCounter) + "_" + name;
        Files.write(new File(folder, image.file).toPath(), upload.data);
        image.thumb = image.file;
        BufferedImage original = ImageIO.read(new File(folder, image.file));
        if (original != null) {
            double scale = Math.min(1.0, 200.0 / Math.max(original.getWidth(), original.getHeight()));
            int width = Math.max(1, (int) (original.getWidth() * scale));
            int height = Math.max(1, (int) (original.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = thumb.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(original, 0, 0, width, height, null);
            graphics.dispose();
            image.thumb = "thumb_" + fileCounter + ".jpg";
            ImageIO.write(thumb, "jpg", new File(folder, image.thumb));
        }
        return image;
    }

    private JsonArray images(List<Image> images) {
        JsonArray list = new JsonArray();
        for (Image image : images) {
            JsonObject item = new JsonObject();
            item.addProperty("image", fileUrl(image.file));
            item.addProperty("thumb_img", fileUrl(image.thumb));
            list.add(item);
        }
        return list;
    }

    private String fileUrl(String name) {
        return getBaseUrl() + "files/" + name;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.contains("/") || name.contains("\\") || !file.isFile()) {
            error(exchange, 404, "File not found");
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".pdf") ? "application/pdf"
                : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    // Answers

    private static JsonObject message(boolean status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, message(false, message));
    }

    private void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] data = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
