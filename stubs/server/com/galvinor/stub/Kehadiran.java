// Backend replacement, attendance model shared by the areas: each employee's schedule by day (from
// the seed's patterns), the attendance logs (the seed's patterns plus its explicit logs), holidays,
// and the recap of one day that the dashboard and the reports are computed from.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Kehadiran {
    static final String DATE = "yyyy-MM-dd";
    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    /** Expands the seed's "polajadwal" into "jadwal" rows and its "polaabsen" into "logabsen" rows. */
    static void prepare(StubServer s) throws JSONException {
        for (JSONObject pola : s.table("polajadwal")) {
            for (String day : range(pola.getString("mulai"), pola.getString("sampai"))) {
                int id;
                if (pola.has("mingguan")) {
                    id = pola.getJSONArray("mingguan").getInt(calendar(day).get(Calendar.DAY_OF_WEEK) - 1);
                } else {
                    JSONArray cycle = pola.getJSONArray("pola");
                    id = cycle.getInt(daysBetween(pola.getString("mulai"), day) % cycle.length());
                }
                s.insert("jadwal", new JSONObject().put("idpegawai", pola.getInt("idpegawai"))
                        .put("tanggal", day).put("idjamkerja", id));
            }
        }
        for (JSONObject pola : s.table("polaabsen")) {
            int idPegawai = pola.getInt("idpegawai");
            for (String day : range(pola.getString("dari"), pola.getString("sampai"))) {
                JSONObject shift = shift(s, idPegawai, day);
                if (shift == null || contains(pola.optJSONArray("tidakmasuk"), day)) {
                    continue;
                }
                // five minutes early and five minutes late, unless the pattern says otherwise
                long in = time(day + " " + shift.getString("jammasuk"))
                        + 1000L * seconds(pola, "terlambat", day, -300);
                long out = end(day, shift) - 1000L * seconds(pola, "pulangawal", day, -300)
                        + 1000L * seconds(pola, "lembur", day, 0);
                addLog(s, idPegawai, format(in, TIME), "m");
                addLog(s, idPegawai, format(out, TIME), "k");
            }
        }
    }

    private static long seconds(JSONObject pola, String field, String day, long otherwise) throws JSONException {
        JSONObject map = pola.optJSONObject(field);
        return map == null ? otherwise : map.optLong(day, otherwise);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void addLog(StubServer s, int idPegawai, String waktu, String masukKeluar) throws JSONException {
        s.insert("logabsen", new JSONObject().put("idpegawai", idPegawai).put("waktu", waktu)
                .put("masukkeluar", masukKeluar).put("mesin", "Mesin Lobi").put("alasan", "")
                .put("flag", "").put("flagketerangan", "").put("status", "v").put("terhitungkerja", "y"));
    }

    // ------------------------------------------------------------------ lookups

    /** The employee's work hours on that day (a "jamkerja" row), or null on a day off. */
    static JSONObject shift(StubServer s, int idPegawai, String tanggal) throws JSONException {
        for (JSONObject row : s.select("jadwal", "idpegawai", idPegawai)) {
            if (row.getString("tanggal").equals(tanggal)) {
                return row.getInt("idjamkerja") == 0 ? null : s.find("jamkerja", "id", row.getInt("idjamkerja"));
            }
        }
        return null;
    }

    /** The company's holiday covering that day, or null. */
    static JSONObject holiday(StubServer s, int idPerusahaan, String tanggal) throws JSONException {
        for (JSONObject row : s.select("harilibur", "idperusahaan", idPerusahaan)) {
            if (row.getString("tanggalawal").compareTo(tanggal) <= 0 && row.getString("tanggalakhir").compareTo(tanggal) >= 0) {
                return row;
            }
        }
        return null;
    }

    /** The employee's logs of that day, oldest first. */
    static List<JSONObject> logs(StubServer s, int idPegawai, String tanggal) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : s.select("logabsen", "idpegawai", idPegawai)) {
            if (row.getString("waktu").startsWith(tanggal)) {
                result.add(row);
            }
        }
        result.sort(Comparator.comparing(r -> r.optString("waktu")));
        return result;
    }

    /**
     * One day of one employee: schedule, holiday, first check-in and last check-out, and the
     * durations in seconds (selisihmasuk below 0 is late, selisihkeluar below 0 is leaving early).
     */
    static JSONObject rekap(StubServer s, JSONObject pegawai, String tanggal) throws JSONException {
        int idPegawai = pegawai.getInt("id");
        JSONObject shift = shift(s, idPegawai, tanggal);
        JSONObject libur = holiday(s, pegawai.getInt("idperusahaan"), tanggal);
        JSONObject masuk = null;
        JSONObject keluar = null;
        for (JSONObject log : logs(s, idPegawai, tanggal)) {
            if (log.getString("masukkeluar").equals("m") && masuk == null) {
                masuk = log;
            } else if (log.getString("masukkeluar").equals("k")) {
                keluar = log;
            }
        }
        boolean terjadwal = shift != null && (libur == null || shift.getString("jenis").equals("shift"));
        JSONObject rekap = new JSONObject().put("id", idPegawai * 100000 + daysBetween("2000-01-01", tanggal))
                .put("tanggal", tanggal)
                .put("jenisjamkerja", pegawai.getString("jenisjamkerja"))
                .put("idjamkerja", shift == null ? "" : String.valueOf(shift.getInt("id")))
                .put("jamkerja", shift == null ? "" : shift.getString("nama"))
                .put("idjamkerjakhusus", "")
                .put("idharilibur", libur == null ? "" : String.valueOf(libur.getInt("id")))
                .put("harilibur", libur == null ? "" : libur.getString("keterangan"))
                .put("jadwalmasukkerja", terjadwal ? "y" : "t")
                .put("masukkerja", masuk != null ? "y" : "t")
                .put("waktumasuk", masuk == null ? "" : masuk.getString("waktu"))
                .put("waktukeluar", keluar == null ? "" : keluar.getString("waktu"))
                .put("jadwalmasuk", shift == null ? "" : tanggal + " " + shift.getString("jammasuk"))
                .put("jadwalpulang", shift == null ? "" : format(end(tanggal, shift), TIME))
                .put("jadwallamakerja", shift == null ? 0 : (end(tanggal, shift) - time(tanggal + " " + shift.getString("jammasuk"))) / 1000);
        long lamaKerja = 0;
        long selisihMasuk = 0;
        long selisihKeluar = 0;
        if (masuk != null && keluar != null) {
            lamaKerja = (time(keluar.getString("waktu")) - time(masuk.getString("waktu"))) / 1000;
        }
        if (shift != null && masuk != null) {
            selisihMasuk = (time(tanggal + " " + shift.getString("jammasuk")) - time(masuk.getString("waktu"))) / 1000;
        }
        if (shift != null && keluar != null) {
            selisihKeluar = (time(keluar.getString("waktu")) - end(tanggal, shift)) / 1000;
        }
        return rekap.put("lamakerja", lamaKerja).put("selisihmasuk", selisihMasuk)
                .put("selisihkeluar", selisihKeluar)
                .put("lamalembur", terjadwal && selisihKeluar > 0 ? selisihKeluar : 0)
                .put("alasanmasuk", masuk == null ? "" : masuk.getString("alasan"));
    }

    // ------------------------------------------------------------------ dates

    /** The dates of the month named yyMM, first to last. */
    static List<String> month(String yyMM) {
        int year = 2000 + Integer.parseInt(yyMM.substring(0, 2));
        int month = Integer.parseInt(yyMM.substring(2, 4));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        String first = format(c.getTimeInMillis(), DATE);
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DATE, -1);
        return range(first, format(c.getTimeInMillis(), DATE));
    }

    static List<String> range(String from, String to) {
        List<String> days = new ArrayList<>();
        Calendar c = calendar(from);
        while (format(c.getTimeInMillis(), DATE).compareTo(to) <= 0) {
            days.add(format(c.getTimeInMillis(), DATE));
            c.add(Calendar.DATE, 1);
        }
        return days;
    }

    static int daysBetween(String from, String to) {
        return (int) Math.round((calendar(to).getTimeInMillis() - calendar(from).getTimeInMillis()) / 86400000.0);
    }

    static Calendar calendar(String date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time(date.substring(0, 10) + " 00:00:00"));
        return c;
    }

    /** The end of the work hours, on the next day when they pass midnight. */
    private static long end(String tanggal, JSONObject shift) throws JSONException {
        long end = time(tanggal + " " + shift.getString("jampulang"));
        return end <= time(tanggal + " " + shift.getString("jammasuk")) ? end + 86400000L : end;
    }

    static long time(String dateTime) {
        try {
            return new SimpleDateFormat(TIME, Locale.US).parse(dateTime).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(dateTime, e);
        }
    }

    static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
