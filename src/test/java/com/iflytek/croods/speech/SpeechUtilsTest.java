/*
 * Checks the speech helpers: parsing one dictation result, merging partial results that later
 * results correct, reading a missing file, and rebuilding the identity verifier after destroy. The
 * result helper gives every word a second candidate "x", so a passing test shows that only the
 * first candidate is used.
 */
package com.iflytek.croods.speech;

import android.content.Context;

import com.iflytek.cloud.IdentityVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SpeechUtilsTest {

    /**
     * result(1, "apd", 0, 0, "今天") builds
     * {"sn":1,"pgs":"apd","rg":[0,0],"ws":[{"cw":[{"w":"今天"},{"w":"x"}]}]}.
     */
    private static String result(int sn, String pgs, int from, int to, String... words) {
        StringBuilder ws = new StringBuilder();
        for (String word : words) {
            ws.append(ws.length() == 0 ? "" : ",").append("{\"cw\":[{\"w\":\"").append(word).append("\"},{\"w\":\"x\"}]}");
        }
        return "{\"sn\":" + sn + ",\"pgs\":\"" + pgs + "\",\"rg\":[" + from + "," + to + "],\"ws\":[" + ws + "]}";
    }

    @Test
    public void aResultsTextIsTheFirstCandidateOfEachWord() {
        assertEquals("今天天气", SpeechUtils.parseIatResult(result(1, "apd", 0, 0, "今天", "天气")));
        // Text that is not JSON gives an empty string.
        assertEquals("", SpeechUtils.parseIatResult("not json"));
    }

    @Test
    public void correctedResultsReplaceTheRangeTheyName() {
        // The same map is passed to every call, so the results for each sn build up across the
        // calls.
        Map<String, String> results = new LinkedHashMap<>();
        assertEquals("今天", SpeechUtils.parseFixedResult(results, result(1, "apd", 0, 0, "今天")));
        assertEquals("今天田七", SpeechUtils.parseFixedResult(results, result(2, "apd", 0, 0, "田七")));
        // sn 3 is "rpl" with range 2 to 2, so it replaces sn 2's "田七" with "天气很好", giving "今天" +
        // "天气很好".
        assertEquals("今天天气很好", SpeechUtils.parseFixedResult(results, result(3, "rpl", 2, 2, "天气", "很好")));
        // Unparseable text changes nothing and returns the current merged text.
        assertEquals("今天天气很好", SpeechUtils.parseFixedResult(results, "not json"));
        // The range 1 to 3 covers every earlier result, so sn 4's text replaces the whole
        // sentence.
        assertEquals("明天天气很好", SpeechUtils.parseFixedResult(results, result(4, "rpl", 1, 3, "明天天气很好")));
    }

    @Test
    public void aFileThatCantBeReadGivesNull() {
        assertNull(SpeechUtils.file2byte("/no/such/file.pcm"));
    }

    @Test
    public void aVerifierCreatedAfterDestroyHasALiveEngine() {
        Context context = RuntimeEnvironment.getApplication();
        SpeechManager.getInstance().init(context, "app");
        SpeechManager.getInstance().getIsv().destroy();
        SpeechManager.getInstance().init(context, "app");
        // After a second init, the manager must hold the verifier that createVerifier returns now,
        // not the destroyed one.
        assertSame(IdentityVerifier.createVerifier(context, null), SpeechManager.getInstance().getIsv().getVerifier());
    }
}
