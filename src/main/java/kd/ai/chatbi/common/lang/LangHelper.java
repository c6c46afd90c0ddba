/*
 * Contract for loading language entries as a string-keyed map.
 */
package kd.ai.chatbi.common.lang;

import java.util.Map;

public interface   LangHelper {
    /***
     *
     * @return  将对应的数据都加载进来
     */
    Map<String, String> loadKDLang();
}
