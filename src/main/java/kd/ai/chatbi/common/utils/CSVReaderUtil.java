/*
 * Parses CSV text from a stream into rows of cell strings, one character at a time. readAll tracks
 * whether it is inside double quotes, so commas and newlines within quotes stay part of the cell,
 * and a backslash makes the next character literal. Each finished cell passes through dealText,
 * which strips one pair of enclosing quotes, removes line breaks and byte order marks, and trims.
 */
package kd.ai.chatbi.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: CSV 读取工具
 */
public class CSVReaderUtil {

    /**
     * 读取全部信息
     *
     * @param inputStream 输入流
     * @param charset     字符集
     * @return 按行、列读取的内容
     */
    public static List<List<String>> readAll(InputStream inputStream, Charset charset) {
        // A limit of -1 means every row is read.
        return readAll(inputStream, charset, -1);
    }

    /**
     * 读取全部信息
     *
     * @param inputStream 输入流
     * @param charset     字符集
     * @param dataMaxRow  最大读取行数, 小于等于0表示不限制
     * @return 按行、列读取的内容
     */
    public static List<List<String>> readAll(InputStream inputStream, Charset charset, int dataMaxRow) {

        // Example: the input a,"b,c" followed by a newline yields one row with the cells a and
        // b,c.
        List<List<String>> result = new ArrayList<>(16);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charset))) {
            List<String> columns = new ArrayList<>(16);
            int c;
            StringBuilder currentRow = new StringBuilder();
            boolean inQuotes = false;
            boolean escapeNextChar = false;
            char previousChar = '\0';
            while ((c = br.read()) != -1) {
                // Once more than dataMaxRow rows are collected, reading stops before the next
                // character is handled.
                if (dataMaxRow > 0 && result.size() > dataMaxRow) {
                    break;
                }
                char currentChar = (char) c;
                // The character after a backslash is appended as is, even a quote, comma or
                // newline; the backslash itself is dropped.
                if (escapeNextChar) {
                    currentRow.append(currentChar);
                    escapeNextChar = false;
                } else {
                    // Quotes are kept in the cell text and removed later by dealText.
                    if (currentChar == '"') {
                        inQuotes = !inQuotes;
                        currentRow.append(currentChar);
                    } else if (currentChar == ',' && !inQuotes) {
                        columns.add(dealText(currentRow.toString().trim()));
                        currentRow.setLength(0);
                    } else if (currentChar == '\n' && !inQuotes) {
                        // A newline with no pending cell text and no collected cells adds no row,
                        // so blank lines are skipped.
                        if (currentRow.length() > 0 || !columns.isEmpty()) {
                            columns.add(dealText(currentRow.toString().trim()));
                            result.add(columns);
                            columns = new ArrayList<>(16);
                        }
                        currentRow.setLength(0);
                    } else if (currentChar == '\\' && previousChar != '\\') {
                        escapeNextChar = true;
                    } else {
                        currentRow.append(currentChar);
                    }
                }
                previousChar = currentChar;
            }
            if (currentRow.length() > 0 || !columns.isEmpty()) {
                // 末行没有换行符时，补上最后一列
                columns.add(dealText(currentRow.toString().trim()));
                result.add(columns);
            }
        } catch (IOException ex) {
            throw new RuntimeException("读取文件失败,请检查文件内容是否有异常");
        }
        return result;
    }

    /**
     * 处理文本内容
     *
     * @param input 单元格文本
     * @return 处理后的文本
     */
    private static String dealText(String input) {
        // Null or empty text is returned unchanged.
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        if (!StringUtils.isEmpty(input) && input.length() > 1 && input.startsWith("\"") && input.endsWith("\"")) {
            // 如果是以双引号开头和结尾，则去除双引号
            input = input.substring(1, input.length() - 1);
        }
        if (!StringUtils.isEmpty(input)) {
            //去除换行符
            input = input.replace("\n", "");
            // Removing carriage returns covers CRLF files, and quoted cells that span lines are
            // joined into one line with no separator.
            input = input.replace("\r", "");
            input = input.replaceAll("\uFEFF", "");
        }
        return input.trim();
    }
}
