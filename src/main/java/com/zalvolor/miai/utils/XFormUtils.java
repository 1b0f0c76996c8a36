/*
 * Reads and writes UTF-8 text files, runs XSLT transforms over strings or files, and evaluates
 * XPath expressions against parsed XML. The entry point reads an XML file and a stylesheet named
 * by its first two arguments and hands both texts to transformFromStrings. That method writes the
 * output to a file, reads it back through getFileText, and the entry point prints it.
 * parseXPathExpression parses a document with namespace awareness, binds the fixed prefix table
 * from newNamespaceContext, stores that table in the static ctx, and returns a NodeList that
 * getNodesFromParse can turn into strings. Failures are printed rather than thrown, so callers see
 * null or empty results.
 */
package com.zalvolor.miai.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XFormUtils {

/**
 * Holds the namespace context built by the most recent parseXPathExpression call; each call
 * replaces it, so all callers of the class share whichever one was built last.
 */
static NamespaceContext ctx = null;
static Calendar today = Calendar.getInstance();

public static void main(String args[]) 
{
	String xmlFile = "";
	String xslFile = "";
	// With fewer than two arguments both names stay empty, so both reads below fail, print an
	// error and yield empty text.
	if (args.length > 1) {
		xmlFile = args[0];
		xslFile = args[1];
	}
	String xml = XFormUtils.getFileText(xmlFile);
	String xsl = XFormUtils.getFileText(xslFile);
	// When the transform runs, its output is written to temp-out.xml in the working directory,
	// overwriting any earlier copy, and the printed text is read back from that file.
	String result = XFormUtils.transformFromStrings(xml,xsl,"temp-out.xml");
	if (result != null)
	  System.out.println("\n" + result);
}

public static String getFileText(String fileName) 
{
	// Every line read gets a trailing newline, so a file without a final newline comes back with
	// one added, and CRLF endings come back as plain newlines.
	StringBuffer s = new StringBuffer();
	
	try {
		FileInputStream is = new FileInputStream(fileName);
		InputStreamReader isr = new InputStreamReader(is, "UTF8");
		BufferedReader br = new BufferedReader(isr); 
		String line;
		while( (line = br.readLine() ) != null) {
		    s.append(line +"\n"); 
		}
		br.close();
	}
	catch (IOException e) 
    {
		// On a missing or unreadable file the error is printed and whatever was read so far is
		// returned, which is empty when opening failed.
		System.err.println("Error reading text from file: " + fileName);
		}		
	return s.toString();
	}

public static void putFileText(String fileName, String text) 
	{
		
		try {
                		  FileOutputStream os = new FileOutputStream(fileName);
                		  OutputStreamWriter osw = new OutputStreamWriter(os, "UTF8");
                		  BufferedWriter bw = new BufferedWriter(osw);
                		  // Writes the whole string in UTF-8, replacing any existing contents;
                		  // closing the BufferedWriter flushes it and closes the whole stream
                		  // chain.
                		  bw.write(text, 0, text.length());
                		  bw.close();
                		
		}   catch (IOException e) 
		    {
			    System.err.println("Error writing text to file: " + fileName);
		}		
		}


public static String transformFromStrings(String inputText, String xslText, String targetFile)
  {
	  String results = null;
	  try {
            StreamSource xslsource     = new StreamSource(new StringReader(xslText));
            StreamSource inputsource = new StreamSource(new StringReader(inputText));
            Transformer transformer = TransformerFactory.newInstance().newTransformer(xslsource);
            // A non-empty targetFile sends the output to that file and then rereads it, so the
            // returned text passes through getFileText's line handling; an empty name keeps
            // everything in memory.
            if (!targetFile.equals("")) {
                // The stream is closed before reading back so that all output bytes are on disk
                // when getFileText opens the file.
                try (FileOutputStream out = new FileOutputStream(targetFile)) {
                    transformer.transform(inputsource, new StreamResult(out));
                }
                results = XFormUtils.getFileText(targetFile);
            }
            else {
                 java.io.StringWriter sw = new java.io.StringWriter();
                 transformer.transform(inputsource, new StreamResult(sw));
                 results = sw.toString();
            }
	    }
	    catch (Exception e) {
            // Any failure in parsing, compiling the stylesheet or transforming is printed, and
            // results stays null.
            e.printStackTrace();
        }
	return results;
	}

public static String transformFromFiles(String inputFile, String xslFile) 
	{
		String s = "";
	    // Both arguments are given to StreamSource as system identifiers (URIs), and on failure
	    // the empty string is returned rather than null.
	    try {
	            // Create transformer factory
	            TransformerFactory factory = TransformerFactory.newInstance();
	            
	            // Use the factory to create a transformer from the xsl file
	            Transformer xformer = factory.newTransformer(new StreamSource(
	                    xslFile));
	            
	            // Transform the XML source and collect the output as a string
	            java.io.StringWriter sw = new java.io.StringWriter();
	            xformer.transform(new StreamSource( inputFile), 
	                                                              new StreamResult(sw));
	            s = sw.toString();
	            }
	            catch (Exception e) {
	                       e.printStackTrace();
	       }
	    return s;
	}

/**
 * When xmlString is null, xmlFile (a URI) is parsed. Otherwise xmlString is parsed as XML content.
 * Returns null on any failure.
 */
public static NodeList parseXPathExpression ( String xmlString, String xmlFile, String xpathExpr) 
	{
		NodeList nl = null;
        try {
                  DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                  // Namespace awareness lets the prefixed names in the XPath expression, bound
                  // through the context below, match the namespaces of the parsed elements.
                  dbFactory.setNamespaceAware(true);
                  // Do not resolve external entities
                  dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                  
                  DocumentBuilder builder = dbFactory.newDocumentBuilder();
                  Document doc;
                  if (xmlString == null)
				       doc = builder.parse(xmlFile);
				  else
				       doc=builder.parse(new InputSource(new StringReader(xmlString)));
                  XPath xpath = XPathFactory.newInstance().newXPath();
                  // Rebuilds the prefix table on every call and keeps it in the shared ctx field.
                  ctx = newNamespaceContext();
                  xpath.setNamespaceContext(ctx);
                  XPathExpression expr = xpath.compile(xpathExpr);
                  // An expression whose result cannot be converted to a node set throws here, and
                  // the method then returns null.
                  nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                  }
        
                  catch (Exception e) {
                            e.printStackTrace();
                  }
              return nl;
	}

public static String[] getNodesFromParse(NodeList nodeList) 
	{
	      String[] nodes = null;
	      if (nodeList != null) {
		      // For element nodes getNodeValue gives null, so this is meant for attribute and text
		      // nodes, such as an expression ending in text() or an @ step. A null list gives a
		      // null array rather than an empty one.
		      int count = nodeList.getLength();
	              nodes = new String[nodeList.getLength()];
	              for (int i = 0; i < count; i++) {
	                  nodes[i] = nodeList.item(i).getNodeValue();
	              }
	      }
	      return nodes;
 
	}

public static NamespaceContext newNamespaceContext() 
	{
		// Maps a fixed set of prefixes, among them names for the SOAP envelope and encoding, XML
		// Schema, schema instance and XPath functions, to namespace URIs. Any other prefix maps to
		// null, and a null prefix throws because equals is called on it.
		return new NamespaceContext()
        {
            public String getNamespaceURI(String prefix) {
            	String uri;
                if (prefix.equals("ser-root"))
                      uri = "http://mws/GOPAX_PSRO/services/psroWSD";
                else if (prefix.equals("psrol"))
                       uri = "http://ustranscom.mil//GOPAX/GOPAX_PSRO/docType/PSROList/types";
                else  if (prefix.equals("psro"))
                       uri = "http://ustranscom.mil//GOPAX/GOPAX_PSRO/docType/PSRO/types";
                else  if (prefix.equals("psrolo"))
                       uri = "http://ustranscom.mil//GOPAX/GOPAX_PSRO/services/output";
                else  if (prefix.equals("SOAP-ENV"))
                       uri = "http://schemas.xmlsoap.org/soap/envelope/";
                else  if (prefix.equals("SOAP-ENC"))
                       uri = "http://schemas.xmlsoap.org/soap/encoding/";
                else  if (prefix.equals("xsd"))
                       uri = "http://www.w3.org/2001/XMLSchema";
                
                else  if (prefix.equals("xsi"))
                       uri = "http://www.w3.org/2001/XMLSchema-instance";
                else  if (prefix.equals("fn"))
                       uri = "http://www.w3.org/2005/xpath-functions";
                else 
                	uri = null;
                
      
                return uri;
            }
            // Reverse lookup from a URI to a prefix is not provided; both reverse methods return
            // null.
            public String getPrefix(String namespaceURI)
            {
                return null;
            }
 
            public Iterator<String> getPrefixes(String namespaceURI)
            {
                return null;
            }
        };
	}

}
