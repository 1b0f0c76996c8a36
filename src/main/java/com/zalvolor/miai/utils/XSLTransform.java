package com.zalvolor.miai.utils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Convenience class for performing XSL transformations.
 */
public class XSLTransform {

    /**
     * Static, so one value is shared by every instance. It holds the message of the most recent
     * recorded failure and is not cleared when a later transform succeeds.
     */
    public static String transError = "";
    /**
     * Reflects only the most recent transform call on this instance. It is false until the first
     * call.
     */
    public boolean goodTransform;

    /**
     * 
     * Main method uses Command-line arguments for the XML input file and the XSL
     * Stylesheet file, and prints the result
     *
     * @param argv[0] xml input filename
     * @param argv[1] xsl stylesheet filename
     */
    public static void main(String[] argv) {
        XSLTransform xsl = new XSLTransform();
        String tResult = "";
        // At least two arguments are required, and any extra ones are ignored. The two-argument
        // overload reads argv[1] as a stylesheet system id, not as stylesheet text.
        if (argv.length > 1) {
            tResult = xsl.transformFileContent(argv[0], argv[1]);
        } else {
            System.out.println("\nUsage:\njava XSLTransform xmlfile.xml xslfile.xsl");
            System.exit(0);
        }
        // The result string alone cannot show failure, because the error message is returned in
        // its place.
        if (xsl.isValidTransform()) {
            System.out.println(tResult);
        } else {
            System.out.println("\nInvalid XSL Transform [" + xsl.transError + "]\n");
        }

    }

    /**
     * Transforms xml content
     *
     * @param xmlText xml content
     * @param xslText xsl stylesheet content
     * @return the transformed text, or the error message on failure
     */
    public String transformStringContent(String xmlText, String xslText) {
        // On failure the exception message is returned instead of output. Callers must check
        // isValidTransform() to tell the two apart.
        String tResults = "";
        try {
            TransformerFactory tFactory = newTransformerFactory();
            // xslText is the stylesheet text itself, read through a reader, not a path.
            StreamSource xslSrc = new StreamSource(new StringReader(xslText));
            StreamSource xmlSource = new StreamSource(new StringReader(xmlText));
            // The stylesheet is compiled before the input is read, so XSL errors surface here as
            // TransformerConfigurationException.
            Templates tt = tFactory.newTemplates(xslSrc);
            StringWriter tWriter = new StringWriter();
            StreamResult tResult = new StreamResult(tWriter);
            Transformer tt2 = tt.newTransformer();
            tt2.transform(xmlSource, tResult);
            // Closing a StringWriter has no effect, but its declared IOException is why that catch
            // exists.
            tWriter.close();
            tResults = tWriter.toString();
            goodTransform = true;
        } catch (IOException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        } catch (TransformerException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        }
        return tResults;
    }

    /**
     * 
     * Transforms the xml read from the system id xmlText with the xsl in xslText.
     * Flip xslIsText to false to read the xsl from a resource instead of a string
     * 
     * @param xmlText system id of the xml input
     * @param xslText xsl stylesheet content or system id
     * @param xslIsText true if xslText holds the stylesheet content
     * @return the transformed text, or the error message on failure
     */

    public String transformContent(String xmlText, String xslText, boolean xslIsText) {
        String tResults = "";
        try {
            TransformerFactory tFactory = newTransformerFactory();
            StreamSource xslSrc;
            if (xslIsText) {
                xslSrc = new StreamSource(new StringReader(xslText));
            } else {
                // Here xslText is a system id (URI or path) that the factory resolves.
                xslSrc = new StreamSource(xslText);
            }
            // xmlText is always a system id in this method, never XML text.
            StreamSource xmlSource = new StreamSource(xmlText);
            Templates tt = tFactory.newTemplates(xslSrc);
            StringWriter tWriter = new StringWriter();
            StreamResult tResult = new StreamResult(tWriter);

            Transformer tt2 = tt.newTransformer();
            tt2.transform(xmlSource, tResult);
            tWriter.close();
            tResults = tWriter.toString();
            goodTransform = true;
        } catch (IOException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        } catch (TransformerException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        }
        return tResults;
    }
    /**
     *
     * transforms the xml FILE in xmlPath Using the xslCont. Set xslIsText true
     * for direct xsl stylesheet code;  false for file url
     *
     * @param xmlPath path of the xml file
     * @param xslCont xsl stylesheet content or system id
     * @param xslIsText true if xslCont holds the stylesheet content
     * @return the transformed text, or the error message on failure
     */
    public String transformFileContent(String xmlPath, String xslCont, boolean xslIsText) {
        String tResults = "";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            TransformerFactory tFactory = newTransformerFactory();
            // do not resolve external entities in the xml file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            StreamSource xslSrc;
            if (xslIsText) {
                xslSrc = new StreamSource(new StringReader(xslCont));
            } else {
                xslSrc = new StreamSource(xslCont);
            }
            File t1 = new File(xmlPath);
            // The XML is parsed to a DOM first, so a malformed input file fails with SAXException
            // before the stylesheet is compiled.
            Document tDoc = dbf.newDocumentBuilder().parse(t1);
            // Stylesheet errors are reported only after the XML file has parsed successfully.
            Templates tt1 = tFactory.newTemplates(xslSrc);

            Transformer tt = tt1.newTransformer();
            DOMSource dom = new DOMSource(tDoc);

            StringWriter tWriter = new StringWriter();
            tt.transform(dom, new StreamResult(tWriter));
            tWriter.close();
            tResults = tWriter.toString();
            goodTransform = true;
        } catch (IOException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        } catch (org.xml.sax.SAXException e) {
            goodTransform = false;
            transError = e.getMessage();
            if (e.getException() != null) {
                e.getException().getStackTrace();
            }
            return e.getMessage();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        } catch (TransformerException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        }
        return tResults;
    }
    /**
     *
     * transforms the xml FILE in xmlPath Using the xslCont.  This method assumes that xslCont is
     * a file reference bc it does not ask for a 3rd parameter, the xslIsText flag.
     *
     * @param xmlPath path of the xml file
     * @param xslCont system id of the xsl stylesheet
     * @return the transformed text, or the error message on failure
     */
    public String transformFileContent(String xmlPath, String xslCont) {
        String tResults = "";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            TransformerFactory tFactory = newTransformerFactory();
            // do not resolve external entities in the xml file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            File t1 = new File(xmlPath);
            Document tDoc = dbf.newDocumentBuilder().parse(t1);
            // The single-argument StreamSource treats xslCont as a system id, never as stylesheet
            // text.
            Templates tt1 = tFactory.newTemplates(new StreamSource(xslCont));
            Transformer tt = tt1.newTransformer();
            DOMSource dom = new DOMSource(tDoc);
            StringWriter tWriter = new StringWriter();
            tt.transform(dom, new StreamResult(tWriter));
            tWriter.close();
            tResults = tWriter.toString();
            goodTransform = true;
        } catch (IOException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        } catch (org.xml.sax.SAXException e) {
            goodTransform = false;
            transError = e.getMessage();
            if (e.getException() != null) {
                e.getException().getStackTrace();
            }
            return e.getMessage();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        } catch (TransformerException e) {
            goodTransform = false;
            transError = e.getMessage();
            return e.getMessage();
        }
        return tResults;
    }

    /**
     * Each call builds a new factory with secure processing on. If the implementation rejects a
     * feature or attribute, TransformerConfigurationException is thrown. It is a
     * TransformerException, so every caller's catch handles it.
     */
    private static TransformerFactory newTransformerFactory() throws TransformerConfigurationException {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // Enables the processor's secure-processing limits, for example on extension functions,
        // for all stylesheets compiled by this factory.
        tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "all");
        return tFactory;
    }

    // getters
    public boolean isValidTransform() { return goodTransform; }
}
