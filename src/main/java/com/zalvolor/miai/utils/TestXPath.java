/*
 * Reads a Bible XML file laid out as bible/testament/book/chapter/verse, with value, title and
 * number attributes, and answers queries with XPath. Results come back as serialized nodes, as
 * plain text lines, or as small XML strings built by hand. Most query methods create their own
 * DocumentBuilderFactory and XPath, parse the file or string again, evaluate to a NODESET and walk
 * the NodeList, so nothing is cached between calls. The only shared state is versecount, which
 * getSearchXMLText overwrites. main runs one example of each query, taking the file path from
 * args[0] and an optional XPath from args[1].
 */
package com.zalvolor.miai.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TestXPath {

	private String file = "";
	private String xp = "";
	/**
	 * Number of text nodes matched by the last getSearchXMLText call; it stays 0 until a search
	 * runs and keeps its old value if parsing fails.
	 */
	public int versecount = 0;

	public static void main( String [] args ) {
		TestXPath t = new TestXPath();
		// args[0] must be present, or main throws before running any query.
		t.file = args[0];
		// xPath is built in but can also be passed in 
		// example: "//bible/testament[2]/book[1]/chapter[3]/verse[10]"
		t.xp = args.length > 1 ? args[1] : "//bible/testament[2]/book[1]/chapter[3]/verse[10]";
		// Gets the file's text rather than its path, and prints one "title chapter verse text"
		// line per matched node.
		System.out.println( t.getFullXPathStringResponseFromStrings( XFormUtils.getFileText(t.file), t.xp ) );
		
      // get list of books...Genesis, etc.
		  /*
		   *  <testament value="Old Testament">
			<book title="Genesis">
			<chapter number="1">
			.......
      */
		String bookList = t.getBookTitles(t.file, "//bible[*]/testament[*]/book[*]/@title");
		System.out.println(bookList);
		
		// search text
		String searchResult = t.getSearchXMLText( t.file, "kindly with" );
		System.out.println( searchResult );
		
		// get book name as string
		String bookTitle = t.getBookTitleName(t.file, "2", "4");
		System.out.println( bookTitle );
		
		// get verse
		String formattedVerseText = t.getBookVerse(t.file, "2", "4", "3", "16");
		System.out.println( formattedVerseText );
			
	}

	// keep the parser from fetching external entities and DTDs
	private static void disableExternalEntities( DocumentBuilderFactory builderFactory ) {
		// The features are set in order inside one try, so if an earlier one is unsupported, the
		// later ones are never attempted.
		try {
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
	}
	
	/**
	 * Finds every text node containing search and rebuilds its testament/book/chapter/verse
	 * ancestry as one XML line per match, wrapped in a single bible element.
	 */
	public String getSearchXMLText(String filename, final String search) {
		DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		disableExternalEntities(builderFactory);
		// Get all text verses and builld xpath path; the search text is passed as a variable
		String xpString = "//text()[contains(., $search)]";

		DocumentBuilder builder;
		String xmlString="<bible>";
		try {
			builder = builderFactory.newDocumentBuilder();
			Document document=builder.parse(filename);
			XPath xPath= XPathFactory.newInstance().newXPath();
			// The resolver returns search for any variable name, and $search is the only variable
			// in the expression. Passing the text as a variable rather than splicing it in means
			// quotes in the search text cannot break the expression.
			xPath.setXPathVariableResolver(new XPathVariableResolver() {
				@Override
				public Object resolveVariable(QName variableName) {
					return String.valueOf(search);
				}
			});
			Object result =xPath.compile(xpString).evaluate(document, XPathConstants.NODESET);
			if(result instanceof NodeList) {
			  NodeList nodeList = (NodeList)result;
   			// Set before the loop, so it counts every match even if building a line later fails.
   			versecount = nodeList.getLength();
			  for (int i=0;i<nodeList.getLength();i++) {
          
          // Climbs four levels on the assumption that the text sits directly inside a verse. Text
          // elsewhere gets the wrong labels, or reaches the Document, whose null attribute map
          // throws here and is caught below, leaving the lines built so far.
          Node verseNode = nodeList.item(i).getParentNode();
          Node chapterNode = verseNode.getParentNode();
          Node bookNode = chapterNode.getParentNode();
          Node testamentNode = bookNode.getParentNode();
          NamedNodeMap verseNodeAttributes = verseNode.getAttributes();    //get all attributes
          NamedNodeMap chapterNodeAttributes = chapterNode.getAttributes();    //get all attributes
          NamedNodeMap bookNodeAttributes = bookNode.getAttributes();    //get all attributes
          NamedNodeMap testamentNodeAttributes = testamentNode.getAttributes();    //get all attributes
          // now setup the strings for output
          String testamentNodeString = "<testament " + testamentNodeAttributes.getNamedItem("value")+">";
          String bookNodeString = "<book "+bookNodeAttributes.getNamedItem("title")+">";
          String chapterNodeString = "<chapter "+chapterNodeAttributes.getNamedItem("number")+">";
          String verseNodeString = "<verse "+verseNodeAttributes.getNamedItem("number")+">";
          
          // For example, a single match in verse 10 adds one line that opens testament, book,
          // chapter and verse, holds the text, closes all four and ends with a newline.
          xmlString = xmlString+testamentNodeString+bookNodeString+chapterNodeString+verseNodeString+nodeList.item(i).getTextContent()+"</verse></chapter></book></testament>"+"\n";
			  }
			}

		}
		catch (Exception e) {
		  e.printStackTrace();
		}
    // Appended even after an exception, so the result is never shorter than "<bible></bible>".
    xmlString = xmlString+"</bible>";
    System.out.println("\n"+versecount+" verses found containing ["+search+"].\n");

		return xmlString;
	}
	
	
	/**
	 * Returns the matched NodeList, or null when evaluation fails; the println shows the NodeList
	 * object, not the nodes' content.
	 */
	public NodeList getXPathNodeListFromStrings( String xmlText, String xpString ) {
		NodeList nodes = null;
		try {
			XPath xPath =  XPathFactory.newInstance().newXPath();

			nodes = (NodeList) xPath.evaluate( xpString, new InputSource( new StringReader( xmlText ) ), XPathConstants.NODESET );

		}
		catch (Exception e) {
		  System.err.println("xPath expression ["+xpString+"] can not be returned. Got error: "+ e.getMessage());
		  nodes = null;
		}

		System.out.println("getXPathNodeListFromStrings:\n"+nodes);
		return nodes;
	}
	
	/**
	 * Returns each matched node serialized with indentation and concatenated, or "" if parsing or
	 * evaluation throws.
	 */
	public String getXPathStringResponseFromStrings( String xmlText, String xpString ) {
		Object result = null;
		String output = null;
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(builderFactory);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse( new InputSource( new StringReader( xmlText ) ) );
			// example: "//bible/testament[2]/book[1]/chapter[3]/verse[10]"
			result = xPath.compile( xpString).evaluate( document, XPathConstants.NODESET );
		}
		catch (Exception e) {
		  System.err.println("xPath expression ["+xpString+"] can not be returned. Got error: "+ e.getMessage());
		  result = null;
		}
		// The cast inside printXpathResult holds because a NODESET result is a NodeList.
		output = result == null ? "" : printXpathResult(result);
		return output;
	}
	
	/**
	 * Same parsing as getXPathStringResponseFromStrings, but it formats each node as a "book
	 * chapter verse text" line instead of serializing it.
	 */
	public String getFullXPathStringResponseFromStrings( String xmlText, String xpString ) {
		Object result = null;
		String output = null;
		try {
			XPath xPath = XPathFactory.newInstance().newXPath();
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(builderFactory);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse( new InputSource( new StringReader( xmlText ) ) );
			// example: "//bible/testament[2]/book[1]/chapter[3]/verse[10]"
			result = xPath.compile( xpString).evaluate( document, XPathConstants.NODESET );
		}
		catch (Exception e) {
		  System.err.println("xPath expression ["+xpString+"] can not be returned. Got error: "+ e.getMessage());
		  result = null;
		}
		output = result == null ? "" : printXpathResultString(result);
		return output;
	}

	// function to turn a NodeList into full xpath to attributes.
	private String expandNodeListToFullXPath( NodeList nodes ) {
		List<String> eList = new ArrayList<String>();
		String xpath = "";

		for ( int h = 0; h < nodes.getLength(); h++ ) {
			eList.add( nodes.item( h ).getNodeName() );
			// get attribute of requested node

			// Get Node From the nodeList Object
			Node n = nodes.item( h );
			String nodeText = "." + n.getNodeName() + " = " + n.getNodeValue();
			// get owning element of attribute
			Node owner = ( (Attr) n ).getOwnerElement();
			while ( owner != null ) {
				// getting the name of the current element
				nodeText = owner.getNodeName() + "/" + nodeText;
				// find enclosing parent of current element until you get
				// to the root which is not enclosed by any element
				owner = owner.getParentNode();
			}

			// get xpath value for node
			xpath = xpath + nodeText;
		}
		return xpath;
	}
	
	/**
	 * Serializes without indentation and returns "" if the transform fails.
	 */
	public String nodeToXmlString( Node node ) {
		String output = "";
		try {
			StreamResult sResult = new StreamResult(new StringWriter());
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), sResult);
			output = sResult.getWriter().toString();
		} catch (TransformerException e) {
			System.out.println("nodeToString Transformer Exception");
		}
		return output;
	}

	/**
	 * Indented serialization; on failure it returns whatever reached the writer, possibly "".
	 */
	private String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			System.out.println("nodeToString Transformer Exception");
		}
		return sw.toString();
	}
	
	/**
	 * Writes the node count to standard output, then concatenates each node's indented
	 * serialization.
	 */
	public String printXpathResult( Object r ) {
		NodeList n = (NodeList) r;
		String output = "";
		System.out.println("number of nodes returned: " + n.getLength() );
		for ( int i = 0; i < n.getLength(); i++ ) {
			output = output + nodeToString( n.item(i) );
		}
		return output;
	}
	
	/**
	 * Builds one "book chapter verse text" line per node from the first attribute of the node, its
	 * parent and its grandparent. It relies on number and title being the first attribute of
	 * verse, chapter and book. For verse[10] of chapter 3 the line is "<title> 3 10 <verse text>".
	 */
	public String printXpathResultString( Object r ) {
		NodeList n = (NodeList) r;
		String output = "";
		System.out.println("number of nodes returned: " + n.getLength() );
		for (int i = 0 ; i< n.getLength(); i++) {
		 NamedNodeMap nnm = n.item(i).getAttributes();
      String verseNumber = "";
      String chapterNumber = "";
      String bookTitle = "";
      // in this case n.item(i) is verse text
      try {
        // Runs in order, so if this read fails, all three stay empty. Text and attribute nodes
        // have a null map, so for them the line holds only the text.
        verseNumber = nnm.item(0).getTextContent();
        chapterNumber = n.item(i).getParentNode().getAttributes().item(0).getTextContent();
        bookTitle = n.item(i).getParentNode().getParentNode().getAttributes().item(0).getTextContent();
      } 
      catch (Exception e) {
        // missing attributes leave the remaining names empty
      }
        
		    output = output + bookTitle+" "+chapterNumber+" "+verseNumber+" "+n.item(i).getTextContent().toString() + "\n";
		}
		return output;
	}

	/**
	 * Evaluates to the string value of the first matched node in document order, or "" when
	 * nothing matches or an error occurs.
	 */
	public String getXPathDataFromStrings( String xmlText,
	                                       String xpString ) {
		String nodes = "";
		try {
			XPath xPath =  XPathFactory.newInstance().newXPath();

			nodes = xPath.evaluate(xpString, new InputSource(new StringReader(xmlText)));

		}
		catch (Exception e) {
		  System.err.println("xPath expression ["+xpString+"] can not be returned. Got error: "+ e.getMessage());
		  nodes = "";
		}

		return nodes;
	}
	
	public String getBookTitles( String filename,
	                             String xp ) {
		DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		disableExternalEntities(builderFactory);

		String xmlString="<bible>";
		
		DocumentBuilder builder;
		try {
			builder = builderFactory.newDocumentBuilder();
			Document document=builder.parse(filename);
			XPath xPath= XPathFactory.newInstance().newXPath();
			Object result =xPath.compile(xp).evaluate(document, XPathConstants.NODESET);
			if(result instanceof NodeList) {
			  NodeList nodeList = (NodeList)result;
			  for (int i=0;i<nodeList.getLength();i++) {
			    xmlString = xmlString+"<book>"+nodeList.item(i).getTextContent()+"</book>"+"\n";    // Get the match as a string
        }
			}
		}
		catch (Exception e) {
		  e.printStackTrace();
		}
		xmlString = xmlString+"</bible>";
		return xmlString;
	}

	/**
	 * Testament and Book are placed into the predicates as text, so they are expected as 1-based
	 * positions such as "2" and "4".
	 */
	public String getBookTitleName( String filename,
	                                String Testament,
	                                String Book ) {
		DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		disableExternalEntities(builderFactory);
		String xpString =  "//bible/testament["+Testament+"]/book["+Book+"]/@title";

		String xmlString="";
		
		DocumentBuilder builder;
		try {
			builder = builderFactory.newDocumentBuilder();
			Document document=builder.parse(filename);
			XPath xPath= XPathFactory.newInstance().newXPath();
			Object result =xPath.compile(xpString).evaluate(document, XPathConstants.NODESET);
			if(result instanceof NodeList) {
			  NodeList nodeList = (NodeList)result;
			  // Each match overwrites xmlString, so the last matching title wins, and "" is
			  // returned when there is none.
			  for (int i=0;i<nodeList.getLength();i++) {
			    xmlString = nodeList.item(i).getTextContent();    // Get the match as a string
        }
			}		
		}
		catch (Exception e) {
		  e.printStackTrace();
		}
		return xmlString;
	}
	
	/**
	 * Returns the selected verse wrapped in testament, book and chapter elements rebuilt from the
	 * arguments. The book title comes from a second, separate parse in getBookTitleName.
	 */
	public String getBookVerse( String filename,
	                            String Testament,
	                            String Book,
	                            String Chapter, 
	                            String Verse ){
	 DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
	 builderFactory.setNamespaceAware(true);
	 disableExternalEntities(builderFactory);
	 String xpString =  "//bible/testament["+Testament+"]/book["+Book+"]/chapter["+Chapter+"]/verse["+Verse+"]";
	 String TestamentName = "";
	 // Only "1" is labelled Old Testament; any other value, such as "2" or "3", is labelled New
	 // Testament.
	 if (Testament.equals("1")) {
	   TestamentName = "Old Testament";
	 } else {
	   TestamentName = "New Testament";
	 }

	 String bookName = getBookTitleName( filename, Testament, Book); 
	 
	 String xmlString="<bible><testament value=\""+TestamentName+"\"><book title=\""+bookName+"\"><chapter number=\""+Chapter+"\">";
	 
	  DocumentBuilder builder;
	  try {
	      builder = builderFactory.newDocumentBuilder();
	      Document document=builder.parse(filename);
	      XPath xPath= XPathFactory.newInstance().newXPath();
        Object result =xPath.compile(xpString).evaluate(document, XPathConstants.NODESET);
        if(result instanceof NodeList) {
          NodeList nodeList = (NodeList)result;
          for (int i=0;i<nodeList.getLength();i++) {
              // Each match is tagged with the requested Verse number, not with the number
              // attribute read from the file.
              xmlString = xmlString+"<verse number=\""+Verse+"\">"+ nodeList.item(i).getTextContent()+"</verse>"+"\n";    // Get the match as a string
          }
        }
	  }
	  catch (Exception e) {
	    e.printStackTrace();
	  }
	  // Closing tags are added even when the lookup failed, giving an empty chapter wrapper.
	  xmlString = xmlString+"</chapter></book></testament></bible>";
  return xmlString;
  }  

}
