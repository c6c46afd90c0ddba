/*
 * Writes the given JSON string to standard output with a fixed log prefix.
 */
package kd.ai.chatbi.imrecordcollect.impl;

public class logcollect {

    public  static void collect(String jsonString) {
        System.out.println("日志记录：" + jsonString);
    }
}
