/*
 * Keeps, for each group of rows sharing the groupByFields values, at most topN rows with the
 * largest (DESC) or smallest (any other sortType) values of orderByField, emitted in that order.
 * execute groups the input and reduces each group with a bounded heap whose head is the weakest
 * kept row; shouldReplace decides whether a new row beats it, and compareObjects supplies the
 * ordering for both.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class GroupByTopStep implements PlanStep {
    private final String[] groupByFields;
    private final String orderByField;
    private final int topN;
    private final String sortType; // "ASC" 或 "DESC"

    GroupByTopStep(String[] groupByFields, String orderByField, int topN, String sortType) {
        this.groupByFields = groupByFields;
        this.orderByField = orderByField;
        this.topN = topN;
        this.sortType = sortType;
    }

    @Override
    public DataSet execute(DataSet input) throws Exception {
        // Output keeps the input's columns, so each collected array has the same width and field
        // order as the input rows.
        final RowMeta newRowMeta = new RowMeta(input.getRowMeta().getFields()); // 使用输入的 RowMeta

        return input.groupBy(groupByFields).reduceGroup(new ReduceGroupFunctionWithCollector() {
            @Override
            public RowMeta getResultRowMeta() {
                return newRowMeta; // 返回新的 RowMeta
            }

            @Override
            public void reduce(Iterator<Row> iterator, Collector collector) {
                final int index = newRowMeta.getFieldIndex(orderByField); // 获取orderBy字段的索引

                // 创建优先队列（堆）来管理Top N记录
                PriorityQueue<Object[]> heap;
                // DESC uses a min-heap, so the smallest kept value sits at the head and is evicted
                // first; otherwise the reversed comparator makes a max-heap that evicts the
                // largest. PriorityQueue rejects an initial capacity below 1, so topN must be at
                // least 1.
                if ("DESC".equalsIgnoreCase(sortType)) {
                    // 小顶堆维护最大的N个元素
                    heap = new PriorityQueue<>(topN, (a, b) -> compareObjects(a[index], b[index]));
                } else {
                    // 大顶堆维护最小的N个元素
                    heap = new PriorityQueue<>(topN, (a, b) -> compareObjects(b[index], a[index]));
                }

                // 遍历组内的每一条记录
                while (iterator.hasNext()) {

                    Object[] current = new Object[newRowMeta.getFieldCount()];
                    Row row = iterator.next();
                    for (int i = 0; i < newRowMeta.getFieldCount(); i++) {
                        current[i] = row.get(i);
                    }

                    // 检查当前记录是否有效
                    if (index >= current.length || current[index] == null) {
                        continue;
                    }

                    if (heap.size() < topN) {
                        // 堆未满，直接添加
                        heap.offer(current);
                    } else {
                        // 检查是否需要替换堆顶元素
                        Object[] top = heap.peek();
                        // Ties with the head do not replace it, so among equal values the rows
                        // seen first stay. Example, DESC with topN 2 over 5, 9, 3, 7: the heap
                        // holds 5 and 9, 3 is skipped, 7 evicts 5, leaving 9 and 7.
                        if (top != null && shouldReplace(top, current, index, sortType)) {
                            heap.poll(); // 移除堆顶（最不重要的元素）
                            heap.offer(current); // 添加当前元素
                        }
                    }
                }

                // 将堆中的元素取出并转换为目标顺序
                List<Object[]> result = new ArrayList<>(heap);
                // Heap iteration order is not sorted, so the kept rows are sorted explicitly
                // before being collected.
                if ("DESC".equalsIgnoreCase(sortType)) {
                    // 降序

                    result.sort((a, b) -> compareObjects(b[index], a[index]));

                } else {
                    result.sort((a, b) -> compareObjects(a[index], b[index]));
                }


                for (Object[] row : result) {
                    collector.collect(row);
                }
            }
        });
    }

    @Override
    public String getDescription() {
        // Only the grouping fields appear; order field, topN and sortType are left out.
        return String.format("GroupBy(%s)",
                String.join(", ", groupByFields));
    }

    /**
     * 判断是否需要替换堆顶元素
     */
    private static boolean shouldReplace(Object[] top, Object[] current, int index, String sortType) {
        int comparison = compareObjects(current[index], top[index]);

        if ("DESC".equalsIgnoreCase(sortType)) {
            // 降序：只有当current > top时才替换
            return comparison > 0;
        } else {
            // 升序：只有当current < top时才替换
            return comparison < 0;
        }
    }

    /**
     * 通用对象比较方法
     */
    @SuppressWarnings("unchecked")
    private static int compareObjects(Object obj1, Object obj2) {
        // Nulls sort before any value. Mixed Comparable types, such as Integer 10 against String
        // "9", raise ClassCastException and fall back to text comparison, where "10" sorts before
        // "9".
        if (obj1 == null && obj2 == null) {
            return 0;
        }
        if (obj1 == null) {
            return -1;
        }
        if (obj2 == null) {
            return 1;
        }

        // 如果两个对象都实现了Comparable接口，则使用它们的compareTo方法
        if (obj1 instanceof Comparable && obj2 instanceof Comparable) {
            try {
                return ((Comparable<Object>) obj1).compareTo(obj2);
            } catch (ClassCastException e) {
                // 如果类型不兼容，回退到字符串比较
                return obj1.toString().compareTo(obj2.toString());
            }
        }

        // 如果对象不支持Comparable，则转换为字符串进行比较
        return obj1.toString().compareTo(obj2.toString());
    }
}
