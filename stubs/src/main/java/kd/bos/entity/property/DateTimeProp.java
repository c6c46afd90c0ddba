// Stands in for the host's kd.bos.entity.property.DateTimeProp: a date-time property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
