// Backend replacement, background area: each employee's location-tracker setting and the points the
// tracker sends, the push token, and the crash reports ACRA posts.
package com.galvinor.stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundApi {
    static void register(StubServer s) {
        // status on/off, interval in minutes, expired "yyyy-MM-dd HH:mm:ss"; no setting: off
        s.route("GET", "/v321/tracker/check", c -> {
            JSONObject tracker = s.find("tracker", "idpegawai", c.idPegawai());
            if (tracker == null) {
                return new JSONObject().put("status", "off").put("interval", 1).put("expired", "");
            }
            return new JSONObject().put("status", tracker.getString("status"))
                    .put("interval", tracker.getInt("interval")).put("expired", tracker.getString("expired"));
        });
        s.route("POST", "/v321/tracker/pending", c -> {
            JSONArray data = c.body.optJSONArray("data");
            if (data == null || data.length() == 0) {
                return StubServer.error("Tidak ada data lokasi");
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject titik = data.getJSONObject(i);
                s.insert("trackerpoint", new JSONObject().put("idpegawai", c.idPegawai()).put("waktu", titik.getString("waktu"))
                        .put("lat", titik.getDouble("lat")).put("lon", titik.getDouble("lon")));
            }
            return StubServer.ok();
        });
        s.route("PUT", "/v321/auth/pegawai", c -> {
            String gcmid = c.body.optString("gcmid");
            if (gcmid.isEmpty()) {
                return StubServer.error("Token kosong");
            }
            c.pegawai.put("gcmid", gcmid);
            return StubServer.ok().put("idperusahaan", c.idPerusahaan());
        });
        // ACRA posts the report's fields as a form (REPORT_ID, APP_VERSION_NAME, STACK_TRACE, ...)
        s.open("POST", "/v321/etc/crashreport/employee", c -> {
            if (c.body.length() == 0) {
                return StubServer.error("Laporan kosong");
            }
            s.insert("crashreport", new JSONObject(c.body.toString()));
            return StubServer.ok();
        });
    }
}
