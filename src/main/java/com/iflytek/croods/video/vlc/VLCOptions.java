/*
 * Builds the option list for a LibVLC instance and the per-media options for playback, and picks
 * the audio output module name. getLibOptions reads a settings holder and clamps or derives some
 * values from CPU specs through getDeblocking and getResampler. It then emits flags and their
 * values as separate strings. setMediaOptions works on one Media instead, combining caller flags
 * with the stored hardware_acceleration preference. The no-argument overloads all share one
 * default settings holder.
 */
package com.iflytek.croods.video.vlc;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.iflytek.mobilex.utils.AndroidVersion;

import java.io.File;
import java.util.ArrayList;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.libvlc.util.VLCUtil;

public class VLCOptions {

    private static final String TAG = "VLCConfig";
    private static Builder sDefaultBuilder = new Builder();

    /**
     * Holds the settings that getLibOptions and getAout read; this class only reads these fields,
     * so calls through the no-argument overloads always get these defaults.
     */
    private static class Builder {
        private boolean timeStreching = true;
        private String subTitleEncoding = "UTF-8";
        private boolean frameSkip = false;
        private String chromaFormat = "";
        private boolean enableVerboseMode = true;
        /**
         * A negative value asks getDeblocking to pick a level from the machine specs.
         */
        private int deblocking = -1;
        private int networkCacheValue = 10000;
        private int subTitleSize = 16;
        private boolean enableSubtitleBackgroud = false;
        private int subTitleColor = 0xFFFFFF;
        /**
         * -1 matches neither AOUT constant, so unless the device reports an output, getAout
         * returns the audiotrack module.
         */
        private int aout = -1;
    }

    public static ArrayList<String> getLibOptions(Context context) {
        return getLibOptions(context, sDefaultBuilder);
    }

    public static ArrayList<String> getLibOptions(Context context, Builder builder) {
        // Each flag such as --avcodec-skip-frame is followed directly by its value as a separate
        // entry, so the pairs must stay adjacent and in order.
        ArrayList<String> options = new ArrayList<>(50);
        boolean timeStrech = builder.timeStreching;
        String subtitlesEncoding = builder.subTitleEncoding;
        boolean frameSkip = builder.frameSkip;
        String chroma = builder.chromaFormat;
        if (chroma != null && chroma.equals("YV12")) {
            if (AndroidVersion.isBeforeGingerbread())
                // YV12 is unsupported on 2.2
                chroma =  "";
        }
        boolean verboseMode = builder.enableVerboseMode;
        // Set deblocking
        int deblocking = -1;
        try {
            deblocking = getDeblocking(builder.deblocking);
        } catch (NumberFormatException ignored) {}

        int networkCaching = builder.networkCacheValue;
        // Clamped to 0..60000; for example 90000 becomes 60000 and -5 becomes 0, and a result of 0
        // leaves out the --network-caching option below.
        if (networkCaching > 60000) networkCaching = 60000;
        else if (networkCaching < 0) networkCaching = 0;
        int subtitlesSize = builder.subTitleSize;
        int subtitlesColor = builder.subTitleColor;
        boolean hasBackgroud = builder.enableSubtitleBackgroud;

        // CPU intensive plugin, setting for slow devices
        options.add(timeStrech ? "--audio-time-stretch" : "--no-audio-time-stretch");
        options.add("--avcodec-skiploopfilter");
        options.add("" + deblocking);
        options.add("--avcodec-skip-frame");
        options.add(frameSkip ? "2" : "0");
        options.add("--avcodec-skip-idct");
        options.add(frameSkip ? "2" : "0");
        options.add("--subsdec-encoding");
        options.add(subtitlesEncoding); // "" for autodetection, default is "UTF-8"

        options.add("--stats");
        if (networkCaching > 0)
            options.add("--network-caching=" + networkCaching);

        // Configure chroma and audio resampler
        options.add("--androidwindow-chroma"); options.add(chroma != null ? chroma : "RV32");
        options.add("--audio-resampler");
        options.add(getResampler());

        // Configure Subtitles
        options.add("--freetype-rel-fontsize=" + subtitlesSize);
        options.add("--freetype-color=" + subtitlesColor);
        if (hasBackgroud)
            options.add("--freetype-background-opacity=128");
        else
            options.add("--freetype-background-opacity=0");

        // Configure keystore
        options.add("--keystore");
        // file_plaintext is used before Marshmallow and file_crypt from Marshmallow on.
        if (AndroidVersion.isBeforeMarshmallow())
            options.add("file_plaintext,none");
        else
            options.add("file_crypt,none");
        options.add("--keystore-file");
        options.add(new File(context.getDir("keystore", Context.MODE_PRIVATE), "file").getAbsolutePath());

        options.add(verboseMode ? "-vvv" : "-vv");
        return options;
    }

    /*
     * Audio output module name; the output detected for the device takes
     * precedence over the builder setting.
     */
    public static String getAout() {
        return getAout(sDefaultBuilder);
    }

    // PUBLIC PART

    public final static int HW_ACCELERATION_AUTOMATIC = -1;
    public final static int HW_ACCELERATION_DISABLED = 0;
    public final static int HW_ACCELERATION_DECODING = 1;
    public final static int HW_ACCELERATION_FULL = 2;

    public final static int AOUT_AUDIOTRACK = 0;
    public final static int AOUT_OPENSLES = 1;

    /**
     * Bit flags combined with OR for setMediaOptions; for example MEDIA_VIDEO | MEDIA_PAUSED is
     * 0x5, which keeps video and starts paused.
     */
    public final static int MEDIA_VIDEO = 0x01;
    public final static int MEDIA_NO_HWACCEL = 0x02;
    public final static int MEDIA_PAUSED = 0x4;
    public final static int MEDIA_FORCE_AUDIO = 0x8;

    public static void setMediaOptions(Media media, Context context, int flags) {
        boolean noVideo = (flags & MEDIA_VIDEO) == 0;
        boolean noHardwareAcceleration = (flags & MEDIA_NO_HWACCEL) != 0;
        boolean paused = (flags & MEDIA_PAUSED) != 0;

        int hardwareAcceleration = HW_ACCELERATION_AUTOMATIC;
        if (noHardwareAcceleration) hardwareAcceleration = HW_ACCELERATION_DISABLED;
        else try {
            // The preference is stored as a string defaulting to "-1", which means automatic; a
            // non-numeric value becomes disabled in the catch below.
            hardwareAcceleration = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(
                                    "hardware_acceleration", "-1"));
        } catch (NumberFormatException ignored) {
            hardwareAcceleration = HW_ACCELERATION_DISABLED;
        }
        // Set hardware acceleration if possible
        if (hardwareAcceleration == HW_ACCELERATION_DISABLED) {
            // Automatic, or any value other than 0, 1 and 2, matches no branch and leaves the
            // media's decoder setting untouched.
            media.setHWDecoderEnabled(false, false);
        } else if (hardwareAcceleration == HW_ACCELERATION_FULL || hardwareAcceleration == HW_ACCELERATION_DECODING) {
            media.setHWDecoderEnabled(true, true);
            // Decoding-only keeps the hardware decoder but adds the options that turn off direct
            // rendering for both MediaCodec and OMX IL.
            if (hardwareAcceleration == HW_ACCELERATION_DECODING) {
                media.addOption(":no-mediacodec-dr");
                media.addOption(":no-omxil-dr");
            }
        }

        // Set video/audio mode
        if (noVideo)
            media.addOption(":no-video");
        if (paused)
            media.addOption(":start-paused");
    }

    /**
     * A device-reported AUDIOTRACK or OPENSLES output overrides builder.aout. Otherwise
     * builder.aout decides, and only AOUT_OPENSLES gives opensles_android.
     */
    public static String getAout(Builder builder) {
        int aout = builder.aout;
        HWDecoderUtil.AudioOutput hwaout = HWDecoderUtil.getAudioOutputFromDevice();
        boolean prefOpenSLES = hwaout == HWDecoderUtil.AudioOutput.AUDIOTRACK || hwaout == HWDecoderUtil.AudioOutput.OPENSLES;
        if (prefOpenSLES)
            aout = hwaout == HWDecoderUtil.AudioOutput.OPENSLES ? AOUT_OPENSLES : AOUT_AUDIOTRACK;
        if (aout == AOUT_OPENSLES)
            return "opensles_android";
        return "android_audiotrack";
    }

    /**
     * A negative input is replaced by a CPU-based level. ARMv6 without ARMv7, or MIPS, gets 4.
     * More than two processors with frequency, or lacking that bogoMIPS, of at least 1200 gets 1.
     * Anything else gets 3. Values 0 to 4 pass through, and values above 4 become 3. For example,
     * -1 on four processors at frequency 1400 gives 1.
     */
    private static int getDeblocking(int deblocking) {
        int ret = deblocking;
        if (deblocking < 0) {
            /**
             * Set some reasonable default values
             */

            VLCUtil.MachineSpecs m = VLCUtil.getMachineSpecs();
            // Without machine specs the negative input is returned unchanged and used as the
            // deblocking value.
            if (m == null)
                return ret;
            if ((m.hasArmV6 && !(m.hasArmV7)) || m.hasMips) {
                ret = 4;
            }
            else if (m.frequency >= 1200 && m.processors > 2) {
                ret = 1;
            } else if (m.bogoMIPS >= 1200 && m.processors > 2) {
                ret = 1;
                Log.d(TAG, "Used bogoMIPS due to lack of frequency info");
            } else {
                ret = 3;
            }
        } else if (deblocking > 4) {
            ret = 3;
        }
        return ret;
    }

    /**
     * soxr when the specs are unknown or there are more than two processors; ugly on one- or
     * two-processor devices.
     */
    private static String getResampler() {
        VLCUtil.MachineSpecs m = VLCUtil.getMachineSpecs();

        return (m == null || m.processors > 2) ? "soxr" : "ugly";
    }
}
