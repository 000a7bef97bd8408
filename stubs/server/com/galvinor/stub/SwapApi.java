// Backend replacement, shift-swap area: the month's swaps of an employee (paged, by keywords),
// answering or cancelling a request, and a new request built from both employees' schedules.
// Table "jadwalshifttukar" {id, idperusahaan, idpegawai_a (asks), idpegawai_b (partner), periode_a,
// periode_b (yyMM), status w/a/d/c/v, waktu, detail_a/detail_b [{tanggal, idjamkerja (0 = day off)}]}.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class SwapApi {
    private static final String TABLE = "jadwalshifttukar";
    private static final int PAGE = 50;

    static void register(StubServer s) {
        StubServer.Handler list = c -> list(s, c);
        s.route("GET", "/v321/jadwalshifttukar/frompegawai/perbulan/{periode}", list);
        s.route("GET", "/v321/jadwalshifttukar/frompegawai/perbulan/{periode}/{startfrom}", list);
        s.route("GET", "/v321/jadwalshifttukar/frompegawai/perbulan/{periode}/{startfrom}/{keywords}", list);
        s.route("POST", "/v321/jadwalshifttukar/frompegawai/ubahstatus/{id}/{status}/{baru}", c -> changeStatus(s, c));
        s.route("GET", "/v321/jadwalshifttukar/prepare_step1/{cid}", c -> {
            if (c.intParam("cid") != c.idPerusahaan()) {
                return StubServer.error("Perusahaan tidak sesuai");
            }
            JSONArray pegawai = new JSONArray();
            for (JSONObject p : s.select("pegawai", "idperusahaan", c.idPerusahaan())) {
                if (p.getInt("id") != c.idPegawai() && p.getString("jenisjamkerja").equals("shift")) {
                    pegawai.put(new JSONObject().put("id", p.getInt("id")).put("nama", p.getString("nama")));
                }
            }
            return StubServer.ok().put("pegawai", pegawai);
        });
        s.route("GET", "/v321/jadwalshifttukar/prepare_step2/{cid}/{ida}/{periodea}/{idb}/{periodeb}", c -> {
            String refused = refusePair(s, c);
            if (refused != null) {
                return StubServer.error(refused);
            }
            return StubServer.ok().put("jadwal_a", schedule(s, c.intParam("ida"), c.param("periodea")))
                    .put("jadwal_b", schedule(s, c.intParam("idb"), c.param("periodeb")));
        });
        s.route("POST", "/v321/jadwalshifttukar/{cid}/{ida}/{periodea}/{idb}/{periodeb}", c -> {
            String refused = refusePair(s, c);
            JSONArray a = c.body.optJSONArray("pegawai_a");
            JSONArray b = c.body.optJSONArray("pegawai_b");
            if (refused == null && (a == null || b == null || a.length() == 0 || a.length() != b.length())) {
                refused = "Jumlah jadwal yang ditukar kedua pegawai harus sama";
            }
            JSONArray detailA = refused == null ? detail(s, c.intParam("ida"), c.param("periodea"), a) : null;
            JSONArray detailB = refused == null ? detail(s, c.intParam("idb"), c.param("periodeb"), b) : null;
            if (refused == null && (detailA == null || detailB == null)) {
                refused = "Jadwal yang dipilih tidak sesuai dengan jadwal pegawai";
            }
            if (refused != null) {
                return StubServer.error(refused);
            }
            s.insert(TABLE, new JSONObject().put("idperusahaan", c.idPerusahaan())
                    .put("idpegawai_a", c.intParam("ida")).put("idpegawai_b", c.intParam("idb"))
                    .put("periode_a", c.param("periodea")).put("periode_b", c.param("periodeb"))
                    .put("status", "w").put("waktu", Kehadiran.format(System.currentTimeMillis(), Kehadiran.TIME))
                    .put("detail_a", detailA).put("detail_b", detailB));
            return StubServer.ok();
        });
    }

    /** The seed leaves the periods out (its dates are relative): they are the month of the first day. */
    private static List<JSONObject> rows(StubServer s) throws JSONException {
        for (JSONObject row : s.table(TABLE)) {
            for (String side : new String[]{"a", "b"}) {
                if (!row.has("periode_" + side)) {
                    String tanggal = row.getJSONArray("detail_" + side).getJSONObject(0).getString("tanggal");
                    row.put("periode_" + side, tanggal.substring(2, 4) + tanggal.substring(5, 7));
                }
            }
        }
        return s.table(TABLE);
    }

    /** The month's swaps that involve this employee, newest first, seen from this employee's side. */
    private static JSONObject list(StubServer s, StubServer.Call c) throws Exception {
        // the path is read as sent: without a cursor the keywords follow an empty segment
        String[] part = c.path.substring(c.path.indexOf("/perbulan/") + 10).split("/", -1);
        String periode = part[0];
        int startFrom = part.length > 1 && !part[1].isEmpty() ? Integer.parseInt(part[1]) : Integer.MAX_VALUE;
        String keywords = part.length > 2 ? URLDecoder.decode(part[2], "UTF-8").trim().toLowerCase(Locale.ROOT) : "";
        int me = c.idPegawai();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(s)) {
            boolean asks = row.getInt("idpegawai_a") == me;
            if ((asks || row.getInt("idpegawai_b") == me) && row.getInt("id") < startFrom
                    && (row.getString("periode_a").equals(periode) || row.getString("periode_b").equals(periode))) {
                JSONObject other = s.find("pegawai", "id", row.getInt(asks ? "idpegawai_b" : "idpegawai_a"));
                String text = (other.getString("nama") + " " + other.getString("pin")).toLowerCase(Locale.ROOT);
                if (text.contains(keywords)) {
                    found.add(new JSONObject().put("id", row.getInt("id")).put("startfrom", row.getInt("id"))
                            .put("status", row.getString("status")).put("request_ask", asks ? "request" : "ask")
                            .put("idpegawai", other.getInt("id")).put("nama", other.getString("nama"))
                            .put("pin", other.getString("pin")).put("waktu", row.getString("waktu"))
                            .put("detail_a", named(s, row.getJSONArray(asks ? "detail_a" : "detail_b")))
                            .put("detail_b", named(s, row.getJSONArray(asks ? "detail_b" : "detail_a"))));
                }
            }
        }
        found.sort((x, y) -> y.optInt("id") - x.optInt("id"));
        return StubServer.ok().put("data", new JSONArray(found.subList(0, Math.min(PAGE, found.size()))));
    }

    private static JSONArray named(StubServer s, JSONArray detail) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < detail.length(); i++) {
            JSONObject day = detail.getJSONObject(i);
            JSONObject shift = s.find("jamkerja", "id", day.getInt("idjamkerja"));
            result.put(new JSONObject().put("tanggal", day.getString("tanggal"))
                    .put("namashift", shift == null ? "" : shift.getString("nama")));
        }
        return result;
    }

    /** The partner accepts (a) or rejects (d) a waiting request; the one who asked cancels it (c). */
    private static JSONObject changeStatus(StubServer s, StubServer.Call c) throws JSONException {
        rows(s);
        JSONObject row = s.find(TABLE, "id", c.param("id"));
        String baru = c.param("baru");
        int me = c.idPegawai();
        if (row == null || row.getInt("idperusahaan") != c.idPerusahaan()) {
            return StubServer.error("Permintaan tukar shift tidak ditemukan");
        }
        if (!row.getString("status").equals(c.param("status")) || !row.getString("status").equals("w")) {
            return StubServer.error("Permintaan tukar shift sudah tidak menunggu jawaban");
        }
        boolean allowed = baru.equals("c") ? row.getInt("idpegawai_a") == me
                : (baru.equals("a") || baru.equals("d")) && row.getInt("idpegawai_b") == me;
        if (!allowed) {
            return StubServer.error("Anda tidak berhak mengubah permintaan tukar shift ini");
        }
        if (baru.equals("a")) {
            // each gives up the chosen days and takes over the other's chosen shifts
            int a = row.getInt("idpegawai_a");
            int b = row.getInt("idpegawai_b");
            JSONArray detailA = row.getJSONArray("detail_a");
            JSONArray detailB = row.getJSONArray("detail_b");
            for (int i = 0; i < detailA.length(); i++) {
                setShift(s, a, detailA.getJSONObject(i).getString("tanggal"), 0);
            }
            for (int i = 0; i < detailB.length(); i++) {
                setShift(s, b, detailB.getJSONObject(i).getString("tanggal"), 0);
            }
            for (int i = 0; i < detailA.length(); i++) {
                setShift(s, b, detailA.getJSONObject(i).getString("tanggal"), detailA.getJSONObject(i).getInt("idjamkerja"));
            }
            for (int i = 0; i < detailB.length(); i++) {
                setShift(s, a, detailB.getJSONObject(i).getString("tanggal"), detailB.getJSONObject(i).getInt("idjamkerja"));
            }
        }
        row.put("status", baru);
        return StubServer.ok();
    }

    private static void setShift(StubServer s, int idPegawai, String tanggal, int idJamKerja) throws JSONException {
        for (JSONObject row : s.select("jadwal", "idpegawai", idPegawai)) {
            if (row.getString("tanggal").equals(tanggal)) {
                row.put("idjamkerja", idJamKerja);
                return;
            }
        }
        s.insert("jadwal", new JSONObject().put("idpegawai", idPegawai).put("tanggal", tanggal).put("idjamkerja", idJamKerja));
    }

    /** Why the company / employees of a new swap are refused, or null: only for oneself, with a colleague. */
    private static String refusePair(StubServer s, StubServer.Call c) throws JSONException {
        JSONObject partner = s.find("pegawai", "id", c.param("idb"));
        if (c.intParam("cid") != c.idPerusahaan() || c.intParam("ida") != c.idPegawai()) {
            return "Anda hanya dapat mengajukan tukar shift untuk diri sendiri";
        }
        if (partner == null || partner.getInt("idperusahaan") != c.idPerusahaan() || partner.getInt("id") == c.idPegawai()) {
            return "Pegawai yang diajak bertukar tidak ditemukan";
        }
        return null;
    }

    /** One row per day of the month yyMM: the day's work hours and shifts, or a day off. */
    private static JSONArray schedule(StubServer s, int idPegawai, String periode) throws JSONException {
        JSONObject pegawai = s.find("pegawai", "id", idPegawai);
        JSONArray days = new JSONArray();
        for (String tanggal : Kehadiran.month(periode)) {
            JSONObject day = new JSONObject().put("tanggal", tanggal)
                    .put("hari", Kehadiran.calendar(tanggal).get(Calendar.DAY_OF_WEEK))
                    .put("jenis", pegawai.getString("jenisjamkerja")).put("jadwal", new JSONArray());
            JSONObject jadwal = null;
            for (JSONObject row : s.select("jadwal", "idpegawai", idPegawai)) {
                jadwal = row.getString("tanggal").equals(tanggal) ? row : jadwal;
            }
            JSONObject shift = Kehadiran.shift(s, idPegawai, tanggal);
            if (jadwal == null) {
                // no schedule for the day: the app reads the text "null" as "no work hours"
                day.put("libur", "t").put("idjamkerja", "null").put("nama", "");
            } else if (shift == null) {
                day.put("libur", "y").put("idjamkerja", "").put("nama", "");
            } else {
                day.put("libur", "t").put("idjamkerja", String.valueOf(shift.getInt("id"))).put("nama", shift.getString("nama"));
                day.getJSONArray("jadwal").put(new JSONObject().put("idjamkerjashift", String.valueOf(shift.getInt("id")))
                        .put("namashift", shift.getString("nama")));
            }
            days.put(day);
        }
        return days;
    }

    /** The chosen days as stored, or null when one is outside the month or not the employee's shift. */
    private static JSONArray detail(StubServer s, int idPegawai, String periode, JSONArray chosen) throws JSONException {
        JSONArray detail = new JSONArray();
        List<String> month = Kehadiran.month(periode);
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject day = chosen.getJSONObject(i);
            String tanggal = day.optString("tanggal");
            JSONObject shift = Kehadiran.shift(s, idPegawai, tanggal);
            String id = day.isNull("idjamkerjashift") ? "" : day.getString("idjamkerjashift");
            if (!month.contains(tanggal) || !id.equals(shift == null ? "" : String.valueOf(shift.getInt("id")))) {
                return null;
            }
            detail.put(new JSONObject().put("tanggal", tanggal).put("idjamkerja", shift == null ? 0 : shift.getInt("id")));
        }
        return detail;
    }
}
