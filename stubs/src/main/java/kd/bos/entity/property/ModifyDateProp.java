// Stands in for the host's kd.bos.entity.property.ModifyDateProp: the modify-time property of an entity.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
