package jp.belnonex.campuseme.tokoha.job;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import jp.belnonex.campuseme.tokoha.AppTestSupport;

public class SmokeTest extends AppTestSupport {
    @Test
    public void logsIn() throws Exception {
        assertNotNull(logIn("s0001", "pass0001"));
    }
}
