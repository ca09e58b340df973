package de.taldania.spgtm.mfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.server.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyntaxCheckTest {

    @Test
    void shippedSampleIsClean() throws Exception {
        StringBuilder out = new StringBuilder();
        assertEquals(0, TestServer.run(new File("."), out, SyntaxCheck.class.getName(), "mfs/SAMPLE.mfs"), out.toString());
        assertEquals("", out.toString().trim());
    }

    @Test
    void badSourceReportsItsLinesAndMissingInputGivesItsCodes(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("BAD.mfs");
        Files.writeString(bad, String.join("\n",
                "BADFMT   FMT",
                "         DEV   TYPE=(3270,2),FEAT=IGNORE",
                "FIELD1   DFLD  LTH=8",
                "         FMTEND",
                "         END", ""));
        StringBuilder out = new StringBuilder();
        assertEquals(1, TestServer.run(new File("."), out, SyntaxCheck.class.getName(), bad.toString()));
        assertTrue(out.toString().contains("BAD.mfs 3: POS not found"), out.toString());

        out.setLength(0);
        assertEquals(3, TestServer.run(new File("."), out, SyntaxCheck.class.getName(), dir.resolve("none.mfs").toString()));
        assertTrue(out.toString().contains("does not exist"), out.toString());

        out.setLength(0);
        assertEquals(2, TestServer.run(new File("."), out, SyntaxCheck.class.getName()));
        assertTrue(out.toString().contains("usage"), out.toString());
    }
}
