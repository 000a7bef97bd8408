/*
 * Collects image-picker options through chained setters and sends them as intent extras when
 * startPicker launches ImagePickerActivity, so setters take effect only if called before that
 * launch. Static helpers build a timestamped JPEG path under the public Pictures directory,
 * encrypt a whole file with AES/CBC using the key and IV read from KeyPrefs, and give a file's MD5
 * as zero-padded hex. Other static helpers each open an EmployeeDatabase, do one read or write,
 * and close it again. verifyPurchase decodes a Base64 X.509 RSA key and checks a Base64
 * SHA1withRSA signature over a string. Nested classes hold a named photo folder, a calendar date
 * with grid flags, and fixed attribute offsets and id arrays.
 */
package android.support.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alsalix.activity.ImagePickerActivity;
import com.alsalix.model.Photo;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.prefs.KeyPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

public class a_2 {


    private Activity activity;
    /**
     * Sent as the "mode" extra; the constructor sets 2, and setSingleMode is the only method that
     * changes it, to 1.
     */
    private int mode;
    /**
     * Sent as the "limit" extra; stays at the constructor's 99 because no setter touches it.
     */
    private int limit;
    private boolean showCamera;
    private String folderTitle;
    private String imageTitle;
    /**
     * setSelectedImages stores the caller's list reference, so changes the caller makes to that
     * list before startPicker are what gets sent.
     */
    private ArrayList<Photo> selectedImages;
    private boolean folderMode;
    private String imageDirectory;

    public a_2(Activity activity) {
        this.activity = activity;

        // The titles and directory name are resolved from the activity's string resources at
        // construction, so the activity must be able to resolve them at that point.
        mode = 2;
        limit = 99;
        showCamera = true;
        folderTitle = activity.getString(com.galvinor.employee.R.string.imagepickeractivity_label_folder);
        imageTitle = activity.getString(com.galvinor.employee.R.string.imagepickeractivity_label_titleselectimage);
        folderMode = false;
        imageDirectory = activity.getString(com.galvinor.employee.R.string.imagepickeractivity_label_imagedirectory);

        // Starts empty, so startPicker has a list to send even when setSelectedImages was never
        // called.
        selectedImages = new ArrayList<>();
    }


    /**
     * Change image capture mode to "single mode".
     *
     * @return this builder
     */
    public a_2 setSingleMode() {
        this.mode = 1;
        return this;
    }


    /**
     * @param showCamera set if you want to show the camera option in the image picker,
     *                   default is true
     * @return this builder
     */
    public a_2 setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }


    /**
     * @param folderTitle set title for selecting folder
     * @return this builder
     */
    public a_2 setFolderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
        return this;
    }


    /**
     * @param imageTitle set title for selecting image
     * @return this builder
     */
    public a_2 setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
        return this;
    }


    /**
     * @param selectedImages set images that have been selected from last time
     * @return this builder
     */
    public a_2 setSelectedImages(ArrayList<Photo> selectedImages) {
        this.selectedImages = selectedImages;
        return this;
    }


    /**
     * @param folderMode set true to open image picker as folder mode, default is false
     * @return this builder
     */
    public a_2 setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
        return this;
    }


    /**
     * @param imageDirectory set directory name where images will be stored
     * @return this builder
     */
    public a_2 setImageDirectory(String imageDirectory) {
        this.imageDirectory = imageDirectory;
        return this;
    }


    /**
     * Start image picker activity with request code.
     * After captured or selected, the result will return to onActivityResult method
     * in your activity.
     *
     * @param requestCode identity of this request
     */
    public void startPicker(int requestCode) {
        // Each extra key equals the field name; any receiver must read the same keys, so renaming
        // one here breaks the handoff.
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("limit", limit);
        intent.putExtra("showCamera", showCamera);
        intent.putExtra("folderTitle", folderTitle);
        intent.putExtra("imageTitle", imageTitle);
        intent.putParcelableArrayListExtra("selectedImages", selectedImages);
        intent.putExtra("folderMode", folderMode);
        intent.putExtra("imageDirectory", imageDirectory);
        // Each call sends the fields' current values, so one builder can launch the picker more
        // than once with different settings in between.
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Returns only a path and creates no file; the Pictures subfolder is made if missing, and null
     * comes back when mkdirs fails.
     */
    public static File createImageFile(String directoryName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), directoryName);
        if (!dir.exists()) {
            boolean isDirectoryCreated = dir.mkdirs();
            if (!isDirectoryCreated) {
                Log.d("TAG LOAD IMAGE", "Oops! Failed create "
                        + directoryName + " directory");
                return null;
            }
        }
        // The name is "IMG_", then date digits, an underscore, the time to the second, then
        // ".jpg"; two calls within the same second give the same path.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(dir.getPath() + File.separator + "IMG_" + timestamp + ".jpg");
    }

    /**
     * Returns true on success and false on any exception, such as a missing source, a null key or
     * IV from KeyPrefs, or a key or IV whose byte length AES rejects at init.
     */
    public static boolean encryptFile(Context context, String sourcePath, String targetPath) {
        try {
            IvParameterSpec iv = new IvParameterSpec(KeyPrefs.getIv(context).getBytes());
            SecretKeySpec ks = new SecretKeySpec(KeyPrefs.getKey(context).getBytes(), "AES");
            // PKCS5 padding rounds output up to the next 16-byte block and adds a full block when
            // already aligned: a 100-byte file becomes 112 bytes, a 32-byte file 48.
            Cipher cc = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The whole file at sourcePath is held in memory, and doFinal makes a second full-size
            // copy.
            byte[] read = FileUtils.readFileToByteArray(new File(sourcePath));
            cc.init(Cipher.ENCRYPT_MODE, ks, iv);
            byte[] encode = cc.doFinal(read);
            // The output at targetPath is written only after encryption succeeds; the file at
            // sourcePath is never changed.
            FileUtils.writeByteArrayToFile(new File(targetPath), encode);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened; a read error becomes a
     * RuntimeException, and the stream is closed in finally either way.
     */
    public static String computeMd5(File f) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            return null;
        }
        try {
            byte[] buffer = new byte[8192];
            int read = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] ba = digest.digest();
            // Signum 1 makes the digest an unsigned number so toString(16) has no minus sign, but
            // leading zero digits are dropped.
            BigInteger bi = new BigInteger(1, ba);
            // For a 16-byte MD5 the width is 16 << 1 = 32; a digest whose hex would begin "0a"
            // yields a 31-char string, which %32s pads with one space that becomes '0'.
            return String.format("%" + (ba.length << 1) + "s", bi.toString(16)).replace(' ', '0');
        } catch (IOException ex) {
            throw new RuntimeException("Unable to process file for MD5", ex);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The defaults are zero and empty strings; load returns whatever getPegawai gives, with the
     * database opened just before and closed just after that read.
     */
    public static class Preferences {
        public int idPerusahaan = 0;
        public int idPegawai = 0;
        public String nama = "";
        public String checksumPerusahaan = "";
        public String checksumPegawai = "";

        public static Preferences load(Context context) {
            EmployeeDatabase db = new EmployeeDatabase(context);
            db.open();
            Preferences p = db.getPegawai();
            db.close();
            return p;
        }
    }

    // Attribute indices and attribute id arrays
    public static final class Styleable {
        /**
         * The int constants are offsets into the id arrays below; those arrays are read by
         * position, so their entry order must not change.
         */
        public static final int indexThree = 3;
        public static final int indexFour = 4;
        public static final int indexFive = 5;
        public static final int indexSix = 6;
        public static final int indexSeven = 7;
        public static final int indexEight = 8;
        public static final int indexNine = 9;
        public static final int indexTen = 10;
        public static final int indexEleven = 11;
        public static final int indexZero = 0;
        public static final int indexOne = 1;
        public static final int firstZero = 0;
        public static final int firstOne = 1;
        public static final int firstTwo = 2;
        public static final int secondZero = 0;
        public static final int secondOne = 1;
        public static final int secondTwo = 2;
        public static final int secondThree = 3;
        public static final int secondFour = 4;
        public static final int secondFive = 5;
        public static final int thirdZero = 0;
        public static final int thirdOne = 1;
        public static final int thirdTwo = 2;
        public static final int thirdThree = 3;
        public static final int thirdFour = 4;
        public static final int thirdFive = 5;
        public static final int thirdSix = 6;
        public static final int thirdSeven = 7;
        public static final int thirdEight = 8;
        public static final int thirdNine = 9;
        public static final int fourthZero = 0;
        public static final int fourthOne = 1;
        public static final int fourthTwo = 2;
        public static final int[] styleableFirst = {16843173, 16843551, 2130968622};
        public static final int[] styleableSecond = {2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901};
        public static final int[] styleableThird = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968894, 2130968902, 2130968903, 2130968904, 2130969289};
        public static final int[] styleableFourth = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] styleableFifth = {16843173, 16844052};
    }

    /**
     * getImages hands out the internal list itself, so callers fill the folder by adding to it;
     * the name is fixed at construction.
     */
    public static class ImageFolder {

        private String name;
        private ArrayList<Photo> images;

        public ImageFolder(String name) {
            this.name = name;
            this.images = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public ArrayList<Photo> getImages() {
            return images;
        }
    }

    public static class CalendarDay {

        public int day;
        public int month;
        public int year;

        /**
         * Starts at -1 until a caller assigns a week.
         */
        public int week = -1;

        /**
         * Both flags start false; they mark a day shown in a month grid that belongs to the
         * following or preceding month.
         */
        public boolean isNextMonthDay = false;
        public boolean isLastMonthDay = false;

        public CalendarDay() {

        }

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * Compares only year, month and day; week and both flags are ignored, and a null argument
         * throws NullPointerException.
         */
        public boolean isSameDay(CalendarDay calendarData) {
            return calendarData.day == day && calendarData.month == month &&
                    calendarData.year == year;
        }

        @Override
        public String toString() {
            return "CalendarData{" +
                    "year=" + year +
                    ", month=" + month +
                    ", day=" + day +
                    ", week=" + week +
                    ", isNextMonthDay=" + isNextMonthDay +
                    ", isLastMonthDay=" + isLastMonthDay +
                    '}';
        }
    }

    /**
     * Each call opens its own database connection and closes it before returning the token.
     */
    public static String getAccessToken(Context context) {
        EmployeeDatabase db = new EmployeeDatabase(context);
        db.open();
        String result = db.getAccessTokenOnly();
        db.close();
        return result;
    }

    public static String getRefreshToken(Context context) {
        EmployeeDatabase db = new EmployeeDatabase(context);
        db.open();
        String result = db.getRefreshTokenOnly();
        db.close();
        return result;
    }

    /**
     * Both tokens are written in one updateTokens call on a freshly opened database that is closed
     * before returning.
     */
    public static String storeTokens(Context context, String accessToken, String refreshToken) {
        EmployeeDatabase db = new EmployeeDatabase(context);
        db.open();
        db.updateTokens(accessToken, refreshToken);
        db.close();
        // The refresh token is returned unchanged after both values are written.
        return refreshToken;
    }


    /**
     * A null or empty key, data or signature returns false before any decoding; a malformed key
     * does not return false but throws from decodePublicKey.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.e("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = a_2.decodePublicKey(base64PublicKey);
        return a_2.verifySignature(key, signedData, signature);
    }

    /**
     * A missing RSA provider becomes a RuntimeException and an invalid key spec an
     * IllegalArgumentException; invalid Base64 also throws IllegalArgumentException from
     * Base64.decode, and none of these is caught in verifyPurchase.
     */
    private static PublicKey decodePublicKey(String base64PublicKey) {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Bad Base64 in the signature is caught here and reported as false, unlike bad Base64
            // in the key.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("IABUtil/Security", "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, so the data must have been signed over
            // the same byte encoding for verify to succeed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e("IABUtil/Security", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("IABUtil/Security", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("IABUtil/Security", "Signature exception.");
        }
        // Reached only after one of the three caught exceptions, each logged and turned into
        // false.
        return false;
    }
}
