/*
 * Supplies ACRA with the key store used for HTTPS crash-report uploads: it loads a key store asset
 * in the platform default format, using a password decrypted at runtime by AesCipher.
 */
package com.galvinor.employee.helper;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import org.acra.security.KeyStoreFactory;

public class MyKeyStoreFactory implements KeyStoreFactory {

    @Override
    public KeyStore create(Context context) {
        KeyStore ks = null;
        try {
            AesCipher cipher = new AesCipher("c215f3a5fce3e86a", "cd73401c9e84196c");
            String sc = new String(cipher.decrypt("f6fed4d1a3d4d0d431b8309cb58e0501"));

            InputStream is = context.getAssets().open("smartpresence.bks");
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(is, sc.toCharArray());
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when decrypting, opening or loading fails; the stack trace is printed.
        return ks;
    }
}
