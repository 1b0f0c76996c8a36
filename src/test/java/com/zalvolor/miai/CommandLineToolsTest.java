package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvolor.miai.utils.FileComparator;
import com.zalvolor.miai.utils.InNumerals5Digits;
import com.zalvolor.miai.utils.TestXPath;
import com.zalvolor.miai.utils.XFormUtils;
import com.zalvolor.miai.utils.XMLParserHelper;
import com.zalvolor.miai.utils.XSLTransform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FileComparator, InNumerals5Digits and the command-line mains on the sample of stubs/samples. */
public class CommandLineToolsTest {
    static final String XML = "stubs/samples/bible_sample.xml";

    static final String XSL = "stubs/samples/verses.xsl";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File file(String name, String text) throws IOException {
        return Files.writeString(new File(folder.getRoot(), name).toPath(), text).toFile();
    }

    /** What main prints for these arguments. */
    static String run(Class<?> cls, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            cls.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString("UTF-8");
    }

    @Test
    public void fileComparatorOrdersByLengthThenContent() throws IOException {
        File bb = file("1", "bb");
        File a = file("2", "a");
        File ab = file("3", "ab");
        List<File> files = Arrays.asList(bb, ab, null, a);
        files.sort(new FileComparator());
        assertEquals(Arrays.asList(null, a, ab, bb), files);
        assertEquals(0, new FileComparator().compare(ab, file("4", "ab")));
        try {
            new FileComparator().compare(a, folder.getRoot());
            throw new AssertionError("a directory was compared");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void inNumeralsReadsNumberWordsUpToFiveDigits() throws Exception {
        InNumerals5Digits numbers = new InNumerals5Digits();
        assertEquals(99999, numbers.inNumerals("ninety nine thousand nine hundred ninety nine"));
        assertEquals(65, numbers.inNumerals("sixty five"));
        assertEquals(305, numbers.inNumerals("three hundred five"));
        assertEquals(12000, numbers.inNumerals("twelve thousand"));
        assertEquals(2042, numbers.inNumerals("two thousand forty two"));
        assertEquals(10500, numbers.inNumerals("ten thousand five hundred"));
        assertEquals(0, numbers.inNumerals("purple"));
        assertEquals("99999", run(InNumerals5Digits.class).trim());
        assertEquals("25003", run(InNumerals5Digits.class, "twenty", "five", "thousand", "three").trim());
    }

    @Test
    public void xslTransformMainPrintsTheTransformOrItsError() throws Exception {
        String out = run(XSLTransform.class, XML, XSL);
        assertTrue(out, out.contains("Seeds 1:2 The rain came and dealt kindly with the young shoots.\n"));
        assertTrue(out, out.contains("Harvest 3:16 And the seeds for next year were kept dry in a jar.\n"));
        out = run(XSLTransform.class, XML, folder.getRoot() + "/none.xsl");
        assertTrue(out, out.contains("Invalid XSL Transform ["));
    }

    @Test
    public void xFormUtilsMainPrintsTheTransformAndWritesIt() throws Exception {
        try {
            String out = run(XFormUtils.class, XML, XSL);
            assertTrue(out, out.contains("Harvest 3:16 And the seeds for next year were kept dry in a jar.\n"));
            assertEquals("\n" + XFormUtils.getFileText("temp-out.xml") + "\n", out);
        } finally {
            new File("temp-out.xml").delete();
        }
    }

    @Test
    public void testXPathMainPrintsThePathBooksSearchAndVerse() throws Exception {
        String out = run(TestXPath.class, XML, "//bible/testament[1]/book[1]/chapter[1]/verse");
        // the xPath passed: book, chapter, verse and text of each node
        assertTrue(out, out.contains("Seeds 1 1 In spring the gardener set the seeds in rows.\nSeeds 1 2 The rain"));
        assertTrue(out, out.contains("<bible><book>Seeds</book>\n<book>Rain</book>\n<book>Roots</book>"));
        assertTrue(out, out.contains("1 verses found containing [kindly with]."));
        assertTrue(out, out.contains("\nHarvest\n"));
        assertTrue(out, out.contains("<verse number=\"16\">And the seeds for next year were kept dry in a jar.</verse>"));
    }

    @Test
    public void xmlParserHelperMainPrintsFirstValuesAndTheBookTitle() throws Exception {
        String out = run(XMLParserHelper.class, XML);
        assertTrue(out, out.contains("verse=In spring the gardener set the seeds in rows."));
        assertTrue(out, out.contains("{title=Seeds}"));
    }
}
