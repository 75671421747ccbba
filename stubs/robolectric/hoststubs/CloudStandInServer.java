// Stand-in for Google Classroom, Google Drive and Dropbox, which this machine cannot reach: a
// small HTTP server on 127.0.0.1 serving the calls the app makes, from the data it is given.
// Point the app at it with the setting teachernotes.cloud.root = root() (see CloudSettings).
// Classroom: courses list, a course's students (two a page, with page tokens), a student's
// guardians. Drive: files list (name/mimeType query) and files create. Dropbox (reached through
// LocalDropboxRequestor): get_current_account, get_metadata, create_folder_v2 and upload, against
// a folder on this machine.
package hoststubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Keeps courses, students, guardians and Drive files in public in-memory collections that a test
 * fills, and routes every request, whatever its method, through one handler that returns a JSON
 * reply. Unknown paths get 404 with an empty object. No Authorization header is checked, unlike
 * the real services, which refuse requests without credentials.
 */
public class CloudStandInServer implements AutoCloseable {
    static final int STUDENTS_PER_PAGE = 2;

    public final List<JsonObject> courses = new ArrayList<>();
    public final Map<String, List<JsonObject>> students = new LinkedHashMap<>();
    public final Map<String, List<String>> guardians = new LinkedHashMap<>();
    public final List<JsonObject> driveFiles = new ArrayList<>();
    public final File dropboxFolder;
    public final String dropboxEmail;
    private final HttpServer server;

    public CloudStandInServer(File dropboxFolder, String dropboxEmail) throws IOException {
        this.dropboxFolder = dropboxFolder;
        this.dropboxEmail = dropboxEmail;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addCourse(String id, String name, String state) {
        JsonObject course = new JsonObject();
        course.addProperty("id", id);
        course.addProperty("name", name);
        course.addProperty("courseState", state);
        courses.add(course);
    }

    public void addStudent(String courseId, String userId, String givenName, String familyName, String email,
                           String... guardianEmails) {
        JsonObject name = new JsonObject();
        name.addProperty("givenName", givenName);
        name.addProperty("familyName", familyName);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", userId);
        profile.add("name", name);
        profile.addProperty("emailAddress", email);
        JsonObject student = new JsonObject();
        student.addProperty("courseId", courseId);
        student.addProperty("userId", userId);
        student.add("profile", profile);
        students.computeIfAbsent(courseId, k -> new ArrayList<>()).add(student);
        guardians.put(email, List.of(guardianEmails));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        Matcher m;
        JsonObject answer = new JsonObject();
        int status = 200;
        if (path.equals("/v1/courses")) {
            // Every course comes back in one reply with no nextPageToken, and any filter in the
            // query is ignored, whereas the real courses list pages and filters.
            answer.add("courses", array(courses));
        } else if ((m = Pattern.compile("/v1/courses/([^/]+)/students").matcher(path)).matches()) {
            List<JsonObject> all = students.getOrDefault(m.group(1), List.of());
            // Page tokens here are plain start indexes and pageSize is ignored, unlike Classroom's
            // opaque tokens. For example, with three students the first reply holds indexes 0 and
            // 1 with nextPageToken "2", and the next reply holds index 2 with no token.
            int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
            int to = Math.min(all.size(), from + STUDENTS_PER_PAGE);
            answer.add("students", array(all.subList(from, to)));
            if (to < all.size()) {
                answer.addProperty("nextPageToken", String.valueOf(to));
            }
        } else if ((m = Pattern.compile("/v1/userProfiles/([^/]+)/guardians").matcher(path)).matches()) {
            JsonArray list = new JsonArray();
            for (String email : guardians.getOrDefault(m.group(1), List.of())) {
                JsonObject guardian = new JsonObject();
                guardian.addProperty("invitedEmailAddress", email);
                list.add(guardian);
            }
            answer.add("guardians", list);
        } else if (path.equals("/drive/v3/files") && exchange.getRequestMethod().equals("GET")) {
            answer.add("files", array(matchingFiles(query.getOrDefault("q", ""))));
        } else if (path.equals("/drive/v3/files")) {
            JsonObject file = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            file.addProperty("id", "file" + (driveFiles.size() + 1));
            driveFiles.add(file);
            answer.addProperty("id", file.get("id").getAsString());
        } else if (path.startsWith("/dropbox/2/")) {
            String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            status = dropbox(path.substring("/dropbox/2/".length()),
                    arg != null ? arg : new String(body, StandardCharsets.UTF_8), body, answer);
        } else {
            status = 404;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private List<JsonObject> matchingFiles(String q) {
        // Only name = '…' and mimeType = '…' clauses are read, all joined as if by and; any other
        // term, such as trashed or 'in parents', is ignored, unlike Drive's full query language.
        Matcher clause = Pattern.compile("(name|mimeType)\\s*=\\s*'([^']*)'").matcher(q);
        Map<String, String> wanted = new LinkedHashMap<>();
        while (clause.find()) {
            wanted.put(clause.group(1), clause.group(2));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject file : driveFiles) {
            boolean match = true;
            for (Map.Entry<String, String> entry : wanted.entrySet()) {
                match &= file.has(entry.getKey()) && file.get(entry.getKey()).getAsString().equals(entry.getValue());
            }
            if (match) {
                found.add(file);
            }
        }
        return found;
    }

    private int dropbox(String call, String arg, byte[] body, JsonObject answer) throws IOException {
        if (call.equals("users/get_current_account")) {
            JsonObject name = new JsonObject();
            for (String field : new String[]{"given_name", "surname", "familiar_name", "display_name", "abbreviated_name"}) {
                name.addProperty(field, dropboxEmail);
            }
            JsonObject accountType = new JsonObject();
            accountType.addProperty(".tag", "basic");
            JsonObject rootInfo = new JsonObject();
            rootInfo.addProperty(".tag", "user");
            rootInfo.addProperty("root_namespace_id", "1");
            rootInfo.addProperty("home_namespace_id", "1");
            answer.addProperty("account_id", "dbid:" + "0".repeat(35));
            answer.add("name", name);
            answer.addProperty("email", dropboxEmail);
            answer.addProperty("email_verified", true);
            answer.addProperty("disabled", false);
            answer.addProperty("locale", "en");
            answer.addProperty("referral_link", "http://127.0.0.1/referral");
            answer.addProperty("is_paired", false);
            answer.add("account_type", accountType);
            answer.add("root_info", rootInfo);
            return 200;
        }
        String path = JsonParser.parseString(arg).getAsJsonObject().get("path").getAsString();
        File target = new File(dropboxFolder, path);
        answer.addProperty("name", target.getName());
        answer.addProperty("id", "id:" + path.toLowerCase());
        answer.addProperty("path_lower", path.toLowerCase());
        answer.addProperty("path_display", path);
        if (call.equals("files/get_metadata")) {
            if (!target.exists()) {
                answer.entrySet().clear();
                answer.addProperty("error_summary", "path/not_found/");
                answer.add("error", JsonParser.parseString("{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}"));
                return 409;
            }
            answer.addProperty(".tag", target.isDirectory() ? "folder" : "file");
            if (target.isDirectory()) {
                return 200;
            }
        } else if (call.equals("files/create_folder_v2")) {
            // mkdirs does not fail on an existing folder, so a second create answers 200 here,
            // where Dropbox answers 409 with a path conflict.
            target.mkdirs();
            JsonObject metadata = answer.deepCopy();
            answer.entrySet().clear();
            answer.add("metadata", metadata);
            return 200;
        } else if (call.equals("files/upload")) {
            target.getParentFile().mkdirs();
            // Uploads always overwrite; the upload's mode and autorename arguments are ignored.
            Files.write(target.toPath(), body);
        } else {
            return 404;
        }
        answer.addProperty("client_modified", "2026-01-01T00:00:00Z");
        answer.addProperty("server_modified", "2026-01-01T00:00:00Z");
        answer.addProperty("rev", "0123456789abcdef");
        answer.addProperty("size", target.length());
        return 200;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
