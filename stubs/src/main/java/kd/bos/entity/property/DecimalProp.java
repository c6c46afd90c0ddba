// Stands in for the host's kd.bos.entity.property.DecimalProp: a decimal property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
