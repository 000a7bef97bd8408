// Backend replacement, attendance-history area: the employee's own logs (newest first, 50 a page,
// paged by "startfrom" = the last row's time as yyyyMMddHHmmss), a log's photo, the company's
// check-in/out reasons, and the flag and forgotten check-in/out requests.
// Table "alasanmasukkeluar" {id, idperusahaan, alasan, aktif y/t}; requests go to "konfirmasiflag"
// {id, idpegawai, idlogabsen ("" for forgotten ones), flag, waktu, idalasanmasukkeluar, keterangan, status c/a/na}.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class HistoryApi {
    private static final int PAGE = 50;
    private static final String STARTFROM = "yyyyMMddHHmmss";
    /** The flags asked on a log: the setting that allows each, and the kind of log (m/k) it fits. */
    private static final String[][] FLAGS = {
            {"tidak-terlambat", "employee_ijinkanpengajuantidakterlambat", "m"},
            {"tidak-pulangawal", "employee_ijinkanpengajuantidakpulangawal", "k"},
            {"lembur", "employee_ijinkanpengajuanlembur", "k"}};

    static void register(StubServer s) {
        s.route("GET", "/v321/logabsen", c -> page(s, c, ""));
        s.route("GET", "/v321/logabsen/{x}", c -> {
            String x = c.param("x");
            if (x.matches("\\d{14}")) {
                try {
                    return page(s, c, time(x));
                } catch (ParseException e) {   // the list screens read errorcode with errormsg
                    return StubServer.error("Awal halaman tidak sah").put("errorcode", "LOG01");
                }
            }
            JSONObject log = s.find("logabsen", "id", x);
            JSONObject owner = log == null ? null : s.find("pegawai", "id", log.getInt("idpegawai"));
            return owner != null && owner.getInt("idperusahaan") == c.idPerusahaan() && log.has("foto")
                    ? StubServer.png(log.getString("foto")) : null;
        });
        s.route("GET", "/v321/alasanmasukkeluar/{cid}/{aktif}", c -> {
            if (c.intParam("cid") != c.idPerusahaan()) {
                return StubServer.error("Perusahaan tidak sesuai");
            }
            JSONArray data = new JSONArray();
            for (JSONObject row : s.select("alasanmasukkeluar", "idperusahaan", c.idPerusahaan())) {
                if (row.getString("aktif").equals(c.param("aktif"))) {
                    data.put(new JSONObject().put("id", row.getInt("id")).put("alasan", row.getString("alasan")));
                }
            }
            return StubServer.ok().put("data", data);
        });
        s.route("POST", "/v321/konfirmasi_flag", c -> request(s, c));
    }

    /** This employee's logs before the given time ("" = from the newest), newest first. */
    private static JSONObject page(StubServer s, StubServer.Call c, String before) throws JSONException {
        List<JSONObject> logs = s.select("logabsen", "idpegawai", c.idPegawai());
        logs.sort(Comparator.comparing((JSONObject r) -> r.optString("waktu")).thenComparing(r -> r.optInt("id")).reversed());
        JSONArray data = new JSONArray();
        for (JSONObject log : logs) {
            String waktu = log.getString("waktu");
            if (data.length() == PAGE || !before.isEmpty() && waktu.compareTo(before) >= 0) {
                continue;
            }
            JSONObject asked = null;
            for (JSONObject k : s.select("konfirmasiflag", "idlogabsen", log.getInt("id"))) {
                asked = k;
            }
            data.put(new JSONObject().put("id", log.getInt("id")).put("masukkeluar", log.getString("masukkeluar"))
                    .put("waktu", waktu).put("mesin", log.getString("mesin")).put("alasan", log.getString("alasan"))
                    .put("flag", log.getString("flag")).put("status", log.getString("status"))
                    .put("flagketerangan", asked == null ? log.getString("flagketerangan") : asked.getString("keterangan"))
                    .put("terhitungkerja", log.getString("terhitungkerja"))
                    .put("startfrom", Kehadiran.format(Kehadiran.time(waktu), STARTFROM)));
        }
        return StubServer.ok().put("rowcount", logs.size()).put("data", data);
    }

    /** A flag on one of the employee's logs, or a forgotten check-in/out at a time (yyyyMMddHHmmss). */
    private static JSONObject request(StubServer s, StubServer.Call c) throws JSONException {
        String flag = c.body.optString("flag");
        String keterangan = c.body.optString("keterangan").trim();
        JSONObject row = new JSONObject().put("idpegawai", c.idPegawai()).put("flag", flag)
                .put("idalasanmasukkeluar", c.body.optString("idalasanmasukkeluar"))
                .put("keterangan", keterangan).put("status", "c");
        if (keterangan.isEmpty()) {
            return StubServer.error("Keterangan harus diisi");
        }
        if (flag.equals("lupaabsenmasuk") || flag.equals("lupaabsenkeluar")) {
            String waktu;
            try {
                waktu = time(c.body.optString("waktu"));
            } catch (ParseException e) {
                return StubServer.error("Waktu tidak sah");
            }
            s.insert("konfirmasiflag", row.put("idlogabsen", "").put("waktu", waktu));
            return StubServer.ok();
        }
        JSONObject log = s.find("logabsen", "id", c.body.optString("idlogabsen"));
        if (log == null || log.getInt("idpegawai") != c.idPegawai()) {
            return StubServer.error("Log absen tidak ditemukan");
        }
        for (String[] f : FLAGS) {
            if (f[0].equals(flag) && c.pegawai.getString(f[1]).equals("y") && log.getString("masukkeluar").equals(f[2])) {
                s.insert("konfirmasiflag", row.put("idlogabsen", log.getInt("id")).put("waktu", log.getString("waktu")));
                return StubServer.ok();
            }
        }
        return StubServer.error("Pengajuan ini tidak diizinkan");
    }

    /** yyyyMMddHHmmss as yyyy-MM-dd HH:mm:ss. */
    private static String time(String compact) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(STARTFROM, Locale.US);
        format.setLenient(false);
        if (!compact.matches("\\d{14}")) {
            throw new ParseException(compact, 0);
        }
        return Kehadiran.format(format.parse(compact).getTime(), Kehadiran.TIME);
    }
}
