/*
 * Static helpers that locate downloaded files and verify them. checkMD5, checkSignedSHA1 and
 * checkSize pass when their expected value is empty or not positive, and fail for a missing file
 * or any exception. getDownloadPath builds a path under the app's external Downloads directory
 * from a subdirectory and the URL's last path segment, returning "" after a toast when either is
 * unavailable. toHex gives the lowercase two-digit hex that both hash checks compare.
 */
package com.pelrovo.andsdk.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

class FileUtils {

    static boolean checkMD5(Context context, File file, String md5) {
        // No expected hash means the check is skipped and passes.
        if (TextUtils.isEmpty(md5)) {
            return true;
        }
        if (file == null || !file.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 8 KB chunks so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // Case-insensitive after trimming the expected value, so "AB12 " matches the lowercase
            // "ab12".
            return toHex(digest.digest()).equalsIgnoreCase(md5.trim());
        } catch (Exception e) {
            Logger.w("md5 check error", e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static boolean checkSignedSHA1(Context context, File file, String signedSHA1) {
        if (TextUtils.isEmpty(signedSHA1)) {
            return true;
        }
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Reads signing certificates from the archive without installing it; no info or no
            // signatures fails the check.
            PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (info == null || info.signatures == null || info.signatures.length == 0) {
                return false;
            }
            // Colons are dropped so a fingerprint written "AA:BB" matches plain hex "aabb".
            String expected = signedSHA1.replace(":", "").trim();
            // Passes if any single signature in the archive matches.
            for (Signature signature : info.signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA1");
                String actual = toHex(digest.digest(signature.toByteArray()));
                if (actual.equalsIgnoreCase(expected)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Logger.w("signature check error", e);
            return false;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff maps the signed byte to 0..255, so byte -1 prints "ff"; %02x pads 10 to
            // "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static String getDownloadPath(Context c, String fileDir, String downloadUrl) {
        String fileName = getFileName(downloadUrl);
        if (TextUtils.isEmpty(fileName)) {
            Toast.makeText(c, R.string.download_failed_url_error, Toast.LENGTH_SHORT).show();
            return "";
        }
        File fileDirectory = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (fileDirectory == null) {
            Toast.makeText(c, R.string.download_failed_no_sdcard, Toast.LENGTH_SHORT).show();
            return "";
        }
        String path = fileDirectory.getPath();
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(c, R.string.download_failed_no_sdcard, Toast.LENGTH_SHORT).show();
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(fileDirectory.getPath());

        if (!path.endsWith("/")) {
            sb.append("/");
        }

        if (fileDir.startsWith("/")) {
            sb.append(fileDir.substring(1));
        } else {
            sb.append(fileDir);
        }

        if (!fileDir.endsWith("/")) {
            sb.append("/");
        }

        sb.append(fileName);
        return sb.toString();
    }

    static String getFileName(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return "";
        }
        Uri uri = Uri.parse(downloadUrl);
        if (uri == null) {
            return "";
        }
        return uri.getLastPathSegment();
    }

    static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File f = new File(path);
        f.delete();
    }

    static boolean checkSize(Context context, File file, long size) {
        // A non-positive size means no expected size and passes; otherwise the byte length must
        // match exactly.
        if (size <= 0) {
            return true;
        }
        return file != null && file.isFile() && file.length() == size;
    }
}
