// Backend replacement, permits area: an employee's absence permits (a paged list, a new one with an
// encrypted attachment, editing and deleting one while it waits for approval) and their images.
// Table "ijintidakmasuk" {id, idpegawai, tanggalawal, tanggalakhir, idalasantidakmasuk, keterangan,
// status c/a/na/v, filename, waktu}; its image in s.files "ijintidakmasuk/{id}" (a seed row names a
// colour in "foto" instead). Table "alasantidakmasuk" {id, idperusahaan, alasan}.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class PermitApi {
    private static final String TABLE = "ijintidakmasuk";
    private static final int PAGE = 50;
    private static final int THUMB = 16;

    static void register(StubServer s) {
        StubServer.Handler list = c -> list(s, c);
        s.route("GET", "/v321/ijintidakmasuk", list);
        s.route("GET", "/v321/ijintidakmasuk/{startfrom}", list);
        s.route("GET", "/v321/ijintidakmasuk/prepare_add/{cid}", c -> c.intParam("cid") != c.idPerusahaan()
                ? StubServer.error("Perusahaan tidak sesuai") : StubServer.ok().put("alasantidakmasuk", alasan(s, c)));
        s.route("GET", "/v321/ijintidakmasuk/prepare_edit/{id}", c -> {
            JSONObject ijin = mine(s, c);
            return ijin == null ? StubServer.error("Ijin tidak ditemukan")
                    : StubServer.ok().put("alasantidakmasuk", alasan(s, c)).put("data", new JSONArray().put(row(ijin)));
        });
        s.route("POST", "/v321/ijintidakmasuk/frompegawai", c -> add(s, c));
        s.route("PUT", "/v321/ijintidakmasuk/frompegawai/{id}", c -> {
            JSONObject ijin = mine(s, c);
            String refused = ijin == null ? "Ijin tidak ditemukan" : !ijin.optString("status").equals("c")
                    ? "Ijin sudah diproses, tidak dapat diubah" : check(s, c, !ijin.optString("filename").isEmpty());
            if (refused != null) {
                return StubServer.error(refused);
            }
            for (String field : new String[]{"tanggalawal", "tanggalakhir", "idalasantidakmasuk", "keterangan"}) {
                ijin.put(field, c.body.optString(field));
            }
            return StubServer.ok();
        });
        s.route("DELETE", "/v321/ijintidakmasuk/frompegawai/{id}", c -> {
            JSONObject ijin = mine(s, c);
            if (ijin == null || !ijin.optString("status").equals("c")) {
                return StubServer.error(ijin == null ? "Ijin tidak ditemukan" : "Ijin sudah diproses, tidak dapat dihapus");
            }
            s.table(TABLE).remove(ijin);
            s.files.remove(TABLE + "/" + ijin.getInt("id"));
            return StubServer.ok();
        });
        s.route("GET", "/v321/ijintidakmasuk/lampiran/frompegawai/{id}", c -> {
            JSONObject ijin = mine(s, c);
            return ijin == null ? null : lampiran(s, ijin);
        });
        s.route("GET", "/v321/ijintidakmasuk/lampiran/frompegawai/{id}/_thumb", c -> {
            JSONObject ijin = mine(s, c);
            return ijin == null ? null : thumb(lampiran(s, ijin));
        });
    }

    /** The employee's permits, newest start first, 50 after the row whose startfrom is given. */
    private static JSONObject list(StubServer s, StubServer.Call c) throws JSONException {
        String after = c.param("startfrom");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject ijin : s.select(TABLE, "idpegawai", c.idPegawai())) {
            JSONObject row = row(ijin);
            if (after == null || row.getString("startfrom").compareTo(after) < 0) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> b.optString("startfrom").compareTo(a.optString("startfrom")));
        JSONArray data = new JSONArray();
        for (JSONObject row : rows.subList(0, Math.min(PAGE, rows.size()))) {
            data.put(row);
        }
        return StubServer.ok().put("data", data);
    }

    /** A permit as the app reads it; startfrom orders by the first day, then by id. */
    private static JSONObject row(JSONObject ijin) throws JSONException {
        JSONObject row = new JSONObject().put("id", ijin.getInt("id"))
                .put("startfrom", ijin.getString("tanggalawal").replace("-", "") + String.format(Locale.US, "%06d", ijin.getInt("id")));
        for (String field : new String[]{"status", "tanggalawal", "tanggalakhir", "idalasantidakmasuk", "keterangan", "filename", "waktu"}) {
            row.put(field, ijin.optString(field));
        }
        return row;
    }

    /** The permit {id} when it is the caller's own, else null. */
    private static JSONObject mine(StubServer s, StubServer.Call c) throws JSONException {
        JSONObject ijin = s.find(TABLE, "id", c.param("id"));
        return ijin != null && ijin.getInt("idpegawai") == c.idPegawai() ? ijin : null;
    }

    private static JSONArray alasan(StubServer s, StubServer.Call c) throws JSONException {
        JSONArray alasan = new JSONArray();
        for (JSONObject row : s.select("alasantidakmasuk", "idperusahaan", c.idPerusahaan())) {
            alasan.put(new JSONObject().put("id", row.getInt("id")).put("alasan", row.getString("alasan")));
        }
        return alasan;
    }

    /** Why the form in the body is refused, or null: dates, their order, a description, a reason or an attachment. */
    private static String check(StubServer s, StubServer.Call c, boolean attachment) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat(Kehadiran.DATE, Locale.US);
        format.setLenient(false);
        String awal = c.body.optString("tanggalawal");
        String akhir = c.body.optString("tanggalakhir");
        String idAlasan = c.body.optString("idalasantidakmasuk");
        try {
            format.parse(awal);
            format.parse(akhir);
        } catch (ParseException e) {
            return "Tanggal tidak valid";
        }
        if (awal.compareTo(akhir) > 0) {
            return "Tanggal awal tidak boleh setelah tanggal akhir";
        }
        if (c.body.optString("keterangan").trim().isEmpty()) {
            return "Keterangan harus diisi";
        }
        if (idAlasan.isEmpty() && !attachment) {
            return "Alasan atau lampiran harus diisi";
        }
        JSONObject alasan = s.find("alasantidakmasuk", "id", idAlasan);
        if (!idAlasan.isEmpty() && (alasan == null || alasan.getInt("idperusahaan") != c.idPerusahaan())) {
            return "Alasan tidak dikenal";
        }
        return null;
    }

    /** A new permit, waiting for approval; its attachment must match the checksum and open with the employee's keys. */
    private static JSONObject add(StubServer s, StubServer.Call c) throws Exception {
        byte[] file = c.files.get("filename");
        String refused = !c.body.optString("idpegawai").equals(String.valueOf(c.idPegawai())) ? "Pegawai tidak sesuai"
                : check(s, c, file != null);
        if (refused == null && file != null && !md5(file).equals(c.body.optString("checksum"))) {
            refused = "Checksum lampiran tidak sesuai";
        }
        byte[] gambar = null;
        if (refused == null && file != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(c.pegawai.getString("key").getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(c.pegawai.getString("iv").getBytes(StandardCharsets.UTF_8)));
                gambar = cipher.doFinal(file);
            } catch (GeneralSecurityException e) {
                refused = "Lampiran tidak dapat dibuka";
            }
        }
        if (refused != null) {
            return StubServer.error(refused);
        }
        JSONObject ijin = s.insert(TABLE, new JSONObject().put("idpegawai", c.idPegawai())
                .put("tanggalawal", c.body.getString("tanggalawal")).put("tanggalakhir", c.body.getString("tanggalakhir"))
                .put("idalasantidakmasuk", c.body.optString("idalasantidakmasuk")).put("keterangan", c.body.getString("keterangan"))
                .put("status", "c").put("filename", "").put("waktu", Kehadiran.format(System.currentTimeMillis(), Kehadiran.TIME)));
        if (gambar != null) {
            ijin.put("filename", ijin.getInt("id") + ".jpg");
            s.files.put(TABLE + "/" + ijin.getInt("id"), new StubServer.Binary("image/jpeg", gambar));
        }
        return StubServer.ok();
    }

    static String md5(byte[] data) throws GeneralSecurityException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The permit's image: uploaded, or the seed's colour; null when it has none. */
    static StubServer.Binary lampiran(StubServer s, JSONObject ijin) throws JSONException {
        StubServer.Binary file = s.files.get(TABLE + "/" + ijin.getInt("id"));
        return file != null || ijin.optString("foto").isEmpty() ? file : StubServer.png(ijin.getString("foto"));
    }

    /** The image scaled down to at most THUMB pixels a side, as a JPEG. */
    private static StubServer.Binary thumb(StubServer.Binary full) throws IOException {
        if (full == null) {
            return null;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(full.data));
        int side = Math.max(image.getWidth(), image.getHeight());
        int width = Math.max(1, image.getWidth() * Math.min(THUMB, side) / side);
        int height = Math.max(1, image.getHeight() * Math.min(THUMB, side) / side);
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                small.setRGB(x, y, image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return new StubServer.Binary("image/jpeg", out.toByteArray());
    }
}
