/*
 * Maps a file to one of nine integer type codes by its lowercased extension, checked against
 * suffix lists held in a static map keyed by category name. getFileType tests image, video, audio,
 * word, pdf, excel, ppt and txt in that order and returns the first hit, or TYPE_DEFAULT for a
 * null, missing or unmatched file.
 */
package com.iflytek.plugin.upload.utils;

import com.iflytek.mobilex.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileType {
    /**
     * Category name to accepted extensions, filled once by the static block below.
     */
    private static final Map<String, String[]> FILE_ENDINGS = new HashMap<String, String[]>();

    private static boolean checkEndsWithInStringArray(String str,
                                                      String[] strArr) {
        // Returns true at the first entry that is a suffix of str, and false for an empty array;
        // because it uses endsWith, the extension only has to end with an entry, not equal it.
        for (String s : strArr) {
            if (str.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    static {
        FILE_ENDINGS.put("txt",new String[]{"txt"});
        FILE_ENDINGS.put("word", new String[]{"doc","docx"});
        FILE_ENDINGS.put("excel", new String[]{"xls","xlsx"});
        FILE_ENDINGS.put("pdf", new String[]{"pdf"});
        FILE_ENDINGS.put("image", new String[]{"png", "gif", "jpg", "jpeg",
                "bmp"});
        FILE_ENDINGS.put("audio", new String[]{"mp3", "wav", "ogg", "midi"});
        FILE_ENDINGS.put("video", new String[]{"mp4", "rmvb", "avi", "flv",
                "3gp"});
        FILE_ENDINGS.put("apk", new String[]{"apk"});
        FILE_ENDINGS.put("pack", new String[]{"jar", "zip", "rar", "gz", "img"});
        FILE_ENDINGS.put("webtext", new String[]{"htm", "html", "php", "jsp"});
        FILE_ENDINGS.put("ppt", new String[]{"ppt","pptx"});
        FILE_ENDINGS.put("chm", new String[]{"chm"});
    }

    // default, other
    public static final int TYPE_DEFAULT = 0;
    // png, gif, jpg, jpeg, bmp
    public static final int TYPE_IMAGE = 1;
    // mp4, rmvb, avi, flv, 3gp
    public static final int TYPE_VIDEO = 2;
    // mp3, wav, ogg, midi
    public static final int TYPE_AUDIO = 3;
    // doc, docx
    public static final int TYPE_WORD = 4;
    // xls, xlsx
    public static final int TYPE_EXCEL = 5;
    //ppt, pptx
    public static final int TYPE_PPT = 6;
    //pdf
    public static final int TYPE_PDF = 7;
    //txt
    public static final int TYPE_TXT = 8;


    public static final int getFileType(File f) {
        // A path that does not exist is TYPE_DEFAULT even if its name has a known extension.
        if (f == null || !f.exists()) {
            return TYPE_DEFAULT;
        }
        // Lowercasing makes the match case-insensitive: Report.PDF yields pdf, which fails the
        // image, video, audio and word lists and returns TYPE_PDF (7).
        String ext = FileUtils.getFileExtension(f.getAbsolutePath()).toLowerCase();
        if (checkEndsWithInStringArray(ext, FILE_ENDINGS.get("image"))) {
            return TYPE_IMAGE;
        } else if (checkEndsWithInStringArray(ext, FILE_ENDINGS.get("video"))) {
            return TYPE_VIDEO;
        } else if (checkEndsWithInStringArray(ext, FILE_ENDINGS.get("audio"))) {
            return TYPE_AUDIO;
        } else if (checkEndsWithInStringArray(ext, FILE_ENDINGS.get("word"))) {
            return TYPE_WORD;
        } else if (checkEndsWithInStringArray(ext, FILE_ENDINGS.get("pdf"))) {
            return TYPE_PDF;
        } else if (checkEndsWithInStringArray(ext, FILE_ENDINGS.get("excel"))) {
            return TYPE_EXCEL;
        }else if (checkEndsWithInStringArray(ext, FILE_ENDINGS.get("ppt"))) {
            return TYPE_PPT;
        }else if (checkEndsWithInStringArray(ext, FILE_ENDINGS.get("txt"))) {
            return TYPE_TXT;
        }
        return TYPE_DEFAULT;
    }
}
