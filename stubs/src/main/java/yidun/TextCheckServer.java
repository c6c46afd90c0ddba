// Stand-in for the content-safety service (易盾) that the chat turn's question check calls: /v5/text/check and
// /v5/text/batch-check. A text is flagged when it holds a word of the word-list file named by yidun.words.file.
package yidun;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

    /** form: the fields of the form-encoded request. */
    public static JSONObject answer(String path, Map<String, String> form) throws IOException {
        List<String> words = words();
        JSONObject answer = new JSONObject();
        // Every request gets code 200 because the signature and account fields that the real
        // service checks are ignored, so an authentication error never comes back from this stub.
        answer.put("code", 200);
        if (path.endsWith("batch-check")) {
            JSONArray results = new JSONArray();
            for (Object text : JSON.parseArray(form.get("texts"))) {
                results.add(verdict(((JSONObject) text).getString("dataId"), ((JSONObject) text).getString("content"), words));
            }
            answer.put("result", results);
        } else {
            answer.put("result", verdict(form.get("dataId"), form.get("content"), words));
        }
        return answer;
    }

    private static JSONObject verdict(String dataId, String content, List<String> words) {
        JSONObject antispam = new JSONObject();
        antispam.put("dataId", dataId);
        // Only 0 or 2 is ever given here, while the real service can also answer 1, for suspect
        // text.
        antispam.put("suggestion", content != null && words.stream().anyMatch(content::contains) ? 2 : 0);
        JSONObject result = new JSONObject();
        result.put("antispam", antispam);
        return result;
    }

    /** The words of the file that yidun.words.file names, blank lines left out; none without the file. */
    private static List<String> words() throws IOException {
        String file = System.getProperty("yidun.words.file");
        if (file == null || !new File(file).isFile()) {
            return Collections.emptyList();
        }
        return Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(word -> !word.isEmpty()).collect(Collectors.toList());
    }
}
