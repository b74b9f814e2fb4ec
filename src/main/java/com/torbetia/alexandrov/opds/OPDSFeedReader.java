/*
 * load hands the network context a response handler. The handler records the served type and has
 * read walk the stream with a namespace-aware pull parser, filling the Feed that load returns.
 * read and readEntry step through direct children with nextChild and dispatch on element name.
 * Text elements go to readText, which consumes everything up to the element's end tag, so
 * nextChild resumes at the right depth. Links go through addLink, which resolves each href against
 * the URL after redirects. XML errors reach the caller as IOException naming the requested URL.
 */
package com.torbetia.alexandrov.opds;

import android.util.Xml;

import com.torbetia.alexandrov.opds.network.NetworkManager;
import com.torbetia.alexandrov.opds.network.context.NetworkContext;
import com.torbetia.alexandrov.opds.utils.MimeType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches one Atom (OPDS 1.x) document and reads the parts the client uses: the feed's title,
 * subtitle and links, and per entry its id, title, summary, content, links and
 * series (schema.org Series element with name and position attributes). Hrefs come back absolute.
 */
public class OPDSFeedReader
{
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	private static final String SCHEMA_NS = "http://schema.org/";

	/**
	 * Elements that add line breaks around themselves in xhtml text.
	 */
	private static final Set<String> BLOCK_TAGS = new HashSet<>(Arrays.asList(
			"p", "div", "li", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote"));
	/**
	 * Applied to html-typed text: br and any opening or closing block tag, in any case and with or
	 * without attributes, becomes a newline; "<P class=x>" matches, while "<pre>" does not,
	 * because the name must be followed by whitespace or '>'.
	 */
	private static final Pattern HTML_BREAK = Pattern.compile("(?i)<br\\s*/?>|</?(p|div|li|tr|h[1-6]|blockquote)(\\s[^>]*)?>");
	/**
	 * Strips whatever tags remain once the breaks are replaced.
	 */
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
	/**
	 * Group 1 is the entity without '&' and ';': hex after "#x", decimal after "#", or letters
	 * only.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

	public static class Link
	{
		public String Rel = "";
		public String Href;
		public MimeType Type = MimeType.NULL;
		public String Title;
	}

	public static class Entry
	{
		public String Id;
		public String Title;
		public String Summary;
		public String Content;
		public String SeriesTitle;
		/**
		 * Stays 0 when the entry has no Series element or its position does not parse.
		 */
		public double IndexInSeries;
		public final List<Link> Links = new ArrayList<>();
	}

	public static class Feed
	{
		/** False when the document's root is not an Atom feed. */
		public boolean IsAtom;
		/** The served Content-Type. */
		public MimeType ServedType = MimeType.NULL;
		public String Title;
		public String Subtitle;
		public final List<Link> Links = new ArrayList<>();
		public final List<Entry> Entries = new ArrayList<>();

		/** The first link with this rel, or null. */
		public Link getLink(String i_rel)
		{
			// Searched in document order, so the first of several links with the same rel wins.
			for (Link link : Links)
				if (i_rel.equals(link.Rel))
					return link;
			return null;
		}
	}

	public static Feed load(NetworkContext i_context, String i_url) throws IOException
	{
		final Feed feed = new Feed();
		i_context.perform(i_url, new NetworkManager.IResponseHandler()
		{
			@Override
			public void onResponse(InputStream i_stream, MimeType i_type, String i_finalUrl) throws IOException
			{
				// Set before parsing, so the served type reaches the caller even when the root is
				// not an Atom feed; reloadInfo in OPDSCustomNetworkLink uses it in that case.
				feed.ServedType = i_type;
				try
				{
					read(i_stream, i_finalUrl, feed);
				}
				catch (XmlPullParserException e)
				{
					// Wrapped so callers handle only IOException; the parser error stays as the
					// cause.
					throw new IOException("Bad feed " + i_url + ": " + e.getMessage(), e);
				}
			}
		});
		return feed;
	}

	private static void read(InputStream i_stream, String i_baseUrl, Feed o_feed) throws IOException, XmlPullParserException
	{
		final XmlPullParser parser = Xml.newPullParser();
		// Without namespace processing getNamespace would not return the Atom or schema.org URI
		// that isAtom and the Series check compare against.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// A null encoding lets the parser take the encoding from the XML declaration or byte order
		// mark.
		parser.setInput(i_stream, null);
		// A root that is not an Atom feed returns with IsAtom false and nothing read.
		if (parser.nextTag() != XmlPullParser.START_TAG || !isAtom(parser, "feed"))
			return;
		o_feed.IsAtom = true;
		// The root's depth, 1; its direct children are at depth 2.
		final int depth = parser.getDepth();
		// Children other than the four handled ones are skipped whole, because nextChild stops
		// only at start tags one level below.
		while (nextChild(parser, depth))
		{
			if (isAtom(parser, "title"))
				o_feed.Title = readText(parser);
			else if (isAtom(parser, "subtitle"))
				o_feed.Subtitle = readText(parser);
			else if (isAtom(parser, "link"))
				addLink(parser, i_baseUrl, o_feed.Links);
			else if (isAtom(parser, "entry"))
				o_feed.Entries.add(readEntry(parser, i_baseUrl));
		}
	}

	private static Entry readEntry(XmlPullParser i_parser, String i_baseUrl) throws IOException, XmlPullParserException
	{
		final Entry entry = new Entry();
		// Called with the parser on the entry's start tag.
		final int depth = i_parser.getDepth();
		while (nextChild(i_parser, depth))
		{
			if (isAtom(i_parser, "id"))
				entry.Id = readText(i_parser);
			else if (isAtom(i_parser, "title"))
				entry.Title = readText(i_parser);
			else if (isAtom(i_parser, "summary"))
				entry.Summary = readText(i_parser);
			else if (isAtom(i_parser, "content"))
				entry.Content = readText(i_parser);
			else if (isAtom(i_parser, "link"))
				addLink(i_parser, i_baseUrl, entry.Links);
			else if (SCHEMA_NS.equals(i_parser.getNamespace()) && "Series".equals(i_parser.getName()))
			{
				// Only the attributes are read; the element's own children are skipped by the next
				// nextChild call.
				entry.SeriesTitle = i_parser.getAttributeValue(null, "name");
				final String position = i_parser.getAttributeValue(null, "position");
				if (position != null)
					try
					{
						// For example "2.5" gives 2.5, while "abc" leaves the index at 0.
						entry.IndexInSeries = Double.parseDouble(position.trim());
					}
					catch (NumberFormatException e)
					{
						// no index
					}
			}
		}
		return entry;
	}

	private static void addLink(XmlPullParser i_parser, String i_baseUrl, List<Link> o_links)
	{
		final String href = i_parser.getAttributeValue(null, "href");
		// A link without a usable href is dropped.
		if (href == null || href.trim().isEmpty())
			return;
		final Link link = new Link();
		link.Href = resolve(i_baseUrl, href.trim());
		final String rel = i_parser.getAttributeValue(null, "rel");
		// A missing rel becomes "", so comparisons in getLink and createItem need no null check.
		link.Rel = rel != null ? rel.trim() : "";
		link.Type = MimeType.get(i_parser.getAttributeValue(null, "type"));
		link.Title = i_parser.getAttributeValue(null, "title");
		o_links.add(link);
	}

	/** Moves to the next child element of the element at i_depth; false at its end tag. */
	private static boolean nextChild(XmlPullParser i_parser, int i_depth) throws IOException, XmlPullParserException
	{
		while (true)
		{
			// At a start or end tag getDepth counts that element, so a child's tags are at i_depth
			// + 1 and the parent's end tag is at i_depth.
			final int event = i_parser.next();
			if (event == XmlPullParser.START_TAG && i_parser.getDepth() == i_depth + 1)
				return true;
			// The end of the document also ends the loop, so truncated input stops the walk
			// without an error here.
			if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && i_parser.getDepth() == i_depth))
				return false;
		}
	}

	private static boolean isAtom(XmlPullParser i_parser, String i_name)
	{
		final String ns = i_parser.getNamespace();
		// With namespaces on, an element without a namespace reports "", so feeds that declare no
		// namespace are read too.
		return i_name.equals(i_parser.getName()) && (ATOM_NS.equals(ns) || ns == null || ns.isEmpty());
	}

	/**
	 * Reads an Atom text construct up to its end tag as plain text. Type "html" and "xhtml" become
	 * text with a line break for br and around each block; lines are trimmed.
	 */
	private static String readText(XmlPullParser i_parser) throws IOException, XmlPullParserException
	{
		// Called with the parser on the start tag of the text element.
		final String type = i_parser.getAttributeValue(null, "type");
		final boolean xhtml = "xhtml".equals(type);
		final boolean html = "html".equals(type) || "text/html".equals(type);
		final StringBuilder text = new StringBuilder();
		// depth counts open elements from the text element itself; the loop leaves the parser on
		// its end tag, which the following nextChild steps past.
		for (int depth = 1; depth > 0; )
		{
			switch (i_parser.next())
			{
				case XmlPullParser.START_TAG:
					depth++;
					// A newline goes before br and each block start; for
					// "<div><p>A</p><p>B</p></div>" the builder holds "\n\nA\n\nB\n\n", which
					// tidyLines turns into "A\n\nB".
					if (xhtml && ("br".equals(i_parser.getName()) || BLOCK_TAGS.contains(i_parser.getName())))
						text.append('\n');
					break;
				case XmlPullParser.END_TAG:
					depth--;
					// depth > 0 keeps the text element's own end tag from adding a newline.
					if (xhtml && depth > 0 && BLOCK_TAGS.contains(i_parser.getName()))
						text.append('\n');
					break;
				case XmlPullParser.TEXT:
					// Whitespace in xhtml text is collapsed as a browser would; for html it is
					// collapsed later in htmlToText.
					text.append(xhtml ? collapseSpaces(i_parser.getText()) : i_parser.getText());
					break;
				case XmlPullParser.END_DOCUMENT:
					throw new XmlPullParserException("Unexpected end of document");
			}
		}
		// For html the parser has already undone one level of XML escaping, so "&lt;b&gt;" in the
		// feed arrives here as a tag, and "&amp;amp;" arrives as "&amp;", which is decoded to "&".
		return tidyLines(html ? htmlToText(text.toString()) : text.toString());
	}

	private static String htmlToText(String i_html)
	{
		// Entities are decoded last, so a decoded "&lt;" is not stripped as a tag: "a<br>b
		// &lt;c&gt;" becomes "a\nb <c>".
		final String text = HTML_TAG.matcher(HTML_BREAK.matcher(collapseSpaces(i_html)).replaceAll("\n")).replaceAll("");
		final Matcher matcher = ENTITY.matcher(text);
		final StringBuffer result = new StringBuffer();
		// quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
		while (matcher.find())
			matcher.appendReplacement(result, Matcher.quoteReplacement(decodeEntity(matcher.group(1), matcher.group())));
		matcher.appendTail(result);
		return result.toString();
	}

	private static String decodeEntity(String i_name, String i_whole)
	{
		try
		{
			if (i_name.startsWith("#x") || i_name.startsWith("#X"))
				return new String(Character.toChars(Integer.parseInt(i_name.substring(2), 16)));
			if (i_name.startsWith("#"))
				return new String(Character.toChars(Integer.parseInt(i_name.substring(1))));
		}
		catch (IllegalArgumentException e)
		{
			// An out-of-range code point, or digits that overflow int (NumberFormatException is an
			// IllegalArgumentException), leave the entity exactly as written.
			return i_whole;
		}
		switch (i_name)
		{
			case "amp": return "&";
			case "lt": return "<";
			case "gt": return ">";
			case "quot": return "\"";
			case "apos": return "'";
			// Becomes a plain space, so trimming removes it at line ends.
			case "nbsp": return " ";
			// Any other named entity stays as written.
			default: return i_whole;
		}
	}

	private static String collapseSpaces(String i_text)
	{
		// Only these four ASCII whitespace characters are collapsed.
		return i_text.replaceAll("[ \\t\\r\\n]+", " ");
	}

	private static String tidyLines(String i_text)
	{
		// A limit of -1 keeps trailing empty strings; a separator is added only once result is
		// non-empty, so leading blank lines vanish and inner ones remain.
		final String[] lines = i_text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		final StringBuilder result = new StringBuilder();
		for (String line : lines)
		{
			if (result.length() > 0)
				result.append('\n');
			result.append(line.trim());
		}
		return result.toString().trim();
	}

	/** The absolute href, without a user name taken over from the base. */
	private static String resolve(String i_baseUrl, String i_href)
	{
		try
		{
			final URL url = new URL(new URL(i_baseUrl), i_href);
			if (url.getUserInfo() == null)
				return url.toString();
			final String ref = url.getRef() != null ? "#" + url.getRef() : "";
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile() + ref).toString();
		}
		catch (MalformedURLException e)
		{
			// An unparsable base or href yields the trimmed href unchanged, which may still be
			// relative.
			return i_href;
		}
	}
}
