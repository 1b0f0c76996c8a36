package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvolor.miai.utils.FileComparator;
import com.zalvolor.miai.utils.InNumerals5Digits;
import com.zalvolor.miai.utils.TestXPath;
import com.zalvolor.miai.utils.XFormUtils;
import com.zalvolor.miai.utils.XMLParserHelper;
import com.zalvolor.miai.utils.XSLTGenerate;
import com.zalvolor.miai.utils.XSLTransform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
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

    /** Whether this process still holds the file open. */
    static boolean open(File file) throws IOException {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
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
        assertFalse(open(ab));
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
    public void replaceNumbersGivesThreeDigitsAGroup() {
        assertEquals("205042", InNumerals5Digits.replaceNumbers("two hundred five thousand forty two"));
        assertEquals("015", InNumerals5Digits.replaceNumbers("fifteen"));
        assertEquals("019", InNumerals5Digits.replaceNumbers("nineteen"));
        assertEquals("115", InNumerals5Digits.replaceNumbers("one hundred fifteen"));
        assertEquals("119", InNumerals5Digits.replaceNumbers("one hundred and nineteen"));
        assertEquals("005000", InNumerals5Digits.replaceNumbers("five thousand"));
    }

    @Test
    public void xslTransformMainPrintsTheTransformOrItsError() throws Exception {
        String out = run(XSLTransform.class, XML, XSL);
        assertTrue(out, out.contains("Seeds 1:2 The rain came and dealt kindly with the young shoots.\n"));
        assertTrue(out, out.contains("Harvest 3:16 And the seeds for next year were kept dry in a jar.\n"));
        out = run(XSLTransform.class, XML, folder.getRoot() + "/none.xsl");
        assertTrue(out, out.contains("Invalid XSL Transform ["));

        // namespaced elements, through main and the three-argument method
        String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:b=\"urn:b\">"
                + "<xsl:output method=\"text\"/><xsl:template match=\"b:item\">found <xsl:value-of select=\".\"/></xsl:template></xsl:stylesheet>";
        String xml = file("ns.xml", "<b:list xmlns:b=\"urn:b\"><b:item>x</b:item></b:list>").getPath();
        out = run(XSLTransform.class, xml, file("ns.xsl", xsl).getPath());
        assertTrue(out, out.contains("found x"));
        out = new XSLTransform().transformFileContent(xml, xsl, true);
        assertTrue(out, out.contains("found x"));
    }

    @Test
    public void xFormUtilsMainPrintsTheTransformAndWritesIt() throws Exception {
        try {
            String out = run(XFormUtils.class, XML, XSL);
            assertTrue(out, out.contains("Harvest 3:16 And the seeds for next year were kept dry in a jar.\n"));
            assertEquals("\n" + XFormUtils.getFileText("temp-out.xml") + "\n", out);
            assertFalse(open(new File("temp-out.xml")));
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
        // only the file, or text that does not parse
        assertTrue(run(TestXPath.class, XML).contains("\nHarvest\n"));
        assertEquals("", new TestXPath().getXPathStringResponseFromStrings("<bible>", "//verse"));
        assertEquals("", new TestXPath().getFullXPathStringResponseFromStrings("<bible>", "//verse"));
    }

    @Test
    public void xmlParserHelperMainPrintsFirstValuesAndTheBookTitle() throws Exception {
        String out = run(XMLParserHelper.class, XML);
        assertTrue(out, out.contains("verse=In spring the gardener set the seeds in rows."));
        assertTrue(out, out.contains("{title=Seeds}"));
        // a parse that fails says so and leaves no attributes of the one before
        XMLParserHelper parser = new XMLParserHelper();
        Hashtable<String, String> title = new Hashtable<String, String>();
        title.put("title", "title");
        parser.parseXMLInput("<book title=\"Seeds\"/>", false, new Hashtable<String, String>(), title, "book");
        assertNull(parser.parseXMLInput("<book title=", false, new Hashtable<String, String>(), title, "book"));
        assertTrue(parser.getAttribHash().isEmpty());
    }

    @Test(timeout = 10000)
    public void xsltGenerateReplacesEachMatchOnce() {
        XSLTGenerate generate = new XSLTGenerate();
        assertEquals("a cats, a cats", generate.getPatternsMatch(new String[]{"cat"}, new String[]{"cats"}, "a cat, a cat"));
        assertEquals("ab", generate.getPatternsMatch(new String[]{""}, new String[]{"x"}, "ab"));
        assertEquals("Hello Ann", generate.changeContentsInString(new String[]{"NAME"}, new String[]{"Ann"}, "Hello name", true));
        assertEquals("ba", generate.changeContentsInString(new String[]{"aa"}, new String[]{"b"}, "aaa", false));
        assertEquals("ba", generate.changeContents("aa", "b", "aaa", false));
    }
}
