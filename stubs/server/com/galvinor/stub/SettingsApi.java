// Backend replacement, settings area: the uploaded profile photo, re-posting a date range, the
// payroll postings and their salary slips, and attaching the Data Capture app as a device.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class SettingsApi {
    static void register(StubServer s) {
        s.route("POST", "/v321/pegawai/foto", c -> {
            byte[] image = c.files.get("filename");
            if (image == null || image.length == 0) {
                return StubServer.error("Foto tidak ada");
            }
            s.files.put("pegawai/" + c.idPegawai(), new StubServer.Binary(image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image));
            return StubServer.ok();
        });
        s.route("POST", "/v321/cmd/posting_perpegawai", c -> {
            String awal = c.body.optString("tanggalawal");
            String akhir = c.body.optString("tanggalakhir");
            if (!awal.matches("\\d{4}-\\d\\d-\\d\\d") || !akhir.matches("\\d{4}-\\d\\d-\\d\\d")) {
                return StubServer.error("Tanggal tidak valid");
            }
            if (awal.compareTo(akhir) > 0) {
                return StubServer.error("Tanggal awal melewati tanggal akhir");
            }
            s.insert("posting", new JSONObject().put("idpegawai", c.idPegawai()).put("tanggalawal", awal)
                    .put("tanggalakhir", akhir).put("waktu", Kehadiran.format(System.currentTimeMillis(), Kehadiran.TIME)));
            return StubServer.ok();
        });
        s.route("GET", "/v321/dashboard-pegawai/getpayrollposting", c -> {
            List<JSONObject> postings = s.select("payrollposting", "idperusahaan", c.idPerusahaan());
            postings.sort((a, b) -> b.optString("tanggalawal").compareTo(a.optString("tanggalawal")));
            JSONArray data = new JSONArray();
            for (JSONObject p : postings) {
                data.put(new JSONObject().put("id", p.getInt("id")).put("tanggalawal", p.getString("tanggalawal"))
                        .put("tanggalakhir", p.getString("tanggalakhir")));
            }
            return StubServer.ok().put("data", data);
        });
        s.route("POST", "/v321/dashboard-pegawai/slipgaji", c -> {
            JSONObject posting = s.find("payrollposting", "id", c.body.optString("idpayrollposting"));
            if (posting == null || posting.getInt("idperusahaan") != c.idPerusahaan()) {
                return StubServer.error("Periode tidak ditemukan");
            }
            if (!c.pegawai.getString("password").equals(c.body.optString("password"))) {
                return StubServer.error("Kata sandi salah");
            }
            String name = "slipgaji-" + posting.getInt("id") + "-" + c.idPegawai() + ".pdf";
            return StubServer.ok().put("url", s.publish(name, new StubServer.Binary("application/pdf",
                    Pdf.document("Slip Gaji " + c.pegawai.getString("nama"), slip(s, c.pegawai, posting)))));
        });
        s.route("PATCH", "/v321/mesin/attach_from_employee", c -> {
            if (!c.pegawai.optString("employee_ijinkansambungdatacapture").equals("y")) {
                return StubServer.error("Pegawai tidak diizinkan menyambung Data Capture");
            }
            JSONObject mesin = s.insert("mesin", new JSONObject().put("idperusahaan", c.idPerusahaan()).put("idpegawai", c.idPegawai())
                    .put("deviceid", "dc-" + UUID.randomUUID()).put("accesstoken", "da-" + UUID.randomUUID())
                    .put("refreshtoken", "dr-" + UUID.randomUUID()).put("license", UUID.randomUUID().toString().replace("-", "")));
            mesin.put("devcode", "DC" + c.idPerusahaan() + "-" + mesin.getInt("id"));
            return StubServer.ok().put("devcode", mesin.getString("devcode")).put("deviceid", mesin.getString("deviceid"))
                    .put("accesstoken", mesin.getString("accesstoken")).put("refreshtoken", mesin.getString("refreshtoken"))
                    .put("license", mesin.getString("license"));
        });
    }

    /** The slip's lines: the employee, the period, the attendance of the period and the posted salary. */
    private static List<String> slip(StubServer s, JSONObject pegawai, JSONObject posting) throws JSONException {
        int terjadwal = 0;
        int masuk = 0;
        int terlambat = 0;
        long lembur = 0;
        for (String tanggal : Kehadiran.range(posting.getString("tanggalawal"), posting.getString("tanggalakhir"))) {
            JSONObject rekap = Kehadiran.rekap(s, pegawai, tanggal);
            terjadwal += rekap.getString("jadwalmasukkerja").equals("y") ? 1 : 0;
            masuk += rekap.getString("masukkerja").equals("y") ? 1 : 0;
            terlambat += rekap.getLong("selisihmasuk") < 0 ? 1 : 0;
            lembur += rekap.getLong("lamalembur");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Nama: " + pegawai.getString("nama") + " (" + pegawai.getString("atribut") + ")");
        lines.add("Periode: " + posting.getString("tanggalawal") + " s/d " + posting.getString("tanggalakhir"));
        lines.add("Hari terjadwal: " + terjadwal + ", hari masuk: " + masuk + ", terlambat: " + terlambat + " kali");
        lines.add("Lembur: " + lembur / 60 + " menit");
        lines.add("Gaji: Rp " + posting.getJSONObject("gaji").optLong(String.valueOf(pegawai.getInt("id"))));
        return lines;
    }
}
