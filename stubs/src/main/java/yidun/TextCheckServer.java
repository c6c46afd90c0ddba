// Stand-in for the content-safety service (易盾) that the chat turn's question check calls: /v5/text/check and
// /v5/text/batch-check. A text is flagged when it holds a word of the word-list file named by yidun.words.file.
package yidun;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The request is a form POST: content (single check) or texts, a JSON array of {dataId, content}
 * (batch check). The answer is code 200 with, per text, antispam.suggestion 2 (not to pass) for a
 * flagged text, else 0. The word-list file holds one word a line; without the file nothing is
 * flagged.
 */
public class TextCheckServer {

    private TextCheckServer() {
    }

    public static boolean serves(String path) {
        return "/v5/text/check".equals(path) || "/v5/text/batch-check".equals(path);
    }

    public static JSONObject answer(String path, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        JSONObject answer = new JSONObject();
        answer.put("code", 200);
        if (path.endsWith("batch-check")) {
            JSONArray results = new JSONArray();
            for (Object text : JSON.parseArray(form.get("texts"))) {
                results.add(verdict(((JSONObject) text).getString("dataId"), ((JSONObject) text).getString("content")));
            }
            answer.put("result", results);
        } else {
            answer.put("result", verdict(form.get("dataId"), form.get("content")));
        }
        return answer;
    }

    private static JSONObject verdict(String dataId, String content) throws IOException {
        JSONObject antispam = new JSONObject();
        antispam.put("dataId", dataId);
        antispam.put("suggestion", flagged(content) ? 2 : 0);
        JSONObject result = new JSONObject();
        result.put("antispam", antispam);
        return result;
    }

    private static boolean flagged(String content) throws IOException {
        String file = System.getProperty("yidun.words.file");
        if (file == null || content == null || !new File(file).isFile()) {
            return false;
        }
        return Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim).anyMatch(word -> !word.isEmpty() && content.contains(word));
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
