/*
 * Counts the rows EasyExcel delivers from one sheet of a workbook stream, using a listener that
 * increments a counter for each row; the count is read only after doRead finishes.
 */
package kd.ai.chatbi.common.utils;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.io.InputStream;

public class ExcelCountUtil {

    /**
     * 获取EXCEL总行数
     * @param inputStream  文件流
     * @param selectRow   要导入的sheet
     * @return 行数，读取失败时返回0
     */
    public static Integer getExcelCount(InputStream inputStream,int selectRow){
        ExcelDataListener listener = new ExcelDataListener();
        int count = 0;
        try{
            // selectRow is passed as the sheet number, so it picks which sheet is read, not a row.
            EasyExcel.read(inputStream,listener).sheet(selectRow).doRead();
            count = listener.getCount();
        } catch (Exception e) {
            // Read failures are printed and swallowed, so a failed read returns 0 just as an empty
            // sheet does.
            System.out.println(e);
        }
        return count;
    }

    private static class ExcelDataListener extends AnalysisEventListener<Object> {

        private int rowCount = 0;
        @Override
        public void invoke(Object dataMap, AnalysisContext context) {
            rowCount++;
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
        }

        /**
         * 返回总行数
         * @return 行数
         */
        public Integer getCount(){
            return rowCount;
        }
    }

}
