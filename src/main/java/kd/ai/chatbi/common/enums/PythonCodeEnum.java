/*
 * Loads bundled forecasting scripts from the classpath as text. Each constant names a resource
 * path. getPythonCode opens that resource and hands it to getFileContent, which decodes it line by
 * line into one string.
 */
package kd.ai.chatbi.common.enums;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public enum PythonCodeEnum {

    ARIMA("/pythonCode/ARIMA.py", "ARIMA算子"),
    PROPHET("/pythonCode/PROPHET.py", "PROPHET算子");

    private final String path;
    private final String desc;

    PythonCodeEnum(String path, String desc) {
        this.path = path;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getPath() {
        return path;
    }

    /**
     * The leading slash in each path makes the lookup absolute from the classpath root. A missing
     * resource becomes an IOException naming the path, not a null return.
     */
    public static String getPythonCode(PythonCodeEnum pythonCodeEnum) throws IOException {
        // 读取文件内容
        try (InputStream inputStream = pythonCodeEnum.getClass().getResourceAsStream(pythonCodeEnum.getPath())) {
            // 如果资源未找到，则抛出异常
            if (inputStream != null) {
                // 读取文件内容成字符串
                return getFileContent(inputStream);
            } else {
                throw new IOException("Resource not found: " + pythonCodeEnum.getPath());
            }
        }
    }

    private static String getFileContent(InputStream inputStream) throws IOException {

        // Lines are read as UTF-8 and each gets "\n" appended. CRLF endings therefore come back as
        // LF, a trailing newline is always present, and an empty resource yields an empty string.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            return content.toString();
        }
    }

}
