/*
 * Downloads an RSS document over HTTP on a background AsyncTask, collects the text of each item's
 * title inside channel, and then, on the UI thread, appends one Feed per title to feedList. The
 * constructor starts the task only for a non-empty URL. feedList stays empty until onPostExecute
 * runs, so getFeedList and readFeed called before then see no entries. Parsing walks rss, then
 * channel, then item, then title, and skips every other element together with its subtree.
 */
package com.zalvolor.miai.rss;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSFeedParser
{
	static final String CHANNEL = "channel";
	static final String PUB_DATE = "pubDate";
	static final String DESCRIPTION = "description";
	static final String LINK = "link";
	static final String TITLE = "title";
	static final String ITEM = "item";
	static final String LANGUAGE = "language";
	static final String COPYRIGHT = "copyright";
	static final String AUTHOR = "author";
	static final String GUID = "guid";
	final String TAG = "RSSFeedParser";
	/**
	 * Filled only by onPostExecute, after the background download and parse have finished.
	 */
	public ArrayList<Feed> feedList = new ArrayList<Feed>();

	public RSSFeedParser(String feedUrl)
	{
		try
		{
			// A null URL throws NullPointerException, which the catch below absorbs, and an empty
			// URL starts no task.
			if(feedUrl.length() > 0)
			{
				GetAndroidPitRssFeedTask task = new GetAndroidPitRssFeedTask();
				task.execute(feedUrl);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** Downloads the feed in the background and collects the item titles into feedList. */
	private class GetAndroidPitRssFeedTask extends AsyncTask<String, Void, List<String>>
	{    

		@Override
		protected List<String> doInBackground(String... params)
		{
			String sRssFeed = params[0];
			try
			{
				Log.i(TAG, "parsing rss url: " + sRssFeed);
				// Any IOException or parse error leads to the null return below, which
				// onPostExecute ignores, so feedList is left unchanged.
				final String rssResultStr = getAndroidPitRssFeed(sRssFeed);
				return parse(rssResultStr);
			}
			catch(XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		private List<String> parse(String rssResultStr) throws XmlPullParserException, IOException
		{
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(rssResultStr));
			// Moves past the prolog and whitespace to the root start tag, which readRss requires
			// to be rss, or it throws XmlPullParserException.
			parser.nextTag();
			return readRss(parser);
		}

		private List<String> readRss(XmlPullParser parser)  throws XmlPullParserException, IOException
		{
			List<String> titleList = new ArrayList<String>();
			parser.require(XmlPullParser.START_TAG, null, "rss");
			// Nested elements are consumed by readChannel or skip, and both leave the parser on
			// their own end tag, so the first END_TAG seen here is the closing rss.
			while(parser.next() != XmlPullParser.END_TAG)
			{
				if(parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				String sName = parser.getName();
				if(sName.equals(CHANNEL))
				{
					titleList.addAll(readChannel(parser));
				}
				else
				{
					skip(parser);
				}
			}
			return titleList;
		}

		private List<String> readChannel(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			List<String> titleList = new ArrayList<String>();
			parser.require(XmlPullParser.START_TAG, null, CHANNEL);
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if(parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				String sName = parser.getName();
				if(sName.equals(ITEM))
				{
					// Each item adds exactly one entry: an item with no title adds null, and when
					// an item has several titles the last one wins.
					titleList.add(readItem(parser));
				}
				else
				{
					skip(parser);
				}
			}
			return titleList;
		}
	
		private String readItem(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			String sTitle = null;
			parser.require(XmlPullParser.START_TAG, null, ITEM);
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				String sName = parser.getName();
				if(sName.equals(TITLE))
				{
					sTitle = readTitle(parser);
				}
				else
				{
					skip(parser);
				}
			}
			return sTitle;
		}

		private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			parser.require(XmlPullParser.START_TAG, null, TITLE);
			String sTitle = readText(parser);
			parser.require(XmlPullParser.END_TAG, null, TITLE);
			return sTitle;
		}
	
		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			String sResult = "";
			// For an empty title, next() already returns the END_TAG, so the result stays "" and
			// readTitle's end-tag check still passes; with text, nextTag moves onto the closing
			// tag.
			if(parser.next() == XmlPullParser.TEXT)
			{
				sResult = parser.getText();
				parser.nextTag();
			}
			return sResult;
		}

		/** Skips the current start tag and everything nested inside it. */
		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			if(parser.getEventType() != XmlPullParser.START_TAG)
			{
				throw new IllegalStateException();
			}
			// For <a><b/></a>: depth goes 1, then 2 at <b>, 1 at </b>, and 0 at </a>, leaving the
			// parser on </a>.
			int depth = 1;
			while(depth != 0)
			{
				int tag = parser.next();
				if(tag == XmlPullParser.START_TAG)
				{
					depth++;
				}
				else if(tag == XmlPullParser.END_TAG)
				{
					depth--;
				}
			}
		}

		@Override
		protected void onPostExecute(List<String> result)
		{
			if(result != null)
			{
				for(int iLoop = 0; iLoop < result.size(); ++iLoop)
				{
					// Only the title is set, and the other five arguments are empty strings.
					feedList.add(new Feed(result.get(iLoop), "", "", "", "", ""));
				}
			}
		}
	}

	private String getAndroidPitRssFeed(String url) throws IOException
	{
		InputStream is = null;
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
			is = httpConn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int iNumRead;
			// Copies exactly iNumRead bytes from each read, until read returns -1 at end of
			// stream.
			while((iNumRead = is.read(buffer)) != -1)
			{
				baos.write(buffer, 0, iNumRead);
			}
			byte[] byteArray = baos.toByteArray();

			// The body is decoded with the encoding its XML declaration names, else as UTF-8.
			Matcher declared = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([A-Za-z0-9._-]+)").matcher(new String(byteArray, "ISO-8859-1"));
			// ISO-8859-1 maps every byte to one char, so the prolog can be scanned before the real
			// encoding is known; an unsupported name throws UnsupportedEncodingException, an
			// IOException.
			String rssResult = new String(byteArray, declared.find() ? declared.group(1) : "UTF-8");
			Log.i(TAG, byteArray.length +" bytes returned");

			return rssResult;
		}
		finally
		{
			// is stays null if opening the connection or stream throws, so close is attempted only
			// on an opened stream.
			if(is != null)
			{
				is.close();
			}
		}
	}

	public List<Feed> getFeedList()
	{
		return feedList;
	}

	public Feed readFeed()
	{
		Feed feed = null;
		try
		{
			// On an empty list, get(0) throws IndexOutOfBoundsException, which is caught, and null
			// is returned; each successful call adds one more message to the same first Feed.
			feed = feedList.get(0);
			String title = feed.getTitle();

			FeedMessage message = new FeedMessage();
			message.setAuthor("");
			message.setDescription("");
			message.setGuid("");
			message.setLink("");
			message.setTitle(title);
			feed.getMessages().add(message);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return feed;
	}
}
