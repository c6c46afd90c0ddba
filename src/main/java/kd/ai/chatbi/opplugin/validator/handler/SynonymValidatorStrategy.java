/*
 * Checks the entry rows of a synonym form. Standard names must be unique across rows, no synonym
 * may appear in two rows, and each synonym text may hold only Chinese characters, digits and
 * commas. Row values are first cached in two maps keyed by row seq, and each row is then compared
 * against those maps. Each duplicate check reports at most one message, while the character check
 * adds one for every row that fails it. The instance is shared through the factory and keeps state
 * in fields, which is why execute is synchronized.
 */
package kd.ai.chatbi.opplugin.validator.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.GeneralValResultInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.StringUtils;

public class SynonymValidatorStrategy implements ValidatorStrategy {

    /**
     * Map row seq to the standard name and to the raw synonym text; both are rebuilt on each
     * execute call and read by the checks that follow.
     */
    private Map<String, String> stdNameMap = new HashMap<>(16);
    private Map<String, String> synMap = new HashMap<>(16);

    @Override
    public synchronized GeneralValResultInfo execute(String formId, ExtendedDataEntity  extend) {
        GeneralValResultInfo resultInfo = new GeneralValResultInfo();
        DynamicObject entity = extend.getDataEntity();
        DynamicObjectCollection collection = entity.getDynamicObjectCollection("entryentity");
        // Both caches are cleared and refilled from the whole collection, so they hold every row
        // before the comparison loop starts; an empty collection leaves them empty and yields no
        // messages.
        for (DynamicObject coll : collection) {
            stdNameMap.clear();
            cacheStdNames(collection);
            synMap.clear();
            cacheSynonym(collection);
        }
        boolean hasStdError = false;
        boolean hasSynError = false;
        List<String> msgList = new LinkedList<>();
        for (DynamicObject synCollEntry : collection) {
            String seq = synCollEntry.getString("seq");
            String stdname = synCollEntry.getString("stdname");
            // The current row's own entry is filtered out by seq, so a row never matches itself;
            // rows 1 and 3 both named X give, at row 1, a message naming rows 1 and 3. After one
            // standard-name clash, later rows skip this check.
            if (stdNameMap.size()>1&&StringUtils.isNotEmpty(stdname)&&!hasStdError) {
                List<String> keysWithSameValue = stdNameMap.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(stdname))
                        .filter(entry -> !entry.getKey().equals(seq))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                if (!keysWithSameValue.isEmpty()) {
                    msgList.add(String.format(ResManager.loadKDString("第%1$s行、第%2$s行的标准名称【%3$s】相同，请确保标准名称唯一性。", "CbiSynonymPlugin_1", "ai-gai-cbi", new Object[0]), seq, keysWithSameValue.get(0), stdname));
                    hasStdError = true;
                    // A row that produced a duplicate message skips the character check.
                    continue;
                }
            }
            String synonym = synCollEntry.getString("synonym");
            // checkDuplicateSynonyms also returns the current row, since its own text is in
            // synMap, so a real clash needs at least two seqs. The two seqs reported are the first
            // two returned in the map's iteration order.
            if (synMap.size()>1&&StringUtils.isNotEmpty(synonym)&&!hasSynError) {
                List<String> synSeqs =checkDuplicateSynonyms(synonym, synMap);
                if (!synSeqs.isEmpty()&&synSeqs.size()>1) {
                    msgList.add(String.format(ResManager.loadKDString("第%1$s行、第%2$s行出现相同的同义词，请确保同义词唯一性。", "CbiSynonymPlugin_2", "ai-gai-cbi", new Object[0]), synSeqs.get(0), synSeqs.get(1)));
                    hasSynError = true;
                    continue;
                }
            }
            // An empty synonym also fails this check, so a row without synonyms gets the separator
            // message.
            boolean onlyAllowedChars=isOnlyChineseDigitsAndCommas(synonym);
            if(!onlyAllowedChars){
                msgList.add(String.format(ResManager.loadKDString("每个同义词之间只可使用分隔符逗号（，）隔开。", "CbiSynonymPlugin_3", "ai-gai-cbi", new Object[0])));
            }
        }
        resultInfo.setListValResult(msgList);
        return resultInfo;
    }

    private void cacheStdNames(DynamicObjectCollection collection){
        for (DynamicObject synCollEntry : collection) {
            String seq = synCollEntry.getString("seq");
            String stdname = synCollEntry.getString("stdname");
            stdNameMap.put(seq,stdname);
        }
    }

    private void cacheSynonym(DynamicObjectCollection collection){
        for (DynamicObject synCollEntry : collection) {
            String seq = synCollEntry.getString("seq");
            String synonym = synCollEntry.getString("synonym");
            synMap.put(seq,synonym);
        }
    }

    /**
     * Returns the seq of every row in existingRows that shares at least one synonym with newRow.
     * Both sides are split on ASCII or full-width commas and trimmed, so "A, B" and "B，C" overlap
     * on B.
     */
    public static List<String> checkDuplicateSynonyms(String newRow, Map<String, String> existingRows) {
        // 将新行拆分为同义词集合
        Set<String> newSynonyms = new HashSet<>(16);
        for (String synonym : newRow.split("[,，]")) {
            newSynonyms.add(synonym.trim());
        }
        // 存储重复的行数
        List<String> duplicateRows = new ArrayList<>(16);
        // 遍历已存在的行，检查是否有重复的同义词
        for (Map.Entry<String, String> entry : existingRows.entrySet()) {
            String rowNumber = entry.getKey();
            String rowValue = entry.getValue();
            // 将已存在的行拆分为同义词集合
            String[] synonyms = rowValue.split("[,，]");
            Set<String> existingSynonyms = new HashSet<>(synonyms.length);
            for (String synonym : synonyms) {
                existingSynonyms.add(synonym.trim());
            }
            // 检查是否有重复的同义词
            existingSynonyms.retainAll(newSynonyms);
            if (!existingSynonyms.isEmpty()) {
                duplicateRows.add(rowNumber);
            }
        }
        return duplicateRows;
    }

    /**
     * 判断输入字符串是否只由汉字、数字和分隔符逗号（,或，）组成。
     * @param input 同义词字符串
     * @return true 是 false 否
     */
    private boolean isOnlyChineseDigitsAndCommas(String input) {
        if (StringUtils.isEmpty(input)) {
            return false;
        }
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Each character must be a Chinese character, a single digit, or an ASCII or
            // full-width comma; a space or letter fails the whole string.
            if (!isChineseChar(c) && !isNumericByRegex(String.valueOf(c)) && ((c != ',') && (c != '，'))) {
                return false;
            }
        }
        return true;
    }

    private boolean isChineseChar(char c) {
        // Covers the basic CJK Unified Ideographs block, so characters outside it, including
        // full-width punctuation, do not count as Chinese.
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    private boolean isNumericByRegex(String str) {
        // Called on one character at a time, so the pattern can only match a single digit; its
        // sign and decimal parts never apply.
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

}
