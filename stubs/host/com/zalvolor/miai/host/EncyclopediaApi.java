/*
 * Answers encyclopedia API requests from local text files: handle sends the on-this-day feed to
 * onThisDay and action=query requests to query, which fills one query object from its search,
 * file-search, extracts and userinfo branches in turn and drops that object when none of them
 * applied.
 */
package com.zalvolor.miai.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the encyclopedia's web API: the MediaWiki Action API at /w/api.php (action=query
 * with list=search, prop=extracts, generator=search over the File namespace with prop=imageinfo,
 * meta=userinfo) and the REST feed /api/rest_v1/feed/onthisday/events/MM/DD, in their JSON shape.
 * It answers from the data folder's encyclopedia/ files: articles.txt ("Title TAB intro", a
 * redirect as "Title TAB #REDIRECT Target"), onthisday.txt ("MM-DD TAB year TAB text") and the
 * pictures in media/ (served as they are under /files/). Search matches every word (a word
 * matches the words it begins) and pages with sroffset/srlimit; a title that differs only by case
 * redirects as the wiki's case redirects do; an anonymous caller's user name is its address.
 */
public class EncyclopediaApi implements HttpHandler {
    final StandInServer server;

    public EncyclopediaApi(StandInServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StandInServer.query(exchange);
        try {
            JSONObject answer;
            if (path.startsWith("/api/rest_v1/feed/onthisday/events/")) {
                answer = onThisDay(path.substring("/api/rest_v1/feed/onthisday/events/".length()).replace('/', '-'));
            } else if (path.equals("/w/api.php") && "query".equals(q.get("action"))) {
                answer = query(exchange, q);
            } else {
                // Any other path or action gets a plain-text 404 here, whereas the real api.php
                // answers an unknown action with a JSON error.
                StandInServer.send(exchange, 404, "text/plain", "not found");
                return;
            }
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    JSONObject query(HttpExchange exchange, Map<String, String> q) throws IOException, JSONException {
        JSONObject query = new JSONObject();
        JSONObject answer = new JSONObject().put("batchcomplete", "").put("query", query);
        if ("search".equals(q.get("list"))) {
            List<String> words = words(q.get("srsearch"));
            List<String[]> hits = new ArrayList<String[]>();
            List<String[]> inText = new ArrayList<String[]>();
            for (String[] article : articles()) {
                if (article[1].startsWith("#REDIRECT ")) {
                    continue;
                }
                if (matchesAll(words, article[0])) {
                    hits.add(article);
                } else if (matchesAll(words, article[0] + " " + article[1])) {
                    inText.add(article);
                }
            }
            // Title matches come before text matches, each in file order, rather than in the
            // search engine's relevance order.
            hits.addAll(inText);
            int offset = number(q.get("sroffset"), 0);
            // No upper cap is put on srlimit here, unlike MediaWiki, which limits it.
            int limit = number(q.get("srlimit"), 10);
            JSONArray search = new JSONArray();
            for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) {
                search.put(new JSONObject().put("ns", 0).put("title", hits.get(i)[0]).put("pageid", Integer.parseInt(hits.get(i)[2]))
                        .put("snippet", snippet(hits.get(i)[1], words)));
            }
            query.put("searchinfo", new JSONObject().put("totalhits", hits.size())).put("search", search);
            if (offset + limit < hits.size()) {
                answer.put("continue", new JSONObject().put("sroffset", offset + limit).put("continue", "-||"));
            }
        }
        if ("search".equals(q.get("generator")) && "6".equals(q.get("gsrnamespace"))) {
            List<String> words = words(q.get("gsrsearch"));
            String[] files = new File(server.data, "encyclopedia/media").list();
            Arrays.sort(files);
            JSONObject pages = new JSONObject();
            int limit = number(q.get("gsrlimit"), 10);
            for (int i = 0; i < files.length && pages.length() < limit; i++) {
                String title = "File:" + files[i].replace('_', ' ');
                if (matchesAll(words, title)) {
                    // The thumbnail URL is the full picture itself rather than a scaled copy.
                    String url = server.base() + "/files/encyclopedia/media/" + files[i];
                    pages.put(String.valueOf(i + 1), new JSONObject().put("pageid", i + 1).put("ns", 6).put("title", title)
                            .put("index", pages.length() + 1).put("imageinfo", new JSONArray().put(new JSONObject()
                                    .put("thumburl", url).put("url", url).put("descriptionurl", server.base() + "/wiki/File:" + files[i]))));
                }
            }
            if (pages.length() > 0) {
                query.put("pages", pages);
            }
        }
        if ("extracts".equals(q.get("prop")) && q.containsKey("titles")) {
            extract(query, q);
        }
        if ("userinfo".equals(q.get("meta"))) {
            query.put("userinfo", new JSONObject().put("id", 0)
                    .put("name", exchange.getRemoteAddress().getAddress().getHostAddress()).put("anon", ""));
        }
        if (query.length() == 0) {
            answer.remove("query");
        }
        return answer;
    }

    /** The intro of the titled article, following redirects when asked to. */
    void extract(JSONObject query, Map<String, String> q) throws IOException, JSONException {
        String asked = q.get("titles").replace('_', ' ').trim();
        String title = asked.length() == 0 ? asked : asked.substring(0, 1).toUpperCase(Locale.ROOT) + asked.substring(1);
        if (!title.equals(asked)) {
            query.put("normalized", new JSONArray().put(new JSONObject().put("from", asked).put("to", title)));
        }
        String[] article = find(title, false);
        JSONArray redirects = new JSONArray();
        if (q.containsKey("redirects")) {
            if (article == null && (article = find(title, true)) != null) {
                redirects.put(new JSONObject().put("from", title).put("to", article[0]));
            }
            if (article != null && article[1].startsWith("#REDIRECT ")) {
                String target = article[1].substring("#REDIRECT ".length()).trim();
                redirects.put(new JSONObject().put("from", article[0]).put("to", target));
                title = target;
                article = find(target, false);
            }
        }
        if (redirects.length() > 0) {
            query.put("redirects", redirects);
        }
        JSONObject pages = new JSONObject();
        if (article == null) {
            pages.put("-1", new JSONObject().put("ns", 0).put("title", title).put("missing", ""));
        } else {
            pages.put(article[2], new JSONObject().put("pageid", Integer.parseInt(article[2])).put("ns", 0)
                    .put("title", article[0]).put("extract", article[1]));
        }
        query.put("pages", pages);
    }

    JSONObject onThisDay(String monthDay) throws IOException, JSONException {
        JSONArray events = new JSONArray();
        for (String line : server.read("encyclopedia/onthisday.txt").split("\n")) {
            String[] fields = line.split("\t");
            if (fields.length == 3 && fields[0].equals(monthDay)) {
                // Each event's pages list is always empty here, while the Wikimedia feed lists the
                // articles the event links to.
                events.put(new JSONObject().put("text", fields[2]).put("year", Integer.parseInt(fields[1])).put("pages", new JSONArray()));
            }
        }
        return new JSONObject().put("events", events);
    }

    /** Each article as {title, text, pageid}, the page id being its line number. */
    List<String[]> articles() throws IOException {
        List<String[]> articles = new ArrayList<String[]>();
        String[] lines = server.read("encyclopedia/articles.txt").split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].split("\t");
            if (fields.length == 2) {
                articles.add(new String[]{fields[0].trim(), fields[1].trim(), String.valueOf(i + 1)});
            }
        }
        return articles;
    }

    String[] find(String title, boolean ignoreCase) throws IOException {
        for (String[] article : articles()) {
            if (ignoreCase ? article[0].equalsIgnoreCase(title) : article[0].equals(title)) {
                return article;
            }
        }
        return null;
    }

    /** The search's words, lower case. */
    static List<String> words(String search) {
        List<String> words = new ArrayList<String>();
        for (String word : (search == null ? "" : search).toLowerCase(Locale.ROOT).split("\\W+")) {
            if (word.length() > 0) {
                words.add(word);
            }
        }
        return words;
    }

    /** Any of the words, each with the rest of the word it begins. */
    static Pattern pattern(List<String> words) {
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            sb.append(sb.length() > 0 ? "|" : "").append(Pattern.quote(word));
        }
        return Pattern.compile("\\b(?:" + sb + ")\\w*", Pattern.CASE_INSENSITIVE);
    }

    /** Every word begins a word of the text (and there is a word). */
    static boolean matchesAll(List<String> words, String text) {
        for (String word : words) {
            if (!Pattern.compile("\\b" + Pattern.quote(word), Pattern.CASE_INSENSITIVE).matcher(text).find()) {
                return false;
            }
        }
        return words.size() > 0;
    }

    /** About 150 characters of text from a little before the first match, the matches marked. */
    static String snippet(String text, List<String> words) {
        Matcher m = pattern(words).matcher(text);
        int from = m.find() ? text.lastIndexOf(' ', Math.max(0, m.start() - 40)) + 1 : 0;
        int to = text.length() <= from + 150 ? text.length() : text.lastIndexOf(' ', from + 150);
        String part = text.substring(from, to)
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return pattern(words).matcher(part).replaceAll("<span class=\"searchmatch\">$0</span>");
    }

    static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
