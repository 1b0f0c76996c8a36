package com.zalvolor.miai.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DOM helpers that look up element text and attribute values by tag name. Results of the last
 * parseXMLInput and hashed getNodeValueList calls stay in fields, so concurrent parses should not
 * share one instance.
 */
public class XMLParserHelper {

	Hashtable parseAttribHash = new Hashtable();
	Vector NodeValueList = new Vector();
	public boolean useXMLFile;
	
	public static void main(String args[]) {
	    String xml = XFormUtils.getFileText(args[0]);
	    XMLParserHelper p = new XMLParserHelper();
	    Hashtable ht = new Hashtable();
	      ht.put("testament", "testament");
	      ht.put("book", "book");
	      ht.put("chapter", "chapter");
	      ht.put("verse", "verse");
	    Hashtable atts = new Hashtable();
	   
	    atts.put("title","title");
	    Hashtable hash = p.parseXMLInput(xml,false,ht,atts,"book");
	    System.out.println(hash);
	    Hashtable retAttributes = p.getAttribHash();
	     System.out.println(retAttributes);
	}
	
	/**
	 * Fills paramHash in place. Each key is a tag name whose value becomes the first child text of
	 * the first matching element; keys with no value found keep their old value. Attributes of the
	 * first elementName element go into a fresh parseAttribHash. bXMLFile true means in is a file
	 * path, otherwise XML text. Returns the same paramHash, or null when the XML cannot be read or
	 * parsed (the attributes are then empty).
	 */
	public Hashtable parseXMLInput(String in, boolean bXMLFile, Hashtable paramHash, Hashtable attribsHash, String elementName) {
		StringReader reader = null;
		try
		{
			useXMLFile = bXMLFile;
			// Step 1: create a DocumentBuilderFactory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// Step 2: create a DocumentBuilder that satisfies the constraints
			// specified by the DocumentBuilderFactory
			DocumentBuilder db = null;
            Document doc = null;
			try
			{
				// Do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				db = dbf.newDocumentBuilder();
				if ( useXMLFile )
				{
					try (FileInputStream fis = new FileInputStream(in)) {
						doc = db.parse(new InputSource(fis));
					}
				}
				else
				{
					reader = new StringReader(in);
					doc = db.parse(new InputSource(reader));
				}
				if ( (paramHash != null) )
				{
					// Only values of existing keys are replaced, so the key set being enumerated
					// does not change.
					for (Enumeration e = paramHash.keys(); e.hasMoreElements() ;) 
					{
						String key = (String)e.nextElement();
						if(getNodeValue(doc, key, 0) != null)
						    paramHash.put(key, getNodeValue(doc, key, 0));
					} 
				}
				parseAttribHash = new Hashtable();
				if ( (attribsHash != null) )
				{
					for (Enumeration e = attribsHash.keys(); e.hasMoreElements() ;) 
					{
						String key = (String)e.nextElement();
						if(getAttributeValue(doc, elementName, key, 0) != null)
						   parseAttribHash.put(key, getAttributeValue(doc, elementName, key, 0));
					} 
				}			
			}
			catch (Exception e)
			{
				e.printStackTrace();
				parseAttribHash = new Hashtable();
				return null;
			}
		}
		finally
		{
			if (reader != null) reader.close();
		}
		return paramHash;	
	}
	

	/**
	 * This method is used to retrieve a Document object from the
	 * XML data at the URI or file passed in.
	 * @param t - URI or file name
	 * @param file - is t a file name as opposed to a URI
	 * @return Document - the Document object which can be used
	 * for obtaining node or attribute data.
	 */
	public Document getDocumentFromURI(String t, boolean file)
	{
        // Stays null when parsing fails. Each failure kind is reported on standard output.
        Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    try {
	    	// Do not resolve external entities
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	DocumentBuilder db = dbf.newDocumentBuilder();
	    	if (file)
	    	 doc = db.parse(new File(t));
	    	else
	    	   doc = db.parse(t);
	    	
	    } catch (SAXParseException e) {
	    	System.out.println("Got SAXParse error parsing document");
	    	e.printStackTrace();
	    } catch (SAXException e) {
	    	System.out.println("Got SAXException error parsing document");
	    	e.printStackTrace();
	    } catch (ParserConfigurationException e) {
	    	System.out.println("Got ParserConfiguration error parsing document");
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	System.out.println("Got i/o error parsing document");
	    	e.printStackTrace();
	    }
	    return doc;
	}

	/**
	 * This method gets the attributes Hashtable from the
	 * last call made to parseXMLInput, which populates
	 * this structure.  This method should obly be called
	 * right after a call to parseXMLInput.
	 */
	public Hashtable getAttribHash()
	{
			return parseAttribHash;

	}

	/**
	 * This method gets the NodeValueList Vector from the
	 * last call made to getNodeValueList, which populates
	 * this structure.  This method should obly be called
	 * right after a call to getNodeValueList.
	 */
	public Vector getNodeValueListVector()
	{
	    return NodeValueList;
	}
	
	/*
	 * This method is used to return the value of a single node.
	 */
	public String getNodeValue(Document doc, String nodeName, int index)
	{
	   String val = null;
	   try
		{
			NodeList n1 = doc.getElementsByTagName(nodeName);
			if (( n1 != null ) && ( n1.getLength() > 0) )
			{
				Node child = n1.item(index);
				if ( child != null )
				{
					child = child.getFirstChild();
					if ( child != null )
						val = child.getNodeValue();
				}
			}
		}
		catch (Exception e)
		{
		 	e.printStackTrace();
		}
		return val;
	}

	/**
	 * This method is used to return the value of a single node attribute.
	 */
	public String getAttributeValue(Document doc, String nodeName, String attribName, int index)
	{
		String val = null;
		try
		{
			NodeList nlist = doc.getElementsByTagName(nodeName);
			if (( nlist != null ) && ( nlist.getLength() > 0) )
			{
				Node child = nlist.item(index);
				if ( child != null )
				{
					NamedNodeMap m = child.getAttributes();
					if (( m != null ) && ( m.getLength() > 0) )
					{
						Node attribute = m.getNamedItem(attribName);
					   	val = attribute.getNodeValue();
					}

				}
			}
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		}
		return val;
	}


	/**
	 * This method is used to return list of values of a set of elements.
	 */
	public Vector getNodeValueList(Document doc, String nodeName, int index, Hashtable hash)
	{
		Vector v = new Vector();
		try
		{
			NodeList n1 = doc.getElementsByTagName(nodeName);
			if (( n1 != null ) && ( n1.getLength() > 0) )
			{
				int cnt = n1.getLength();
				for (int i = 0; i < cnt; i++)
				{
					Node child = n1.item(i);
					if ( child != null )
					{
						child = child.getFirstChild();
						if ( child != null )
						{
							if ( hash != null )
							{
								for (Enumeration e = hash.keys(); e.hasMoreElements() ;)
								{
									String key = (String)e.nextElement();
									if(getNodeValue(doc, key, 0) != null)
									    v.add(getNodeValue(doc, key, i));
								}
							}
						}
					}
				}
			}
			NodeValueList = v;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return v;
	}

	/**
	 * This method is used to return list of values of a set of elements
	 * where a distinct value needs to be pulled out for componentized
	 * complexType elements.
	 */
	public Vector getNodeValueList(Document doc, String nodeName, int index)
	{
		Vector v = new Vector();
		try
		{
			NodeList n1 = doc.getElementsByTagName(nodeName);
			if (( n1 != null ) && ( n1.getLength() > 0) )
			{
				int cnt = n1.getLength();
				for (int i = 0; i < cnt; i++)
				{
					Node child = n1.item(i);
					if ( child != null )
					{
						child = child.getFirstChild();
						if ((nodeName.equals("RoleGroup")))
						{
							if (child != null)
							{
								v.add(getNodeValue(doc, "RoleType", i));
								// Role is looked up across the whole document, not inside the
								// current RoleGroup. For example, 2 RoleGroups and 3 Role elements
								// give 2 × (1 + 3) = 8 entries.
								NodeList roles = doc.getElementsByTagName("Role");
								if (( roles != null ) && ( roles.getLength() > 0) )
								{
									int role_cnt = roles.getLength();
									for (int role = 0; role < role_cnt; role++)
									{
										Node role_child = roles.item(role);
										if ( role_child != null )
											v.add(getNodeValue(doc, "Role", role));
									}
								}
							}
						}
						else if ((nodeName.equals("StyleGroup")))
						{
							if (child != null)
							{
								v.add(getNodeValue(doc, "Context", i));
								v.add(getNodeValue(doc, "Style", i));
							}
						}
						else if ((nodeName.equals("Transport")))
						{
							if (child != null)
							{
								// Adds six values per Transport in fixed order. Null values still
								// take a slot, so positions stay aligned: 2 Transports give 12
								// entries.
								v.add(getNodeValue(doc, "TransportType", i));
								v.add(getNodeValue(doc, "IPAddress", i));
								v.add(getNodeValue(doc, "PortalLocation", i));
								v.add(getNodeValue(doc, "BandwidthConstraints", i));
								v.add(getNodeValue(doc, "RequestDomain", i));
								v.add(getNodeValue(doc, "TransportProvider", i));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return v;
	}
	
	
}
