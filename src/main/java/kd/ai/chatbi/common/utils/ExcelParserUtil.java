/*
 * Reads uploaded spreadsheets (xls, xlsx or csv) from an InputStream and returns either the sheet
 * names or the cell text of one sheet as rows of strings. The auto-detecting entry points buffer
 * and mark the stream, guess the type from the leading bytes and a sample of text lines, reset,
 * and then call the overloads that take an explicit type. Excel content goes either through an
 * EasyExcel listener or through a POI workbook walk, chosen by one static flag shared by every
 * caller; csv content is handed to CSVReaderUtil. Both Excel paths drop rows whose cells are all
 * blank and pass text through dealText, and read failures are rethrown with user-facing messages.
 */
package kd.ai.chatbi.common.utils;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisStopException;
import com.alibaba.excel.exception.ExcelDataConvertException;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.builder.ExcelReaderSheetBuilder;
import com.alibaba.excel.read.metadata.ReadSheet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelParserUtil {

    private static final Log log = LogFactory.getLog(ExcelParserUtil.class);
    // 切换解析方式：true-使用EasyExcel，false-使用POI
    private static boolean useEasyExcel = true;

    // 文件头字节数，用于基本判断
    private static final int HEADER_SIZE = 8;
    // 用于CSV识别的最大检查行数（避免全文扫描）
    private static final int MAX_CSV_CHECK_LINES = 20;
    // 支持的文件类型
    private static final Set<String> SUPPORTED_TYPES = new HashSet<>(Arrays.asList("xls", "xlsx", "csv"));

    /**
     * The flag is static, so this changes the engine for every later call in the process: true
     * routes Excel files to the EasyExcel listener, false to the POI workbook readers.
     */
    public static void setUseEasyExcel(boolean use) {
        useEasyExcel = use;
    }

    /**
     * 获取Sheet名列表（自动检测文件类型基本信息），不读取文件内容、关闭流
     *
     * @param inputStream 输入流
     * @return Sheet名称列表
     */
    public static List<String> getSheetNames(InputStream inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("输入流不能为空");
        }

        try {
            // 确保输入流支持mark/reset操作
            if (!inputStream.markSupported()) {
                // Wrapping adds mark/reset support, which is needed because the detection below
                // consumes bytes that the parser must see again.
                inputStream = new BufferedInputStream(inputStream);
            }
            // The unlimited read limit keeps every byte read during detection in the buffer, so
            // reset still works after the CSV check has read up to twenty lines.
            inputStream.mark(Integer.MAX_VALUE);
            String fileType = detectFileType(inputStream);
            // Rewinds to the first byte; without it the parser would start after the header and
            // sample lines and fail or lose data.
            inputStream.reset();
            return getSheetNames(inputStream, fileType);
        } catch (IOException e) {
            throw new RuntimeException("读取文件基本信息失败: " + e.getMessage());
        }
    }

    /**
     * 获取Sheet名列表（指定文件类型基本信息），不读取文件内容、关闭流
     *
     * @param inputStream 输入流
     * @param fileType    文件类型
     * @return Sheet名称列表
     */
    public static List<String> getSheetNames(InputStream inputStream, String fileType) {
        if (inputStream == null) {
            throw new IllegalArgumentException("输入流不能为空");
        }

        try {
            // fileType must be non-null. Matching here is case-insensitive, so "XLSX" selects the
            // Excel branch.
            switch (fileType.toLowerCase()) {
                case "xlsx":
                case "xls":
                    return useEasyExcel ? getSheetNamesWithEasyExcel(inputStream) : getSheetNamesWithPoi(inputStream, fileType);
                case "csv":
                    // A csv file has no sheets, so an empty list comes back and the stream is left
                    // unread.
                    return new ArrayList<>(16);
                default:
                    throw new IllegalArgumentException("不支持的文件类型: " + fileType);
            }
        } catch (IOException e1) {
            log.error("ExcelParserUtil getSheetNames error: ", e1.getMessage());
            throw new RuntimeException("读取文件流发生异常,无法获取文件信息");
        } catch (Exception e) {
            log.error("ExcelParserUtil getSheetNames error: ", e.getMessage());
            throw new RuntimeException("读取excel基本信息失败,请重试");
        }
    }

    /**
     * 使用 EasyExcel 获取 Sheet 名称顺序列表
     *
     * @param inputStream 输入流
     * @return Sheet名称顺序列表
     */
    private static List<String> getSheetNamesWithEasyExcel(InputStream inputStream) throws Exception {
        List<String> sheetNames = new ArrayList<>(16);
        ExcelReader excelReader = null;
        try {
            // 使用 EasyExcel 读取输入流的基本信息
            ExcelReaderBuilder excelReaderBuilder = EasyExcel.read(inputStream);
            excelReader = excelReaderBuilder.build();
            // Only the workbook's sheet list is read here; no rows are parsed, and the names keep
            // workbook order.
            List<ReadSheet> readSheets = excelReader.excelExecutor().sheetList();
            for (ReadSheet readSheet : readSheets) {
                sheetNames.add(readSheet.getSheetName());
            }
        } finally {
            // finish releases EasyExcel's resources, and the stream is then closed too, so the
            // caller cannot reuse it after this call.
            if (excelReader != null) {
                excelReader.finish();
            }
            inputStream.close();
        }
        return sheetNames;
    }

    /**
     * 使用 POI 获取 Sheet 名称顺序列表
     *
     * @param inputStream 输入流
     * @param fileType    文件类型
     * @return Sheet名称顺序列表
     */
    private static List<String> getSheetNamesWithPoi(InputStream inputStream, String fileType) throws IOException {
        Workbook workbook = null;
        try {
            if ("xlsx".equals(fileType)) {
                workbook = new XSSFWorkbook(inputStream);
            } else {
                workbook = new HSSFWorkbook(inputStream);
            }

            List<String> sheetNames = new ArrayList<>(16);
            // Names are added by index, so a name's position is the index that getSheetAt expects
            // later as sheetNo.
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                sheetNames.add(workbook.getSheetName(i));
            }
            return sheetNames;
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (IOException e) {
                    System.err.println("关闭Workbook时出错: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 读取整个Excel文件（自动检测文件类型）
     *
     * @param inputStream 输入流
     * @param charset     编码
     * @param dataMaxRow  最大读取行数
     * @param sheetNo     Sheet页索引
     * @return 表格数据
     */
    public static List<List<String>> readAll(InputStream inputStream, Charset charset, int dataMaxRow, int sheetNo) {
        if (inputStream == null) {
            log.error("ExcelParserUtil readAll 输入流不能为空");
            throw new IllegalArgumentException("文件读取异常,请重新上传");
        }

        try {
            // 确保输入流支持mark/reset操作
            if (!inputStream.markSupported()) {
                inputStream = new BufferedInputStream(inputStream);
            }
            inputStream.mark(Integer.MAX_VALUE);
            String fileType = detectFileType(inputStream);
            inputStream.reset();
            return readAll(inputStream, charset, dataMaxRow, fileType, sheetNo);
        } catch (RuntimeException e) {
            log.error("ExcelParserUtil readAll RuntimeException文件读取失败: ", e);
            // The message of a RuntimeException raised below, such as the user-facing texts built
            // in readWithEasyExcel and readWithPOI, becomes the business exception's message;
            // checked exceptions get the generic advice text instead.
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error("ExcelParserUtil readAll Exception读取文件失败: ", e);
            throw new KDBizException("读取文件失败，请检查文件内容和格式是否正常。\r\n如重试后仍失败，建议仅选中数据行，然后把数据拷贝到新表格后再重新上传。");
        }
    }

    /**
     * 读取整个Excel文件（指定文件类型）
     *
     * @param inputStream 输入流
     * @param charset     编码
     * @param dataMaxRow  最大读取行数
     * @param fileType    文件类型
     * @param sheetNo     Sheet页索引
     * @return 表格数据
     */
    public static List<List<String>> readAll(InputStream inputStream, Charset charset, int dataMaxRow, String fileType, int sheetNo) {
        if (inputStream == null) {
            log.error("ExcelParserUtil readAll 输入流不能为空");
            throw new KDBizException("文件解析失败，该文件已损坏或文件服务器异常导致无法读取到文件内容，请尝试上传新的文件");
        }

        try {
            switch (fileType.toLowerCase()) {
                case "xlsx":
                case "xls":
                    // dataMaxRow and sheetNo pass through unchanged; a zero or negative dataMaxRow
                    // means no row limit in both engines.
                    return useEasyExcel ? readWithEasyExcel(inputStream, dataMaxRow, sheetNo) : readWithPOI(inputStream, fileType, dataMaxRow, sheetNo);
                case "csv":
                    // Only the csv branch uses charset; the Excel readers ignore it.
                    return CSVReaderUtil.readAll(inputStream, charset, dataMaxRow);
                default:
                    throw new RuntimeException("请重新上传文件,该文件类型暂未支持: " + fileType);
            }
        } catch (RuntimeException e) {
            log.error("ExcelParserUtil readAll RuntimeException文件读取失败: ", e);
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error("ExcelParserUtil readAll Exception读取文件失败: ", e);
            throw new KDBizException("读取文件失败，请检查文件内容和格式是否正常。\r\n如重试后仍失败，建议仅选中数据行，然后把数据拷贝到新表格后再重新上传。");
        }
    }

    /**
     * 使用EasyExcel读取excel数据
     *
     * @param inputStream 输入流
     * @param dataMaxRow  最大读取行数
     * @param sheetNo     Sheet页索引
     * @return 表格数据
     */
    private static List<List<String>> readWithEasyExcel(InputStream inputStream, int dataMaxRow, int sheetNo) throws IOException {
        ExcelDataListener listener = new ExcelDataListener(dataMaxRow);

        try {
            // headRowNumber(0) makes the first sheet row an ordinary data row, so a header row
            // comes back as the first list entry.
            EasyExcel.read(inputStream)
                    .sheet(sheetNo)
                    .headRowNumber(0)
                    .registerReadListener(listener)
                    .doRead();

            return listener.getResult();
        } catch (ExcelAnalysisStopException ex) {
            return listener.getResult();
        } catch (NullPointerException e) {
            log.error("ExcelParserUtil readWithEasyExcel NullPointerException: ", e);
            throw new RuntimeException("读取文件失败，程序可能遇到了一点问题，请联系管理员处理。");
        } catch (RecordFormatException e) {
            log.error("ExcelParserUtil readWithEasyExcel RecordFormatException: ", e);
            throw new RuntimeException("读取文件失败，该文件可能存在大量无效的空白单元格\r\n" +
                    "建议仅选中数据行，然后把数据拷贝到新表格后再重新上传。");
        } catch (ExcelDataConvertException e) {
            log.error("ExcelParserUtil readWithEasyExcel ExcelDataConvertException: ", e);
            throw new RuntimeException("读取文件失败，该文件存在数据格式不一致导致数据转换失败\r\n" +
                    "建议仅选中数据列，统一处理单元格格式后重新上传。");
        }finally {
            // The stream is closed on every path, including the early stop, so callers must not
            // reuse it.
            inputStream.close();
        }
    }

    /**
     * 数据监听器，用于存储读取的数据
     */
    private static class ExcelDataListener extends AnalysisEventListener<Map<Integer, String>> {
        private final List<List<String>> result = new ArrayList<>(16);
        /**
         * Counts every call to invoke, including rows later dropped as blank, so the limit applies
         * to rows read rather than rows returned.
         */
        private int currentRowIndex = 0;
        private final int maxRowLimit;
        /**
         * Stays -1 until a non-empty row arrives, then only grows, so row width can widen as
         * reading goes on but never shrinks.
         */
        private int maxColumnIndex = -1;

        public ExcelDataListener(int maxRowLimit) {
            // Zero or a negative value means unlimited.
            this.maxRowLimit = maxRowLimit > 0 ? maxRowLimit : Integer.MAX_VALUE;
        }

        @Override
        public void invoke(Map<Integer, String> dataMap, AnalysisContext context) {
            // The post-increment compares the count before this row: with a limit of 3, calls
            // seeing counts 0 to 3 are kept and the fifth call throws.
            if (currentRowIndex++ > maxRowLimit) throw new ExcelAnalysisStopException();

            // 更新最大列索引
            if (!dataMap.isEmpty()) {
                // Keys are zero-based column indexes of the cells present in this row, so the
                // largest key is its rightmost filled column.
                int currentMax = Collections.max(dataMap.keySet());
                maxColumnIndex = Math.max(maxColumnIndex, currentMax);
            }

            List<String> row = new ArrayList<>(maxColumnIndex);
            // Missing columns become "". With rows whose keys are {0,1} and then {0,3}, the first
            // row gets 2 entries and the second 4; rows read before a wider row stay shorter.
            for (int i = 0; i <= maxColumnIndex; i++) {
                String value = dataMap.getOrDefault(i, "");
                row.add(dealText(value));
            }

            // The check uses isNotBlank, so a row holding only spaces is dropped as well.
            if (hasNonEmptyCell(row)) {
                result.add(row);
            }
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
            // 解析完成后无需额外处理
        }

        public List<List<String>> getResult() {
            // Returns a copy of the outer list so later listener calls do not change a list
            // already handed out; the inner row lists are shared.
            return new ArrayList<>(result);
        }

        private boolean hasNonEmptyCell(List<String> row) {
            return row.stream().anyMatch(StringUtils::isNotBlank);
        }
    }

    /**
     * 根据文件头和结构判断文件类型
     */
    private static String detectFileType(InputStream inputStream) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        // One read may fill fewer than eight bytes; the checks below trust only the count actually
        // read.
        int bytesRead = inputStream.read(header);

        if (bytesRead <= 0) {
            throw new IOException("文件为空或无法读取");
        }

        // Compares the first four bytes with the signature this code maps to xlsx; with fewer than
        // four bytes read, both signature checks are skipped and only the text check remains.
        if (bytesRead >= 4 &&
                header[0] == (byte) 0x50 && // P
                header[1] == (byte) 0x4B && // K
                header[2] == (byte) 0x03 &&
                header[3] == (byte) 0x04) {
            return "xlsx";
        }

        if (bytesRead >= 4 &&
                header[0] == (byte) 0xD0 &&
                header[1] == (byte) 0xCF &&
                header[2] == (byte) 0x11 &&
                header[3] == (byte) 0xE0) {
            return "xls";
        }

        // The stream has already advanced past the bytes consumed by read, so the CSV check
        // samples what follows them; the caller's reset undoes both reads.
        if (isCsvFormat(inputStream)) {
            return "csv";
        }

        // Reached when neither signature matches and the text heuristics fail; readAll turns this
        // message into the business exception text.
        throw new IllegalArgumentException("不支持的文件格式，仅支持xls、xlsx、csv格式。");
    }

    /**
     * 判断是否为CSV格式
     */
    private static boolean isCsvFormat(InputStream inputStream) throws IOException {
        try {
            // The reader is not closed, since closing it would close the underlying stream the
            // caller still has to reset. Bytes are decoded as UTF-8 whatever charset is later used
            // to read the file.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8)
            );

            String line;
            int lineCount = 0;
            int commaCount = 0;
            int tabCount = 0;
            int semicolonCount = 0;
            int quoteCount = 0;
            int totalRowsChecked = 0;

            // Blank lines are skipped without being counted, so at most twenty non-blank lines are
            // sampled; readLine runs before the count check, so one more line may be consumed.
            while ((line = reader.readLine()) != null && lineCount < MAX_CSV_CHECK_LINES) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }

                lineCount++;
                totalRowsChecked++;

                commaCount += countChar(line, ',');
                tabCount += countChar(line, '\t');
                semicolonCount += countChar(line, ';');
                quoteCount += countChar(line, '"');

                // If the first non-blank line sampled is longer than 20 characters and has no
                // comma, tab or semicolon, the file is rejected at once, before any later line can
                // count.
                if (lineCount == 1 && commaCount == 0 && tabCount == 0 && semicolonCount == 0 && line.length() > 20) {
                    return false;
                }
            }

            // Any one of three signals is enough: at least ten non-blank lines; a delimiter total
            // of at least half the line count, e.g. 4 lines holding 2 commas gives 2 >= 2.0; or a
            // nonzero even number of double quotes. With no lines sampled, 0 >= 0.0 makes the
            // delimiter test true.
            boolean hasEnoughRows = totalRowsChecked >= 10;
            boolean hasDelimiterPattern = commaCount >= totalRowsChecked * 0.5 ||
                    tabCount >= totalRowsChecked * 0.5 ||
                    semicolonCount >= totalRowsChecked * 0.5;
            boolean hasQuotes = quoteCount > 0 && quoteCount % 2 == 0;
            return hasEnoughRows || hasDelimiterPattern || hasQuotes;
        } catch (Exception e) {
            log.error("isCsvFormat解析失败:{}", e.getMessage());
            return false;
        }
    }

    /**
     * 计算字符在字符串中出现的次数
     */
    private static int countChar(String text, char ch) {
        int count = 0;
        for (char c : text.toCharArray()) {
            if (c == ch) {
                count++;
            }
        }
        return count;
    }

    /**
     * 使用POI读取Excel数据，支持合并单元格处理
     */
    private static List<List<String>> readWithPOI(InputStream inputStream, String fileType, int dataMaxRow, int sheetNo) throws IOException {
        Workbook workbook = null;
        try {
            // This comparison is case-sensitive; any other value opens the data as HSSF.
            if ("xlsx".equals(fileType)) {
                workbook = new XSSFWorkbook(inputStream);
            } else {
                workbook = new HSSFWorkbook(inputStream);
            }

            // processWorkbook reads the sheet while the workbook is still open; the finally block
            // closes it only afterwards.
            return processWorkbook(workbook, dataMaxRow, sheetNo);
        } catch (NullPointerException e) {
            log.error("ExcelParserUtil readWithPOI NullPointerException: ", e);
            throw new RuntimeException("读取文件失败，程序可能遇到了一点问题，请联系管理员处理。");
        } catch (RecordFormatException e) {
            log.error("ExcelParserUtil readWithPOI RecordFormatException: ", e);
            throw new RuntimeException("读取文件失败，该文件可能存在大量无效的空白单元格\r\n" +
                    "建议仅选中数据行，然后把数据拷贝到新表格后再重新上传。");
        } catch (IOException e) {
            log.error("ExcelParserUtil readWithPOI IOException: ", e);
            throw new RuntimeException("读取文件失败，请检查文件内容和格式是否正常。\r\n如重试后仍失败，建议仅选中数据行，然后把数据拷贝到新表格后再重新上传。");
        }finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (IOException e) {
                    log.error("ExcelParserUtil readWithPOI 关闭Workbook时出错: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 处理工作簿数据
     */
    private static List<List<String>> processWorkbook(Workbook workbook, int dataMaxRow, int sheetNo) {
        List<List<String>> result = new ArrayList<>(16);
        // sheetNo is zero-based; an index past the last sheet makes POI throw instead of returning
        // an empty result.
        Sheet sheet = workbook.getSheetAt(sheetNo);

        // 处理合并单元格信息
        Map<String, String> mergedRegions = processMergedRegions(sheet);

        int lastRowNum = sheet.getLastRowNum(); // 最后一行的索引（从0开始）

        // 计算实际最大列数（遍历所有行，找出有数据的最大列）
        int maxColumnCount = 0;
        // This first pass finds the widest row so every returned row has the same length;
        // getLastCellNum is -1 for a row with no cells, which never raises the maximum.
        for (int i = 0; i <= lastRowNum; i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                int lastCellNum = row.getLastCellNum(); // 行的列数（最后一个单元格索引加1）
                if (lastCellNum > maxColumnCount) {
                    maxColumnCount = lastCellNum;
                }
            }
        }

        // 限制最大读取行数
        if (dataMaxRow > 0) lastRowNum = dataMaxRow;

        for (int i = 0; i <= lastRowNum; i++) {
            Row row = sheet.getRow(i);
            List<String> rowData = new ArrayList<>(16);
            boolean hasNonEmptyCell = false;

            // A missing row stays all blank, so hasNonEmptyCell remains false and it is not added;
            // result positions therefore need not match sheet row numbers.
            if (row == null) {
                // 整行为空，用空字符串填充全部列
                for (int j = 0; j < maxColumnCount; j++) {
                    rowData.add("");
                }
            } else {
                // 遍历所有列，缺失的单元格以空字符串填充
                for (int j = 0; j < maxColumnCount; j++) {
                    Cell cell = row.getCell(j);

                    // 检查单元格是否在合并区域内
                    String cellAddress = i + "," + j;
                    String cellValue;

                    // Every cell of a merged region takes the top-left value, so a value merged
                    // across three rows appears in all three result rows.
                    if (mergedRegions.containsKey(cellAddress)) {
                        cellValue = mergedRegions.get(cellAddress);
                    } else {
                        // 获取单元格值
                        cellValue = getCellValueAsString(cell);
                    }

                    rowData.add(cellValue);

                    if (StringUtils.isNotBlank(cellValue)) {
                        hasNonEmptyCell = true;
                    }
                }
            }

            // 只有当行内至少存在一个非空单元格时才添加到结果中
            if (hasNonEmptyCell) {
                result.add(rowData);
            }
        }
        return result;
    }

    /**
     * 处理合并单元格
     */
    private static Map<String, String> processMergedRegions(Sheet sheet) {
        // Maps "row,column" strings to the region's top-left value: a region over rows 0-1 and
        // columns 0-1 holding "x" yields keys "0,0", "0,1", "1,0" and "1,1", all mapped to "x".
        Map<String, String> mergedRegions = new HashMap<>();

        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = sheet.getMergedRegion(i);

            // 获取合并区域左上角单元格的值
            Cell topLeftCell = sheet.getRow(region.getFirstRow()).getCell(region.getFirstColumn());
            // The value is already cleaned by dealText inside getCellValueAsString, so merged
            // cells match the text of ordinary cells.
            String cellValue = getCellValueAsString(topLeftCell);

            // 将合并区域内所有单元格地址映射到左上角单元格的值
            for (int rowIdx = region.getFirstRow(); rowIdx <= region.getLastRow(); rowIdx++) {
                for (int colIdx = region.getFirstColumn(); colIdx <= region.getLastColumn(); colIdx++) {
                    mergedRegions.put(rowIdx + "," + colIdx, cellValue);
                }
            }
        }

        return mergedRegions;
    }

    /**
     * 获取单元格值作为字符串，增强公式单元格处理
     */
    private static String getCellValueAsString(Cell cell) {
        if (cell == null) {
            return "";
        }

        String cellValue;
        // Each branch builds raw text that dealText cleans at the end, except the formula
        // fallback, which returns early.
        switch (cell.getCellType()) {
            case STRING:
                cellValue = cell.getStringCellValue();
                break;
            case NUMERIC:
                // Date-formatted numbers are written as year/month/day with slashes, whatever
                // format the cell displays; other numbers keep their displayed format through
                // DataFormatter.
                if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
                    String formatString = "yyyy/MM/dd";
                    SimpleDateFormat sdf = new SimpleDateFormat(formatString);
                    cellValue = sdf.format(cell.getDateCellValue());
                } else {
                    // 使用DataFormatter保持数字格式
                    DataFormatter formatter = new DataFormatter();
                    cellValue = formatter.formatCellValue(cell);
                }
                break;
            case BOOLEAN:
                cellValue = String.valueOf(cell.getBooleanCellValue());
                break;
            case FORMULA:
                try {
                    // 尝试计算公式结果
                    FormulaEvaluator evaluator = cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
                    evaluator.evaluateFormulaCell(cell);
                    if (cell.getCachedFormulaResultType() == CellType.NUMERIC
                            && org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
                        String formatString = "yyyy/MM/dd";
                        SimpleDateFormat sdf = new SimpleDateFormat(formatString);
                        cellValue = sdf.format(cell.getDateCellValue());
                        break;
                    } else {
                        DataFormatter formatter = new DataFormatter();
                        cellValue = formatter.formatCellValue(cell, evaluator);
                        break;
                    }
                } catch (Exception e) {
                    // If evaluation fails, the formula text itself is returned, without the
                    // dealText cleanup.
                    return cell.getCellFormula();
                }
            // Every path in the formula branch breaks or returns, so control never falls through
            // into BLANK.
            case BLANK:
                cellValue = "";
                break;
            case ERROR:
                // getErrorCellValue returns the error code as a byte, so this yields "ERROR: "
                // followed by a number.
                cellValue = "ERROR: " + cell.getErrorCellValue();
                break;
            default:
                cellValue = "";
        }

        return dealText(cellValue);
    }

    /**
     * 处理文本中的双引号、回车符和换行符
     */
    private static String dealText(String input) {
        // Null and "" come back unchanged, so a null map value stays null.
        if (StringUtils.isEmpty(input)) return input;

        // Strips one pair of surrounding quotes only, and a single quote character is kept. For
        // example, a quoted " a\nb " becomes " a\nb ", then " ab " after line-break removal, then
        // "ab" after trim.
        if (input.length() > 1 && input.startsWith("\"") && input.endsWith("\"")) {
            input = input.substring(1, input.length() - 1);
        }
        // A two-character input made of two quotes is empty after stripping, so the replacement is
        // skipped and trim returns "".
        if (StringUtils.isNotEmpty(input)) {
            input = input.replace("\n", "").replace("\r", "");
        }
        return input.trim();
    }
}
