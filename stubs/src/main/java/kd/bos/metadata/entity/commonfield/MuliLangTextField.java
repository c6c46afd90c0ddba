// Stands in for the host's kd.bos.metadata.entity.commonfield.MuliLangTextField: a multi-language text field.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<Object> {
}
