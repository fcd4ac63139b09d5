// A stand-in for the sign-in (Cognito user and identity pools) and storage (S3) services the audio
// SDK talks to, for the tests and the start. It knows the users in a temporary copy of
// stubs/cloud/users.json, issues signed JWTs with exp, and keeps S3 objects as files under the
// copy's buckets/ folder (path-style: /bucket/key), where each user's config and ref lists lie.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudStub {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final long TOKEN_SECONDS = 3600;
  private static String endpoint;

  private final Path root;
  private final JsonArray users;
  private final byte[] signingKey = new byte[32];

  private CloudStub(Path root) throws IOException {
    this.root = root;
    this.users = JsonParser.parseString(Files.readString(root.resolve("users.json"))).getAsJsonObject().getAsJsonArray("users");
    RANDOM.nextBytes(signingKey);
  }

  /** Starts one stand-in per JVM on a free loopback port and points AuthComponent at it. */
  public static synchronized String ensureStarted() {
    if (endpoint == null) {
      try {
        endpoint = start(0);
      } catch (IOException e) {
        throw new IllegalStateException("cloud stand-in did not start", e);
      }
      System.setProperty("mwsdk.endpoint", endpoint);
    }
    return endpoint;
  }

  public static void main(String[] args) throws IOException {
    System.out.println("cloud stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
  }

  private static String start(int port) throws IOException {
    // The folder is copied so that uploads made by the tests never land in stubs/.
    File source = new File("stubs/cloud");
    if (!source.exists()) {
      source = new File("../stubs/cloud");
    }
    Path copy = Files.createTempDirectory("cloud");
    try (Stream<Path> files = Files.walk(source.toPath())) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Path target = copy.resolve(source.toPath().relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target);
        }
      }
    }
    CloudStub stub = new CloudStub(copy);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", stub::handle);
    // Transfers run in parallel, so requests are served by several threads.
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "cloud-stub");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (target != null) {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = json(target.substring(target.indexOf('.') + 1), request);
        boolean failed = answer.has("__type");
        send(exchange, failed ? 400 : 200, "application/x-amz-json-1.1", answer.toString().getBytes(StandardCharsets.UTF_8));
      } else {
        storage(exchange, body);
      }
    } catch (Exception e) {
      e.printStackTrace();
      send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  // The JSON calls of the identity-provider and identity services, by operation name.
  private JsonObject json(String operation, JsonObject request) throws Exception {
    switch (operation) {
      case "InitiateAuth": {
        JsonObject params = request.getAsJsonObject("AuthParameters");
        if ("REFRESH_TOKEN_AUTH".equals(request.get("AuthFlow").getAsString())) {
          JsonObject claims = verify(params.get("REFRESH_TOKEN").getAsString(), "refresh");
          if (claims == null) {
            return error("NotAuthorizedException", "Invalid Refresh Token");
          }
          return authenticated(user(claims.get("username").getAsString()), false);
        }
        JsonObject user = user(params.get("USERNAME").getAsString());
        if (user == null) {
          return error("UserNotFoundException", "User does not exist.");
        }
        // The client proves its password with SRP; this stand-in hands out a well-formed
        // challenge and trusts the answer instead of checking it.
        JsonObject challenge = new JsonObject();
        challenge.addProperty("USER_ID_FOR_SRP", user.get("username").getAsString());
        challenge.addProperty("USERNAME", user.get("username").getAsString());
        challenge.addProperty("SALT", new BigInteger(1, random(16)).toString(16));
        challenge.addProperty("SRP_B", new BigInteger(1, random(384)).toString(16));
        challenge.addProperty("SECRET_BLOCK", Base64.getEncoder().encodeToString(random(64)));
        JsonObject answer = new JsonObject();
        answer.addProperty("ChallengeName", "PASSWORD_VERIFIER");
        answer.add("ChallengeParameters", challenge);
        return answer;
      }
      case "RespondToAuthChallenge": {
        JsonObject user = user(request.getAsJsonObject("ChallengeResponses").get("USERNAME").getAsString());
        if (user == null) {
          return error("UserNotFoundException", "User does not exist.");
        }
        return authenticated(user, true);
      }
      case "GetUser": {
        JsonObject claims = verify(request.get("AccessToken").getAsString(), "access");
        if (claims == null) {
          return error("NotAuthorizedException", "Invalid Access Token");
        }
        JsonObject user = user(claims.get("username").getAsString());
        JsonArray attributes = new JsonArray();
        attributes.add(attribute("sub", claims.get("sub").getAsString()));
        attributes.add(attribute("profile", user.get("profile").getAsString()));
        JsonObject answer = new JsonObject();
        answer.add("Username", user.get("username"));
        answer.add("UserAttributes", attributes);
        return answer;
      }
      case "GetId":
      case "GetCredentialsForIdentity": {
        // Every login the identity pool is handed must be an ID token this stand-in issued.
        JsonObject logins = request.getAsJsonObject("Logins");
        String sub = null;
        for (String provider : logins == null ? new JsonObject().keySet() : logins.keySet()) {
          JsonObject claims = verify(logins.get(provider).getAsString(), "id");
          if (claims == null) {
            return error("NotAuthorizedException", "Invalid login token.");
          }
          sub = claims.get("sub").getAsString();
        }
        if (sub == null) {
          return error("NotAuthorizedException", "Unauthenticated access is not supported for this identity pool.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("IdentityId", "eu-central-1:" + UUID.nameUUIDFromBytes(sub.getBytes(StandardCharsets.UTF_8)));
        if (operation.equals("GetCredentialsForIdentity")) {
          JsonObject credentials = new JsonObject();
          credentials.addProperty("AccessKeyId", "ASIA" + new BigInteger(1, random(8)).toString(16).toUpperCase(Locale.US));
          credentials.addProperty("SecretKey", Base64.getEncoder().encodeToString(random(30)));
          credentials.addProperty("SessionToken", Base64.getEncoder().encodeToString(random(60)));
          credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
          answer.add("Credentials", credentials);
        }
        return answer;
      }
      default:
        return error("UnknownOperationException", operation);
    }
  }

  private JsonObject authenticated(JsonObject user, boolean withRefreshToken) throws Exception {
    JsonObject result = new JsonObject();
    result.addProperty("IdToken", token(user, "id"));
    result.addProperty("AccessToken", token(user, "access"));
    if (withRefreshToken) {
      result.addProperty("RefreshToken", token(user, "refresh"));
    }
    result.addProperty("ExpiresIn", TOKEN_SECONDS);
    result.addProperty("TokenType", "Bearer");
    JsonObject answer = new JsonObject();
    answer.add("ChallengeParameters", new JsonObject());
    answer.add("AuthenticationResult", result);
    return answer;
  }

  private String token(JsonObject user, String use) throws Exception {
    long now = System.currentTimeMillis() / 1000;
    JsonObject claims = new JsonObject();
    claims.addProperty("sub", UUID.nameUUIDFromBytes(user.get("username").getAsString().getBytes(StandardCharsets.UTF_8)).toString());
    claims.add("username", user.get("username"));
    claims.add("cognito:username", user.get("username"));
    claims.addProperty("token_use", use);
    claims.addProperty("jti", UUID.randomUUID().toString());
    claims.addProperty("iat", now);
    claims.addProperty("exp", now + (use.equals("refresh") ? 30 * 24 * TOKEN_SECONDS : TOKEN_SECONDS));
    // Signed HS256 with a key drawn at each start, unlike Cognito, which signs RS256 with keys it
    // publishes. A client that checks against those keys would reject these tokens.
    String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
        + "." + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
    return unsigned + "." + base64Url(sign(unsigned));
  }

  /** The claims of a token this stand-in signed for that use and that has not expired, else null. */
  private JsonObject verify(String token, String use) throws Exception {
    String[] parts = token.split("\\.");
    if (parts.length != 3 || !MessageDigest.isEqual(base64Url(sign(parts[0] + "." + parts[1])).getBytes(), parts[2].getBytes())) {
      return null;
    }
    JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    boolean valid = claims.get("token_use").getAsString().equals(use)
        && claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000
        && user(claims.get("username").getAsString()) != null;
    return valid ? claims : null;
  }

  private byte[] sign(String text) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
    return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
  }

  private JsonObject user(String username) {
    for (JsonElement user : users) {
      if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
        return user.getAsJsonObject();
      }
    }
    return null;
  }

  // Path-style S3: /bucket/key maps to buckets/bucket/key in the copied folder.
  private void storage(HttpExchange exchange, byte[] body) throws Exception {
    // No request signature is checked here. S3 rejects unsigned or wrongly signed requests to a
    // private bucket.
    String method = exchange.getRequestMethod();
    Path buckets = root.resolve("buckets").normalize();
    Path file = buckets.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
    // A bucket-only path gets 400 here, where S3 answers with a listing.
    if (!file.startsWith(buckets) || buckets.relativize(file).getNameCount() < 2) {
      send(exchange, 400, "application/xml", s3Error("InvalidRequest", "path-style /bucket/key expected"));
    } else if (method.equals("PUT")) {
      // The SDK signs uploads in chunks; the object is the payload without the chunk framing.
      boolean chunked = exchange.getRequestHeaders().containsKey("x-amz-decoded-content-length");
      // Chunk signatures are skipped, whereas S3 checks each one.
      byte[] data = chunked ? unchunk(body) : body;
      // A missing bucket is created here, where S3 answers NoSuchBucket.
      Files.createDirectories(file.getParent());
      Files.write(file, data);
      exchange.getResponseHeaders().add("ETag", etag(data));
      send(exchange, 200, null, new byte[0]);
    } else if (!Files.isRegularFile(file)) {
      send(exchange, 404, "application/xml", method.equals("HEAD") ? null : s3Error("NoSuchKey", "The specified key does not exist."));
    } else if (method.equals("GET") || method.equals("HEAD")) {
      byte[] data = Files.readAllBytes(file);
      SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
      exchange.getResponseHeaders().add("ETag", etag(data));
      exchange.getResponseHeaders().add("Last-Modified", rfc822.format(new Date(Files.getLastModifiedTime(file).toMillis())));
      if (method.equals("HEAD")) {
        exchange.getResponseHeaders().add("Content-Length", String.valueOf(data.length));
      }
      send(exchange, 200, "application/octet-stream", method.equals("HEAD") ? null : data);
    } else {
      // DELETE and POST get 405 here, though S3 serves both.
      send(exchange, 405, "application/xml", s3Error("MethodNotAllowed", method));
    }
  }

  // Each chunk is "size-in-hex;chunk-signature=...\r\n" + data + "\r\n", ending with a size of 0.
  private static byte[] unchunk(byte[] body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pos = 0;
    while (pos < body.length) {
      int lineEnd = pos;
      while (body[lineEnd] != '\r') {
        lineEnd++;
      }
      String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
      int size = Integer.parseInt(header.split(";")[0], 16);
      if (size == 0) {
        break;
      }
      out.write(body, lineEnd + 2, size);
      pos = lineEnd + 2 + size + 2;
    }
    return out.toByteArray();
  }

  private static String etag(byte[] data) throws Exception {
    return "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
  }

  private static byte[] s3Error(String code, String message) {
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
        + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
  }

  private static JsonObject error(String type, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("__type", type);
    error.addProperty("message", message);
    return error;
  }

  private static JsonObject attribute(String name, String value) {
    JsonObject attribute = new JsonObject();
    attribute.addProperty("Name", name);
    attribute.addProperty("Value", value);
    return attribute;
  }

  private static byte[] random(int length) {
    byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static String base64Url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** A null body sends the headers only, as HEAD and bodiless errors need. */
  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    if (type != null) {
      exchange.getResponseHeaders().set("Content-Type", type);
    }
    exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (body != null) {
        out.write(body);
      }
    }
  }
}
