package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennotec.lyz.virus.app.utils.BaseApi;
import com.rennotec.lyz.virus.app.utils.EntityFieldUtil;
import com.rennotec.lyz.virus.app.utils.SHA1Util;
import com.rennotec.lyz.virus.mvp.model.entity.AskCodeBean;
import com.rennotec.lyz.virus.mvp.model.entity.RadNubBean;
import com.rennotec.lyz.virus.mvp.model.entity.Sign;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the health-code service (https://fk.service.example:7443 and
 * https://fk.vendor.example:7443, both names on one TLS server on 127.0.0.1:7443, keystore from
 * system property server.keystore, PKCS12, password changeit). People come from a table file
 * (system property healthcode.people, default ${stubs.dir}/healthcode-people.json, re-read on each
 * request: ID number, name, address, code "00" green / "01" yellow / "10" red, QR value).
 * Every request's sign is checked with the app's signing rule and BaseApi.APP_KEY.
 * <ul>
 * <li>/healthCode/apply (RadNubBean, idCardSign = ID number): issues bsn + randomNumber for a known person.</li>
 * <li>/healthCode/verificationIdCard (AskCodeBean): bsn and randomNumber must have been issued together,
 * and identityCheckData must be the device's identity JSON for that person and number (its idinfo,
 * decrypted with the service's public key, names the person's ID and the randomNumber).</li>
 * <li>/healthCode/verificationQrCode (AskCodeBean): the person whose QR value is the check data's qrCode.value.</li>
 * </ul>
 * Verifications answer {"code":10000,"data":"<CodeInfoEntity JSON text>"}; anything else another code and a msg.
 */
public class HealthCodeServer {
    /** The service's public key, as the presenters hand it to the device (pubKey). */
    private static final String PUB_KEY = "3149b557d6e101d02d4fb3d67dedb33dde32484ec87ea4bde5c250e7afe164fe"
            + "1068f7da5c35d99317d92f6eeae63cb153b442f69264d38fd4439ef2fcc28c62";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** bsn -> {ID number, randomNumber} issued by apply. */
    private static final Map<String, String[]> ISSUED = new HashMap<>();
    private static final List<String> CALLS = new ArrayList<>();
    private static HttpsServer server;

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        HttpsServer s = tls(7443);
        s.createContext("/", HealthCodeServer::handle);
        s.start();
        server = s;
    }

    /** An HTTPS server on 127.0.0.1:port with the stand-ins' certificate (keystore server.keystore). */
    static HttpsServer tls(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("server.keystore")))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return s;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("health-code service on https://127.0.0.1:7443/healthCode/, people " + peoplePath());
    }

    /** Requests answered so far, each as "path code". */
    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static Path peoplePath() {
        return Path.of(System.getProperty("healthcode.people",
                System.getProperty("stubs.dir", "stubs") + "/healthcode-people.json"));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonObject answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("/healthCode/apply".equals(path)) {
                answer = apply(GSON.fromJson(body, RadNubBean.class));
            } else if ("/healthCode/verificationIdCard".equals(path)) {
                answer = verificationIdCard(GSON.fromJson(body, AskCodeBean.class));
            } else if ("/healthCode/verificationQrCode".equals(path)) {
                answer = verificationQrCode(GSON.fromJson(body, AskCodeBean.class));
            } else {
                status = 404;
                answer = result(404, "接口不存在: " + path);
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            answer = result(500, "server error: " + e);
        }
        System.out.println("[health-code] " + path + " -> " + answer);
        synchronized (HealthCodeServer.class) {
            CALLS.add(path + " " + answer.get("code").getAsInt());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject apply(RadNubBean request) throws IOException {
        if (!signed(request)) {
            return result(10001, "签名错误");
        }
        JsonObject person = person("idNum", request.getIdCardSign());
        if (person == null) {
            return result(10002, "未查询到该人员的健康码信息");
        }
        String bsn = UUID.randomUUID().toString().replace("-", "");
        String randomNumber = String.format("%016d", (RANDOM.nextLong() & Long.MAX_VALUE) % 10_000_000_000_000_000L);
        synchronized (HealthCodeServer.class) {
            ISSUED.put(bsn, new String[]{request.getIdCardSign(), randomNumber});
        }
        JsonObject data = new JsonObject();
        data.addProperty("bsn", bsn);
        data.addProperty("randomNumber", randomNumber);
        JsonObject answer = result(10000, "success");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject verificationIdCard(AskCodeBean request) throws IOException {
        if (!signed(request)) {
            return result(10001, "签名错误");
        }
        String[] issued;
        synchronized (HealthCodeServer.class) {
            issued = ISSUED.get(request.getBsn());
        }
        if (issued == null || !issued[1].equals(request.getRandomNumber())) {
            return result(10003, "申请编号与随机数不匹配");
        }
        if (!identityOf(request.getIdentityCheckData(), issued[0], issued[1])) {
            return result(10004, "身份核验数据无效");
        }
        JsonObject person = person("idNum", issued[0]);
        if (person == null) {
            return result(10002, "未查询到该人员的健康码信息");
        }
        return codeInfo(person);
    }

    private static JsonObject verificationQrCode(AskCodeBean request) throws IOException {
        if (!signed(request)) {
            return result(10001, "签名错误");
        }
        JsonObject qrCode = JsonParser.parseString(request.getIdentityCheckData()).getAsJsonObject()
                .getAsJsonObject("qrCode");
        JsonObject person = qrCode == null ? null : person("qr", qrCode.get("value").getAsString());
        if (person == null) {
            return result(10002, "未查询到该二维码的健康码信息");
        }
        return codeInfo(person);
    }

    private static boolean signed(Sign request) {
        return SHA1Util.buildRequestMysign(EntityFieldUtil.getEntityFieldMap(request, "sign"), BaseApi.APP_KEY)
                .equals(request.getSign());
    }

    /**
     * Whether the check data is the device's identity JSON ({"lt","publicVer","identity":{"idinfo","sn","sign"}})
     * whose idinfo decrypts to {"name","id","randomNum"} with this ID number and random number.
     */
    private static boolean identityOf(String checkData, String idNum, String randomNumber) {
        try {
            JsonObject identity = JsonParser.parseString(checkData).getAsJsonObject().getAsJsonObject("identity");
            if (identity == null || !identity.has("idinfo") || !identity.has("sign")) {
                return false;
            }
            JsonObject info = JsonParser.parseString(decrypt(identity.get("idinfo").getAsString())).getAsJsonObject();
            return idNum.equals(info.get("id").getAsString()) && randomNumber.equals(info.get("randomNum").getAsString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Undoes the device's identity encryption (stubs/native/DeviceSerialPort.c, encryptIdInfo): the hex
     * text XOR the key stream, 8-byte blocks n = 0, 1, ... of the keyed hash of the public key.
     */
    private static String decrypt(String hex) {
        byte[] key = PUB_KEY.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[hex.length() / 2];
        long block = 0;
        for (int i = 0; i < data.length; i++) {
            if (i % 8 == 0) {
                block = khash(key, i / 8);
            }
            int b = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            data[i] = (byte) (b ^ (int) (block >>> (56 - 8 * (i % 8))));
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** FNV-1a 64 over key and the 8 bytes of n (low first), then the splitmix64 finaliser. */
    private static long khash(byte[] key, long n) {
        long h = 0xcbf29ce484222325L;
        for (byte b : key) {
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        for (int i = 0; i < 8; i++) {
            h ^= (n >>> (8 * i)) & 0xff;
            h *= 0x100000001b3L;
        }
        h ^= h >>> 30;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 27;
        h *= 0x94d049bb133111ebL;
        h ^= h >>> 31;
        return h;
    }

    private static JsonObject person(String field, String value) throws IOException {
        JsonArray people = GSON.fromJson(Files.readString(peoplePath(), StandardCharsets.UTF_8), JsonArray.class);
        for (JsonElement p : people) {
            if (p.getAsJsonObject().get(field).getAsString().equals(value)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** The answer carrying the person's CodeInfoEntity as JSON text. */
    private static JsonObject codeInfo(JsonObject person) {
        JsonObject info = new JsonObject();
        info.addProperty("qrCodeType", person.get("code").getAsString());
        info.addProperty("idCard", person.get("idNum").getAsString());
        info.addProperty("name", person.get("name").getAsString());
        info.addProperty("address", person.get("address").getAsString());
        info.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JsonObject answer = result(10000, "success");
        answer.addProperty("data", info.toString());
        return answer;
    }

    private static JsonObject result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }
}
