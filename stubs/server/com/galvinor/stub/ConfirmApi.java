// Backend replacement, confirmations area: the employee's requests and their status in one list
// (permits, flag and forgotten check-in/out requests, check-ins awaiting confirmation), the
// permit attachments that list shows, the company's holidays, and the daily-activity web page.
// Reads "ijintidakmasuk", "konfirmasiflag" and "logabsen" (status c; "konfirmasi" holds why: l
// location, f face sample); the page keeps table "aktivitas" {id, idpegawai, tanggal, kegiatan,
// waktu} and its cookie sessions in "aktivitassesi" {sesi, idpegawai}.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class ConfirmApi {
    private static final int PAGE = 50;
    private static final String COOKIE = "sesiaktivitas";

    static void register(StubServer s) {
        s.route("GET", "/v321/dashboard-pegawai/konfirmasi_lengkap", c -> confirmations(s, c));
        s.route("GET", "/v321/dashboard-pegawai/konfirmasi_lengkap/{startfrom}", c -> confirmations(s, c));
        s.route("GET", "/v321/dashboard-pegawai/harilibur", c -> {
            JSONObject refused = StubServer.inactive(c);
            if (refused != null) {
                return refused;
            }
            List<JSONObject> rows = s.select("harilibur", "idperusahaan", c.idPerusahaan());
            rows.sort((a, b) -> a.optString("tanggalawal").compareTo(b.optString("tanggalawal")));
            JSONArray data = new JSONArray();
            for (JSONObject row : rows) {
                data.put(new JSONObject().put("tanggalawal", row.getString("tanggalawal"))
                        .put("tanggalakhir", row.getString("tanggalakhir")).put("keterangan", row.getString("keterangan")));
            }
            return StubServer.ok().put("data", data);
        });
        StubServer.Handler lampiran = c -> {
            JSONObject ijin = s.find("ijintidakmasuk", "id", c.param("id"));
            JSONObject owner = ijin == null ? null : s.find("pegawai", "id", ijin.getInt("idpegawai"));
            return owner != null && DashboardApi.sameCompany(c, owner.getInt("idperusahaan")) ? PermitApi.lampiran(s, ijin) : null;
        };
        s.route("GET", "/v321/ijintidakmasuk/lampiran/fromuser/{cid}/{id}", lampiran);
        s.route("GET", "/v321/ijintidakmasuk/lampiran/fromuser/{cid}/{id}/_thumb", lampiran);

        // the first load carries the token and starts a session; the page's own posts carry its cookie
        s.route("GET", "/aktivitaspegawai", c -> {
            String sesi = UUID.randomUUID().toString();
            s.table("aktivitassesi").add(new JSONObject().put("sesi", sesi).put("idpegawai", c.idPegawai()));
            c.responseHeaders.put("Set-Cookie", COOKIE + "=" + sesi + "; Path=/aktivitaspegawai; HttpOnly");
            return page(s, c.pegawai, "");
        });
        s.open("POST", "/aktivitaspegawai", c -> {
            JSONObject sesi = s.find("aktivitassesi", "sesi", cookie(c));
            if (sesi == null) {
                c.status = 401;
                return "<html><body><p>Sesi berakhir, buka kembali halaman ini dari aplikasi.</p></body></html>";
            }
            JSONObject pegawai = s.find("pegawai", "id", sesi.getInt("idpegawai"));
            String kegiatan = c.body.optString("kegiatan").trim();
            String tanggal = c.body.optString("tanggal", StubServer.date(0));
            if (kegiatan.isEmpty() || !tanggal.matches("\\d{4}-\\d\\d-\\d\\d")) {
                return page(s, pegawai, "Tanggal dan kegiatan harus diisi");
            }
            s.insert("aktivitas", new JSONObject().put("idpegawai", pegawai.getInt("id")).put("tanggal", tanggal)
                    .put("kegiatan", kegiatan).put("waktu", Kehadiran.format(System.currentTimeMillis(), Kehadiran.TIME)));
            return page(s, pegawai, "Aktivitas tersimpan");
        });
    }

    /**
     * The employee's requests, newest first, 50 after the row whose startfrom is given; startfrom is
     * the row's time (yyyyMMddHHmmss), its source and its id, so equal times still page in order.
     */
    private static JSONObject confirmations(StubServer s, StubServer.Call c) throws JSONException {
        JSONObject refused = StubServer.inactive(c);
        if (refused != null) {
            return refused;
        }
        String nama = c.pegawai.getString("nama");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject ijin : s.select("ijintidakmasuk", "idpegawai", c.idPegawai())) {
            rows.add(row(1, ijin.getInt("id"), ijin.optString("waktu", ijin.getString("tanggalawal") + " 00:00:00"))
                    .put("flag", "ijintidakmasuk").put("icon", c.idPegawai()).put("id", ijin.getInt("id")).put("nama", nama)
                    .put("waktu", ijin.getString("tanggalawal") + "|" + ijin.getString("tanggalakhir")).put("masukkeluar", "")
                    .put("keterangan", ijin.getString("keterangan")).put("status", ijin.getString("status")));
        }
        for (JSONObject flag : s.select("konfirmasiflag", "idpegawai", c.idPegawai())) {
            JSONObject log = flag.optString("idlogabsen").isEmpty() ? null : s.find("logabsen", "id", flag.get("idlogabsen"));
            String flagName = flag.getString("flag");
            String masukKeluar = log != null ? log.getString("masukkeluar")
                    : flagName.equals("lupaabsenmasuk") ? "m" : flagName.equals("lupaabsenkeluar") ? "k" : "";
            rows.add(row(2, flag.getInt("id"), flag.getString("waktu")).put("flag", flagName).put("icon", c.idPegawai())
                    .put("nama", nama).put("waktu", flag.getString("waktu")).put("masukkeluar", masukKeluar)
                    .put("keterangan", flag.getString("keterangan")).put("status", flag.getString("status")));
        }
        for (JSONObject log : s.select("logabsen", "idpegawai", c.idPegawai())) {
            if (log.getString("status").equals("c")) {
                rows.add(row(3, log.getInt("id"), log.getString("waktu")).put("flag", "logabsen").put("icon", log.getInt("id"))
                        .put("nama", nama).put("waktu", log.getString("waktu")).put("masukkeluar", log.getString("masukkeluar"))
                        .put("keterangan", log.optString("konfirmasi")).put("status", "c"));
            }
        }
        rows.sort((a, b) -> b.optString("startfrom").compareTo(a.optString("startfrom")));
        String after = c.param("startfrom");
        JSONArray data = new JSONArray();
        for (JSONObject row : rows) {
            if (data.length() < PAGE && (after == null || row.getString("startfrom").compareTo(after) < 0)) {
                data.put(row);
            }
        }
        return StubServer.ok().put("rowcount", rows.size()).put("data", data);
    }

    private static JSONObject row(int source, int id, String waktu) throws JSONException {
        return new JSONObject().put("startfrom", waktu.replaceAll("\\D", "") + String.format(Locale.US, "%d%06d", source, id));
    }

    private static String cookie(StubServer.Call c) {
        for (String part : c.headers.getOrDefault("cookie", "").split(";")) {
            if (part.trim().startsWith(COOKIE + "=")) {
                return part.trim().substring(COOKIE.length() + 1);
            }
        }
        return "";
    }

    /** The form and what the employee recorded, newest day first. */
    private static String page(StubServer s, JSONObject pegawai, String pesan) throws JSONException {
        List<JSONObject> rows = s.select("aktivitas", "idpegawai", pegawai.getInt("id"));
        rows.sort((a, b) -> (b.optString("tanggal") + b.optString("waktu")).compareTo(a.optString("tanggal") + a.optString("waktu")));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Aktivitas Harian</title></head><body>")
                .append("<h3>Aktivitas Harian ").append(escape(pegawai.getString("nama"))).append("</h3>")
                .append(pesan.isEmpty() ? "" : "<p>" + escape(pesan) + "</p>")
                .append("<form method=\"post\" action=\"/aktivitaspegawai\">")
                .append("<p><input type=\"date\" name=\"tanggal\" value=\"").append(StubServer.date(0)).append("\"></p>")
                .append("<p><textarea name=\"kegiatan\" placeholder=\"Kegiatan hari ini\"></textarea></p>")
                .append("<p><button type=\"submit\">Simpan</button></p></form><table>");
        for (JSONObject row : rows) {
            html.append("<tr><td>").append(row.getString("tanggal")).append("</td><td>")
                    .append(escape(row.getString("kegiatan"))).append("</td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
