package com.tortavan.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the mall's server, its app update server and the OpenStreetMap tile server, on
 * 127.0.0.1 inside the test JVM. Its state comes from a JSON data file and each action changes it
 * for real, with the rules that the app's forms imply.
 * <ul>
 *   <li>GET /mall: the whole state; POST /mall/{action}: one action, answered with the new state or
 *       an error status with {"error": message}.
 *   <li>GET /app-updates/{applicationId}: the state's "release" (versionCode, versionName and a file
 *       beside the data file) with the file's url, sha256 and size; GET /files/{name}: that file.
 *   <li>GET /{z}/{x}/{y}.png: a plain PNG tile with Cache-Control and an ETag, 304 to a matching
 *       If-None-Match.
 * </ul>
 */
public final class MallServer implements AutoCloseable {
    /** Cache-Control sent with each tile. */
    public volatile String tileCacheControl = "max-age=3600";
    public final AtomicInteger tileRequests = new AtomicInteger(), tilesNotModified = new AtomicInteger();
    private final HttpServer server;
    private final JSONObject state;
    private final File folder;
    private final byte[] tile;

    public MallServer(File data) throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        folder = data.getAbsoluteFile().getParentFile();
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xDCE9D2));
        graphics.fillRect(0, 0, 256, 256);
        graphics.setColor(new Color(0xA8BFA0));
        graphics.drawRect(0, 0, 255, 255);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Every tile path gets these same bytes, a flat square with a border, whereas the
        // OpenStreetMap tile server returns the map image for the requested zoom and tile.
        tile = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The live state; a test changes it as the server's other users would. */
    public JSONObject state() {
        return state;
    }

    @Override public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        try {
            if (path.matches("/\\d+/\\d+/\\d+\\.png")) {
                tile(exchange, path);
                return;
            } else if (path.equals("/mall")) {
                body = bytes(state);
            } else if (path.startsWith("/mall/")) {
                act(path.substring(6), new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                body = bytes(state);
            } else if (path.startsWith("/app-updates/")) {
                body = bytes(release());
            } else if (path.startsWith("/files/")) {
                body = Files.readAllBytes(releaseFile().toPath());
            } else {
                throw new Refusal(404, "No such route: " + path);
            }
        } catch (Refusal refusal) {
            code = refusal.code;
            body = error(refusal.getMessage());
        } catch (IOException | JSONException error) {
            code = 500;
            body = error("The server failed: " + error);
        }
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/files/") ? "application/octet-stream" : "application/json");
        send(exchange, code, body);
    }

    private void act(String action, JSONObject arguments) throws Refusal, JSONException {
        switch (action) {
            case "saveShipping": {
                JSONObject storefront = state.getJSONObject("storefront");
                expectVersion(storefront, arguments);
                storefront.put("shippingRates", arguments.getJSONObject("shippingRates"))
                        .put("paymentInstructions", arguments.getJSONObject("paymentInstructions"));
                storefront.put("version", storefront.optInt("version", 1) + 1);
                return;
            }
            case "saveProduct": {
                JSONObject product = find("products", arguments.optString("id"), "product");
                expectVersion(product, arguments);
                long price = arguments.getLong("price");
                int stock = arguments.getInt("stock");
                if (price <= 0 || stock < 0) {
                    throw new Refusal(422, "Enter a price above zero and a stock of zero or more.");
                }
                product.put("price", price).put("stock", stock).put("pricePending", false)
                        .put("version", product.optInt("version", 1) + 1);
                return;
            }
            case "submitPayment": {
                JSONObject order = find("orders", arguments.optString("orderId"), "order");
                if ("cancelled".equals(order.optString("status"))
                        || !Arrays.asList("awaiting_payment", "submitted").contains(order.optString("paymentStatus"))) {
                    throw new Refusal(409, "This order no longer takes a payment reference.");
                }
                order.put("paymentReference", reference(arguments)).put("paymentStatus", "submitted");
                return;
            }
            case "approvePayment": {
                JSONObject order = find("orders", arguments.optString("orderId"), "order");
                String payment = order.optString("paymentStatus");
                if (!"submitted".equals(payment) && !("cod_due".equals(payment) && "delivered".equals(order.optString("status")))) {
                    throw new Refusal(409, "This order has no payment waiting for verification.");
                }
                if (!arguments.optBoolean("acknowledged")) {
                    throw new Refusal(422, "Confirm that the full amount was received.");
                }
                reference(arguments);
                if (arguments.optLong("amount") != order.optLong("total")) {
                    throw new Refusal(422, "The verified amount must equal the order total.");
                }
                order.put("paymentStatus", "verified");
                return;
            }
            case "fulfillCompanyOrder": {
                JSONObject order = find("orders", arguments.optString("orderId"), "order");
                String status = order.optString("status");
                if (!status.equals(arguments.optString("expectedStatus"))) {
                    throw new Refusal(409, "This order is now " + status + ". Reload it and try again.");
                }
                if ("placed".equals(status)) {
                    order.put("status", "packed");
                } else if ("packed".equals(status)) {
                    String carrier = arguments.optString("carrier"), tracking = arguments.optString("trackingNumber");
                    if (carrier.isEmpty() || tracking.isEmpty()) {
                        throw new Refusal(422, "Enter the carrier and its tracking number.");
                    }
                    order.put("carrier", carrier).put("trackingNumber", tracking).put("status", "dispatched");
                } else if ("dispatched".equals(status)) {
                    if (arguments.optString("deliveryProof").isEmpty()) {
                        throw new Refusal(422, "Enter the delivery proof.");
                    }
                    order.put("deliveryProof", arguments.optString("deliveryProof")).put("status", "delivered");
                } else {
                    throw new Refusal(409, "A " + status + " order has no next fulfilment step.");
                }
                return;
            }
            default:
                throw new Refusal(404, "Unknown action: " + action);
        }
    }

    private static void expectVersion(JSONObject record, JSONObject arguments) throws Refusal {
        if (arguments.optInt("expectedVersion") != record.optInt("version", 1)) {
            throw new Refusal(409, "Someone else saved this first. Reload to see the latest version.");
        }
    }

    private static String reference(JSONObject arguments) throws Refusal {
        String reference = arguments.optString("reference").trim();
        if (reference.isEmpty()) {
            throw new Refusal(422, "Enter the transaction reference.");
        }
        return reference;
    }

    private JSONObject find(String list, String id, String kind) throws Refusal {
        JSONArray items = state.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
            if (id.equals(items.optJSONObject(i).optString("id"))) {
                return items.optJSONObject(i);
            }
        }
        throw new Refusal(404, "No " + kind + " " + id + ".");
    }

    private File releaseFile() throws JSONException {
        return folder.toPath().resolve(state.getJSONObject("release").getString("file")).toFile();
    }

    private JSONObject release() throws IOException, JSONException {
        JSONObject release = state.getJSONObject("release");
        File file = releaseFile();
        byte[] bytes = Files.readAllBytes(file.toPath());
        try {
            return new JSONObject()
                    .put("versionCode", release.getInt("versionCode"))
                    .put("versionName", release.getString("versionName"))
                    .put("url", url() + "/files/" + file.getName())
                    .put("sha256", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes))))
                    .put("size", bytes.length);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private void tile(HttpExchange exchange, String path) throws IOException {
        tileRequests.incrementAndGet();
        String etag = "\"" + path + "\"";
        exchange.getResponseHeaders().set("Cache-Control", tileCacheControl);
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            tilesNotModified.incrementAndGet();
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, tile);
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
