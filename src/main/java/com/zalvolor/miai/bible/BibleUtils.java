/*
 * Turns a spoken-style Bible request into HTML and plain text by rewriting the query, choosing an
 * XSLT stylesheet, filling its placeholders and transforming an in-memory XML Bible. The
 * constructor loads the Bible XML, a book list, the stylesheets and a css file from assets into
 * static fields, and installs the shared XPath, template and transform helpers, so it must run
 * before figureOutQuery or getDynamicCSS. figureOutQuery calls replaceKeys to set the query flags,
 * then splits the rewritten query into reference or search terms. It checks the chapter against
 * the book list, builds the css and the template, and leaves the results in the static htmlContent
 * and textContent. Because the results and many settings are static, every instance shares them.
 */
package com.zalvolor.miai.bible;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.zalvolor.miai.utils.TestXPath;
import com.zalvolor.miai.utils.XMLParserHelper;
import com.zalvolor.miai.utils.XSLTGenerate;
import com.zalvolor.miai.utils.XSLTransform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;
import org.jsoup.Jsoup;

/** class as a collection of methods to support parsing of the Bible.
 * 
 */

public class BibleUtils {
	
	public static final String TAG = "BibleUtils";
	
	/**
	 * Book list XML, which the XPath lookups query by a book's name element for numChapters,
	 * bookpos and testament.
	 */
	public static String kjv_bookPositionlist="";
	public  static String kjv_codes_text="";
	public  static String kjv_text="";
	/**
	 * The whole Bible XML kept as one string; each query runs its generated stylesheet against it.
	 */
	public  static String kjv_xml_text="";
	Context mContext=null;

	
	public static String logosStyle ;
	public static  String elegantStyle;
	public static String regularStyle;
	public static String standardStyle;
	
	  /**
	   * XSL templates with ## placeholders that genTemplate2 fills before the transform.
	   */
	  public static String chapter_stylesheet ;
	  public static String book_stylesheet ;
	  public static  String verse_stylesheet ; 
	  public static   String search_stylesheet="" ; 
	  public static String search_multi_stylesheet ;
	  public static String  search_multi_or_stylesheet="" ;

	
	public static String myFont="Arialn.ttf";
	static String style="";   // selects the stored css used by getDynamicCSS
	static int text_size=18;
	/**
	 * Compared with equals("true") in getDynamicCSS, so any other value gives the day colours.
	 */
	public static String niteMode="false";
	public static String css_content ="";
	  
	 /**
	  * Static, unlike the query flags below, so replaceKeys on any instance resets it for all
	  * instances.
	  */
	 public static Boolean hasSearch=false;
	 public static String mybookTitle, mybookChapter, mybookVerse="";
	 public static XMLParserHelper xmlparser=new XMLParserHelper();
	  public static  TestXPath xpathEvaluate;
  	  public static  XSLTGenerate xsltgen;

	  public static XSLTransform xsltran ;

	  /**
	   * Reset to 0 before each transform in figureOutQuery.
	   */
	  public static int patCount=0;
	  /**
	   * Results of the latest figureOutQuery; they are cleared when it starts and truncated at its
	   * end.
	   */
	  public static String htmlContent ="";
	  public static String textContent ="";

	 String bookTextName="";
	 /**
	  * Set by replaceKeys and read by figureOutQuery to pick the token layout of the query.
	  */
	 public  Boolean hasPreNum=false;
	 public  Boolean hasChapter=false;
	 public  Boolean hasVerse=false; 
	 public  Boolean hasAnd=false;
	 public  Boolean hasOr=false;
	 
	 /**
	  * Search mode and terms of the last query, copied from figureOutQuery's locals.
	  */
	 Boolean logicalSearch=false;
	 String searchpar=""; String searchpar2="";
	 String methodName="";
	 boolean searchIt=false;
	 String bibleForm="KJV";
	 String[] bible_codes=null;
	 ArrayList<String> bibleCodesList= new ArrayList<String>();
	 ArrayList<String> bookNamesList= new ArrayList<String>();


 /**
  * Setup the class utilities by loading the Bible text, the stylesheets and the css from the assets
  * 
  */
public BibleUtils(Context ctx){
      
      mContext=ctx;
      // Replaces the static helpers shared by all instances; getDynamicCSS and the lookup methods
      // use them.
      xpathEvaluate = new TestXPath();
      xsltgen =new XSLTGenerate();
      xsltran =new XSLTransform();

      // figureOutQuery needs kjv_xml_text, the stylesheets and kjv_bookPositionlist loaded here,
      // and getDynamicCSS picks among the css strings.
      kjv_xml_text=readStyleSheet("XMLBIBLE_ENG_KJV.xml");
	  chapter_stylesheet = readStyleSheet("xmlBible_simple_chapter.xsl");
	  book_stylesheet = readStyleSheet("xmlBible_simple_book.xsl");
	  verse_stylesheet = readStyleSheet("xmlBible_simple_verse.xsl"); 
	  search_stylesheet = readStyleSheet("xmlBible_simple_search.xsl"); 
	  search_multi_stylesheet = readStyleSheet("xmlBible_multi_logical_search.xsl");
	  search_multi_or_stylesheet = readStyleSheet("xmlBible_multi_logical_or_search.xsl");
	  kjv_bookPositionlist=readStyleSheet("Booklist1.xml");
      regularStyle=readStyleSheet("css/regular.css");
 }

	/** method to read stylesheet assets into string, loading them for Bible retrieval
	 * 
	 * @param file
	 * @return
	 */
public String readStyleSheet(String file)
{
    // Opens the named asset and hands the stream to readTextFile, which closes it.
    AssetManager assetManager  =   mContext.getAssets();
   InputStream ims=null;
try {
    ims = assetManager.open(file);
} catch (IOException e) {
    Log.e(TAG, "readStyleSheet: " + e.getMessage());
}
			
    return readTextFile(ims);
		
}


private String readTextFile(InputStream inputStream) {
    // Copies the stream in 1024-byte chunks until read returns -1, then decodes the bytes with the
    // platform default charset.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte buf[] = new byte[1024];
    int len;
    String retStr = "";
    try {
        while ((len = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, len);
        }
        retStr = outputStream.toString();
    } catch (IOException e) {
    	// A read failure yields an empty string rather than partial text.
    	retStr = "";
        Log.e(TAG, "readTextFile got error " + e.getMessage());

    } finally {
        // Both streams are closed even after an error, and failures while closing are ignored.
        try {

            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
        }
    }
    return retStr;
}

/** this is the most critical piece. It analyzes the query sent by user. It handles the 
 * setting of global params, and generates the xsl to be run against the xml, thru the Xsltransform.
 * 
 * @param querystr
 */
public void figureOutQuery(String querystr) {
    // Cleared first so that a query reaching no result does not leave the previous answer behind.
    htmlContent="";
    textContent = "";
    
             String myXSLTemplate="";
             // These locals shadow the fields of the same names; further down they are copied into
             // the static and instance fields.
             String mybookTitle="";String mybookChapter="";String mybookVerse="";String mybookBook="";
             String searchpar=""; String searchpar2="";
             String stylesheet = "";String methodName="";
             String  searchOperator="";
             String bookTestament="";

             //check for logical search - multi search
              querystr= replaceKeys(querystr);

              // replaceKeys must run before this line because it sets every flag that the branches
              // below read, and it matches its keywords in lower case before capitalizeFully runs.
              // Removing words leaves double spaces, which this line collapses; 'bible search love
              // and faith' arrives as '  love  faith' and becomes 'love faith'.
              querystr=querystr.trim().replaceAll("  "," ").trim();

              // capitalizeFully lowercases and then capitalizes each word, so 'love faith' becomes
              // 'Love Faith' and 'john' takes the 'John' form used for titles.
              querystr=WordUtils.capitalizeFully(querystr);
              
              // "3rd john chapter 2 verse 4" gives [3, John, 2, 4], and "john chapter 3 verse 16"
              // gives [John, 3, 16]. Reference branches need these tokens; a missing one (a chapter
              // or verse keyword said without its number) is empty.
              String [] splitstr= (querystr + "   ").split(" ", -1);

              
             //now get options..
              
            if (hasPreNum){
            	//only if this is like 3 John  - will it be hit..
            	mybookBook=splitstr[0].trim() +" " + splitstr[1].trim();
            	// An ordinal prefix makes the book two tokens, which shifts chapter and verse to
            	// indices 2 and 3. For example, '3 John 2 4' gives book '3 John', chapter '2' and
            	// verse '4'.
            	mybookTitle=mybookBook;
            	  if (hasChapter)  
            	  {
            		  if (hasVerse)
            		  {
		                        mybookChapter=splitstr[2].trim();
		                        mybookVerse=splitstr[3].trim();
		                        methodName="getVerse";
		                        stylesheet=verse_stylesheet;
		                 }
		              else{
		                  
		                        methodName="getChapter";
		                        mybookChapter=splitstr[2].trim();
                            stylesheet=chapter_stylesheet;
		               }
            	  }  //hasChapter
		        //no chapter, so just load book
            	  else
            	  {
            		  // Without a chapter keyword the whole book is fetched.
            		  stylesheet=book_stylesheet;
            		  methodName="getBook";
            	  }
            	  
            } 
            else
            {
                  // A plain book name puts the chapter at index 1 and the verse at index 2, so
                  // 'John 3 16' gives chapter '3' and verse '16'.
                  mybookBook=splitstr[0].trim();
                  mybookTitle=mybookBook;
                  //now check for chapters here..  if none, then book_stylesheet.. 
                  if (hasChapter)
                  {  
                        if (hasVerse)
                        {
                              mybookChapter=splitstr[1].trim();
                              mybookVerse=splitstr[2].trim();
                              methodName="getVerse";
                              stylesheet=verse_stylesheet;
                        }
                        else
                        {
                              methodName="getChapter";
                              mybookChapter=splitstr[1].trim();
              stylesheet=chapter_stylesheet;
                        }
                  }//hasChapter
            	  else
            	  {
            		  stylesheet=book_stylesheet;
            		  methodName="getBook";
            	  }
            }
           
            if (!mybookTitle.equals("")){mybookTitle=mybookTitle.trim();}
           if (!mybookChapter.equals("")){mybookChapter=mybookChapter.trim();}
           if (!mybookVerse.equals("")){mybookVerse=mybookVerse.trim();}

           // The static fields keep the reference of the last query for all instances.
           BibleUtils.mybookTitle=mybookTitle;
           BibleUtils.mybookChapter=mybookChapter;
           BibleUtils.mybookVerse=mybookVerse;
                
            //create search param
            if (hasSearch)
            {      
            	// The reference branches above have already run on the search words, and their
            	// stylesheet and method name are overwritten here. Both the or and the and cases
            	// take the first two tokens, so 'Love Faith' gives searchpar 'Love' and searchpar2
            	// 'Faith'.
            	if (hasOr) 
            	{
		             // With only one term, splitstr[1] is empty and so is searchpar2.
		             try{
		            	  searchpar=splitstr[0].trim();
		            	  searchpar2=splitstr[1].trim();
		              }catch (Exception e2)
		              {
		            	  // the second search term is optional
		              }
		              // searchOperator is also written into the template as ##searchOperator##.
		              stylesheet = search_multi_or_stylesheet; 
		              logicalSearch=true;
		              this.searchpar=searchpar;
		              this.searchpar2=searchpar2;
		              methodName="getSearchResults";
		              searchOperator="or";
		           }// end logical or search
		           else if (hasAnd)
			           {
			              try{
			            	  searchpar=splitstr[0].trim();
			            	  searchpar2=splitstr[1].trim();
			              }catch (Exception e)
			              {
			            	  // the second search term is optional
			              }
			              stylesheet = search_multi_stylesheet; 
			              logicalSearch=true;
			              this.searchpar=searchpar;
			              this.searchpar2=searchpar2;
			              methodName="getSearchResults";
			              searchOperator="and";
			           }// end logical and search
		           else   // single search
		           {
			              try{
			            	  searchpar=splitstr[0].trim();
			              }catch (Exception e)
			              {
			            	  // keep the empty search term
			              }
			              stylesheet = search_stylesheet; 
			              methodName="getSearchResults";
			              logicalSearch=false;
			              this.searchpar=searchpar;

		           }// end single search
              }     // handled hasSearch..

                   //now need to make sure the chapters are valid..
                   boolean isOk=true;                  
                   // Searches skip the chapter check so they can span books, and a reference
                   // without a chapter keyword keeps isOk true.
                   if (!hasSearch){
                        if (hasChapter){
                              isOk= checkValidNumChapters(mybookBook,mybookChapter);
                        }
                  } //allow search for more than one book
                   
                  if (isOk){
                        
                        //record method called
                        this.methodName=methodName;

                         // The testament is looked up by title; in a search the title is the first
                         // search word.
                         bookTestament= getBookTestament(mybookTitle); 

                         // The css is rebuilt on each query from the static font, size and
                         // night-mode settings, and is embedded in the template at #MYSTYLESHEET#.
                         css_content = getDynamicCSS(myFont,Integer.toString(text_size),niteMode);       
                            
                              bookTextName=mybookTitle;
                              // The chosen stylesheet is the text being filled, css_content is
                              // passed as myStylesheet and kjvStyle is passed empty.
                              myXSLTemplate = genTemplate2(searchpar,searchpar2,searchOperator, mybookChapter,mybookVerse, mybookTitle,"",bookTestament,bookTextName,stylesheet, css_content);

                	patCount=0;
                	// Runs the filled XSL over the whole Bible XML held in memory.
                	htmlContent=xsltran.transformStringContent(kjv_xml_text, myXSLTemplate);        

          		         	  // Jsoup strips the tags to give the plain-text form of the same
          		         	  // result.
          		         	  textContent= Jsoup.parse(htmlContent).text();

          		           // Plain text longer than 12500 characters keeps its first 12500, and
          		           // html longer than 13000 keeps its first 13000, each followed by a
          		           // warning. Both limits are applied only when the text is non-empty.
          		           if (textContent.length() >0){
          		        	   //limit the size of the returned content
          		        	   if (textContent.length() >12500){
          		        		   textContent=textContent.substring(0,12500) + ".\n\nWarning: return content truncated. Length is too large..";	   

          		        	    }

          		        	   if (htmlContent.length() >13000){
          		        		   htmlContent=htmlContent.substring(0,13000) + "<p><br/><br/> ..Warning: return content truncated. Length is too large." + "</p>";	   
          		        	    }
          		           }
                  }// end not search or has valid chapters
                  else{
                        //invalid chapters  
                        Log.e(TAG, "could not do query..");
                        // An out-of-range chapter leaves this fixed message in both results
                        // instead of transform output.
                        htmlContent=" . Could not do Bible search. ";
                        textContent=htmlContent;
                  } 
 	}

/**
 * Counts the lines split on CRLF, CR or LF. split drops trailing empty lines, and an empty string
 * counts as one line.
 */
private static int countLines(String str){

	   String[] lines = str.split("\r\n|\r|\n");

	   return  lines.length;

	}
    
/** for parsing out and replacing keys like and, or in compound conditional statements.
 * 
 * @param querystr
 * @return
 */
public  String replaceKeys(String querystr){
	
    String actualsearchstr;
    // Every flag is reset first, so each call reflects only the current query.
    hasSearch=false;
   hasAnd=false;
   hasOr=false;
    hasChapter=false;
    hasVerse=false;
    hasPreNum=false;
    
    // logical multi-searches for A and B or A or B
   if (querystr.indexOf("search") != -1) {
             // Any occurrence of 'search', even inside a word, selects search mode, and 'bible'
             // and 'search' are then removed as whole words. The and/or test runs on the original
             // query and tries 'and' first, so a query with both is an and search. 'bible search
             // love and faith' becomes '  love  faith' with hasAnd set.
             hasSearch=true;
             actualsearchstr=querystr.replaceAll("\\bbible\\b","").replaceAll("\\bsearch\\b","");
             if(querystr.matches(".*\\band\\b.*")){hasAnd=true;hasOr=false;actualsearchstr=actualsearchstr.replaceAll("\\band\\b","");}
             else if(querystr.matches(".*\\bor\\b.*")){hasAnd=false;hasOr=true;actualsearchstr=actualsearchstr.replaceAll("\\bor\\b","");}
             else{hasAnd=false;hasOr=false;}
             querystr=actualsearchstr;
    }                   
	else {
		// In references, 'bible' and 'read' are removed as whole words.
		querystr = querystr.replaceAll("\\bbible\\b", "").replaceAll(
				"\\bread\\b", "");

		// The first ordinal that matches in this order wins, and String.replace turns each of its
		// occurrences into a digit plus a space, so the book becomes two tokens. These tests use
		// indexOf, so an ordinal also matches inside longer words.
		if (querystr.indexOf("1st") != -1) {
			querystr = querystr.replace("1st", "1 ");
			hasPreNum=true;
		} // end preposition patch
		else if (querystr.indexOf("2nd") != -1) {
			querystr = querystr.replace("2nd", "2 ");
			hasPreNum=true;
		} // end preposition patch
		else if (querystr.indexOf("3rd") != -1) {
			querystr = querystr.replace("3rd", "3 ");
			hasPreNum=true;
		} // end preposition patch
		else if (querystr.indexOf("first") != -1) {
			querystr = querystr.replace("first", "1 ");
			hasPreNum=true;
		} else if (querystr.indexOf("second") != -1) {
			querystr = querystr.replace("second", "2 ");
			hasPreNum=true;
		} else if (querystr.indexOf("third") != -1) {
			querystr = querystr.replace("third", "3 ");
			hasPreNum=true;
		} else {
			hasPreNum=false;
		}
	} // end search or chapter/ref search..

	    // The chapter and verse keywords are checked for every query, searches included, and
	    // removed without word boundaries. So they also go from inside longer words, and a search
	    // term equal to either keyword is dropped and sets its flag.
	    if (querystr.indexOf("chapter") != -1){
				hasChapter=true;
				querystr = querystr.replaceAll("chapter", "");
		        } else{
		        	hasChapter=false;
		         }			

		        if (querystr.indexOf("verse") != -1){
		                hasVerse=true;
		                querystr = querystr.replaceAll("verse", "");
		        }
			    else {hasVerse =false;}

    return querystr;

}

/** obtains the css used for dynamic styling of content
 * 
 * @param myFont
 * @param textSize
 * @param niteMode
 * @return
 */
public static String getDynamicCSS (String myFont,String textSize,String niteMode){
    // keys and values are index-aligned and passed together to getPatternsMatch with the chosen
    // css sheet.
    String [] keys={"#FONTFAMILY#","#FONTNAME#","#FONTSIZE#","#FONTCOLOR#","#BACKGROUNDCOLOR#"};
    
    String [] values={"","","","",""};
    String sheetname="";
    String fontcolor="black";
    String backgroundcolor="white";
    
    // Night mode gives the colour #33FF66 on black; otherwise the text is black on white.
    if (niteMode.equals("true")){
          fontcolor="#33FF66";
          backgroundcolor="black";
    }

    // font family is the font file name without its extension
    String fontFamily= myFont.substring(0,myFont.indexOf("."));

     // For 'Arialn.ttf' the family is 'Arialn'; a font name without a dot makes substring throw
     // StringIndexOutOfBoundsException.
     values[0]=fontFamily;
     values[1]=myFont;
     values[2]=textSize;
     values[3]=fontcolor;  
     values[4]=backgroundcolor;

         // The static style picks the sheet by substring; with its default empty value no branch
         // matches and sheetname stays empty.
         if (style.indexOf("logos") != -1){
                 sheetname=logosStyle;
         }      
         else if (style.indexOf("elegant") != -1){
                 sheetname=elegantStyle;
         }
         else if (style.indexOf("regular") != -1){
            sheetname=regularStyle;
         }
         else if (style.indexOf("standard") != -1){
            sheetname=standardStyle;
      }

       return xsltgen.getPatternsMatch(keys, values, sheetname);
}

/** builds an XPath string literal for the value, quoting it safely */
private static String xpathLiteral(String value){
      // Makes a value usable in an XPath predicate. It uses single quotes when the value has no '
      // and double quotes when it has no ", and otherwise concat with each ' as its own
      // double-quoted piece, so a'b"c becomes concat('a',"'",'b"c').
      String text=String.valueOf(value);
      if (text.indexOf('\'') == -1){return "'" + text + "'";}
      if (text.indexOf('"') == -1){return "\"" + text + "\"";}
      return "concat('" + text.replace("'", "',\"'\",'") + "')";
}

// validates that the chapter is within the number of chapters of the book
public boolean checkValidNumChapters (String booktitle, String chapter){

      // Reads the book's numChapters from the book list.
      String numChapters=xpathEvaluate.getXPathDataFromStrings(
                                  kjv_bookPositionlist,
                                 "/bible/book[name=" + xpathLiteral(booktitle) + "]/numChapters");
        int num=0;

        // If numChapters does not parse, num stays 0 and the check fails; if only the chapter does
        // not parse, it counts as 1. The method returns false just when the chapter exceeds the
        // count, so 22 against 21 fails and 21 passes.
        int curChapter=1;
        try{
              num=Integer.parseInt(numChapters);
              curChapter=Integer.parseInt(chapter);
        }catch (Exception e2){};
       if ((curChapter > num)){return false;}else{return true;}  

}

public String getBookPositionInTestament (String booktitle, String chapter){

    // Returns the book's bookpos entry from the book list.
    return xpathEvaluate.getXPathDataFromStrings(
                                   kjv_bookPositionlist,
                                 "/bible/book[name=" + xpathLiteral(booktitle) + "]/bookpos");


}

public String getBookTestament (String booktitle){

    // figureOutQuery writes the result into the template as ##bookTestament##.
    return xpathEvaluate.getXPathDataFromStrings(
                                  kjv_bookPositionlist,
                                 "/bible/book[name=" + xpathLiteral(booktitle) + "]/testament");

}

/** utility to return the position of a document chapter, sibling above or below
 * 
 * @param booktitle
 * @param chapter
 * @param forward
 * @return
 */
public String getPositionFromBible (String booktitle, String chapter, Boolean forward){
	String xpathExpr="";

    // Returns an XPath string without evaluating it. With testament 1, bookpos 3 and chapter 5,
    // forward gives /bible/testament[1]/book[3]/following-sibling::chapter[5]; otherwise
    // preceding-sibling is used. The looked-up values are inserted as read.
    String testament=xpathEvaluate.getXPathDataFromStrings(
                                   kjv_bookPositionlist,
                                 "/bible/book[name=" + xpathLiteral(booktitle) + "]/testament");
    
     String bookpos=xpathEvaluate.getXPathDataFromStrings(
                                    kjv_bookPositionlist,
                                 "/bible/book[name=" + xpathLiteral(booktitle) + "]/bookpos");
   
  if (forward){       
        xpathExpr = "/bible/testament[" + testament + "]" + "/book[" + bookpos + "]/following-sibling::chapter[" + chapter + "]" ;
  }
  else
  {
         xpathExpr = "/bible/testament[" + testament + "]" + "/book[" + bookpos + "]/preceding-sibling::chapter[" + chapter + "]" ;  
  }   
        return xpathExpr;
}

	/**
	 * substitute into the xsl transform string required variables for conversion
	 * 
	 * @param template
	 * @return
	 */
	public String genTemplate(String searchpar,String searchpar2, String searchOperator,
			String bookChapter,String bookVerse,String bookTitle,
			String kjvStyle,String bookTestament,String bookTextName, String template, String myStylesheet) {


		// pats[i] is the value for placeholder patsIn[i], and ##kjv_url## always gets an empty
		// value.
		String[] pats = { "","","","","","","","","","","" };
		pats[0] = searchpar;
		pats[1] = "";
		pats[2] = bookChapter;
		pats[3] = bookVerse;
		pats[4] = bookTitle;
		pats[5] = kjvStyle;
		pats[6] = searchpar2;
		pats[7] = searchOperator;
		pats[8] = bookTestament;
		pats[9] = bookTextName;
		pats[10] = myStylesheet;


		String[] patsIn = { "##searchpar##", "##kjv_url##","##bookChapter##", 
				"##bookVerse##","##bookTitle##","##kjv_style##","##searchpar2##","##searchOperator##","##bookTestament##","##bookTextName##","#MYSTYLESHEET#" };

		return xsltgen.getPatternsMatch(patsIn, pats, template);
	}	
	
	public String genTemplate2(String searchpar,String searchpar2, String searchOperator,
			String bookChapter,String bookVerse,String bookTitle,
			String kjvStyle,String bookTestament,String bookTextName, String template, String myStylesheet) {


		// Uses the same placeholder table as genTemplate; figureOutQuery calls this method with
		// the XSL stylesheet as template and the css as myStylesheet.
		String[] pats = { "","","","","","","","","","","" };
		pats[0] = searchpar;
		pats[1] = "";
		pats[2] = bookChapter;
		pats[3] = bookVerse;
		pats[4] = bookTitle;
		pats[5] = kjvStyle;
		pats[6] = searchpar2;
		pats[7] = searchOperator;
		pats[8] = bookTestament;
		pats[9] = bookTextName;
		pats[10] = myStylesheet;


		String[] patsIn = { "##searchpar##", "##kjv_url##","##bookChapter##", 
				"##bookVerse##","##bookTitle##","##kjv_style##","##searchpar2##","##searchOperator##","##bookTestament##","##bookTextName##","#MYSTYLESHEET#" };

		return xsltgen.getPatternsMatch(patsIn, pats, template);
	}

 
}
