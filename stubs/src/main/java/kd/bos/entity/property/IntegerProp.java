// Stands in for the host's kd.bos.entity.property.IntegerProp: an integer property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
