// Backend replacement, sign-in area: log in and out, token refresh, the per-employee encryption
// keys, password change and the forgotten-password steps.
package com.galvinor.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

final class AuthApi {
    static void register(StubServer s) {
        s.open("POST", "/v321/auth/pegawai/login", c -> {
            JSONObject pegawai = s.find("pegawai", "username", c.body.optString("username"));
            if (pegawai == null || !pegawai.getString("password").equals(c.body.optString("password"))) {
                return StubServer.error("Nama pengguna atau kata sandi salah");
            }
            return s.issueTokens(pegawai.getInt("id"), StubServer.ok()
                    .put("idperusahaan", pegawai.getInt("idperusahaan"))
                    .put("ekstra", keys(pegawai)));
        });
        s.open("POST", "/v321/auth/pegawai/refresh", c -> {
            int id = s.useRefreshToken(c.body.optString("refreshtoken"));
            if (id < 0) {
                c.status = 401;
                return StubServer.error("Refresh token tidak dikenal");
            }
            if (s.find("pegawai", "id", id).optString("aktif").equals("t")) {
                return StubServer.error("Akun pegawai tidak aktif");   // refused with 200, as the app reads it
            }
            return s.issueTokens(id, StubServer.ok());
        });
        s.route("GET", "/v321/cmd/extra", c -> StubServer.ok().put("extra", keys(c.pegawai)));
        s.route("GET", "/v321/auth/pegawai/logout", c -> {
            s.endTokens(c.idPegawai());
            return StubServer.ok();
        });
        s.route("PUT", "/v321/pegawai/changepwd", c -> {
            if (!c.pegawai.getString("password").equals(c.body.optString("old_pwd"))) {
                return StubServer.error("Kata sandi lama salah");
            }
            c.pegawai.put("password", c.body.getString("new_pwd"));
            return s.issueTokens(c.idPegawai(), StubServer.ok());
        });

        // forgotten password: a code is made (the message that would carry it is not sent here),
        // then either the ids from step one or the user name go with the code and the new password
        s.open("POST", "/v321/forgetpwd/pegawai", c -> {
            JSONObject pegawai = s.find("pegawai", "username", c.body.optString("username"));
            if (pegawai == null) {
                return StubServer.error("Nama pengguna tidak ditemukan");
            }
            pegawai.put("kodeverifikasi", String.format("%06d", new Random().nextInt(1000000)));
            return StubServer.ok().put("idpegawai", pegawai.getInt("id")).put("idperusahaan", pegawai.getInt("idperusahaan"));
        });
        s.open("PUT", "/v321/forgetpwd/pegawai", c -> {
            JSONObject pegawai = s.find("pegawai", "id", c.body.optString("idpegawai"));
            boolean same = pegawai != null && String.valueOf(pegawai.getInt("idperusahaan")).equals(c.body.optString("idperusahaan"));
            return newPassword(s, same ? pegawai : null, c);
        });
        s.open("PATCH", "/v321/forgetpwd/pegawai", c -> newPassword(s, s.find("pegawai", "username", c.body.optString("username")), c));
    }

    private static JSONObject newPassword(StubServer s, JSONObject pegawai, StubServer.Call c) throws JSONException {
        if (pegawai == null || !pegawai.has("kodeverifikasi") || !pegawai.getString("kodeverifikasi").equals(c.body.optString("kodeverifikasi"))) {
            return StubServer.error("Kode verifikasi salah");
        }
        pegawai.remove("kodeverifikasi");
        pegawai.put("password", c.body.getString("new_pwd"));
        s.endTokens(pegawai.getInt("id"));
        return StubServer.ok();
    }

    private static JSONObject keys(JSONObject pegawai) throws JSONException {
        return new JSONObject().put("iv", pegawai.getString("iv")).put("key", pegawai.getString("key"));
    }
}
