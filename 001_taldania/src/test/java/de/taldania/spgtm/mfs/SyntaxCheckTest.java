/*
 * Runs SyntaxCheck as its own program through TestServer.run and checks exit code and output for
 * the shipped sample, a bad source, a missing file and no arguments, then parses a source whose
 * PFK list defines keys 1 and 10 and reads the PFKEY field after setting a key byte.
 */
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
        // Exit code 0 and empty output mean the shipped sample passes; the output serves as the
        // failure message.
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
        // A missing file exits with 3, and a call without arguments exits with 2 and prints a
        // usage text.
        assertEquals(3, TestServer.run(new File("."), out, SyntaxCheck.class.getName(), dir.resolve("none.mfs").toString()));
        assertTrue(out.toString().contains("does not exist"), out.toString());

        out.setLength(0);
        assertEquals(2, TestServer.run(new File("."), out, SyntaxCheck.class.getName()));
        assertTrue(out.toString().contains("usage"), out.toString());
    }

    @Test
    void pfKeysWithOneAndTwoDigitsSetThePfkField(@TempDir Path dir) throws Exception {
        Path source = Files.writeString(dir.resolve("PFK.mfs"), String.join("\n",
                "PFKFMT   FMT",
                "         DEV   TYPE=(3270,2),FEAT=IGNORE,PFK=(PFKEY,1='HELP',10='EXIT')",
                "         DIV   TYPE=INOUT",
                "         DPAGE CURSOR=((1,2))",
                "NAME     DFLD  POS=(1,2),LTH=8",
                "         FMTEND",
                "PFKIN    MSG   TYPE=INPUT,SOR=(PFKFMT,IGNORE)",
                "         SEG",
                "         MFLD  PFKEY,LTH=8",
                "         MFLD  NAME,LTH=8",
                "         MSGEND",
                "         END", ""));
        Format format = MFSUtil.readMFSDescription(source.toFile());
        // The key byte 0xF1 must select the text bound to 1 in the PFK list, and 0x7A the text
        // bound to 10.
        format.setKey((byte) 0xF1);
        assertEquals("HELP", format.getInputMsg().getMField("PFKEY").getStringValue().trim());
        format.setKey((byte) 0x7A);
        assertEquals("EXIT", format.getInputMsg().getMField("PFKEY").getStringValue().trim());
    }
}
