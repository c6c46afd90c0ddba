// Stand-in for the vector-database library's client: an in-process store with collections by
// name, upsert, delete by field, drop, count and cosine / full-text / hybrid search.
package kd.ai.vdb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VDBClient {

    /**
     * Folder of the append logs; null keeps everything in memory.
     */
    private final File dir;

    private final Map<String, Store> stores = new HashMap<>();

    public VDBClient(String dir) {
        this.dir = null == dir ? null : new File(dir);
        if (null != this.dir) {
            this.dir.mkdirs();
        }
    }

    public synchronized void createCollectionIfAbsent(String name, int dimension) {
        if (null != store(name)) {
            return;
        }
        Store store = new Store(dimension);
        stores.put(name, store);
        JSONObject op = new JSONObject();
        op.put("op", "create");
        op.put("dimension", dimension);
        append(name, op);
    }

    public synchronized void upsert(String name, List<VDBDocument> docs) {
        Store store = requireStore(name);
        for (VDBDocument doc : docs) {
            if (null == doc.getVector() || doc.getVector().length != store.dimension) {
                throw new IllegalArgumentException("vector dimension of " + doc.getId() + " does not match collection " + name + " (" + store.dimension + ")");
            }
        }
        for (VDBDocument doc : docs) {
            store.docs.put(doc.getId(), doc);
        }
        JSONObject op = new JSONObject();
        op.put("op", "upsert");
        op.put("docs", docs);
        append(name, op);
    }

    /**
     * Deletes the documents whose field holds one of the values (compared as text).
     */
    public synchronized long delete(String name, String field, Collection<?> values) {
        Store store = store(name);
        if (null == store) {
            return 0;
        }
        Set<String> wanted = texts(values);
        List<String> ids = new ArrayList<>();
        for (Iterator<VDBDocument> it = store.docs.values().iterator(); it.hasNext(); ) {
            VDBDocument doc = it.next();
            if (wanted.contains(String.valueOf(doc.getFields().get(field)))) {
                ids.add(doc.getId());
                it.remove();
            }
        }
        if (!ids.isEmpty()) {
            JSONObject op = new JSONObject();
            op.put("op", "delete");
            op.put("ids", ids);
            append(name, op);
        }
        return ids.size();
    }

    public synchronized void dropCollection(String name) {
        stores.remove(name);
        if (null != dir) {
            file(name).delete();
        }
    }

    public synchronized long count(String name) {
        Store store = store(name);
        return null == store ? 0 : store.docs.size();
    }

    /**
     * Scores every document that passes the filter (field -> allowed values): cosine similarity
     * when only a vector is given, n-gram overlap when only a text is given, their mean when both
     * are. Text-only search leaves out documents with no overlap. Best first, at most topK.
     */
    public synchronized List<VDBHit> search(String name, float[] vector, String text, int topK, Map<String, Collection<?>> filter) {
        Store store = store(name);
        if (null == store || topK <= 0) {
            return Collections.emptyList();
        }
        Map<String, Set<String>> wanted = new HashMap<>();
        if (null != filter) {
            filter.forEach((k, v) -> wanted.put(k, texts(v)));
        }
        Set<String> queryGrams = null == text ? null : grams(text);
        List<VDBHit> hits = new ArrayList<>();
        for (VDBDocument doc : store.docs.values()) {
            if (!matches(doc, wanted)) {
                continue;
            }
            float score;
            if (null != vector && null != queryGrams) {
                score = (cosine(vector, doc.getVector()) + overlap(queryGrams, grams(doc.getText()))) / 2;
            } else if (null != vector) {
                score = cosine(vector, doc.getVector());
            } else if (null != queryGrams) {
                score = overlap(queryGrams, grams(doc.getText()));
                if (score <= 0) {
                    continue;
                }
            } else {
                continue;
            }
            hits.add(new VDBHit(doc, score));
        }
        hits.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        return hits.size() > topK ? new ArrayList<>(hits.subList(0, topK)) : hits;
    }

    private static boolean matches(VDBDocument doc, Map<String, Set<String>> wanted) {
        for (Map.Entry<String, Set<String>> entry : wanted.entrySet()) {
            if (!entry.getValue().contains(String.valueOf(doc.getFields().get(entry.getKey())))) {
                return false;
            }
        }
        return true;
    }

    private static float cosine(float[] a, float[] b) {
        if (null == b || a.length != b.length) {
            return 0;
        }
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : (float) (dot / Math.sqrt(na * nb));
    }

    /**
     * Dice coefficient of the character unigram and bigram sets.
     */
    private static float overlap(Set<String> a, Set<String> b) {
        if (a.isEmpty() || b.isEmpty()) {
            return 0;
        }
        int common = 0;
        for (String g : a) {
            if (b.contains(g)) {
                common++;
            }
        }
        return 2f * common / (a.size() + b.size());
    }

    private static Set<String> grams(String text) {
        Set<String> grams = new HashSet<>();
        if (null == text) {
            return grams;
        }
        String t = text.toLowerCase().replaceAll("\\s+", "");
        for (int i = 0; i < t.length(); i++) {
            grams.add(t.substring(i, i + 1));
            if (i + 2 <= t.length()) {
                grams.add(t.substring(i, i + 2));
            }
        }
        return grams;
    }

    private static Set<String> texts(Collection<?> values) {
        Set<String> set = new HashSet<>();
        if (null != values) {
            for (Object v : values) {
                set.add(String.valueOf(v));
            }
        }
        return set;
    }

    private Store requireStore(String name) {
        Store store = store(name);
        if (null == store) {
            throw new IllegalStateException("collection not found: " + name);
        }
        return store;
    }

    /**
     * The collection in memory. With a folder, the part of its log not read yet (written by this
     * or another process) is replayed first, so processes sharing the folder see each other's
     * writes.
     */
    private Store store(String name) {
        Store store = stores.get(name);
        if (null == dir) {
            return store;
        }
        File file = file(name);
        long length = file.length();
        if (!file.exists() || (null != store && length < store.readBytes)) {
            stores.remove(name);
            store = null;
            if (!file.exists()) {
                return null;
            }
        }
        long offset = null == store ? 0 : store.readBytes;
        if (length == offset) {
            return store;
        }
        byte[] tail = new byte[(int) (length - offset)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            in.readFully(tail);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : new String(tail, StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            JSONObject op = JSON.parseObject(line);
            String type = op.getString("op");
            if ("create".equals(type)) {
                if (null == store) {
                    store = new Store(op.getIntValue("dimension"));
                }
            } else if (null != store && "upsert".equals(type)) {
                for (VDBDocument doc : op.getJSONArray("docs").toJavaList(VDBDocument.class)) {
                    store.docs.put(doc.getId(), doc);
                }
            } else if (null != store && "delete".equals(type)) {
                for (String id : op.getJSONArray("ids").toJavaList(String.class)) {
                    store.docs.remove(id);
                }
            }
        }
        if (null != store) {
            store.readBytes = length;
            stores.put(name, store);
        }
        return store;
    }

    private void append(String name, JSONObject op) {
        if (null == dir) {
            return;
        }
        try {
            Files.write(file(name).toPath(), (op.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File file(String name) {
        try {
            return new File(dir, URLEncoder.encode(name, "UTF-8") + ".log");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static class Store {

        private final int dimension;

        private final Map<String, VDBDocument> docs = new LinkedHashMap<>();

        /**
         * Bytes of the log already replayed.
         */
        private long readBytes;

        private Store(int dimension) {
            this.dimension = dimension;
        }
    }
}
