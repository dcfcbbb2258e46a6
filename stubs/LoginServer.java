// A stand-in for the game's sign-in server, which this project does not rebuild: it lets the app's
// login run on this machine. Start it from the project's root, before the app:
//     java stubs/LoginServer.java
// It listens on the port of login_url in src/main/res/values/strings.xml, reads the form that
// LoginStringRequest posts (username, password, type), accepts a user listed as name:password in
// stubs/users with a page that greets that user, and answers 403 to anyone else.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LoginServer {
    public static void main(String[] args) throws Exception {
        Matcher url = Pattern.compile("name=\"login_url\">([^<]+)<")
                .matcher(Files.readString(Path.of("src/main/res/values/strings.xml")));
        if (!url.find()) throw new IllegalStateException("no login_url in strings.xml");
        URI loginUrl = URI.create(url.group(1));

        Map<String, String> users = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs/users"))) {
            int colon = line.indexOf(':');
            if (colon > 0) users.put(line.substring(0, colon), line.substring(colon + 1));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(loginUrl.getHost(), loginUrl.getPort()), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
            }
            String name = form.getOrDefault("username", "");
            boolean accepted = form.getOrDefault("password", "").equals(users.get(name));
            System.out.println("login of '" + name + "', type " + form.get("type") + ": " + (accepted ? "accepted" : "refused"));

            byte[] page = (accepted ? "<html><body><h1>Welcome, " + name + "</h1></body></html>" : "Login refused").getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(accepted ? 200 : 403, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.out.println("Sign-in stand-in listening for " + loginUrl);
    }
}
