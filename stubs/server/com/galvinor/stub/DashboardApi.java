// Backend replacement, dashboard area: the employee's month at a glance (computed from the day
// recaps of Kehadiran; refused with 403 for an employee row marked "aktif": "t"), the photos and the
// company logo, the app-version check and the number of shift-swap requests waiting for the employee.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class DashboardApi {
    private static final String[] FLAGS = {"employee_gunakanaktivitas", "employee_ijinkantukarshift",
            "employee_ijinkansambungdatacapture", "employee_ijinkanpengajuantidakterlambat",
            "employee_ijinkanpengajuantidakpulangawal", "employee_ijinkanpengajuanlembur"};

    static void register(StubServer s) {
        s.route("GET", "/v321/dashboard-pegawai", c -> {
            JSONObject refused = StubServer.inactive(c);
            return refused != null ? refused : dashboard(s, c.pegawai);
        });
        s.route("GET", "/v321/jadwalshifttukar/frompegawai/getjumlah", c -> StubServer.ok().put("jumlah", swapRequests(s, c.idPegawai())));
        s.open("GET", "/v321/etc/versi/employee/{versi}", c -> {
            JSONObject newest = null;
            for (JSONObject row : s.table("versi")) {
                newest = newest == null || row.getInt("id") > newest.getInt("id") ? row : newest;
            }
            boolean update = newest != null && compareVersions(newest.getString("versi"), c.param("versi")) > 0;
            return StubServer.ok().put("adaupdate", update ? "y" : "t")
                    .put("versiterbaru", newest == null ? c.param("versi") : newest.getString("versi"))
                    .put("keterangan", update ? newest.getString("keterangan") : "")
                    .put("harusupdate", update ? newest.getString("harusupdate") : "t");
        });

        s.route("GET", "/v321/pegawai/foto", c -> photo(s, c.pegawai));
        s.route("GET", "/v321/pegawai/foto/_thumb", c -> photo(s, c.pegawai));
        StubServer.Handler colleague = c -> {
            JSONObject pegawai = s.find("pegawai", "id", c.param("pid"));
            return pegawai != null && sameCompany(c, pegawai.getInt("idperusahaan")) ? photo(s, pegawai) : null;
        };
        s.route("GET", "/v321/pegawai/foto/{cid}/{pid}", colleague);
        s.route("GET", "/v321/pegawai/foto/{cid}/{pid}/_thumb", colleague);
        StubServer.Handler logPhoto = c -> {
            JSONObject log = s.find("logabsen", "id", c.param("id"));
            JSONObject owner = log == null ? null : s.find("pegawai", "id", log.getInt("idpegawai"));
            return owner != null && sameCompany(c, owner.getInt("idperusahaan")) && log.has("foto")
                    ? StubServer.png(log.getString("foto")) : null;
        };
        s.route("GET", "/v321/logabsen/{id}/{cid}", logPhoto);
        s.route("GET", "/v321/logabsen/{id}/{cid}/_thumb", logPhoto);
        s.route("GET", "/v321/perusahaan/logo/employee_app",
                c -> StubServer.png(s.find("perusahaan", "id", c.idPerusahaan()).getString("logo")));
    }

    /** The address names the caller's company, and the row belongs to it. */
    static boolean sameCompany(StubServer.Call c, int idPerusahaan) throws JSONException {
        return c.param("cid").equals(String.valueOf(idPerusahaan)) && c.idPerusahaan() == idPerusahaan;
    }

    /** The employee's photo: uploaded, or the seed's colour; null (404) when there is none. */
    private static StubServer.Binary photo(StubServer s, JSONObject pegawai) throws JSONException {
        StubServer.Binary uploaded = s.files.get("pegawai/" + pegawai.getInt("id"));
        return uploaded != null || pegawai.optString("foto").isEmpty() ? uploaded : StubServer.png(pegawai.getString("foto"));
    }

    /** Swap requests other employees made to this one that still wait for an answer. */
    private static int swapRequests(StubServer s, int idPegawai) throws JSONException {
        int jumlah = 0;
        for (JSONObject row : s.select("jadwalshifttukar", "idpegawai_b", idPegawai)) {
            jumlah += row.getString("status").equals("w") ? 1 : 0;
        }
        return jumlah;
    }

    /** Dotted versions compared part by part as numbers ("3.10" is newer than "3.9"). */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * The month so far of one employee, from the day recaps since the start of work up to today:
     * today counts only once checked in (a missing check-in is not an absence until tomorrow).
     */
    private static JSONObject month(StubServer s, JSONObject pegawai) throws JSONException {
        String today = StubServer.date(0);
        long dijadwalkan = 0, hadir = 0, masukKerja = 0, terlambat = 0, terlambatLama = 0, tidakMasuk = 0;
        long pulangAwal = 0, pulangAwalLama = 0, lamaKerja = 0, lamaLembur = 0;
        JSONArray grafik = new JSONArray();
        for (String day : Kehadiran.month(today.substring(2, 4) + today.substring(5, 7))) {
            JSONObject rekap = Kehadiran.rekap(s, pegawai, day);
            boolean masuk = rekap.getString("masukkerja").equals("y");
            boolean dihitung = day.compareTo(pegawai.getString("tanggalmasuk")) >= 0
                    && (day.compareTo(today) < 0 || day.equals(today) && masuk);
            long telat = 0;
            if (dihitung) {
                boolean terjadwal = rekap.getString("jadwalmasukkerja").equals("y");
                dijadwalkan += terjadwal ? 1 : 0;
                hadir += terjadwal && masuk ? 1 : 0;
                tidakMasuk += terjadwal && !masuk ? 1 : 0;
                masukKerja += masuk ? 1 : 0;
                telat = terjadwal && masuk ? Math.max(0, -rekap.getLong("selisihmasuk")) : 0;
                terlambat += telat > 0 ? 1 : 0;
                terlambatLama += telat;
                long awal = terjadwal && !rekap.getString("waktukeluar").isEmpty() ? Math.max(0, -rekap.getLong("selisihkeluar")) : 0;
                pulangAwal += awal > 0 ? 1 : 0;
                pulangAwalLama += awal;
                lamaKerja += rekap.getLong("lamakerja");
                lamaLembur += rekap.getLong("lamalembur");
            }
            long lama = dihitung ? rekap.getLong("lamakerja") : 0;
            grafik.put(new JSONObject().put("tanggal", day)
                    .put("lama_kerja", String.format(java.util.Locale.US, "%.2f", lama / 3600.0))
                    .put("terlambat", String.format(java.util.Locale.US, "%.2f", telat / 3600.0))
                    .put("total_lama", (Math.max(lama, rekap.getLong("jadwallamakerja")) + 3599) / 3600));
        }
        return new JSONObject().put("kehadiran", dijadwalkan == 0 ? 100 : Math.round(100.0 * hadir / dijadwalkan))
                .put("terlambat", terlambat).put("tidakmasuk", tidakMasuk)
                .put("lamakerja_waktu", String.format(java.util.Locale.US, "%d:%02d", lamaKerja / 3600, lamaKerja % 3600 / 60))
                .put("grafik", grafik)
                .put("detail", new JSONObject().put("masukkerja", masukKerja).put("lamakerja", lamaKerja)
                        .put("terlambat", terlambat).put("terlambatlama", terlambatLama)
                        .put("pulangawal", pulangAwal).put("pulangawallama", pulangAwalLama).put("lamalembur", lamaLembur));
    }

    private static JSONObject dashboard(StubServer s, JSONObject pegawai) throws JSONException {
        JSONObject month = month(s, pegawai);
        // the rank in the company: 1 + the colleagues with a better attendance this month, or as
        // good an attendance and less time late
        int peringkat = 1;
        for (JSONObject other : s.select("pegawai", "idperusahaan", pegawai.getInt("idperusahaan"))) {
            JSONObject theirs = other == pegawai ? month : month(s, other);
            int d = Long.compare(theirs.getLong("kehadiran"), month.getLong("kehadiran"));
            peringkat += d > 0 || d == 0 && theirs.getJSONObject("detail").getLong("terlambatlama")
                    < month.getJSONObject("detail").getLong("terlambatlama") ? 1 : 0;
        }
        String today = StubServer.date(0);
        List<JSONObject> logs = Kehadiran.logs(s, pegawai.getInt("id"), today);
        JSONArray absenTerakhir = new JSONArray();
        for (int i = logs.size() - 1; i >= 0; i--) {
            JSONObject log = logs.get(i);
            absenTerakhir.put(new JSONObject().put("id", log.getInt("id")).put("masukkeluar", log.getString("masukkeluar"))
                    .put("alasan", log.getString("alasan")).put("waktu", log.getString("waktu")));
        }
        List<JSONObject> libur = new ArrayList<>();
        for (JSONObject row : s.select("harilibur", "idperusahaan", pegawai.getInt("idperusahaan"))) {
            if (row.getString("tanggalakhir").compareTo(today) >= 0) {
                libur.add(row);
            }
        }
        libur.sort((a, b) -> a.optString("tanggalawal").compareTo(b.optString("tanggalawal")));
        JSONArray hariLibur = new JSONArray();
        for (JSONObject row : libur) {
            hariLibur.put(new JSONObject().put("tanggalawal", row.getString("tanggalawal"))
                    .put("tanggalakhir", row.getString("tanggalakhir")).put("keterangan", row.getString("keterangan")));
        }
        JSONObject answer = StubServer.ok().put("namapegawai", pegawai.getString("nama")).put("idpegawai", pegawai.getInt("id"))
                .put("atribut", pegawai.getString("atribut")).put("jenisjamkerja", pegawai.getString("jenisjamkerja"))
                .put("removeads", pegawai.getString("removeads")).put("sisacuti", pegawai.getInt("cuti"))
                .put("adajadwalshifttukar", swapRequests(s, pegawai.getInt("id")))
                .put("kehadiran", month.getLong("kehadiran")).put("peringkat", peringkat)
                .put("terlambat", month.getLong("terlambat")).put("tidakmasuk", month.getLong("tidakmasuk"))
                .put("lamakerja_waktu", month.getString("lamakerja_waktu"))
                .put("absenterakhir", absenTerakhir).put("grafik", month.getJSONArray("grafik"))
                .put("harilibur", hariLibur).put("detailperingkat", new JSONArray().put(month.getJSONObject("detail")));
        for (String flag : FLAGS) {
            answer.put(flag, pegawai.getString(flag));
        }
        return answer;
    }
}
