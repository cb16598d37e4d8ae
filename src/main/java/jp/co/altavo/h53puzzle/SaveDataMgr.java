/*
 * Persists string values as one file per key under the app's private files directory. Init must
 * run first to set BasePath. Save, Load and Exists all go through resolve, which rejects keys
 * whose canonical path leaves that directory. Load returns the literal text "null" when the key is
 * missing, unreadable or rejected, or when the platform is older than API 20.
 */
package jp.co.altavo.h53puzzle;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SaveDataMgr {
    static Context sContext;
    static String BasePath;
    static void Init(Context c){
        sContext = c;
        BasePath = sContext.getFilesDir().getAbsolutePath() +"/";
    }
    static void Save(String Key, String Value){
        //内容の書き込み
        try {
            //パス全部を指定する場合は下記のメソッド
            File file = resolve(Key);
            if (file == null) {
                return;
            }
            // An existing file for the key is truncated and replaced; write errors are ignored.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(Value.getBytes());
            outputStream.close();
        } catch (IOException e) {
        }
    }

    static String Load(String Key){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) return "null";
        if(Exists(Key) == false){
            return "null";
        }
        //内容の読み込み
        try {
            File file = resolve(Key);
            if (file == null) {
                return "null";
            }
            final FileInputStream fis = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));

            String line;
            String all = "";
            // readLine drops line breaks, so a value saved as "a\nb" loads back as "ab".
            while ((line = r.readLine()) != null) {
                all = all + line;
            }

            fis.close();

            return all;
        } catch (IOException e) {
            e.printStackTrace();
            return "null";
        }
    }

    static Boolean Exists(String Key){
        File file = resolve(Key);
        return file != null && file.exists();
    }

    private static File resolve(String Key){
        try {
            // The separator is appended so that a sibling directory such as files2 fails the
            // prefix test; a key like "../x" canonicalizes outside the base and yields null.
            String base = new File(BasePath).getCanonicalPath() + File.separator;
            File file = new File(BasePath+Key);
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
        }
        return null;
    }
}
