/*
 * Feeds known PCM through the generator that AudioFactory picks for a file's extension, in the
 * block size the processor uses, and parses the written bytes back. It checks MP3 frame headers,
 * AAC ADTS headers with their payloads, and the 44-byte WAV header. The WAV header is also
 * compared with the headers built by RecordingVariable and AudioUtil. generate calls
 * flushAndCloseData before reading the file.
 */
package com.iflytek.plugin.speech.audio;

import com.iflytek.mobilex.recorder.AudioUtil;
import com.iflytek.nllp.util.ise.entity.RecordingVariable;
import com.iflytek.plugin.speech.AudioFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The files each format's generator writes from 16 kHz 16-bit mono PCM
 */
@RunWith(RobolectricTestRunner.class)
public class AudioGeneratorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the PCM in the 1280-byte blocks the processor hands on, and returns the file
     */
    private byte[] generate(String name, byte[] pcm) throws Exception {
        File file = new File(folder.getRoot(), name);
        AudioGenerator generator = AudioFactory.create(file.getPath());
        // A 3000-byte input is written as blocks of 1280, 1280 and 440 bytes; only the last block
        // is shorter.
        for (int offset = 0; offset < pcm.length; offset += 1280) {
            generator.write(Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + 1280)));
        }
        generator.flushAndCloseData();
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] tone(int samples) {
        // Each sample is a little-endian 16-bit value of a 440 Hz sine at 16 kHz with amplitude
        // 8000, so the buffer holds samples × 2 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        return pcm.array();
    }

    @Test
    public void mp3IsAChainOfMpeg2LayerThreeFramesAt32Kbps() throws Exception {
        byte[] mp3 = generate("a.mp3", tone(16000));
        int frames = 0;
        for (int offset = 0; offset < mp3.length; frames++) {
            // sync, MPEG-2, layer III, no CRC; 32 kbps, 16 kHz
            assertEquals("frame " + frames, 0xFFF3, ((mp3[offset] & 0xff) << 8) | (mp3[offset + 1] & 0xff));
            // The 0xfc mask drops the padding and private bits; 0x48 then holds bitrate index 4
            // and sample-rate index 2.
            assertEquals(0x48, mp3[offset + 2] & 0xfc);
            // For MPEG-2 layer III, a frame is 72·32000/16000 = 144 bytes, plus 1 when the padding
            // bit (bit 1 of the third byte) is set.
            offset += 144 + ((mp3[offset + 2] >> 1) & 1);
        }
        // a second of audio in frames of 576 samples, with the encoder's delay
        assertTrue(String.valueOf(frames), frames >= 16000 / 576 && frames <= 16000 / 576 + 4);
    }

    @Test
    public void aacFramesEachCarryTheirAdtsHeaderAndTheLastIsPaddedWithSilence() throws Exception {
        // 3000 bytes of 0x11 do not fill a whole number of 2048-byte frames, which forces padding.
        byte[] pcm = new byte[3000];
        Arrays.fill(pcm, (byte) 0x11);
        // Robolectric's codec hands its input on as it is: the payloads are the PCM
        byte[] aac = generate("a.aac", pcm);
        ByteBuffer payload = ByteBuffer.allocate(aac.length);
        for (int offset = 0; offset < aac.length; ) {
            assertEquals(0xFFF1, ((aac[offset] & 0xff) << 8) | (aac[offset + 1] & 0xff));
            // AAC LC, 16 kHz (index 8), mono
            assertEquals(0x60, aac[offset + 2] & 0xff);
            // The top two bits of the fourth byte are the low bits of the channel configuration;
            // 0x40 gives 1.
            assertEquals(0x40, aac[offset + 3] & 0xc0);
            // The 13-bit frame length spans bytes 3 to 5 and includes the 7-byte header, so the
            // payload is length − 7 bytes.
            int length = ((aac[offset + 3] & 0x03) << 11) | ((aac[offset + 4] & 0xff) << 3) | ((aac[offset + 5] & 0xff) >> 5);
            payload.put(aac, offset + 7, length - 7);
            offset += length;
        }
        // The 3000 bytes fill one 2048-byte frame and 952 bytes of a second; the remaining 1096
        // bytes of that frame are zeros.
        byte[] expected = new byte[2 * 2048];
        Arrays.fill(expected, 0, 3000, (byte) 0x11);
        assertArrayEquals(expected, Arrays.copyOf(payload.array(), payload.position()));
    }

    @Test
    public void wavHasTheHeaderOfItsDataAndRecordingsShareIt() throws Exception {
        byte[] pcm = tone(1000);
        byte[] wav = generate("a.wav", pcm);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is 36 plus the data size, here 1000 samples × 2 = 2000 bytes.
        assertEquals(36 + 2000, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // The byte rate is 16000 · 1 channel · 2 bytes = 32000, and the block align that follows
        // is 2.
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(2000, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));

        // Both header builders must produce the same 44 bytes as the generator for 2000 bytes of
        // data; RecordingVariable is given 2000, 2036, 16000, 1 and 32000.
        assertArrayEquals(Arrays.copyOf(wav, 44), new RecordingVariable().getAudioHeader(2000, 2036, 16000, 1, 32000));
        assertArrayEquals(Arrays.copyOf(wav, 44), AudioUtil.getWaveFileHeader(2000, 16000, 1, 16));
    }
}
