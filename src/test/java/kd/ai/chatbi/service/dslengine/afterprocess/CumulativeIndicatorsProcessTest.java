/*
 * Runs CumulativeIndicatorsProcess on in-memory data sets of monthly rows for a cumulative measure
 * that is queried by year. For each org only the latest month of each year survives, and the rows
 * come out in the order given by setQueryMetricsOrder. The second run checks that the listed sort
 * keys decide the order, not the order of the columns.
 */
package kd.ai.chatbi.service.dslengine.afterprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.dslengine.chatdsl.afterprocess.CumulativeIndicatorsProcessConfig;
import kd.ai.chatbi.service.dslengine.afterprocess.process.impl.CumulativeIndicatorsProcess;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class CumulativeIndicatorsProcessTest {

    /** Month rows of a cumulative measure become the latest month per year, ordered as asked. */
    @Test
    void keepsLatestMonthPerYearInOrder() {
        // The jvm algo builds the data set in memory; fcbi_columndate holds yyyy-MM strings.
        DataSetBuilder builder = Algo.create("jvm").createDataSetBuilder(new RowMeta(
                new String[]{"fcbi_columndate", "DIM_org", "acc"},
                new DataType[]{DataType.StringType, DataType.StringType, DataType.BigDecimalType}));
        builder.append(new Object[]{"2024-11", "广州", new BigDecimal("5")});
        builder.append(new Object[]{"2024-12", "广州", new BigDecimal("9")});
        builder.append(new Object[]{"2025-01", "广州", new BigDecimal("1")});
        builder.append(new Object[]{"2025-08", "广州", new BigDecimal("7")});
        builder.append(new Object[]{"2025-08", "苏州", new BigDecimal("8")});
        // Month table queried by year: 广州 keeps 2024-12 (9) over 2024-11 and 2025-08 (7) over
        // 2025-01, and 苏州 keeps its only row, 2025-08 (8).
        CumulativeIndicatorsProcessConfig config = new CumulativeIndicatorsProcessConfig();
        config.setTableAggregate("MONTH");
        config.setQueryAggregate("YEAR");
        config.setQueryMetrics(Collections.singletonList("acc"));
        config.setQueryMetricsOrder(Collections.singletonList("acc DESC"));

        DataSet result = new CumulativeIndicatorsProcess().execute(builder.build(), config, null);
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            rows.add(row.getString("fcbi_columndate") + " " + row.getString("DIM_org") + " " + row.get("acc"));
        }
        // acc DESC orders the three kept rows 9, 8, 7.
        assertEquals(Arrays.asList("2024-12 广州 9", "2025-08 苏州 8", "2025-08 广州 7"), rows);

        // A fresh builder holds only the three rows that survive, so only the ordering is under
        // test.
        builder = Algo.create("jvm").createDataSetBuilder(new RowMeta(
                new String[]{"fcbi_columndate", "DIM_org", "acc"},
                new DataType[]{DataType.StringType, DataType.StringType, DataType.BigDecimalType}));
        builder.append(new Object[]{"2024-12", "广州", new BigDecimal("9")});
        builder.append(new Object[]{"2025-08", "广州", new BigDecimal("7")});
        builder.append(new Object[]{"2025-08", "苏州", new BigDecimal("8")});
        // The first requested key leads even though DIM_org comes first among the columns.
        config.setQueryMetricsOrder(Arrays.asList("acc ASC", "DIM_org DESC"));
        rows.clear();
        for (Row row : new CumulativeIndicatorsProcess().execute(builder.build(), config, null)) {
            rows.add(row.getString("DIM_org") + " " + row.get("acc"));
        }
        // acc ASC alone already gives 7, 8, 9; DIM_org DESC would matter only on ties.
        assertEquals(Arrays.asList("广州 7", "苏州 8", "广州 9"), rows);
    }
}
