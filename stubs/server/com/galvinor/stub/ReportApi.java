// Backend replacement, reports area: work hours, late arrivals and absences by month, the recap of
// one day, the PDF report of a date range and the shift schedule, all computed from Kehadiran.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class ReportApi {
    static void register(StubServer s) {
        monthly(s, "jamkerja", (c, rekap) -> rekap);
        monthly(s, "terlambat", (c, rekap) -> rekap.getString("jadwalmasukkerja").equals("y")
                && rekap.getString("masukkerja").equals("y") && rekap.getLong("selisihmasuk") < 0
                ? new JSONObject().put("tanggal", rekap.getString("tanggal")).put("terlambat", -rekap.getLong("selisihmasuk"))
                        .put("alasan", rekap.getString("alasanmasuk")) : null);
        // today is not over yet: a missing check-in is not an absence until tomorrow
        monthly(s, "tidakmasuk", (c, rekap) -> rekap.getString("tanggal").compareTo(StubServer.date(0)) < 0
                && rekap.getString("jadwalmasukkerja").equals("y") && rekap.getString("masukkerja").equals("t")
                ? new JSONObject().put("tanggal", rekap.getString("tanggal"))
                        .put("alasan", alasanTidakMasuk(s, c.idPegawai(), rekap.getString("tanggal"))) : null);
        s.route("GET", "/v321/dashboard-user/rekapabsenperid/{id}", c -> {
            // the id Kehadiran.rekap gives: employee id * 100000 + days since 2000-01-01
            long id = c.param("id").matches("\\d{1,12}") ? Long.parseLong(c.param("id")) : -1;
            if (id / 100000 != c.idPegawai()) {
                return StubServer.error("Rekap absen tidak ditemukan");
            }
            Calendar date = Kehadiran.calendar("2000-01-01");
            date.add(Calendar.DATE, (int) (id % 100000));
            return StubServer.ok().put("rekapabsen", detail(s, c.pegawai, Kehadiran.format(date.getTimeInMillis(), Kehadiran.DATE)));
        });
        s.route("POST", "/v321/dashboard-pegawai/laporan/pdf", c -> {
            String awal = c.body.optString("tanggalawal");
            String akhir = c.body.optString("tanggalakhir");
            if (!awal.matches("\\d{4}-\\d\\d-\\d\\d") || !akhir.matches("\\d{4}-\\d\\d-\\d\\d") || awal.compareTo(akhir) > 0) {
                return StubServer.error("Rentang tanggal tidak valid");
            }
            String title = "Laporan Kehadiran " + c.pegawai.getString("nama") + " " + awal + " s/d " + akhir;
            String url = s.publish("laporan-" + c.idPegawai() + "-" + awal + "-" + akhir + ".pdf",
                    new StubServer.Binary("application/pdf", Pdf.document(title, reportLines(s, c.pegawai, awal, akhir))));
            return StubServer.ok().put("url", url);
        });
        s.route("GET", "/v321/jadwalshift/{periode}", c -> {
            if (!c.param("periode").matches("\\d{4}")) {
                return StubServer.error("Periode tidak valid");
            }
            JSONArray jadwal = new JSONArray();
            for (String day : Kehadiran.month(c.param("periode"))) {
                jadwal.put(jadwalShift(s, c.pegawai, day));
            }
            return StubServer.ok().put("jadwal", jadwal);
        });
    }

    private interface Baris {
        /** The row of the list for the day's recap, or null when the day is not listed. */
        JSONObject of(StubServer.Call c, JSONObject rekap) throws Exception;
    }

    /** A list of the month yyMM, from the recaps of its days since the start of work up to today. */
    private static void monthly(StubServer s, String name, Baris baris) {
        s.route("GET", "/v321/dashboard-pegawai/" + name + "/{periode}", c -> {
            if (!c.param("periode").matches("\\d{4}")) {
                return StubServer.error("Periode tidak valid");
            }
            JSONArray data = new JSONArray();
            for (String day : Kehadiran.month(c.param("periode"))) {
                if (day.compareTo(c.pegawai.getString("tanggalmasuk")) >= 0 && day.compareTo(StubServer.date(0)) <= 0) {
                    JSONObject row = baris.of(c, Kehadiran.rekap(s, c.pegawai, day));
                    if (row != null) {
                        data.put(row);
                    }
                }
            }
            return StubServer.ok().put("data", data);
        });
    }

    /** The reason of the permit (not refused) that covers the day, or "". */
    private static String alasanTidakMasuk(StubServer s, int idPegawai, String day) throws JSONException {
        for (JSONObject ijin : s.select("ijintidakmasuk", "idpegawai", idPegawai)) {
            if (!ijin.optString("status").equals("na") && ijin.getString("tanggalawal").compareTo(day) <= 0
                    && ijin.getString("tanggalakhir").compareTo(day) >= 0) {
                JSONObject alasan = s.find("alasantidakmasuk", "id", ijin.opt("idalasantidakmasuk"));
                return alasan != null ? alasan.optString("alasan") : ijin.optString("keterangan");
            }
        }
        return "";
    }

    /** The recap of one day with its schedule, its logs and the times that were counted. */
    private static JSONObject detail(StubServer s, JSONObject pegawai, String day) throws JSONException {
        JSONObject rekap = Kehadiran.rekap(s, pegawai, day);
        List<JSONObject> logs = Kehadiran.logs(s, pegawai.getInt("id"), day);
        JSONArray jadwal = new JSONArray();
        JSONArray logabsen = new JSONArray();
        JSONArray hasil = new JSONArray();
        int sesi = 0;
        for (JSONObject log : logs) {
            logabsen.put(new JSONObject().put("waktu", log.getString("waktu")).put("masukkeluar", log.getString("masukkeluar"))
                    .put("alasan", log.getString("alasan")).put("terhitungkerja", log.getString("terhitungkerja")));
            sesi += log.getString("masukkeluar").equals("m") ? 1 : 0;
        }
        String jadwalMasuk = rekap.getString("jadwalmasuk");
        String jadwalPulang = rekap.getString("jadwalpulang");
        if (!jadwalMasuk.isEmpty()) {
            jadwal.put(new JSONObject().put("waktu", jadwalMasuk).put("masukkeluar", "m").put("shiftsambungan", "t"));
            jadwal.put(new JSONObject().put("waktu", jadwalPulang).put("masukkeluar", "k").put("shiftsambungan", "t"));
        }
        String masuk = rekap.getString("waktumasuk");
        String keluar = rekap.getString("waktukeluar");
        if (!jadwalMasuk.isEmpty() && !masuk.isEmpty() && !keluar.isEmpty()) {
            // work counts from the later of schedule and check-in to the earlier of schedule and check-out
            boolean lambat = masuk.compareTo(jadwalMasuk) > 0;
            boolean awal = keluar.compareTo(jadwalPulang) < 0;
            hasil.put(new JSONObject().put("waktu", lambat ? masuk : jadwalMasuk).put("masukkeluar", "m").put("terhitung", "k").put("flag", lambat ? "p" : "j"));
            hasil.put(new JSONObject().put("waktu", awal ? keluar : jadwalPulang).put("masukkeluar", "k").put("terhitung", "k").put("flag", awal ? "p" : "j"));
            if (rekap.getLong("lamalembur") > 0) {
                hasil.put(new JSONObject().put("waktu", jadwalPulang).put("masukkeluar", "m").put("terhitung", "l").put("flag", "j"));
                hasil.put(new JSONObject().put("waktu", keluar).put("masukkeluar", "k").put("terhitung", "l").put("flag", "p"));
            }
        }
        return rekap.put("pegawai_nama", pegawai.getString("nama")).put("pegawai_pin", pegawai.getString("pin"))
                .put("jumlahsesi", String.valueOf(sesi))
                .put("alasantidakmasuk", rekap.getString("masukkerja").equals("t") ? alasanTidakMasuk(s, pegawai.getInt("id"), day) : "")
                .put("jamkerjakhusus", "t").put("overlap", 0)
                .put("rekapabsen_jadwal", jadwal).put("rekapabsen_logabsen", logabsen).put("rekapabsen_hasil", hasil);
    }

    /** One line per day of the range, then the totals. */
    private static List<String> reportLines(StubServer s, JSONObject pegawai, String awal, String akhir) throws JSONException {
        List<String> lines = new ArrayList<>();
        long lamaKerja = 0;
        int hadir = 0;
        int terlambat = 0;
        int tidakMasuk = 0;
        for (String day : Kehadiran.range(awal, akhir)) {
            JSONObject r = Kehadiran.rekap(s, pegawai, day);
            StringBuilder line = new StringBuilder(day + "  ");
            line.append(!r.getString("harilibur").isEmpty() ? "Libur: " + r.getString("harilibur")
                    : r.getString("jamkerja").isEmpty() ? "Tidak ada jadwal" : r.getString("jamkerja"));
            if (r.getString("masukkerja").equals("y")) {
                hadir++;
                lamaKerja += r.getLong("lamakerja");
                line.append(", masuk ").append(r.getString("waktumasuk").substring(11))
                        .append(", keluar ").append(r.getString("waktukeluar").isEmpty() ? "-" : r.getString("waktukeluar").substring(11))
                        .append(", lama kerja ").append(jam(r.getLong("lamakerja")));
                if (r.getLong("selisihmasuk") < 0) {
                    terlambat++;
                    line.append(", terlambat ").append(jam(-r.getLong("selisihmasuk")));
                }
                if (r.getLong("selisihkeluar") < 0) {
                    line.append(", pulang awal ").append(jam(-r.getLong("selisihkeluar")));
                }
                if (r.getLong("lamalembur") > 0) {
                    line.append(", lembur ").append(jam(r.getLong("lamalembur")));
                }
            } else if (r.getString("jadwalmasukkerja").equals("y") && day.compareTo(StubServer.date(0)) < 0) {
                tidakMasuk++;
                line.append(", tidak masuk");
            }
            lines.add(line.toString());
        }
        lines.add("");
        lines.add("Hadir " + hadir + " hari, terlambat " + terlambat + " hari, tidak masuk " + tidakMasuk
                + " hari, lama kerja " + jam(lamaKerja));
        return lines;
    }

    private static String jam(long seconds) {
        return String.format("%d:%02d", seconds / 3600, seconds % 3600 / 60);
    }

    /** The schedule of one day: its work hours, or a day off, or nothing. */
    private static JSONObject jadwalShift(StubServer s, JSONObject pegawai, String day) throws JSONException {
        JSONObject result = new JSONObject().put("hari", Kehadiran.calendar(day).get(Calendar.DAY_OF_WEEK)).put("tanggal", day)
                .put("idjamkerja", "").put("jenis", pegawai.getString("jenisjamkerja")).put("nama", "").put("libur", "t")
                .put("jadwal", new JSONArray());
        for (JSONObject row : s.select("jadwal", "idpegawai", pegawai.getInt("id"))) {
            if (row.getString("tanggal").equals(day)) {
                JSONObject shift = s.find("jamkerja", "id", row.getInt("idjamkerja"));
                // a day off is "libur" in a shift schedule; a full-time worker has no work hours that day
                result.put("idjamkerja", shift == null && !pegawai.getString("jenisjamkerja").equals("shift") ? ""
                        : String.valueOf(row.getInt("idjamkerja"))).put("libur", shift == null ? "y" : "t");
                if (shift != null) {
                    result.put("nama", shift.getString("nama")).put("jadwal", new JSONArray().put(new JSONObject()
                            .put("namashift", shift.getString("nama") + " " + shift.getString("jammasuk").substring(0, 5)
                                    + " - " + shift.getString("jampulang").substring(0, 5))));
                }
            }
        }
        return result;
    }
}
