/*
 * parseIatResult turns one recognizer result into text. parseFixedResult keeps a caller-owned map
 * from sn to that text, removes the entries a "rpl" result replaces, and rebuilds the whole text
 * from the map on each call. file2byte reads a whole file into memory.
 */
package com.iflytek.croods.speech;

import com.iflytek.mobilex.utils.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Dictation results and audio files. A result is the recognizer's JSON:
 * {"sn":2,"ls":false,"pgs":"rpl","rg":[1,1],"ws":[{"cw":[{"w":"你好"}]}]}: sn numbers the results
 * of a session, ws holds the words (the first candidate of each counts), and with dynamic
 * correction pgs "rpl" says the result replaces results rg[0] to rg[1].
 */
public class SpeechUtils {

    /**
     * @return the text of one result, "" when it is not a result
     */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // Only the first candidate of each word counts; e.g. ws
                // [{"cw":[{"w":"a"},{"w":"x"}]},{"cw":[{"w":"b"}]}] gives "ab".
                text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            // the words read so far
        }
        // If parsing fails partway, the words read before the failure are returned.
        return text.toString();
    }

    /**
     * Adds one result to a session's results (keyed by sn, in order), replacing those it corrects.
     *
     * @return the session's whole text so far
     */
    public static String parseFixedResult(Map<String, String> results, String json) {
        try {
            JSONObject result = new JSONObject(json);
            // optString gives "" when pgs is missing, so results without dynamic correction only
            // add their own entry.
            if ("rpl".equals(result.optString("pgs"))) {
                JSONArray range = result.getJSONArray("rg");
                for (Iterator<String> it = results.keySet().iterator(); it.hasNext(); ) {
                    int sn = Integer.parseInt(it.next());
                    // Inclusive range; e.g. stored sn 1, 2 and 3 with a result sn 4 and rg [2,3]
                    // leave 1, and adding 4 gives text of 1 followed by 4.
                    if (sn >= range.getInt(0) && sn <= range.getInt(1)) {
                        it.remove();
                    }
                }
            }
            // sn is stored as a string key, and the returned text follows the map's iteration
            // order, so callers need a map that iterates in sn order.
            results.put(String.valueOf(result.getInt("sn")), parseIatResult(json));
        } catch (JSONException | NumberFormatException e) {
            // not a result: the text stays as it was
        }
        StringBuilder text = new StringBuilder();
        for (String part : results.values()) {
            text.append(part);
        }
        return text.toString();
    }

    /**
     * @return the file's bytes, null when it can't be read
     */
    public static byte[] file2byte(String path) {
        File file = new File(path);
        // A missing file has length 0; the stream constructor then throws, so the method returns
        // null rather than an empty array.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // The file ended before its reported length, so null is returned instead of a
                // partial array.
                if (n < 0) {
                    return null;
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            StreamUtils.close(in);
        }
    }
}
