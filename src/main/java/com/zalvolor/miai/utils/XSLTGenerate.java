/*
 * Substitutes placeholder strings in template text, such as an XSLT stylesheet, with values the
 * caller supplies. In one path, replacePatterns and replaceContents edit the shared strToBeParsed
 * field and can first fetch the text from a URL. In the other, changeContentsAllAtOnce and
 * changeContents build new strings and add each match to patCount. The public patterns and values
 * arrays pair index by index: the setters replace or fill them before getBasicLetterMatch,
 * getPatternsMatch or changeContentsInString runs, and each of these stores its result in
 * XSLBasicLetterMatch. Because this state is shared, one instance cannot run substitutions from
 * several threads at once.
 */
package com.zalvolor.miai.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class XSLTGenerate {
	
	/**
	 * Scratch buffer rebuilt for every single replacement in replaceContents.
	 */
	private StringBuffer strBufferToParse;
	/**
	 * Working text that replaceContents edits; replacePatterns sets it before its loop and returns
	 * it afterwards.
	 */
	private String strToBeParsed;
	public StringBuffer xsltcontents;

    /**
     * Running count of matches replaced by changeContents and changeContentsAllAtOnce; only
     * changeContentsInString resets it.
     */
    public int patCount = 0;
    public String XSLHeader = "";
    public String XSLSearchForm = "";
    public String pattern = "";
    public String XSLBasicLetterMatch = "";
    /**
     * Default placeholders, paired by index with values; setValsArrayForMatching fills values in
     * this same order.
     */
    public String[] patterns = {"##searchpar##", "##template##",  "##nedurl##", "##portalurl##", "##portalport##"};
    public String[] values = {"", "", "", "", "" };
    
    public String replacePatterns(String[] from, String[] to, String target, boolean isUrl) {
         // With isUrl true, target is a URL whose content, with line breaks removed, becomes the
         // text; a failed fetch leaves the text empty or partial.
         if (isUrl)
              strToBeParsed = readURLIntoString(target);
         else
             strToBeParsed = target;
        // Patterns are applied one after another to the running text, so a value inserted for an
        // earlier pattern can itself be rewritten by a later one; to needs at least as many
        // entries as from.
        for (int i = 0;  i < from.length; i++) {
          replaceContents(from[i], to[i]);
        }
        return strToBeParsed;
   }
    
    
    public void setValsArrayForMatching(String searchpar,  String template,  String nedurl, String portalurl, String portalport)
    {
        values[0] = searchpar;
        values[1] = template;
        values[2] = nedurl;
        values[3] = portalurl;
        values[4] = portalport;
        
 }
 
    public void setValsArray(String[] value_array)
    {
          // Stores the caller's array itself, so later writes through setValsArrayForMatching go
          // into that array, which then needs at least five entries.
          values = value_array;
    }
 
    public void setPatternsArray(String[] pattern_array)
    {
          patterns = pattern_array;   
    }
    
    /**
     * Replaces each occurrence in turn, searching on after the value just put in, so a value that
     * holds its pattern is not replaced again. An empty pattern replaces nothing.
     */
    public void replaceContents(String from, String to)
    {
      int startChar = 0;
      int endChar = 0;

      startChar = from.length() == 0 ? -1 : strToBeParsed.indexOf(from);

      while(startChar != -1)
      {
        this.strBufferToParse = new StringBuffer(strToBeParsed);
        endChar = startChar + from.length();
        this.strBufferToParse.replace(startChar, endChar, to);
        this.strToBeParsed = this.strBufferToParse.toString();
        // Searching resumes just past the inserted value. Replacing ##x## with 1 in a##x##b##x##
        // gives a1b##x## with startChar 1; the next search starts at 2, finds the match at 3 and
        // gives a1b1.
        startChar = strToBeParsed.indexOf(from, startChar + to.length());
      }
 
    }
    
    public String changePatterns(String[] from, String[] to, String target, boolean ignoreCase) {
           return changeContentsAllAtOnce(from, to, target, ignoreCase);
   }
 
    public String changeContentsAllAtOnce(String[] from, String[] to, String in, boolean ignoreCase) {
        String str = in;
        int matchIndex;
        int start = 0;
        String substr;
        String fromOne;
        String toOne;
        StringBuffer newbuffer=new StringBuffer();
        int length;
        for ( int i = 0; i < from.length ; i++) {
            // An empty pattern is skipped, since indexOf would match it at the same position
            // forever and the loop would never advance.
            if (from[i].length() == 0) {
                  matchIndex = -1;
            }
            else if (ignoreCase) {
                  // With ignoreCase the search runs on lower-cased copies, but the slices are cut
                  // from the original text, so the case outside the matches is kept.
                  matchIndex = str.toLowerCase().indexOf(from[i].toLowerCase());
            }
            else {
                   matchIndex = str.indexOf(from[i]);
              }
            fromOne = from[i];
            toOne = to[i];
            start = 0;
            while(matchIndex != -1)
            {
              patCount++;
              // Each match appends the text since the previous match plus the replacement, and the
              // tail after the last match is appended after the loop. With ignoreCase, from a and
              // to X turn A-b-a into X-b-X and add 2 to patCount.
              substr = str.substring(start,matchIndex);
              newbuffer.append(substr + toOne);
              start = matchIndex + fromOne.length();
              if (ignoreCase)
                matchIndex = str.toLowerCase().indexOf(fromOne.toLowerCase(),start);
              else
                 matchIndex = str.indexOf(fromOne,start);
              
            }
            length = str.length();
            String endstring = str.substring(start,length);
            newbuffer.append(endstring);
            // This pattern's result becomes the input for the next pattern, and the buffer is
            // emptied for that pass.
            str = newbuffer.toString();
            newbuffer = new StringBuffer();
        }
        return str;

    } 
    
    
    public String changeContents(String from, String to, String in, boolean ignoreCase) {
    	int matchIndex;
        int start = 0;
        int endIndex = 0;
            
        // Same scan as changeContentsAllAtOnce for a single pattern; an empty from returns the
        // input unchanged without counting.
        if (from.length() == 0)
            matchIndex = -1;
        else if (ignoreCase)
            matchIndex = in.toLowerCase().indexOf(from.toLowerCase());
        else
            matchIndex = in.indexOf(from);
     StringBuffer newbuffer=new StringBuffer();
        while(matchIndex != -1)
        {
          patCount++;
          newbuffer.append(in.substring(start,matchIndex) + to);
          start = matchIndex + from.length();
          if (ignoreCase) {
              String lowerIn = in.toLowerCase();
              String lowerFrom = from.toLowerCase();
              matchIndex = lowerIn.indexOf(lowerFrom,start);
          }
          else 
            matchIndex = in.indexOf(from, start);
          
        }
       
        endIndex = in.length();
        String endstring = in.substring(start, endIndex);
        return (newbuffer.append(endstring)).toString();

    } 
   
   
    public int getPatternCount() {
        return patCount;
    }
    
    public String changeContentsInString(String[] from, String[] to, String target, boolean ignoreCase) 
    {
        // Resets the count so that getPatternCount afterwards reports only the matches of this
        // call.
        patCount = 0;
        // Replaces the shared arrays, so later getBasicLetterMatch calls use these patterns, with
        // their five slots written into this values array.
        setPatternsArray(from);
        setValsArray(to);
        String retval = this.changePatterns(patterns, values, target, ignoreCase); 
        XSLBasicLetterMatch = retval;
        return retval;

       
    }
    
    public String getBasicLetterMatch(String  searchpar,  String template,   String letter_type,  String nedurl, String portalurl, String portalport, String target)  
    {
        String tmp;
          // Fills values by slot and substitutes using the current patterns array, which holds the
          // default placeholders unless a setter changed it; the target is taken as literal text,
          // not a URL.
          setValsArrayForMatching(searchpar, template, nedurl, portalurl, portalport);
          tmp = this.replacePatterns(patterns, values, target, false);
          XSLBasicLetterMatch = tmp;
          // The substituted text is also echoed to standard output.
          System.out.println("XSLT (from getBasicLetterMatch):\n" + XSLBasicLetterMatch);
          return tmp;
          
          
    }
    
    public String getPatternsMatch(String[] from, String[] to, String target)  
    {
        String tmp;
        setPatternsArray(from);
        setValsArray(to);
        tmp = this.replacePatterns(patterns, values, target, false);
        XSLBasicLetterMatch = tmp;
        return tmp;
        
    }


    public String readURLIntoString(String urlstring) 
    {
            // A local buffer, so the public xsltcontents field is not filled by this method.
            StringBuffer xsltcontents = new StringBuffer();
            try {
                       URL newurl = new URL(urlstring);
                    
                       BufferedReader contentstream = new BufferedReader(
                                                     new InputStreamReader ( 
                                                     newurl.openStream() ) );  
                       try {
                       String str; 
                       // readLine drops line terminators and lines are joined with nothing between
                       // them, so the result has no line breaks; the stream is decoded with the
                       // platform default charset.
                       while ((str=contentstream.readLine())!=null) 
                                 xsltcontents.append("" + str); 
                       } finally {
                       contentstream.close(); 
                       }
               
                       }
               catch(MalformedURLException me) { 
                             // Each error is printed, and whatever was read before the failure is
                             // returned, which is empty if the connection never opened.
                             System.err.println("ERROR MalformedURLException: url is not of correct format"); 
                             }
               catch(IOException io) { 
                            System.err.println("ERROR IOExecption: "); 
                            }
               catch(Exception e) {
                             System.err.println("ERROR Exception:");     
                 }
              
             return xsltcontents.toString();
    }   


}
