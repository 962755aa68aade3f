/*
 * A stand-in for the operator's HTTP service (sign-in, SMS, billing and ad services), which can't be
 * had here. It keeps accounts, SMS codes, cards and balances in memory, and reads its ad and product
 * lists from a small data file (stubs/pics.tsv) at each request. As a billing stand-in it knows no
 * card until a test's own call to addCard adds one.
 *
 * Start: java stubs/ServiceStub.java [port, default 18090] [data file, default stubs/pics.tsv]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ServiceStub {

    private static class Account {
        String password;
        BigDecimal balance = BigDecimal.ZERO.setScale(2);
        LocalDate validUntil = LocalDate.now().plusYears(1);
    }

    private static class Card {
        String password;
        BigDecimal value;
        boolean used;
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Card> cards = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final Path dataFile;
    private final HttpServer server;

    public ServiceStub(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A prepaid card that recharge takes once. */
    public void addCard(String cardNo, String password, String value) {
        Card card = new Card();
        card.password = password;
        card.value = new BigDecimal(value);
        cards.put(cardNo, card);
    }

    /** The last SMS code sent to that phone, as a user reads it off the message. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String[] item = path.startsWith("/img/") ? row(path, ".png")
                    : path.startsWith("/page/") ? row(path, ".html") : null;
            if (path.equals("/api/sms.php")) {
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(q.get("mobile"), code);
                System.out.println("SMS code for " + q.get("mobile") + ": " + code);
                send(exchange, 200, "text/plain", code.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/register.php")) {
                String ret = "1";
                if (q.get("regnum") != null && !accounts.containsKey(q.get("regnum"))) {
                    Account account = new Account();
                    account.password = q.get("regpwd");
                    accounts.put(q.get("regnum"), account);
                    ret = "0";
                }
                xml(exchange, "<Ret>" + ret + "</Ret>");
            } else if (path.equals("/api/login.php")) {
                Account account = accounts.get(String.valueOf(q.get("regnum")));
                if (account == null) {
                    xml(exchange, "<Ret>1</Ret>");
                } else if (!account.password.equals(q.get("regpwd"))) {
                    xml(exchange, "<Ret>2</Ret>");
                } else {
                    xml(exchange, "<Ret>0</Ret><AcctName>" + q.get("regnum") + "</AcctName>");
                }
            } else if (path.equals("/api/balance.php")) {
                Account account = accounts.get(String.valueOf(q.get("acctname")));
                String body = "用户名或密码错误";
                if (account != null && md5(account.password).equals(q.get("password"))) {
                    body = "账户余额:" + account.balance + "<br/>有效期至:" + account.validUntil;
                }
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/recharge.php")) {
                xml(exchange, "<Ret>" + recharge(q) + "</Ret>");
            } else if (path.equals("/api/pic.php")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("<type>(.*?)</type>").matcher(body);
                String type = m.find() ? m.group(1) : "";
                StringBuilder data = new StringBuilder();
                for (String[] row : rows()) {
                    if (row[0].equals(type)) {
                        data.append(data.length() == 0 ? "" : ",")
                                .append("{\"img\":\"").append(host).append("/img/").append(row[1]).append(".png\",")
                                .append("\"url\":\"").append(host).append("/page/").append(row[1]).append(".html\",")
                                .append("\"des\":\"").append(row[3].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
                    }
                }
                String json = "{\"status\":" + (data.length() > 0 ? 1 : 0) + ",\"data\":[" + data + "]}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && item != null) {
                send(exchange, 200, "image/png", png(Color.decode(item[2])));
            } else if (path.startsWith("/page/") && item != null) {
                String html = "<html><head><meta charset=\"utf-8\"><title>" + item[3] + "</title></head>"
                        + "<body><h1>" + item[3] + "</h1></body></html>";
                send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String recharge(Map<String, String> q) {
        Account account = accounts.get(String.valueOf(q.get("regnum")));
        Card card = cards.get(String.valueOf(q.get("cardno")));
        synchronized (this) {
            if (account == null || card == null || card.used || !card.password.equals(q.get("addpwd"))) {
                return "1";
            }
            card.used = true;
            account.balance = account.balance.add(card.value);
            return "0";
        }
    }

    private List<String[]> rows() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.split("\t").length == 4) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    /** The data file's row named by the last part of the path, less its ending. */
    private String[] row(String path, String ending) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (String[] row : rows()) {
            if ((row[1] + ending).equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** A placeholder image: one solid circle of the row's colour on white. */
    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 120);
        g.setColor(color);
        g.fillOval(30, 10, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void xml(HttpExchange exchange, String content) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + content + "</Response>";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/pics.tsv");
        ServiceStub stub = new ServiceStub(port, dataFile);
        System.out.println("Stand-in service on http://127.0.0.1:" + stub.getPort() + " (data: " + dataFile + ")");
    }
}
