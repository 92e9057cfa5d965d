/*
 * Turns a save path into an audio writer chosen by its extension. The extension is matched
 * case-insensitively against the AudioManager.AudioFormat constant names, and a path whose
 * extension matches none of them gets a PCM writer.
 */
package com.iflytek.plugin.speech;

import com.iflytek.mobilex.recorder.AudioManager;
import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.plugin.speech.audio.AacGenerator;
import com.iflytek.plugin.speech.audio.AudioGenerator;
import com.iflytek.plugin.speech.audio.Mp3Generator;
import com.iflytek.plugin.speech.audio.PcmGenerator;
import com.iflytek.plugin.speech.audio.WavGenerator;

import java.io.FileNotFoundException;

/**
 * 创建音频生成器
 */
public class AudioFactory {
    /**
     * 创建生成器，如果指定的文件没有后缀或者后缀不合法，会生成为pcm格式。
     */
    public static AudioGenerator create(String fileName) throws FileNotFoundException {
        // getAndCheckFormat returns only constant names, so valueOf cannot fail here. For example,
        // "rec.Mp3" gives "MP3" and an Mp3Generator.
        String strFormat = getAndCheckFormat(fileName);
        AudioManager.AudioFormat format = AudioManager.AudioFormat.valueOf(strFormat);
        AudioGenerator generator;
        switch (format) {
            case AAC:
                generator = new AacGenerator(fileName);
                break;
            case MP3:
                generator = new Mp3Generator(fileName);
                break;
            case WAV:
                generator = new WavGenerator(fileName);
                break;
            case PCM:
                generator = new PcmGenerator(fileName);
                break;
            // Reached by any AudioFormat constant other than the four above, which also get a PCM
            // writer.
            default:
                generator = new PcmGenerator(fileName);
        }
        return generator;
    }

    /**
     * 获取合法的后缀，如果不合法，会默认为pcm
     */
    private static String getAndCheckFormat(String fileName) {
        // Upper-casing makes the check case-insensitive, so "a.wav" and "a.WAV" both give "WAV".
        String format = FileUtils.getFileExtension(fileName).toUpperCase();
        boolean accept = false;
        AudioManager.AudioFormat[] values = AudioManager.AudioFormat.values();
        for (final AudioManager.AudioFormat value : values) {
            if (value.name().equals(format)) {
                accept = true;
                break;
            }
        }
        // An extension matching no constant name falls back to "PCM".
        if (!accept) {
            format = AudioManager.AudioFormat.PCM.name();
        }
        return format;
    }
}
