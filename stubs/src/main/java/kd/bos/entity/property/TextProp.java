// Stands in for the host's kd.bos.entity.property.TextProp: a text property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
