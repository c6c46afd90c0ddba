// Stands in for the host platform's lookup-field selection listener (UI).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
