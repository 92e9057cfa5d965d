package com.czt.mp3recorder.util;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Replaces com.czt.mp3recorder's LameUtil, a JNI wrapper around the native libmp3lame (not served,
 * and no native library loads here), with the pure-Java LAME port de.sciss:jump3r. Like the native
 * one it is a single encoder for the process. Its low-level API is used, since the port's
 * LameEncoder needs javax.sound, which Android lacks.
 */
public class LameUtil {

    private static Lame sLame;
    private static LameGlobalFlags sFlags;

    public static synchronized void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate,
                                         int quality) {
        close();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        Lame lame = new Lame();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
        bs.setModules(ga, mpg, version, vbr);
        id3.setModules(bs, version);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, version);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = outChannel;
        flags.in_samplerate = inSampleRate;
        flags.out_samplerate = outSampleRate;
        flags.brate = outBitrate;
        flags.quality = quality;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        lame.lame_init_params(flags);
        sLame = lame;
        sFlags = flags;
    }

    /**
     * @return the bytes of MP3 written to mp3buf, negative on error
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            left[i] = bufferLeft[i] << 16;
            right[i] = bufferRight[i] << 16;
        }
        return sLame.lame_encode_buffer_int(sFlags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * @return the bytes of the last frames written to mp3buf
     */
    public static synchronized int flush(byte[] mp3buf) {
        return sLame.lame_encode_flush(sFlags, mp3buf, 0, mp3buf.length);
    }

    public static synchronized void close() {
        if (sLame != null) {
            sLame.lame_close(sFlags);
            sLame = null;
            sFlags = null;
        }
    }
}
