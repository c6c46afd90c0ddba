// Stands in for the host's kd.bos.entity.property.LongProp: a whole-number (BIGINT) property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
