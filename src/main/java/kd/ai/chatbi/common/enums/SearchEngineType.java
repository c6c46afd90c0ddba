/*
 * Binds each search engine type to its handler class. The getter returns the Class object, so
 * callers instantiate or resolve the handler themselves.
 */
package kd.ai.chatbi.common.enums;

import kd.ai.chatbi.handler.FormSearchEngineHandler;
import kd.ai.chatbi.handler.SQLSearchEngineHandler;

public enum SearchEngineType {
    KSQL(SQLSearchEngineHandler.class),
    FORM(FormSearchEngineHandler.class);


    private final Class<?> handler;


    public Class<?> getHandler() {
        return handler;
    }


    SearchEngineType(Class<?> handler) {
        this.handler = handler;

    }


}
