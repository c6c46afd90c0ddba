// Stands in for the host platform's stored data-filter condition (opaque to the plug-in).
package kd.bos.entity.filter;

public class FilterCondition {
}
