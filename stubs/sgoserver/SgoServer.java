/*
 * Stand-in for the SGO server that tro_url names (it can't be had here): a small working server
 * on the JDK's HTTP server, written from the app's callers. It holds users, tipos, kms,
 * occurrences and service orders seeded from seed.json beside it, and the uploaded files in a
 * temporary folder; every answer is computed from what it holds and what it was sent.
 * Run on its own: java -cp target/classes:<gson> sgoserver.SgoServer [port]
 */
package sgoserver;

import br.com.cyrorel.lib.util.ISulRandom;
import br.com.cyrorel.lib.util.MD5Util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class SgoServer {
    public static final int DEFAULT_PORT = 8765;
    /** The salt LoginService.hashNSalt adds before hashing the password. */
    private static final String SALT = "SALT_PLACEHOLDER";

    private final HttpServer http;
    private final Path uploads;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by the SessionID that startHandshake hands out; entries are never removed.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> tipos = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> kms = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> ocorrencias = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> ordens = new LinkedHashMap<>();
    /** Push tokens registered by each user. */
    private final Map<Integer, Set<String>> tokens = new HashMap<>();

    /**
     * A session is verified only by a matching endHandshake, and it has a user only after a
     * successful login.
     */
    private static class Session {
        final String token = Long.toHexString(new SecureRandom().nextLong());
        final int seed;
        boolean verified;
        JsonObject user;

        Session(int seed) {
            this.seed = seed;
        }
    }

    /**
     * Carries the Cod that handle puts in the JSON reply. The HTTP status stays 200.
     */
    private static class Reply extends Exception {
        final int cod;

        Reply(int cod, String message) {
            super(message);
            this.cod = cod;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("SGO server stand-in on http://localhost:" + port + "/");
    }

    public static SgoServer start(int port) throws IOException {
        return new SgoServer(port);
    }

    /**
     * seed.json must sit beside this class on the classpath; if it is missing, the reader gets
     * null and construction throws. Every row needs an integer ID. "arquivos" maps a file name to
     * Base64 content, written into the upload folder.
     */
    private SgoServer(int port) throws IOException {
        uploads = Files.createTempDirectory("sgo-upload");
        JsonObject seed;
        try (InputStream in = SgoServer.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        index(seed.getAsJsonArray("usuarios"), users);
        index(seed.getAsJsonArray("tipos"), tipos);
        index(seed.getAsJsonArray("kms"), kms);
        index(seed.getAsJsonArray("ocorrencias"), ocorrencias);
        index(seed.getAsJsonArray("ordens"), ordens);
        for (Map.Entry<String, JsonElement> file : seed.getAsJsonObject("arquivos").entrySet()) {
            Files.write(uploads.resolve(file.getKey()), Base64.getDecoder().decode(file.getValue().getAsString()));
        }
        // Bound to loopback only. A backlog of 0 leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * A later row with the same ID replaces the earlier one but keeps its position. LinkedHashMap
     * makes every list come back in seed order.
     */
    private static void index(JsonArray rows, Map<Integer, JsonObject> into) {
        for (JsonElement row : rows) {
            into.put(row.getAsJsonObject().get("ID").getAsInt(), row.getAsJsonObject());
        }
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Runs of slashes collapse, so "//upload//ocorrencia/a.jpg" becomes
            // "/upload/ocorrencia/a.jpg".
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.startsWith("/upload/ocorrencia/") || path.startsWith("/upload/ordemservico/")) {
                // Only the last path segment is used, so both upload prefixes read from one flat
                // folder.
                Path file = uploads.resolve(path.substring(path.lastIndexOf('/') + 1));
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
                } else {
                    send(exchange, 404, new byte[0], "text/plain");
                }
                return;
            }
            if (!path.equals("/api.ashx")) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            // The body is read after the query, so a body field overrides a query parameter of the
            // same name.
            readQuery(exchange.getRequestURI().getRawQuery(), params, StandardCharsets.UTF_8);
            readBody(exchange, params, files);
            JsonObject reply = new JsonObject();
            // The body was read outside the lock; only the API work is serialized.
            synchronized (this) {
                try {
                    reply.addProperty("Cod", 200);
                    reply.add("Retorno", api(params, files));
                } catch (Reply r) {
                    reply.addProperty("Cod", r.cod);
                    reply.add("Retorno", JsonNull.INSTANCE);
                    reply.addProperty("Mensagem", r.getMessage());
                }
            }
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private JsonElement api(Map<String, String> p, Map<String, byte[]> files) throws Reply, IOException {
        // A missing act becomes the text "null" and ends in the unknown-action reply.
        String act = String.valueOf(p.get("act"));
        if (act.equals("startHandshake")) {
            String sid = UUID.randomUUID().toString();
            Session s = new Session(random.nextInt(Integer.MAX_VALUE));
            sessions.put(sid, s);
            JsonObject r = new JsonObject();
            r.addProperty("SessionID", sid);
            r.addProperty("Token", s.token);
            r.addProperty("Seed", s.seed);
            return r;
        }
        // The checks run in a fixed order: known session (401), then handshake verified (418),
        // then logged-in user (403). Login, logout and unreg-dispositivo need no user.
        Session s = sessions.get(p.get("sid"));
        if (s == null) {
            throw new Reply(401, "Sessão desconhecida");
        }
        if (act.equals("endHandshake")) {
            // An int value that is not a number throws outside Reply, so it comes back as HTTP
            // 500.
            int interaction = Integer.parseInt(required(p, "int"));
            // The expected tkn is the MD5 of ISulRandom(seed).get(int) followed by the session
            // token. A wrong attempt also clears an earlier verification.
            s.verified = MD5Util.hash(new ISulRandom(s.seed).get(interaction) + s.token).equals(p.get("tkn"));
            if (!s.verified) {
                throw new Reply(403, "Token inválido");
            }
            return JsonNull.INSTANCE;
        }
        if (!s.verified) {
            throw new Reply(418, "Sessão não verificada");
        }
        if (act.equals("login")) {
            // Cleared first, so a failed login also logs the session out.
            s.user = null;
            for (JsonObject u : users.values()) {
                // Email matching ignores case. If several users match, the last one in seed order
                // wins.
                if (u.get("Email").getAsString().equalsIgnoreCase(String.valueOf(p.get("e")))
                        && MD5Util.hash(u.get("Senha").getAsString() + SALT).equals(p.get("s"))) {
                    s.user = u;
                }
            }
            if (s.user == null) {
                throw new Reply(403, "Usuário ou senha inválidos");
            }
            return user(s.user);
        }
        if (act.equals("logout")) {
            s.user = null;
            return JsonNull.INSTANCE;
        }
        if (act.equals("unreg-dispositivo")) {
            // Removes the token from every user's set and needs no login.
            for (Set<String> t : tokens.values()) {
                t.remove(p.get("t"));
            }
            return JsonNull.INSTANCE;
        }
        if (s.user == null) {
            throw new Reply(403, "Usuário não autenticado");
        }
        int userId = s.user.get("ID").getAsInt();
        switch (act) {
        case "reg-dispositivo":
            // A set, so registering the same token twice keeps one copy.
            tokens.computeIfAbsent(userId, k -> new HashSet<>()).add(required(p, "t"));
            return JsonNull.INSTANCE;
        case "tipoocorrencia":
            return list(tipos);
        case "km":
            return list(kms);
        case "ocorrencia": {
            JsonArray r = new JsonArray();
            for (JsonObject o : ocorrencias.values()) {
                r.add(ocorrencia(o));
            }
            return r;
        }
        case "ordemservico": {
            JsonArray r = new JsonArray();
            for (JsonObject os : ordens.values()) {
                r.add(ordem(os));
            }
            return r;
        }
        case "save-ocorrencia":
            return saveOcorrencia(json(p), s.user);
        case "save-ordemservico":
            return saveOrdem(json(p), s.user);
        case "save-anexo": {
            byte[] data = files.get("file");
            if (data == null) {
                throw new Reply(400, "Arquivo ausente");
            }
            Files.write(uploads.resolve(p.get("file")), data);
            return JsonNull.INSTANCE;
        }
        default:
            throw new Reply(400, "Ação desconhecida: " + act);
        }
    }

    private JsonElement saveOcorrencia(JsonObject j, JsonObject user) throws Reply {
        try {
            // Any missing or mistyped field throws a RuntimeException, which the catch below turns
            // into Cod 400.
            JsonObject tipo = tipos.get(j.get("Tipo").getAsInt());
            JsonObject emissor = users.get(j.get("UsuarioEmissorID").getAsInt());
            if (tipo == null || !kms.containsKey(j.get("KmID").getAsInt()) || emissor == null) {
                throw new Reply(400, "Tipo, km ou usuário desconhecido");
            }
            JsonObject o = new JsonObject();
            // Next ID is the highest existing ID plus one: IDs {3, 7} give 8, and an empty map
            // gives 1.
            int id = ocorrencias.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            o.addProperty("ID", id);
            for (String key : new String[] { "Numero", "Descricao", "Metros", "Latitude", "Longitude", "Natureza", "PrazoHoras" }) {
                // A key that was not sent is stored as JSON null. has() then still finds it, so
                // ocorrencia keeps the null instead of the tipo's PrazoHoras.
                o.add(key, j.get(key));
            }
            o.addProperty("Tipo", tipo.get("ID").getAsInt());
            o.addProperty("Km", j.get("KmID").getAsInt());
            o.addProperty("Prioridade", 0);
            o.addProperty("DataEmissao", j.get("DataEmissaoEpoch").getAsLong());
            o.addProperty("UsuarioEmissor", emissor.get("ID").getAsInt());
            o.addProperty("Status", 0);
            JsonArray anexos = new JsonArray();
            JsonArray nomes = j.getAsJsonArray("Anexos");
            for (int i = 0; i < nomes.size(); i++) {
                String nome = nomes.get(i).getAsString();
                JsonObject a = new JsonObject();
                // Names ending in ".jpg" become Tipo 0, counted as an image by ocorrencia. Any
                // other name is Tipo 1, counted as audio.
                a.addProperty("Tipo", nome.endsWith(".jpg") ? 0 : 1);
                a.addProperty("ArquivoOriginal", nome);
                a.addProperty("Arquivo", nome);
                a.addProperty("Ordem", i);
                anexos.add(a);
            }
            o.add("Anexos", anexos);
            o.add("Historico", new JsonArray());
            // The history entry names the session user, which can differ from UsuarioEmissorID.
            historico(o, "Criação do registro", user);
            ocorrencias.put(id, o);
            return ocorrencia(o);
        } catch (RuntimeException e) {
            throw new Reply(400, "JSON inválido: " + e.getMessage());
        }
    }

    private JsonElement saveOrdem(JsonObject j, JsonObject user) throws Reply {
        JsonObject os;
        int status;
        try {
            os = ordens.get(j.get("ID").getAsInt());
            // Status must be -1 to 2. Any other value makes statusOrdem throw after the status is
            // already stored.
            status = j.get("Status").getAsInt();
        } catch (RuntimeException e) {
            throw new Reply(400, "JSON inválido: " + e.getMessage());
        }
        if (os == null) {
            throw new Reply(404, "Ordem de serviço desconhecida");
        }
        os.addProperty("Status", status);
        // Only status 2 copies the conclusion fields. Other statuses leave them as they were.
        if (status == 2) {
            os.add("SolucaoAdotada", j.get("SolucaoAdotada"));
            os.add("DataConclusao", j.get("DataConclusaoEpoch"));
            os.add("Foto", j.get("Foto"));
        }
        if (!os.has("Historico")) {
            os.add("Historico", new JsonArray());
        }
        historico(os, "Status alterado para " + statusOrdem(status), user);
        return ordem(os);
    }

    private void historico(JsonObject into, String descricao, JsonObject user) {
        JsonObject h = new JsonObject();
        // Stamped with the current time in the São Paulo zone.
        h.addProperty("AuditData", date(System.currentTimeMillis() / 1000, "dd/MM/yyyy HH:mm"));
        h.addProperty("Descricao", descricao);
        h.addProperty("Usuario", user.get("Nome").getAsString());
        into.getAsJsonArray("Historico").add(h);
    }

    private static JsonObject user(JsonObject u) {
        // The row is copied, so removing Senha leaves the stored password in place.
        JsonObject r = u.deepCopy();
        r.remove("Senha");
        return r;
    }

    private static JsonArray list(Map<Integer, JsonObject> rows) {
        JsonArray r = new JsonArray();
        rows.values().forEach(r::add);
        return r;
    }

    /** An occurrence as the app reads it, with its tipo, km and emitter in full. */
    private JsonObject ocorrencia(JsonObject o) {
        JsonObject r = o.deepCopy();
        JsonObject tipo = tipos.get(o.get("Tipo").getAsInt());
        r.remove("Tipo");
        r.add("TipoOcorrencia", tipo);
        if (!r.has("PrazoHoras")) {
            r.add("PrazoHoras", tipo.get("PrazoHoras"));
        }
        r.add("Km", kms.get(o.get("Km").getAsInt()));
        r.add("UsuarioEmissor", user(users.get(o.get("UsuarioEmissor").getAsInt())));
        int prioridade = o.get("Prioridade").getAsInt();
        r.addProperty("PrioridadeEx", prioridade < 0 ? "Baixa" : prioridade == 0 ? "Normal" : "Alta");
        boolean audio = false, imagem = false;
        for (JsonElement a : o.getAsJsonArray("Anexos")) {
            imagem |= a.getAsJsonObject().get("Tipo").getAsInt() == 0;
            audio |= a.getAsJsonObject().get("Tipo").getAsInt() != 0;
        }
        r.addProperty("TemAudio", audio);
        r.addProperty("TemImagem", imagem);
        r.addProperty("DataEmissaoEx", date(o.get("DataEmissao").getAsLong(), "dd/MM/yyyy HH:mm"));
        String[] status = { "Inválida", "Pendente", "Encaminhada", "Em execução", "Concluída", "Finalizada" };
        // Status runs from -1 to 4 and is shifted by one: Status 0 gives "Pendente".
        r.addProperty("StatusEx", status[o.get("Status").getAsInt() + 1]);
        String[] natureza = { "TRO", "RO", "Auto de infração" };
        // Natureza must be 0, 1 or 2.
        r.addProperty("Nome", natureza[o.get("Natureza").getAsInt()] + " " + o.get("Numero").getAsString());
        return r;
    }

    private JsonObject ordem(JsonObject os) {
        JsonObject r = new JsonObject();
        r.add("ID", os.get("ID"));
        r.add("Ocorrencia", ocorrencia(ocorrencias.get(os.get("Ocorrencia").getAsInt())));
        r.add("Descricao", os.get("Descricao"));
        r.add("SolucaoAdotada", os.has("SolucaoAdotada") ? os.get("SolucaoAdotada") : JsonNull.INSTANCE);
        r.add("Foto", os.has("Foto") ? os.get("Foto") : JsonNull.INSTANCE);
        r.addProperty("DataCriacaoEx", date(os.get("DataCriacao").getAsLong(), "dd/MM/yyyy"));
        r.add("DataConclusaoEx", os.has("DataConclusao")
                ? new JsonPrimitive(date(os.get("DataConclusao").getAsLong(), "dd/MM/yyyy")) : JsonNull.INSTANCE);
        r.add("Status", os.get("Status"));
        r.addProperty("StatusEx", statusOrdem(os.get("Status").getAsInt()));
        r.add("Historico", os.has("Historico") ? os.get("Historico") : new JsonArray());
        return r;
    }

    private static String statusOrdem(int status) {
        // Indexed by status plus one, so -1 gives "Inválida" and 2 gives "Concluída".
        return new String[] { "Inválida", "Pendente", "Em execução", "Concluída" }[status + 1];
    }

    private static String date(long epochSeconds, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // The zone is fixed, so the text does not depend on the host's time zone.
        f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        // Input is in seconds, so 1000 becomes 1,000,000 milliseconds.
        return f.format(new Date(epochSeconds * 1000));
    }

    private static JsonObject json(Map<String, String> p) throws Reply {
        try {
            return JsonParser.parseString(required(p, "json")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Reply(400, "JSON inválido");
        }
    }

    private static String required(Map<String, String> p, String name) throws Reply {
        String v = p.get(name);
        // Only an absent key counts as missing; an empty value is accepted.
        if (v == null) {
            throw new Reply(400, "Parâmetro ausente: " + name);
        }
        return v;
    }

    private static void readQuery(String query, Map<String, String> into, Charset charset) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // A key without "=" maps to "". A repeated key keeps its last value. URLDecoder turns
            // "+" into a space.
            into.put(URLDecoder.decode(key, charset), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }

    /**
     * A form POST's fields, or a multipart POST's text parts; a file part's bytes go under its
     * part name, with its file name as that name's text value.
     */
    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        // A missing header becomes "null". A body that is neither form nor multipart is read and
        // ignored.
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            // the form's declared charset, else ISO-8859-1, in which the app's form entity encodes it
            int at = type.indexOf("charset=");
            Charset charset = at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(at + 8).split(";")[0].trim());
            // ISO-8859-1 turns each byte into one char, so the percent-escapes reach the decoder
            // intact.
            readQuery(new String(body, StandardCharsets.ISO_8859_1), params, charset);
        } else if (type.startsWith("multipart/form-data")) {
            // The boundary's quotes are dropped, and anything after a ";" is cut off.
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            // A CRLF is prepended so the first "--boundary" matches the same "\r\n--boundary"
            // delimiter as the later ones.
            byte[] data = new byte[body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(body, 0, data, 2, body.length);
            int start = indexOf(data, delimiter, 0);
            while (start >= 0) {
                // Skips the delimiter and the CRLF after it. For boundary "xyz" the delimiter is 7
                // bytes, so the headers start 9 bytes past start.
                int partStart = start + delimiter.length + 2;
                int next = indexOf(data, delimiter, partStart);
                // The closing "--boundary--" has no delimiter after it, which ends the loop.
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                // The content runs from after the blank line up to the CRLF that opens the next
                // delimiter.
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(data, headersEnd + 4, content, 0, content.length);
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (filename != null) {
                    files.put(name, content);
                    // Only the part after the last "/" of the file name is kept.
                    params.put(name, filename.substring(filename.lastIndexOf('/') + 1));
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
        }
    }

    private static String attribute(String headers, String name) {
        // Requires a space or ";" before the name, so "name" never matches inside "filename".
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        // Skips the leading character, "=" and the quote. A match at 10 for "name" gives 17.
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body. Closing the stream below ends the exchange.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
