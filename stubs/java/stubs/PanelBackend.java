// A stand-in for the panel backend, for the tests and the start. It keeps its participants,
// devices, phone-status records and Sensic keepalives in a temporary copy of stubs/panel-data.json
// and answers the requests of com.quatera.pokey.request the way the tracker reads them.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanelBackend {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static String baseUrl;

  private final Path dataFile;
  private final JsonObject data;

  private PanelBackend(Path dataFile) throws IOException {
    this.dataFile = dataFile;
    this.data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
  }

  /** Starts one backend per JVM on a free loopback port and points the tracker at it. */
  public static synchronized String ensureStarted() {
    if (baseUrl == null) {
      try {
        baseUrl = start(0);
      } catch (IOException e) {
        throw new IllegalStateException("panel backend stand-in did not start", e);
      }
      System.setProperty("pokey.baseUrl", baseUrl);
    }
    return baseUrl;
  }

  public static void main(String[] args) throws IOException {
    System.out.println("panel backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
  }

  private static String start(int port) throws IOException {
    // The data file is copied so that the records the tests write never change the one in stubs/.
    File source = new File("stubs/panel-data.json");
    if (!source.exists()) {
      source = new File("../stubs/panel-data.json");
    }
    Path copy = Files.createTempFile("panel-data", ".json");
    Files.copy(source.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
    PanelBackend backend = new PanelBackend(copy);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", backend::handle);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher m;
    try {
      if (path.equals("/user_agreement") && method.equals("GET")) {
        send(exchange, 200, "text/html", "<html><body><p>" + data.get("user_agreement").getAsString() + "</p></body></html>");
      } else if (path.equals("/devices/pincode") && method.equals("POST")) {
        JsonObject request = root(body, "devices");
        JsonObject participant = find("participants", "pincode", request.get("pincode"));
        if (participant == null) {
          json(exchange, 404, error("unknown pincode"));
        } else {
          json(exchange, 201, newDevice(participant, request));
        }
      } else if (path.equals("/devices") && method.equals("POST")) {
        JsonObject request = root(body, "devices");
        JsonObject participant = find("participants", "id", request.getAsJsonObject("links").get("participant"));
        if (participant == null) {
          json(exchange, 404, error("unknown participant"));
        } else {
          json(exchange, 201, newDevice(participant, request));
        }
      } else if ((m = match("/participants/([^/]+)(/devices|/tags)?", path)) != null) {
        JsonObject participant = find("participants", "id", m.group(1));
        if (participant == null) {
          json(exchange, 404, error("unknown participant"));
        } else if (m.group(2) == null && method.equals("GET")) {
          json(exchange, 200, participantInfo(participant));
        } else if ("/tags".equals(m.group(2)) && method.equals("PUT")) {
          JsonObject request = root(body, "participants");
          participant.add("tags", request.get("tags"));
          participant.add("only_android_devices", request.get("only_android_devices"));
          save();
          json(exchange, 200, participantInfo(participant));
        } else if ("/devices".equals(m.group(2)) && method.equals("GET")) {
          JsonArray devices = new JsonArray();
          for (JsonElement device : data.getAsJsonArray("devices")) {
            if (device.getAsJsonObject().get("participant").equals(participant.get("id"))) {
              devices.add(device);
            }
          }
          JsonObject answer = new JsonObject();
          answer.add("devices", devices);
          json(exchange, 200, answer);
        } else {
          json(exchange, 405, error("method not allowed"));
        }
      } else if ((m = match("/devices/([^/]+)/(user_agreement|phone_infos|sensic_keepalives)", path)) != null) {
        JsonObject device = find("devices", "id", m.group(1));
        if (device == null) {
          json(exchange, 404, error("unknown device"));
        } else if (m.group(2).equals("user_agreement")) {
          if (method.equals("POST")) {
            device.add("accepted_user_agreement", root(body, "user_agreement").get("accepted"));
            save();
          }
          JsonObject answer = new JsonObject();
          answer.add("accepted_user_agreement", device.get("accepted_user_agreement"));
          json(exchange, 200, answer);
        } else {
          // Phone-status records come form-encoded and keepalives as JSON; both are kept as sent.
          JsonObject record = m.group(2).equals("phone_infos") ? form(body) : root(body, "sensic_keepalive");
          record.addProperty("device", m.group(1));
          record.addProperty("received_at", System.currentTimeMillis());
          data.getAsJsonArray(m.group(2)).add(record);
          save();
          json(exchange, 201, record);
        }
      } else {
        json(exchange, 404, error("no such resource"));
      }
    } catch (RuntimeException e) {
      json(exchange, 400, error("bad request: " + e));
    }
  }

  private JsonObject newDevice(JsonObject participant, JsonObject request) {
    JsonArray devices = data.getAsJsonArray("devices");
    JsonObject device = new JsonObject();
    device.addProperty("id", UUID.randomUUID().toString());
    device.addProperty("device_id", String.valueOf(900001 + devices.size()));
    device.addProperty("auth_hash", String.format("%016x", RANDOM.nextLong()));
    device.add("participant", participant.get("id"));
    // A registration by pincode tells no kind or usage; the backend then takes a home smartphone.
    device.addProperty("kind", request.has("kind") ? request.get("kind").getAsString() : "smartphone");
    device.addProperty("usage_type", request.has("usage_type") ? request.get("usage_type").getAsString() : "home");
    device.add("os", request.get("os"));
    device.add("os_version", request.get("os_version"));
    if (request.has("country")) {
      device.add("country", request.get("country"));
    }
    device.addProperty("accepted_user_agreement", false);
    JsonObject links = new JsonObject();
    links.add("participant", participant.get("id"));
    device.add("links", links);
    devices.add(device);
    save();
    return device;
  }

  private static JsonObject participantInfo(JsonObject participant) {
    JsonObject info = participant.deepCopy();
    info.remove("pincode");
    return info;
  }

  private JsonObject find(String list, String key, Object value) {
    String wanted = value instanceof JsonElement ? ((JsonElement) value).getAsString() : (String) value;
    for (JsonElement element : data.getAsJsonArray(list)) {
      JsonElement field = element.getAsJsonObject().get(key);
      if (field != null && !field.isJsonNull() && field.getAsString().equals(wanted)) {
        return element.getAsJsonObject();
      }
    }
    return null;
  }

  private static JsonObject root(String body, String rootName) {
    return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject(rootName);
  }

  private static JsonObject form(String body) {
    JsonObject fields = new JsonObject();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        fields.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return fields;
  }

  private static Matcher match(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  private static JsonObject error(String message) {
    JsonObject answer = new JsonObject();
    answer.addProperty("error", message);
    return answer;
  }

  private void save() {
    try {
      Files.writeString(dataFile, GSON.toJson(data));
    } catch (IOException e) {
      throw new IllegalStateException("panel data not saved", e);
    }
  }

  private static void json(HttpExchange exchange, int status, JsonObject answer) throws IOException {
    send(exchange, status, "application/json", answer.toString());
  }

  private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
    // The tracker learns the server time from the Date header of every answer.
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    exchange.getResponseHeaders().set("Date", format.format(new Date()));
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
