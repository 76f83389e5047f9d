// Stand-in for the deals server (pages, version.js, usage reports) and the update server (app
// version and APK): one small HTTP server on this machine's port 80. The host names reach it
// through stubs/server/hosts, given to the JVM as jdk.net.hosts.file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
  public static final File PAGES = new File("stubs/server/pages");
  public static final String APK_URL = "http://update.service.example/public/app.apk";
  /** The file that the update answer comes from; a test may point it at another. */
  public static File updateFile = new File("stubs/server/upapp.txt");
  /** The APK that the update server hands out; a test may point it at another. */
  public static File apkFile = new File("stubs/server/app.apk");

  private static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<String>());
  private static HttpServer server;

  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
    server.createContext("/m/android/version.js", ex -> send(ex, "{\"newVersion\":" + version()
        + ",\"newFile\":" + fileCount() + "}"));
    server.createContext("/m/android/page_new.zip", ex -> send(ex, zipPages()));
    server.createContext("/public/oz.php", ex -> {
      REPORTS.add(formField(body(ex), "QQGrouponReport"));
      send(ex, "ok");
    });
    server.createContext("/public/upapp.php", ex -> send(ex, updateAnswer(formField(body(ex), "verName"))));
    server.createContext("/public/app.apk",
        ex -> send(ex, Files.readAllBytes(apkFile.toPath())));
    server.start();
  }

  /** The usage reports received so far, as the QQGrouponReport field's text. */
  public static List<String> reports() {
    synchronized (REPORTS) {
      return new ArrayList<String>(REPORTS);
    }
  }

  /** Grows whenever a page changes: the newest modification time of the pages, in seconds. */
  static long version() {
    long newest = 0;
    for (String path : pageFiles(PAGES, "")) {
      newest = Math.max(newest, new File(PAGES, path).lastModified());
    }
    return newest / 1000;
  }

  /** How many files the zip holds, its folders left out, as the app counts them. */
  static long fileCount() {
    return pageFiles(PAGES, "").stream().filter(path -> !path.endsWith("/")).count();
  }

  /** The pages' files and folders (ending in /), as paths relative to dir, in a stable order. */
  static List<String> pageFiles(File dir, String prefix) {
    List<String> files = new ArrayList<String>();
    File[] children = dir.listFiles();
    Arrays.sort(children);
    for (File child : children) {
      if (child.isDirectory()) {
        files.add(prefix + child.getName() + "/");
        files.addAll(pageFiles(child, prefix + child.getName() + "/"));
      } else {
        files.add(prefix + child.getName());
      }
    }
    return files;
  }

  static byte[] zipPages() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("page/"));
      for (String path : pageFiles(PAGES, "")) {
        zip.putNextEntry(new ZipEntry("page/" + path));
        if (!path.endsWith("/")) {
          zip.write(Files.readAllBytes(new File(PAGES, path).toPath()));
        }
      }
    }
    return bytes.toByteArray();
  }

  static String updateAnswer(String postedVerName) throws IOException {
    Properties latest = new Properties();
    try (InputStreamReader in = new InputStreamReader(new FileInputStream(updateFile), StandardCharsets.UTF_8)) {
      latest.load(in);
    }
    String verName = latest.getProperty("verName");
    boolean newer = compareVersions(verName, postedVerName) > 0;
    boolean force = newer && Boolean.parseBoolean(latest.getProperty("forceUpgrade"));
    return "{\"forceUpgrade\":" + force + ",\"verName\":\"" + verName + "\",\"intro\":\""
        + latest.getProperty("intro") + "\",\"apkURL\":\"" + (newer ? APK_URL : "") + "\"}";
  }

  /** Compares version names such as 1.10.0 part by part, as numbers. */
  static int compareVersions(String a, String b) {
    String[] partsA = a.split("\\.");
    String[] partsB = b.split("\\.");
    for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
      int diff = Integer.compare(i < partsA.length ? Integer.parseInt(partsA[i]) : 0,
          i < partsB.length ? Integer.parseInt(partsB[i]) : 0);
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }

  /** A field of a URL-encoded form body, decoded. */
  static String formField(String body, String name) {
    for (String pair : body.split("&")) {
      if (pair.startsWith(name + "=")) {
        return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  private static String body(HttpExchange ex) throws IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange ex, String text) throws IOException {
    send(ex, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, byte[] data) throws IOException {
    ex.sendResponseHeaders(200, data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }
}
