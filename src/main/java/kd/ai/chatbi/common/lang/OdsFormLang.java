/*
 * Implements LangHelper with no entries: each call to loadKDLang returns a new, empty
 * LinkedHashMap.
 */
package kd.ai.chatbi.common.lang;

import java.util.LinkedHashMap;
import java.util.Map;

public class OdsFormLang implements LangHelper{

    @Override
    public Map<String, String> loadKDLang() {
        Map<String, String> langMap = new LinkedHashMap<>(30);
        return langMap;
    }
}
